/*
 * Stand-in for the app's servers (not to be had here), answering the endpoints the app calls:
 *   https://server.example/api/ new_user_v4.php, edituser.php, editavatar.php, get_passcode.php, sync_user.php (users)
 *   https://leaderboard.example/s4k/getscores_v5.php (all-time board), https://scores.example/s4k/get_daily_scores.php
 *   https://api.example/s4k/getinfo.php (current version), http://api.example/americanenglish/getenword_v2.php
 *   (a word's meanings, from words.txt beside this file), http(s)://media.example/fables/<id>.mp3 (from fables/).
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443; the hosts reach it through a hosts file (jdk.net.hosts.file).
 * The HTTPS key is the PKCS12 named by -Dstandin.keystore (made by keytool at build time, password "changeit").
 * Users are kept in memory while it runs. Start by hand: see main.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.ToIntFunction;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {

    /** What getinfo.php reports: the manifest's versionName, so the app sees no newer version. */
    static final String CURRENT_VERSION = "1.0";
    /** Rows per leaderboard page, as the screens number them (page * 100 + index + 1). */
    static final int PAGE_SIZE = 100;

    static final class User {
        final int id;
        final String passcode;
        String name = "", avatar = "";
        int score, abccourse, preschool, vcourse;

        User(int id, String passcode) {
            this.id = id;
            this.passcode = passcode;
        }
    }

    private final File dir;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Integer> dailyScores = new HashMap<>();
    private LocalDate day = LocalDate.now();
    private final Random random = new Random();
    private final HttpServer http;
    private final HttpsServer https;

    /** Serves words.txt and fables/ from dir (stubs/server). */
    public static StandInServer start(File dir) throws Exception {
        return new StandInServer(dir, 80, 443); // the app's URLs name no port
    }

    private StandInServer(File dir, int httpPort, int httpsPort) throws Exception {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** java -Dstandin.keystore=target/standin/standin.p12 stubs/server/StandInServer.java [stubs/server] (as root). */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("stand-in serving on 127.0.0.1:80 and :443");
    }

    private static SSLContext serverTls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ctx;
        try {
            // Under Robolectric Conscrypt is the first security provider and the JDK's own TLS cannot start in that
            // JVM, so the stand-in takes its TLS from Conscrypt when it is on the class path.
            Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            ctx = SSLContext.getInstance("TLS", conscrypt);
        } catch (ReflectiveOperationException | LinkageError noConscrypt) {
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/fables/")) {
                sendFile(ex, path.substring("/fables/".length()));
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String reply;
            synchronized (this) {
                reply = answer(path, p);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String answer(String path, Map<String, String> p) throws IOException {
        User user = users.get(num(p, "userid"));
        switch (path) {
            case "/api/new_user_v4.php": {
                user = new User(users.size() + 1, newPasscode());
                users.put(user.id, user);
                user.name = p.getOrDefault("username", "");
                user.score = num(p, "score");
                user.avatar = p.getOrDefault("avatar", "");
                return "[" + obj("userid", user.id, "passcode", user.passcode) + "]";
            }
            case "/api/edituser.php":
                if (user == null) return "[]";
                user.name = p.getOrDefault("username", user.name);
                user.score = num(p, "score");
                user.avatar = p.getOrDefault("avatar", user.avatar);
                return "[" + obj("userid", user.id, "passcode", user.passcode) + "]";
            case "/api/editavatar.php":
                if (user == null) return "[]";
                user.avatar = p.getOrDefault("useravatar", user.avatar);
                return "[" + obj("userid", user.id) + "]";
            case "/api/get_passcode.php":
                return user == null ? "[]" : "[" + obj("passcode", user.passcode) + "]";
            case "/api/sync_user.php":
                if (user == null || !user.passcode.equals(p.get("passcode"))) return "[]";
                return "[" + obj("userid", user.id, "name", user.name, "score", user.score, "avatar", user.avatar,
                        "abccourse", user.abccourse, "preschool", user.preschool, "vcourse", user.vcourse) + "]";
            case "/s4k/getscores_v5.php":
                if (user != null) {
                    user.name = p.getOrDefault("name", user.name);
                    user.avatar = p.getOrDefault("avatar", user.avatar);
                    user.score = num(p, "score");
                    user.abccourse = num(p, "abccourse");
                    user.vcourse = num(p, "vocabcourse");
                    user.preschool = num(p, "preschool");
                    addDaily(user, num(p, "addscore"));
                }
                return board(new ArrayList<>(users.values()), u -> u.score, user, num(p, "page"));
            case "/s4k/get_daily_scores.php": {
                if (user != null) {
                    user.name = p.getOrDefault("name", user.name);
                    user.avatar = p.getOrDefault("avatar", user.avatar);
                    addDaily(user, num(p, "addscore"));
                }
                List<User> today = new ArrayList<>();
                newDay();
                for (int id : dailyScores.keySet()) today.add(users.get(id));
                return board(today, u -> dailyScores.get(u.id), user, num(p, "page"));
            }
            case "/s4k/getinfo.php":
                return "[" + obj("ver", CURRENT_VERSION) + "]";
            case "/americanenglish/getenword_v2.php":
                return meanings(p.getOrDefault("w", "").trim().toLowerCase());
            default:
                return null;
        }
    }

    private String newPasscode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append((char) ('A' + random.nextInt(26)));
        return code.toString();
    }

    /** The day's scores start empty each day. */
    private void newDay() {
        if (!LocalDate.now().equals(day)) {
            day = LocalDate.now();
            dailyScores.clear();
        }
    }

    private void addDaily(User user, int points) {
        newDay();
        if (points > 0 || dailyScores.containsKey(user.id)) dailyScores.merge(user.id, points, Integer::sum);
    }

    /** [[{rank}] or [], [rows of the page]]: ranked by score, highest first, ties by the earlier user. */
    private static String board(List<User> list, ToIntFunction<User> score, User me, int page) {
        list.sort(Comparator.comparingInt(score).reversed().thenComparingInt(u -> u.id));
        StringBuilder out = new StringBuilder("[[");
        int rank = list.indexOf(me) + 1;
        if (rank > 0) out.append(obj("rank", rank));
        out.append("],[");
        int first = Math.max(page, 0) * PAGE_SIZE;
        for (int i = first; i < Math.min(list.size(), first + PAGE_SIZE); i++) {
            User u = list.get(i);
            if (i > first) out.append(',');
            out.append(obj("userid", u.id, "name", u.name, "score", score.applyAsInt(u), "avatar", u.avatar));
        }
        return out.append("]]").toString();
    }

    /**
     * {meanings:[{row}], samples:[{row}], synonyms:[{row}]}, each row an object written as a JSON string, from
     * words.txt lines word|synsetid|pos|definition|synonyms (comma-separated)|examples (';'-separated).
     */
    private String meanings(String word) throws IOException {
        List<String> meanings = new ArrayList<>(), samples = new ArrayList<>(), synonyms = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "words.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 6 || !f[0].trim().equalsIgnoreCase(word)) continue;
            String synset = f[1].trim();
            meanings.add(obj("row", obj("synsetid", synset, "pos", f[2].trim(), "definition", f[3].trim())));
            for (String s : f[4].split(",")) {
                if (!s.isBlank()) synonyms.add(obj("row", obj("sensekey", s.trim() + "%" + f[2].trim(), "synsetid", synset)));
            }
            for (String s : f[5].split(";")) {
                if (!s.isBlank()) samples.add(obj("row", obj("synsetid", synset, "sample", s.trim())));
            }
        }
        return "{\"meanings\":" + meanings + ",\"samples\":" + samples + ",\"synonyms\":" + synonyms + "}";
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File file = new File(new File(dir, "fables"), name);
        if (!name.matches("[A-Za-z0-9_-]+\\.mp3") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int num(Map<String, String> params, String key) {
        try {
            return Integer.parseInt(params.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A JSON object from name, value pairs: numbers as numbers, anything else as a string. */
    private static String obj(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(quote(pairs[i].toString())).append(':');
            out.append(pairs[i + 1] instanceof Integer ? pairs[i + 1].toString() : quote(pairs[i + 1].toString()));
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
