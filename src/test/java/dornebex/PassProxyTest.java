/*
 * Checks that PassProxy builds an HTTP proxy and its credentials from the standard http.proxy*
 * system properties. It also checks that the process-wide Authenticator then answers requests for
 * those credentials.
 */
package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.jupiter.api.Test;

class PassProxyTest {

    @Test
    void proxyECredenzialiDalleProprieta() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "3128");
        System.setProperty("http.proxyUser", "utente");
        System.setProperty("http.proxyPassword", "segreta");
        try {
            PassProxy p = PassProxy.getInstance();
            assertEquals(Proxy.Type.HTTP, p.getProxy().type());
            // The port string "3128" from the properties comes back as the number 3128 in the
            // proxy address.
            assertEquals(3128, ((InetSocketAddress) p.getProxy().address()).getPort());
            assertEquals("utente", p.getAuthProxy().getUserName());
            assertEquals("segreta", new String(p.getAuthProxy().getPassword()));
            // the credentials go to the proxy only, not to a server that asks for them
            assertEquals("utente", Authenticator.requestPasswordAuthentication("localhost", null, 3128, "http",
                    "", "basic", null, RequestorType.PROXY).getUserName());
            assertNull(Authenticator.requestPasswordAuthentication("server.test", null, 80, "http",
                    "", "basic", null, RequestorType.SERVER));
        } finally {
            // These system properties are process-wide, so they are cleared in finally to keep
            // other tests in the same JVM from seeing a proxy.
            for (String k : new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
                System.clearProperty(k);
            }
        }
    }
}
