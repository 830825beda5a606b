/*
 * Decorates another SSLSocketFactory. Cipher-suite queries pass straight through, and each
 * createSocket overload delegates to the wrapped factory, then narrows the new socket's protocols
 * before returning it. The casts assume the wrapped factory hands back SSLSocket instances.
 */
package com.brirolor.fierygo.fiery;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
Wraps an SSLSocketFactory and enables only TLSv1.2 on every socket it creates.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    SSLSocketFactory sslSocketFactory;
    /**
     * One array is shared by all sockets. setEnabledProtocols throws IllegalArgumentException when
     * the platform does not support a listed protocol, so socket creation fails rather than
     * falling back.
     */
    String[] supportedProtocols = new String[]{"TLSv1.2"};

    public MySSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are left as the wrapped factory reports them; only protocol versions are
        // narrowed.
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public SSLSocket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over the already connected socket s. With autoClose true, closing the
        // returned socket also closes s.
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose);
        ss.setEnabledProtocols(supportedProtocols);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
        ss.setEnabledProtocols(supportedProtocols);
        return ss;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        // Like the two-argument form, but binds the local end to localHost and localPort.
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port, localHost, localPort);
        ss.setEnabledProtocols(supportedProtocols);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
        ss.setEnabledProtocols(supportedProtocols);
        return ss;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort);
        ss.setEnabledProtocols(supportedProtocols);
        return ss;
    }
}
