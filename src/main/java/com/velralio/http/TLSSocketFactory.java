/*
 * Supplies the TLS sockets that HttpClientHelper.exec registers for the https scheme on port 443.
 * A single shared instance wraps the JVM's default SSLSocketFactory. On each socket it returns, it
 * enables only protocols whose names do not start with SSL, and after connecting or layering it
 * checks the target host name against the server's certificate. Connect and read timeouts come
 * from the HttpParams that the connection manager passes in.
 */
package com.velralio.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ホスト名の検証を行うSSLソケットファクトリー
 */
class TLSSocketFactory implements LayeredSocketFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(TLSSocketFactory.class);

    private X509HostnameVerifier hostnameVerifier;

    private final SSLSocketFactory socketfactory;

    /**
     * コンストラクタ
     */
    private TLSSocketFactory() {
        super();
        this.hostnameVerifier = new BrowserCompatHostnameVerifier();
        // Read once into a final field, so a later change to the JVM default factory does not
        // affect this instance.
        this.socketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    // 遅延初期化シングルトン
    private static class NoPreloadHolder {
        /**
         * Created when the holder class is first initialised, on the first getSocketFactory call;
         * JVM class initialisation guarantees there is a single instance.
         */
        private static final TLSSocketFactory DEFAULT_FACTORY = new TLSSocketFactory();
    }

    public static TLSSocketFactory getSocketFactory() {
        return NoPreloadHolder.DEFAULT_FACTORY;
    }

    /**
     * Keeps each supported protocol whose name does not start with SSL: a supported set of
     * SSLv2Hello, SSLv3, TLSv1 and TLSv1.2 gives TLSv1 and TLSv1.2.
     */
    private static String[] tlsProtocols(SSLSocket sock) {
        List<String> protocols = new ArrayList<String>();
        for (String p : sock.getSupportedProtocols()) {
            if (!p.startsWith("SSL")) {
                protocols.add(p);
            }
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        LOGGER.debug(String.format("host:%s, port:%d autoClose=%s", host, port, autoClose));
        // Layers TLS over the given already-connected socket to host; the host name is verified
        // before the socket is returned.
        SSLSocket sock = (SSLSocket) this.socketfactory.createSocket(socket, host, port, autoClose);
        sock.setEnabledProtocols(tlsProtocols(sock));
        this.hostnameVerifier.verify(host, sock);
        return sock;
    }

    @Override
    public Socket createSocket() throws IOException {
        SSLSocket sock = (SSLSocket) this.socketfactory.createSocket();
        sock.setEnabledProtocols(tlsProtocols(sock));
        return sock;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
        // Applied again because a socket passed in may not have come from this factory's
        // createSocket.
        sslsock.setEnabledProtocols(tlsProtocols(sslsock));

        if ((localAddress != null) || (localPort > 0)) {
            // A negative port given together with an address becomes 0, so bind picks any free
            // local port.
            if (localPort < 0) {
                localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // Both timeouts come from the values exec set through HttpOption's getters; a connect
        // timeout of 0 means connect waits indefinitely.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        try {
            this.hostnameVerifier.verify(host, sslsock);
        } catch (IOException iox) {
            // The socket is closed on a verification failure so it is not left open. Any close
            // error is ignored so that the original IOException reaches the caller.
            try {
                sslsock.close();
            } catch (Exception localException1) {
            }
            throw iox;
        }
        return sslsock;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        // Accepts only an open SSLSocket and throws for anything else rather than returning false.
        if (sock == null) {
            throw new IllegalArgumentException("Socket may not be null.");
        }
        if (!(sock instanceof SSLSocket)) {
            throw new IllegalArgumentException("Socket not created by this factory.");
        }
        if (sock.isClosed()) {
            throw new IllegalArgumentException("Socket is closed.");
        }
        return true;
    }
}
