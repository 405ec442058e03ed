/*
 * Stand-in for the game's online high-score server, for local testing only.
 *
 * It serves POST /servlet/submit_scores_binary on 127.0.0.1 (the path of HighScores.submitUrl;
 * the query is ignored). The request body is what HighScores.submit writes: an int count, then
 * count pairs of writeUTF name and writeInt score. Entries with a score above 0 are merged into
 * the table kept in memory while the server runs (an identical name and score already held is
 * not added again), which is sorted best first and cut to eight entries. The reply is those
 * eight entries as writeUTF name, writeInt score, with ("", 0) for an empty slot. A body that
 * cannot be read gets HTTP 400, other methods 405 and other paths 404.
 *
 * Start it with:  java stubs/ScoreServer.java 8642   (the port defaults to 8642)
 * and point URL_HS in res.dat at
 *   http://127.0.0.1:8642/servlet/submit_scores_binary?id=62&table=quest&count=8
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ScoreServer {
    static final String PATH = "/servlet/submit_scores_binary";
    static final int SIZE = 8;
    static final int MAX_COUNT = 1000;
    static final int MAX_BODY = 1 << 16;

    record Entry(String name, int score) {
    }

    // The server's default executor handles one exchange at a time, so no locking is needed.
    static final List<Entry> table = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("Score server on http://127.0.0.1:" + port + PATH);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                reply(exchange, 404, "not found");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "POST only");
            } else {
                List<Entry> received;
                try {
                    received = read(exchange.getRequestBody().readNBytes(MAX_BODY + 1));
                } catch (IOException e) {
                    System.out.println("Bad request body: " + e);
                    reply(exchange, 400, "bad request body");
                    return;
                }
                merge(received);
                System.out.println("Received " + received + ", table " + table);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                byte[] body = write();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        }
    }

    static List<Entry> read(byte[] body) throws IOException {
        if (body.length > MAX_BODY) {
            throw new IOException("body too long");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int count = in.readInt();
        if (count < 0 || count > MAX_COUNT) {
            throw new IOException("bad count " + count);
        }
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(in.readUTF(), in.readInt()));
        }
        if (in.read() != -1) {
            throw new IOException("bytes after the last entry");
        }
        return entries;
    }

    static void merge(List<Entry> received) {
        List<Entry> held = List.copyOf(table);
        for (Entry e : received) {
            if (e.score() > 0 && !held.contains(e)) {
                table.add(e);
            }
        }
        // Stable sort, so on a tie the entry held longer stays ahead.
        table.sort(Comparator.comparingInt(Entry::score).reversed());
        while (table.size() > SIZE) {
            table.remove(table.size() - 1);
        }
    }

    static byte[] write() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        for (int i = 0; i < SIZE; i++) {
            Entry e = i < table.size() ? table.get(i) : new Entry("", 0);
            out.writeUTF(e.name());
            out.writeInt(e.score());
        }
        out.close();
        return bout.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
