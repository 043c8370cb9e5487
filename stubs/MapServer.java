/*
 * STAND-IN for the map server that GpsShare reports to, which can't be had here. Written from
 * GpsShare's own side of the plain-text protocol: one connection per report, "AUTH <call> <pass>"
 * answered "OK" or "ERROR: ...", then one JSON line answered "OK <rules>", "WARNING: ..." or
 * "ERROR: ...". It keeps and prints each node's last position.
 *
 *   java stubs/MapServer.java [PORT] [CALL:PASS ...] [ACCOUNTS_FILE] [RULE=VALUE ...]
 *
 * PORT defaults to 5008; an accounts file holds CALL:PASS lines; the rules (TURN=30 PARKED=3/300
 * SLOW=20/15 TOWN=45/20 HIGHWAY=15 MIN_INTERVAL=5 CONFIRM=5) follow every "OK" answer to a
 * report, and MIN_INTERVAL (5 when not given) is also the server's own floor between reports.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapServer implements AutoCloseable {

    private static final Pattern FIELD =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+0-9.eE]+|true|false|null)");

    private final ServerSocket socket;
    private final Map<String, String> accounts;
    private final String rules;
    private final long minInterval;
    private final LongSupplier millis;
    /** Each node's last report: when it came (ms) and the JSON line. */
    private final Map<String, Long> lastAt = new ConcurrentHashMap<>();
    private final Map<String, String> last = new ConcurrentHashMap<>();

    /** The clock (ms) times the reports from each node against MIN_INTERVAL. */
    public MapServer(int port, Map<String, String> accounts, String rules, LongSupplier millis) throws IOException {
        this.millis = millis;
        this.socket = new ServerSocket(port);
        this.accounts = accounts;
        this.rules = rules.trim();
        Matcher m = Pattern.compile("MIN_INTERVAL=(\\d+)").matcher(rules);
        this.minInterval = m.find() ? Long.parseLong(m.group(1)) : 5;
        Thread t = new Thread(this::serve, "map-server");
        t.setDaemon(true);
        t.start();
    }

    /** The last JSON line kept for a node, or null. */
    public String last(String node) { return last.get(node.toUpperCase()); }

    @Override public void close() throws IOException { socket.close(); }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                handle(s);
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("map server: " + e);
            }
        }
    }

    private void handle(Socket s) throws IOException {
        s.setSoTimeout(15000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
        String[] auth = String.valueOf(in.readLine()).trim().split(" +");
        if (auth.length != 3 || !auth[0].equals("AUTH")) {
            out.println("ERROR: Invalid AUTH line, expected AUTH <callsign> <password>");
            return;
        }
        String call = auth[1].toUpperCase();
        if (!auth[2].equals(accounts.get(call))) {
            out.println("ERROR: Authentication failed for " + call);
            return;
        }
        out.println("OK");
        String json = in.readLine();
        if (json != null) out.println(report(call, json.trim()));
    }

    private String report(String call, String json) {
        Map<String, String> f = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) f.put(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
        String node = f.getOrDefault("node", "").toUpperCase();
        if (!node.equals(call) && !node.matches(Pattern.quote(call) + "-\\d+")) {
            return "ERROR: Node " + node + " does not belong to " + call;
        }
        String bad = range(f.get("lat"), 90, "lat");
        if (bad == null) bad = range(f.get("lon"), 180, "lon");
        if (bad != null) return "ERROR: " + bad;
        long now = millis.getAsLong();
        Long before = lastAt.get(node);
        if (before != null && now - before < minInterval * 1000) {
            return "WARNING: Too soon, " + (now - before) / 1000 + "s since the last report from "
                    + node + " MIN_INTERVAL=" + minInterval;
        }
        lastAt.put(node, now);
        last.put(node, json);
        System.out.println(node + " " + json);
        return rules.isEmpty() ? "OK" : "OK " + rules;
    }

    private static String range(String v, double limit, String name) {
        if (v == null) return "Missing " + name;
        try {
            double d = Double.parseDouble(v);
            return Math.abs(d) <= limit ? null : name + " out of range: " + v;
        } catch (NumberFormatException e) {
            return name + " is not a number: " + v;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 5008;
        Map<String, String> accounts = new ConcurrentHashMap<>();
        StringBuilder rules = new StringBuilder();
        for (String a : args) {
            if (a.matches("\\d+")) port = Integer.parseInt(a);
            else if (a.contains(":")) account(accounts, a);
            else if (a.contains("=")) rules.append(a).append(' ');
            else for (String line : Files.readAllLines(Path.of(a))) if (line.contains(":")) account(accounts, line);
        }
        new MapServer(port, accounts, rules.toString(), System::currentTimeMillis);
        System.out.println("map server stand-in on port " + port + ", " + accounts.size() + " accounts");
        Thread.currentThread().join();
    }

    private static void account(Map<String, String> accounts, String pair) {
        int i = pair.indexOf(':');
        accounts.put(pair.substring(0, i).trim().toUpperCase(), pair.substring(i + 1).trim());
    }
}
