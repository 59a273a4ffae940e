// Stand-in for the chat-bot server, which can't be had: a small working replacement serving the
// SignalR hub (LongPolling, JSON protocol) and the REST calls the app makes; answers come from
// answers.txt by best word match.
package chatbotstub;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatbotServer {
    static final String PREFIX = "/chatbotfnsapi/", RS = "\u001e", STOP = "\u0000stop";
    static final long KEEP_ALIVE_MS = 10_000;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> entries = new ArrayList<>(); // {question, answer}
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final AtomicInteger nextDialog = new AtomicInteger(1);
    private HttpServer server;

    static class Conn {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile boolean polled, stopped;
    }

    public static ChatbotServer start(int port) throws IOException {
        ChatbotServer s = new ChatbotServer();
        s.load(Paths.get(System.getProperty("chatbot.data", "stubs/chatbot/answers.txt")));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.server.setExecutor(Executors.newCachedThreadPool()); // held polls must not block other requests
        s.server.createContext(PREFIX, s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + PREFIX; }

    public void stop() {
        for (Conn c : conns.values()) { c.stopped = true; c.out.offer(STOP); }
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ChatbotServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    // Data file: blocks of "Q: question" and "A: answer" lines; more "A:" lines continue the answer.
    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("Q:")) entries.add(new String[]{line.substring(2).trim(), ""});
            else if (line.startsWith("A:") && !entries.isEmpty()) {
                String[] e = entries.get(entries.size() - 1);
                e[1] = (e[1].isEmpty() ? "" : e[1] + "\n") + line.substring(2).trim();
            }
        }
    }

    static List<String> words(String s, int min) {
        List<String> r = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (w.length() >= min) r.add(w);
        return r;
    }

    /** The answer with lowercase keys, as the app's Message class takes it. */
    Map<String, Object> answer(String question, Map<String, String> h) {
        int dialog;
        try { dialog = Integer.parseInt(h.getOrDefault("dialogid", "").trim()); } catch (NumberFormatException e) { dialog = 0; }
        if (dialog <= 0) dialog = nextDialog.getAndIncrement(); // missing, 0 or a UUID: a new dialog
        String button = h.get("buttoncontent");
        if (button != null) return message(dialog, "Оценка ответа", button.equalsIgnoreCase("yes")
                ? "Спасибо за оценку! Рады, что смогли помочь."
                : "Нам жаль, что ответ не помог. Попробуйте переформулировать вопрос.", "", new ArrayList<>());
        String[] best = {question, "Извините, я не понял вопрос. Пожалуйста, переформулируйте его."};
        int bestCount = 0;
        Set<String> asked = new HashSet<>(words(question == null ? "" : question, 3));
        for (String[] e : entries) {
            Set<String> shared = new HashSet<>(words(e[0], 3));
            shared.retainAll(asked);
            if (shared.size() > bestCount) { bestCount = shared.size(); best = e; }
        }
        return message(dialog, best[0], best[1], "Удовлетворены ли вы нашим ответом на Ваш вопрос?", Arrays.asList(
                map("name", "Да", "type", 1, "content", "yes", "description", "Да, ответ помог"),
                map("name", "Нет", "type", 1, "content", "no", "description", "Нет, ответ не помог")));
    }

    static Map<String, Object> message(int dialog, String headline, String text, String description, List<?> buttons) {
        boolean html = text.matches("(?s).*<[a-zA-Z/][^>]*>.*");
        return map("dialogId", dialog, "headline", headline, "text", html ? text.replaceAll("<[^>]*>", "") : text,
                "htmlContent", html ? text : null, "buttonsDescription", description, "buttons", buttons);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The same object with capitalised keys (the hub's SocketMessage). */
    static Object capitalise(Object o) {
        if (o instanceof List) { List<Object> r = new ArrayList<>(); for (Object x : (List<?>) o) r.add(capitalise(x)); return r; }
        if (!(o instanceof Map)) return o;
        Map<String, Object> r = new LinkedHashMap<>();
        ((Map<?, ?>) o).forEach((k, v) -> r.put(Character.toUpperCase(k.toString().charAt(0)) + k.toString().substring(1), capitalise(v)));
        return r;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> r = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return r;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            try {
                r.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8").toLowerCase(Locale.ROOT),
                      i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            } catch (Exception e) { /* skip a malformed pair */ }
        }
        return r;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath().substring(PREFIX.length()), method = ex.getRequestMethod();
            Map<String, String> h = new LinkedHashMap<>();
            StringBuilder line = new StringBuilder(method + " " + uri.getPath() + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
            for (String k : new String[]{"dialogid", "buttoncontent", "buttontype"}) {
                String v = ex.getRequestHeaders().getFirst(k);
                if (v != null) { h.put(k, v); line.append(' ').append(k).append('=').append(v); }
            }
            log.add(line.toString());
            Map<String, String> q = params(uri.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("chat/negotiate") && method.equals("POST")) {
                String token = UUID.randomUUID().toString();
                conns.put(token, new Conn());
                send(ex, 200, "{\"connectionId\":\"" + UUID.randomUUID() + "\",\"connectionToken\":\"" + token + "\",\"negotiateVersion\":1,"
                        + "\"availableTransports\":[{\"transport\":\"LongPolling\",\"transferFormats\":[\"Text\"]}]}");
            }
            else if (path.equals("chat")) hub(ex, method, q, body);
            else if (path.equals("api/ChatbotV2") && method.equals("GET")) send(ex, 200, GSON.toJson(answer(q.get("userquestion"), h)));
            else if (path.equals("api/Suggest/suggest") && method.equals("POST")) suggest(ex, q);
            else if (path.matches("api/Speech/(synthesize|recognize)/wav") && method.equals("POST")) {
                String result;
                try {
                    JsonPrimitive in = GSON.fromJson(body, JsonPrimitive.class); // the body is a JSON string
                    if (in == null || !in.isString()) throw new IllegalArgumentException("not a JSON string");
                    result = path.contains("synthesize") ? synthesize(in.getAsString()) : recognize(in.getAsString());
                } catch (RuntimeException e) { send(ex, 400, String.valueOf(e)); return; }
                send(ex, 200, GSON.toJson(result));
            } else send(ex, 404, "");
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (body.startsWith("{") || body.startsWith("\"")) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    void hub(HttpExchange ex, String method, Map<String, String> q, String body) throws Exception {
        Conn c = conns.get(q.getOrDefault("id", ""));
        if (c == null) { send(ex, 404, ""); return; }
        if (method.equals("DELETE")) {
            c.stopped = true; c.out.offer(STOP); conns.remove(q.get("id"));
            send(ex, 202, "");
        } else if (method.equals("GET")) {
            if (c.stopped) { send(ex, 204, ""); return; }
            if (!c.polled) { c.polled = true; send(ex, 200, ""); return; }
            String first = c.out.poll(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
            StringBuilder sb = new StringBuilder(first == null ? "{\"type\":6}" + RS : ""); // keep-alive ping
            for (String m = first; m != null; m = c.out.poll()) {
                if (m.equals(STOP)) { c.out.offer(STOP); break; }
                sb.append(m);
            }
            if (sb.length() == 0) send(ex, 204, ""); else send(ex, 200, sb.toString());
        } else if (method.equals("POST")) {
            for (String msg : body.split(RS)) {
                if (msg.trim().isEmpty()) continue;
                JsonObject o = GSON.fromJson(msg, JsonObject.class);
                if (o.has("protocol")) { c.out.offer("{}" + RS); continue; }
                if (!o.has("type") || o.get("type").getAsInt() != 1 || !"Send".equals(o.get("target").getAsString())) continue;
                JsonArray args = o.getAsJsonArray("arguments");
                log.add("Send " + GSON.toJson(args));
                Map<String, Object> a = answer(arg(args, 0), params(arg(args, 1)));
                if (o.has("invocationId") && !o.get("invocationId").isJsonNull()) // none for a non-blocking send
                    c.out.offer("{\"type\":3,\"invocationId\":" + o.get("invocationId") + ",\"result\":" + GSON.toJson(a) + "}" + RS);
                c.out.offer("{\"type\":1,\"target\":\"Receive\",\"arguments\":[" + GSON.toJson(GSON.toJson(capitalise(a))) + "]}" + RS);
            }
            send(ex, 200, "");
        } else send(ex, 405, "");
    }

    static String arg(JsonArray args, int i) {
        return args.size() > i && !args.get(i).isJsonNull() ? args.get(i).getAsString() : "";
    }

    void suggest(HttpExchange ex, Map<String, String> q) throws IOException {
        String t = q.getOrDefault("$top", "5");
        int top = t.trim().matches("\\d+") ? Integer.parseInt(t.trim()) : 5;
        List<String> search = words(q.getOrDefault("search", ""), 2);
        List<Object> out = new ArrayList<>();
        for (String[] e : entries)
            if (out.size() < top && words(e[0], 1).stream().anyMatch(w -> search.stream().anyMatch(w::startsWith)))
                out.add(map("text", e[0]));
        send(ex, 200, GSON.toJson(map("suggestions", out)));
    }

    // Speech synthesis can't be had: a plain stand-in giving a quiet 440 Hz tone, 60 ms per character.
    static String synthesize(String text) {
        int rate = 16000, samples = rate * Math.max(200, 60 * text.length()) / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
         .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (2000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return Base64.getEncoder().encodeToString(b.array());
    }

    // Speech recognition can't be had: a plain stand-in telling the length of the voice question.
    static String recognize(String base64) {
        ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[4];
        b.get(tag);
        String riff = new String(tag);
        b.getInt();
        b.get(tag);
        if (!(riff + new String(tag)).equals("RIFFWAVE")) throw new IllegalArgumentException("not a WAV");
        int byteRate = 0, dataSize = -1;
        while (b.remaining() >= 8 && dataSize < 0) { // chunks: "fmt " holds the byte rate, "data" the samples
            b.get(tag);
            int size = b.getInt();
            if (new String(tag).equals("fmt ")) byteRate = b.getInt(b.position() + 8);
            if (new String(tag).equals("data")) dataSize = Math.min(size, b.remaining());
            else b.position(Math.min(b.limit(), b.position() + size + (size & 1)));
        }
        if (byteRate <= 0 || dataSize < 0) throw new IllegalArgumentException("no fmt or data chunk");
        return String.format(Locale.forLanguageTag("ru"), "Голосовой вопрос длиной %.1f с", (double) dataSize / byteRate);
    }
}
