/*
 * Stand-in for the recharge server that the app talks to. The real server is outside code that
 * cannot be had; this one keeps its state in memory, seeded from stubs/server/seed.json, and does
 * the work of each endpoint from what it is sent. It reaches no operator: an accepted request
 * stays pending until /req_action acts on it.
 */
package topupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public interface Endpoint {
        JSONObject answer(Call call) throws Exception;
    }

    /** Ends a call with this success code (2: no live session, 3: device blocked). */
    public static class Refusal extends Exception {
        final int code;

        public Refusal(int code) {
            this.code = code;
        }
    }

    private static final String KEY = "Ez7pT0pUpK3y2024";
    private static final String IV = "Ez7pT0pUpIv16byt";

    public final JSONObject data;
    final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> plain = new HashSet<>();
    private HttpServer http;

    public StandInServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), "UTF-8"));
        Accounts.register(this);
        Requests.register(this);
        Payments.register(this);
        MyAccount.register(this);
        BillPays.register(this);
        Reports.register(this);
        TopupAmounts.register(this);
        History.register(this);
        Purchases.register(this);
        Resellers.register(this);
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** An endpoint whose reply goes out as plain JSON, not encrypted. */
    public void onPlain(String path, Endpoint endpoint) {
        on(path, endpoint);
        plain.add(path);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        int status = 200;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                status = 404;
                reply = new JSONObject().put("success", 0).put("error", "No such endpoint: " + path);
            } else {
                try {
                    reply = endpoint.answer(new Call(this, form(exchange.getRequestBody())));
                } catch (Refusal refusal) {
                    reply = new JSONObject().put("success", refusal.code).put("error", "");
                }
            }
            String text = reply.toString();
            byte[] body = (plain.contains(path) || status != 200 ? text : encrypt(text)).getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private static Map<String, String> form(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : buffer.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }

    static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
    }

    static String decrypt(String base64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(base64)), "UTF-8");
    }

    /** Opens a session for the user and returns its key. */
    String openSession(JSONObject user) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, user);
        return key;
    }

    public JSONArray list(String name) throws Exception {
        if (!data.has(name)) {
            data.put(name, new JSONArray());
        }
        return data.getJSONArray(name);
    }

    /** The first row of a list whose field has the value, or null. */
    public JSONObject find(String list, String field, Object value) throws Exception {
        JSONArray rows = list(list);
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).opt(field)).equals(String.valueOf(value))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds a row with the next id of its list. */
    public JSONObject add(String list, JSONObject row) throws Exception {
        JSONArray rows = list(list);
        int id = 0;
        for (int i = 0; i < rows.length(); i++) {
            id = Math.max(id, rows.getJSONObject(i).getInt("id"));
        }
        rows.put(row.put("id", id + 1));
        return row;
    }

    /**
     * A page of a list, newest first, under the key the screen reads: the client sends the end of
     * the page (20, 40, 60...) and gets rows [end-20, end) of the rows counted from the newest;
     * data 0 when there are none.
     */
    static JSONObject page(JSONArray rows, String end, String key) throws Exception {
        int last = Integer.parseInt(end.trim());
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, last - 20); i < last && i < rows.length(); i++) {
            page.put(rows.get(rows.length() - 1 - i));
        }
        return page.length() == 0 ? new JSONObject().put("success", 1).put("data", 0)
                : new JSONObject().put("success", 1).put("data", 1).put(key, page);
    }

    static String time(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String now() {
        return time(new Date());
    }

    public static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
