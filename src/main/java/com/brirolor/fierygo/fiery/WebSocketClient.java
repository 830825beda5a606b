/*
 * Wraps a Java-WebSocket client so that each connect replaces the previous connection and
 * callbacks from a replaced or closed connection never reach the Listener. connect closes the old
 * client, builds one whose callbacks forward only while it is still mClient, adds TLS for wss
 * addresses, then stores and starts it. connect, disconnect and isCurrent share one lock.
 */
package com.brirolor.fierygo.fiery;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Event stream client for a server: hands the work to Java-WebSocket, over TLS with the trust
 * managers given to setTrustManagers and with the extra headers given at construction. Listener
 * calls come on the client's own thread. A disconnect asked for by the app is not reported back
 * as a lost connection.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    /**
     * Shared by all instances and read only in connect, so it affects only connections started
     * later; while null, SSLContext.init uses the platform's default trust managers.
     */
    private static TrustManager[] sTrustManagers;

    private final URI mURI;
    private final Listener mListener;
    private final Map<String, String> mExtraHeaders = new HashMap<>();
    /**
     * The only connection whose callbacks are forwarded; null before the first connect, after
     * disconnect and after a failed TLS setup.
     */
    private org.java_websocket.client.WebSocketClient mClient;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                mExtraHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    public synchronized void connect() {
        // Nulls mClient first, so late callbacks of the old client fail isCurrent.
        disconnect();
        org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(mURI, mExtraHeaders) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
                if (isCurrent(this)) {
                    mListener.onConnect();
                }
            }

            @Override
            public void onMessage(String message) {
                if (isCurrent(this)) {
                    mListener.onMessage(message);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (isCurrent(this)) {
                    // Copies the bytes from the buffer's position to its limit, e.g. position 4
                    // and limit 10 give a 6-byte array.
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    mListener.onMessage(data);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (isCurrent(this)) {
                    mListener.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception error) {
                if (isCurrent(this)) {
                    mListener.onError(error);
                }
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // Like the app's HTTPS requests, the event stream does not check the host name.
            }
        };
        // Only the exact lower-case scheme wss gets the TLS socket factory.
        if ("wss".equals(mURI.getScheme())) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, sTrustManagers, null);
                client.setSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                // Reported on the caller's thread; mClient stays null and no connection is
                // started.
                mListener.onError(e);
                return;
            }
        }
        // Stored before client.connect so the first callbacks already count as current.
        mClient = client;
        client.connect();
    }

    public synchronized void disconnect() {
        if (mClient != null) {
            org.java_websocket.client.WebSocketClient client = mClient;
            // Cleared before close so the resulting onClose fails isCurrent and no onDisconnect is
            // sent.
            mClient = null;
            client.close();
        }
    }

    /**
     * Identity comparison: only the very instance held in mClient counts.
     */
    private synchronized boolean isCurrent(org.java_websocket.client.WebSocketClient client) {
        return client == mClient;
    }
}
