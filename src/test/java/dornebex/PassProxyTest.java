package dornebex;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
            assertEquals(3128, ((InetSocketAddress) p.getProxy().address()).getPort());
            assertEquals("utente", p.getAuthProxy().getUserName());
            assertEquals("segreta", new String(p.getAuthProxy().getPassword()));
        } finally {
            for (String k : new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
                System.clearProperty(k);
            }
        }
    }
}
