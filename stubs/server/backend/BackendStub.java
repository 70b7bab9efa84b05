// Stand-in for the app's backend server, which can't be had here. It listens on 127.0.0.1 (or the
// address in -Dbackend.address) ports 80 (http) and 443 (https, with the build's self-signed key in
// target/stub.jks) for all the app's hosts (stubs/hosts resolves them to this machine), routes by
// path, keeps its state in memory and answers each endpoint the way the app's code reads it:
// {code, msg, data}.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    /** One endpoint: returns the reply's data, or throws a {@link Reply} for any other code. */
    public interface Api {
        Object handle(Call call) throws Exception;
    }

    /** A reply with a code other than 0. */
    public static class Reply extends RuntimeException {
        final int code;

        public Reply(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its form or multipart fields and files. */
    public class Call {
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Call(String path) {
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The user whose token the request carries; code -1 for an unknown or expired one. */
        public User user() {
            String uid = tokens.get(param("token"));
            if (uid == null) {
                throw new Reply(-1, "token invalid or expired");
            }
            return users.get(uid);
        }
    }

    public static final long DAY = 24L * 3600 * 1000;

    private static BackendStub sInstance;

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Api> mRoutes = new HashMap<String, Api>();
    private final Gson mGson = new GsonBuilder().create();
    private final String mLogPath = System.getProperty("backend.log", "target/backend-stub.log");
    private int mNextUid = 10001;

    /** The endpoints by area; each keeps its own state and may read the others'. */
    final AccountApi account;
    final SportApi sport;
    public final FriendApi friend;
    public final DeviceApi device;
    public final MessageApi message;

    /** Starts the stand-in once per JVM and returns it. */
    public static synchronized BackendStub start() throws Exception {
        if (sInstance == null) {
            BackendStub stub = new BackendStub();
            stub.listen();
            sInstance = stub;
        }
        return sInstance;
    }

    private BackendStub() {
        account = new AccountApi(this);
        sport = new SportApi(this);
        friend = new FriendApi(this);
        device = new DeviceApi(this);
        message = new MessageApi(this);
    }

    public void route(String path, Api api) {
        mRoutes.put(path, api);
    }

    /** Writes a line to the stand-in's own log (verify codes land here for whoever is testing). */
    public synchronized void log(String line) {
        String text = now() + " " + line;
        System.out.println("[backend] " + text);
        try (FileWriter writer = new FileWriter(mLogPath, true)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            System.out.println("[backend] log not written: " + e);
        }
    }

    public synchronized User newUser(String account) {
        User user = new User(String.valueOf(mNextUid++), account);
        users.put(user.uid, user);
        return user;
    }

    public synchronized User findAccount(String account) {
        for (User user : users.values()) {
            if (account != null && account.equals(user.account)) {
                return user;
            }
        }
        return null;
    }

    /** Issues a new token for the user; it works until the tokens expire. */
    public synchronized String issueToken(User user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.uid);
        return token;
    }

    /** Expires every token, as the real server does after a while. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The verify code last sent to the phone (also in the log). */
    public String lastVerifyCode(String phone) {
        return account.lastCode(phone);
    }

    /** The push device id bound to the user (push/bind.do), or null. */
    public String pushDevice(String uid) {
        return account.pushDevices.get(uid);
    }

    /** The user's steps on a local day (yyyy-MM-dd), as the uploads left them. */
    public int steps(String uid, String day) {
        return sport.steps(uid, day);
    }

    public static String now() {
        return format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void listen() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        String address = System.getProperty("backend.address", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();

        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(executor);
        https.start();
        log("listening on " + address + ":80 and :443");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Call call = new Call(path);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), call.params, call.files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        }
        Api api = mRoutes.get(path);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        int status = 200;
        Object data = null;
        try {
            if (api == null) {
                status = 404;
                throw new Reply(404, "no such endpoint");
            }
            synchronized (this) {
                data = api.handle(call);
            }
            if (data instanceof byte[]) {
                send(exchange, 200, (byte[]) data);
                return;
            }
            reply.put("code", 0);
            reply.put("msg", "ok");
        } catch (Reply r) {
            reply.put("code", r.code);
            reply.put("msg", r.getMessage());
        } catch (Exception e) {
            log(path + " failed: " + e);
            reply.put("code", -1000);
            reply.put("msg", "server error: " + e);
        }
        if (data != null) {
            reply.put("data", data);
        }
        log(path + " " + call.params.keySet() + " -> " + reply.get("code"));
        send(exchange, status, mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
