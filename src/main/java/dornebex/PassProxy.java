/*
 * Holds one shared HTTP proxy setting and its credentials for the JVM, created on the first
 * getInstance call. The constructor reads the standard http.proxyHost, http.proxyPort,
 * http.proxyUser and http.proxyPassword system properties. getProxy answers NO_PROXY when no proxy
 * is set, and setAuthProxy installs or clears the JVM-wide default Authenticator.
 */
package dornebex;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public final class PassProxy {
	private static  PassProxy istanza = null;
	private Proxy proxy =null;
	private final static int DEFAULT_PORT = 80;
	private PasswordAuthentication passwordAuth=null;
	
	/**
	 * Creates the instance lazily, with no locking.
	 */
	public static PassProxy getInstance() {
		if (istanza == null) istanza = new PassProxy();
		return istanza;
	}
	
	private PassProxy() {
		this.proxy = Proxy.NO_PROXY;
		String hostname = System.getProperty("http.proxyHost");
		if (hostname != null) {
			String ports = System.getProperty("http.proxyPort");
			// A non-numeric http.proxyPort makes Integer.parseInt throw from the constructor.
			this.setProxy(hostname, (ports == null) ? DEFAULT_PORT : Integer.parseInt(ports));
			String utente = System.getProperty("http.proxyUser");
			if (utente == null) 
			    this.setAuthProxy();
			else {
				String password = System.getProperty("http.proxyPassword");
				// A missing password becomes an empty char array.
				this.setAuthProxy(utente,(password ==null)?"".toCharArray():password.toCharArray());
			}
		}
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	public void setProxy(String hostname, int porta) {
		this.setProxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(hostname, porta)));
	}
	
	public void setAuthProxy() {
		this.passwordAuth = null;
		// Clearing the default authenticator also removes any authenticator set elsewhere in the
		// JVM.
		Authenticator.setDefault(null);
	}

	public void setAuthProxy(String utente, char[] password) {
		this.passwordAuth = new PasswordAuthentication(utente,password);
		// The default authenticator answers the proxy's authentication requests in the JVM with
		// these credentials, and no other server's.
		Authenticator.setDefault(new
				     Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                                                        return (getRequestorType() == RequestorType.PROXY) ? passwordAuth : null;
                                                              }
				});
	}
	
	public PasswordAuthentication getAuthProxy() {
		return passwordAuth;
	}
	
	public Proxy getProxy() {
		// setProxy(null) is allowed; this method still answers NO_PROXY for it.
		return ((this.proxy == null)?Proxy.NO_PROXY:this.proxy);
	}	
}
