/*
 * Stand-in for the messenger's servers (not available): one small WebSocket server over TLS on
 * port 8080 that answers the app's requests from its own memory. Paths: Auth, Reg, Cls, Chats,
 * Trbl, Sip, Balance. Start: see README ("Start"); tests: StandInServer.startForTests().
 */
package standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests are routed by "action" and "subaction" to the handlers the action groups registered
 * ({@link #on}); every class implementing {@link Actions} in the package standin.server.actions
 * is registered at start, so each area adds its actions in its own file.
 */
public class StandInServer extends WebSocketServer {

    public static final int PORT = 8080;
    private static final String ACTIONS_PACKAGE = "standin.server.actions";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static StandInServer forTests;

    private final Map<String, Actions.Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<WebSocket, Peer> peers = new ConcurrentHashMap<>();
    private final Store store = new Store();
    private final ServerKey key = new ServerKey();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public StandInServer(String host, int port) throws Exception {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
        for (Actions actions : findActions()) {
            actions.register(this);
        }
    }

    /**
     * Start: java standin.server.StandInServer [host], host by default 127.0.0.1.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? args[0] : "127.0.0.1", PORT);
        server.startAndWait();
        log("listening on wss://" + server.getAddress().getHostString() + ":" + PORT
                + "/{Auth,Reg,Cls,Chats,Trbl,Sip,Balance}, actions: " + new ArrayList<>(server.handlers.keySet())
                + ", console commands: " + new ArrayList<>(server.commands.keySet()));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            server.console(line);
        }
    }

    /** A console command: its words after the name. */
    public interface Command {
        void run(String[] args) throws Exception;
    }

    /** Registers a command typed on the server's console. */
    public void command(String name, Command command) {
        commands.put(name, command);
    }

    /** Runs one console line ("name arg..."). */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) {
            log("commands: " + new ArrayList<>(commands.keySet()));
            return;
        }
        try {
            command.run(java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (Exception e) {
            log(words[0] + " failed: " + e);
        }
    }

    /**
     * The server of this test run on 127.0.0.1:8080, started on first use; waits (up to 10 min)
     * while another process holds the port. Test classes stop it when done (stopForTests) so
     * other test runs get the port.
     */
    public static synchronized StandInServer startForTests() throws Exception {
        if (forTests == null) {
            long end = System.currentTimeMillis() + 600_000;
            while (true) {
                StandInServer server = new StandInServer("127.0.0.1", PORT);
                server.setDaemon(true);
                try {
                    server.startAndWait();
                    forTests = server;
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(500);
                }
            }
        }
        return forTests;
    }

    public static synchronized void stopForTests() throws InterruptedException {
        if (forTests != null) {
            forTests.stop(1000);
            forTests = null;
        }
    }

    private void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw startError != null ? startError : new IllegalStateException("server did not start");
        }
    }

    /**
     * Registers the handler of an action (subaction null: the action alone).
     */
    public void on(String action, String subaction, Actions.Handler handler) {
        handlers.put(route(action, subaction), handler);
    }

    public Store store() {
        return store;
    }

    public ServerKey key() {
        return key;
    }

    /**
     * Open connections logged in as this login on this path (path null: any).
     */
    public List<Peer> peers(String login, String path) {
        List<Peer> found = new ArrayList<>();
        for (Peer peer : peers.values()) {
            if (peer.isOpen() && login != null && login.equals(peer.login) && (path == null || path.equals(peer.path))) {
                found.add(peer);
            }
        }
        return found;
    }

    /**
     * Sends a message (with its own "action", no "id") to each connection of the login on the path.
     */
    public void push(String login, String path, JSONObject message) {
        for (Peer peer : peers(login, path)) {
            peer.send(message);
        }
    }

    public static void log(String text) {
        System.out.println("[server] " + text);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor().replaceFirst("^/", "");
        peers.put(socket, new Peer(socket, path));
        log(path + " connected");
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Peer peer = peers.remove(socket);
        if (peer != null) {
            log(peer.path + " closed" + (peer.login != null ? " (" + peer.login + ")" : ""));
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        Peer peer = peers.get(socket);
        if (peer == null) {
            return;
        }
        log(peer.path + " -> " + message);
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (JSONException e) {
            log("not JSON, dropped");
            return;
        }
        Call call = new Call(request, peer, this);
        String action = request.optString("action", null);
        Actions.Handler handler = handlers.get(route(action, request.optString("subaction", null)));
        if (handler == null) {
            handler = handlers.get(route(action, null));
        }
        if (handler == null) {
            call.fail("UnknownAction");
            return;
        }
        try {
            handler.handle(call);
        } catch (Exception e) {
            e.printStackTrace();
            call.fail("ServerError");
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            startError = e;
            started.countDown();
        }
        log("error: " + e);
    }

    private static String route(String action, String subaction) {
        return subaction == null || subaction.isEmpty() ? String.valueOf(action) : action + "/" + subaction;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("server.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The Actions classes of the package standin.server.actions, from a directory or a jar.
     */
    private static List<Actions> findActions() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        String dir = ACTIONS_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources(dir);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("jar".equals(root.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                    String name = entry.getName();
                    if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0) {
                        names.add(name.substring(dir.length() + 1));
                    }
                }
            } else {
                String[] files = new File(root.toURI()).list();
                if (files != null) Collections.addAll(names, files);
            }
        }
        List<Actions> found = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> type = loader.loadClass(ACTIONS_PACKAGE + "." + name.substring(0, name.length() - 6));
                if (Actions.class.isAssignableFrom(type)) {
                    found.add((Actions) type.getDeclaredConstructor().newInstance());
                }
            }
        }
        return found;
    }
}
