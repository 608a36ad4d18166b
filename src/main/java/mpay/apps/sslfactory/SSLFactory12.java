/*
 * Decorates another SSLSocketFactory. The cipher-suite queries go straight to the wrapped factory.
 * Each createSocket variant delegates first, then passes the new socket through tls12 before
 * returning it. The only state kept is the wrapped factory, so one instance can serve any number
 * of connections.
 */
package mpay.apps.sslfactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the connection's own socket factory so that every socket it creates speaks TLS 1.2.
 */
public class SSLFactory12 extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public SSLFactory12(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets the enabled protocols to exactly TLSv1.2, which also turns off every other version the
     * platform had enabled. A socket that is not an SSLSocket is returned unchanged.
     */
    private Socket tls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return tls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tls12(delegate.createSocket(address, port, localAddress, localPort));
    }
}
