/*
 * Stand-in for com.codebutler.android_websockets.WebSocketClient (the app's own modified copy of
 * that library, not served by any registry). It keeps the API the app calls and hands the work on
 * to the served org.java-websocket client, over TLS (wss). Trust comes only from a truststore: the
 * file named by -Dwebsocket.truststore, else the stand-in server's certificate shipped beside this
 * class (standin/truststore.p12).
 */
package com.codebutler.android_websockets;

import im.sum.connections.BaseClient;
import im.sum.utils.Log;

import org.java_websocket.handshake.ServerHandshake;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebSocketClient {

    private static final String TRUSTSTORE_PROPERTY = "websocket.truststore";
    private static final String TRUSTSTORE_RESOURCE = "/standin/truststore.p12";
    private static final char[] TRUSTSTORE_PASSWORD = "standin".toCharArray();
    private static SSLContext sslContext;

    private final String name;
    private final Listener listener;
    private final Map<String, String> extraHeaders;
    private final BaseClient owner;
    private int soTimeout;
    private Socket socket;

    public WebSocketClient(String name, Listener listener, Map<String, String> extraHeaders, BaseClient owner) {
        this.name = name;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
        this.owner = owner;
    }

    public void setSoTimeout(int timeout) {
        soTimeout = timeout;
    }

    /**
     * Opens a new socket to the owner's current URI; an open one is closed first.
     */
    public synchronized void connect() {
        if (socket != null) {
            socket.quiet = true;
            socket.close();
        }
        URI uri = owner.getURI();
        Log.d(name, "connect " + uri);
        socket = new Socket(uri);
        try {
            if ("wss".equals(uri.getScheme())) {
                socket.setSocketFactory(sslContext().getSocketFactory());
            }
            socket.connect();
        } catch (Exception e) {
            socket.quiet = true;
            listener.onError(e);
            listener.onDisconnect(CloseCode.ABNORMAL, e);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    public synchronized void send(String message) {
        if (socket == null || !socket.isOpen()) {
            throw new IllegalStateException(name + " is not connected");
        }
        socket.send(message);
    }

    private static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            String path = System.getProperty(TRUSTSTORE_PROPERTY);
            try (InputStream in = path != null ? new FileInputStream(path)
                    : WebSocketClient.class.getResourceAsStream(TRUSTSTORE_RESOURCE)) {
                trust.load(in, TRUSTSTORE_PASSWORD);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            sslContext = context;
        }
        return sslContext;
    }

    /**
     * One connection attempt; a replaced one reports nothing more.
     */
    private class Socket extends org.java_websocket.client.WebSocketClient {
        volatile boolean quiet;

        Socket(URI uri) {
            super(uri, new org.java_websocket.drafts.Draft_6455(), extraHeaders, soTimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!quiet) listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (!quiet) listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (!quiet) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(name, "closed " + code + " " + reason);
            if (!quiet) {
                quiet = true;
                listener.onDisconnect(CloseCode.valueOf(code), remote ? new Exception(code + " " + reason) : null);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (!quiet) listener.onError(ex);
        }
    }

    public enum CloseCode {
        NORMAL(1000), GOING_AWAY(1001), PROTOCOL_ERROR(1002), ABNORMAL(1006), OTHER(-1);

        private final int code;

        CloseCode(int code) {
            this.code = code;
        }

        static CloseCode valueOf(int code) {
            for (CloseCode c : values()) {
                if (c.code == code) return c;
            }
            return code == -1 ? ABNORMAL : OTHER;
        }
    }

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(CloseCode code, Exception error);

        void onError(Exception error);
    }
}
