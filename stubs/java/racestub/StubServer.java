// Stand-in for the game's WebSocket server, for tests and local tries only: NOT the real server.
// Written from the client's protocol (RaceClient, RaceState, MainActivity); same JSON messages.
package racestub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Two-seat race rooms over JSON text frames on ws://127.0.0.1:PORT/race/ws. */
public class StubServer extends WebSocketServer {
    static final String PATH = "/race/ws", ALPHABET = "23456789";
    // Vehicle ids of VehicleClass with their speed and acceleration stats (1..5).
    static final String[] IDS = {"sportscar", "muscle", "suv", "pickup", "van", "taxi",
            "police", "bus", "truck", "buggy", "kart", "limo"};
    static final int[] SPD = {5, 4, 3, 3, 2, 3, 4, 2, 2, 3, 3, 3};
    static final int[] ACC = {4, 5, 3, 3, 2, 3, 4, 2, 2, 4, 5, 2};
    static final String[] BOTS = {"Бот Вася", "Бот Маша", "Бот Гоша", "Бот Катя"};

    static final class Seat {
        String name = "", vehicle = "sportscar", token; // token == null: empty seat
        WebSocket ws;
        boolean bot, connected, ready, rematch, finished;
        float dist, speed;
        int lane = 1, crashes;
        long finishTime = -1;

        boolean human() { return token != null && !bot; }

        void reset() {
            dist = speed = 0; lane = 1; crashes = 0; finished = false; finishTime = -1;
            ready = bot; rematch = false;
        }
    }

    static final class Room {
        String code, phase = "waiting", resume = "racing";
        boolean bot;
        final Seat[] s = {new Seat(), new Seat()};
        long seed, countdown, pauseLeft, elapsed, idle; // idle: ms with no human connected
        int disc = -1, winner = -1;
        final List<Integer> order = new ArrayList<>();
        final List<float[]> track = new ArrayList<>(); // {distance, lane}
    }

    private final float trackLength;
    private final long tickMs, countdownMs, pauseMs, seed;
    private final Object lock = new Object(); // guards rooms and everything in them
    private final Map<String, Room> rooms = new HashMap<>();
    private final Random rnd = new Random();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private ScheduledExecutorService exec;
    private boolean stopped;

    public StubServer(int port, float trackLength, long tickMs, long countdownMs, long pauseMs, long seed) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.trackLength = trackLength;
        this.tickMs = Math.max(1, tickMs);
        this.countdownMs = countdownMs;
        this.pauseMs = pauseMs;
        this.seed = seed;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server and blocks until it is bound. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await();
        if (startError != null) throw new IllegalStateException("cannot bind", startError);
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "racestub-tick");
            t.setDaemon(true);
            return t;
        });
        exec.scheduleAtFixedRate(this::tick, tickMs, tickMs, TimeUnit.MILLISECONDS);
        exec.scheduleAtFixedRate(this::pingAll, 15000, 15000, TimeUnit.MILLISECONDS);
    }

    public int port() { return getPort(); }

    public void stopServer() {
        synchronized (lock) { stopped = true; rooms.clear(); }
        if (exec != null) exec.shutdownNow();
        try { stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Float.parseFloat(args[1]) : 900f,
                args.length > 2 ? Long.parseLong(args[2]) : 100,
                args.length > 3 ? Long.parseLong(args[3]) : 3000,
                args.length > 4 ? Long.parseLong(args[4]) : 30000,
                args.length > 5 ? Long.parseLong(args[5]) : -1);
        s.startAndWait();
        System.out.println("ws://127.0.0.1:" + s.port() + PATH);
        Thread.currentThread().join(); // until killed
    }

    // === WebSocketServer callbacks ===

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket ws, ClientHandshake h) {
        String d = h.getResourceDescriptor();
        if (!PATH.equals(d) && !d.startsWith(PATH + "?")) ws.close(1008, "unknown path");
    }

    @Override public void onMessage(WebSocket ws, String text) {
        JSONObject m;
        try { m = new JSONObject(text); } catch (JSONException e) { return; }
        synchronized (lock) {
            if (!stopped) handle(ws, m);
        }
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        synchronized (lock) {
            if (!stopped) detach(ws);
        }
    }

    @Override public void onError(WebSocket ws, Exception e) {
        if (ws == null && started.getCount() > 0) { startError = e; started.countDown(); }
    }

    // === Messages ===

    private void handle(WebSocket ws, JSONObject m) {
        String t = m.optString("t", "");
        switch (t) {
            case "create": create(ws, m); return;
            case "join": join(ws, m); return;
            case "rejoin": rejoin(ws, m); return;
            case "pong": return;
            default: break;
        }
        Room r = ws.getAttachment();
        int me = r == null ? -1 : seatOf(r, ws);
        if (me < 0 || rooms.get(r.code) != r) {
            if (!"leave".equals(t)) error(ws, "room_closed", "Комната закрыта");
            return;
        }
        Seat p = r.s[me];
        switch (t) {
            case "vehicle":
                if (is(r, "waiting") || is(r, "lobby")) {
                    p.vehicle = vehicleId(m.optString("vehicle", ""));
                    states(r);
                }
                break;
            case "ready": {
                boolean v = m.optBoolean("value", false);
                if (!is(r, "lobby") || v == p.ready) break;
                p.ready = v;
                boolean go = r.s[0].ready && r.s[1].ready;
                if (go) { r.phase = "countdown"; r.countdown = countdownMs; }
                states(r); // state first: the client reads "ready" against it
                event(r, 1 - me, "ready", v ? "Соперник готов" : "Соперник не готов");
                if (go) both(r, "countdown", "Обратный отсчёт");
                break;
            }
            case "steer":
                if (is(r, "racing")) p.lane = clampLane(p.lane + (m.optInt("dir", 1) < 0 ? -1 : 1));
                break;
            case "lane":
                if (is(r, "racing")) p.lane = clampLane(m.optInt("lane", p.lane));
                break;
            case "rematch": rematch(r, me); break;
            case "leave": leave(r, me); break;
            default: break;
        }
    }

    private void create(WebSocket ws, JSONObject m) {
        Room r = new Room();
        r.code = newCode();
        r.bot = m.optBoolean("bot", false);
        take(r, 0, ws, m);
        if (r.bot) {
            Seat b = r.s[1];
            b.bot = b.connected = true;
            b.token = UUID.randomUUID().toString();
            b.name = BOTS[rnd.nextInt(BOTS.length)];
            b.vehicle = IDS[rnd.nextInt(IDS.length)];
            r.phase = "lobby";
        }
        newRace(r);
        rooms.put(r.code, r);
        sendRoom(r, 0);
        states(r);
    }

    private void join(WebSocket ws, JSONObject m) {
        String code = normCode(m.optString("room", ""));
        if (code == null) { error(ws, "bad_room", "Неверный код комнаты"); return; }
        Room r = rooms.get(code);
        if (r == null) { error(ws, "no_room", "Комната не найдена"); return; }
        if (!is(r, "waiting") || r.s[1].token != null) {
            error(ws, "already_started", "Комната уже занята или гонка началась");
            return;
        }
        take(r, 1, ws, m);
        r.phase = "lobby";
        sendRoom(r, 1);
        states(r);
        event(r, 0, "join", "Соперник подключился");
    }

    private void rejoin(WebSocket ws, JSONObject m) {
        String code = normCode(m.optString("room", ""));
        Room r = code == null ? null : rooms.get(code);
        if (r == null) { error(ws, "no_room", "Комната не найдена"); return; }
        String token = m.optString("token", "");
        int i = r.s[0].human() && r.s[0].token.equals(token) ? 0
                : r.s[1].human() && r.s[1].token.equals(token) ? 1 : -1;
        if (i < 0) { error(ws, "bad_room", "Место в этой комнате не найдено"); return; }
        Seat p = r.s[i];
        if (ws.getAttachment() != r) detach(ws);
        if (p.ws != null && p.ws != ws) p.ws.setAttachment(null); // replaced socket
        boolean back = !p.connected;
        p.ws = ws;
        p.connected = true;
        ws.setAttachment(r);
        if (is(r, "paused") && r.disc == i) { r.phase = r.resume; r.disc = -1; r.pauseLeft = 0; }
        sendRoom(r, i);
        states(r);
        if (back) event(r, 1 - i, "reconnect", "Соперник вернулся");
    }

    private void rematch(Room r, int i) {
        if (!is(r, "finished")) return;
        r.s[i].rematch = true;
        if (r.s[1 - i].bot) r.s[1 - i].rematch = true;
        if (r.s[0].rematch && r.s[1].rematch) {
            newRace(r);
            r.phase = "lobby";
            both(r, "rematch", "Реванш! Новая гонка");
        }
        states(r);
    }

    private void leave(Room r, int i) {
        if (r.s[i].ws != null) r.s[i].ws.setAttachment(null);
        Seat o = r.s[1 - i];
        if (inRace(r)) {
            r.s[i] = new Seat(); // the leaver's seat is freed
            if (o.human() && o.connected) forfeit(r, 1 - i, "Соперник покинул гонку. Победа за вами");
            else remove(r);
        } else {
            event(r, 1 - i, "room_closed", "Соперник закрыл комнату");
            remove(r);
        }
    }

    /** A socket goes away (closed, or reused for another room) without "leave". */
    private void detach(WebSocket ws) {
        Room r = ws.getAttachment();
        ws.setAttachment(null);
        int i = r == null ? -1 : seatOf(r, ws);
        if (i < 0) return;
        Seat p = r.s[i];
        p.ws = null;
        p.connected = false;
        if (is(r, "countdown") || is(r, "racing")) {
            r.resume = r.phase;
            r.phase = "paused";
            r.pauseLeft = pauseMs;
            r.disc = i;
        } else if (is(r, "lobby")) {
            p.ready = false;
        }
        event(r, 1 - i, "disconnect", "Соперник отключился");
        states(r);
    }

    // === Ticks ===

    private void tick() {
        synchronized (lock) {
            if (stopped) return;
            try {
                for (Room r : new ArrayList<>(rooms.values())) step(r);
            } catch (RuntimeException e) {
                e.printStackTrace(); // keep ticking
            }
        }
    }

    private void step(Room r) {
        // A room with no human connected waits the pause length for a rejoin, then goes.
        boolean anyone = r.s[0].human() && r.s[0].connected || r.s[1].human() && r.s[1].connected;
        r.idle = anyone ? 0 : r.idle + tickMs;
        if (r.idle >= pauseMs) {
            remove(r);
            return;
        }
        switch (r.phase) {
            case "countdown":
                r.countdown -= tickMs;
                if (r.countdown <= 0) {
                    r.countdown = 0;
                    r.phase = "racing";
                    both(r, "go", "Старт!");
                }
                states(r);
                break;
            case "paused":
                r.pauseLeft -= tickMs;
                if (r.pauseLeft > 0) states(r);
                else forfeit(r, 1 - r.disc, "Соперник не вернулся. Победа за вами");
                break;
            case "racing":
                race(r);
                break;
            default:
                break;
        }
    }

    private void race(Room r) {
        r.elapsed += tickMs;
        float dt = tickMs / 1000f;
        List<Integer> done = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Seat p = r.s[i];
            if (p.token == null || p.finished) continue;
            if (p.bot) botSteer(r, p);
            int v = vehicleIndex(p.vehicle);
            float top = (12f + 1.2f * SPD[v]) * (p.bot ? 0.92f : 1f), acc = 1.5f + 0.7f * ACC[v];
            p.speed = Math.min(top, p.speed + acc * dt);
            float from = p.dist;
            p.dist += p.speed * dt;
            for (float[] o : r.track) {
                if (o[0] > from && o[0] <= p.dist && (int) o[1] == p.lane) {
                    p.crashes++;
                    p.speed *= 0.3f;
                    event(r, i, "crash", "Столкновение!");
                }
            }
            if (p.dist >= trackLength) { // finish time interpolated inside the tick
                p.finishTime = r.elapsed - (long) ((p.dist - trackLength) / Math.max(p.speed, 0.1f) * 1000);
                p.dist = trackLength;
                p.finished = true;
                done.add(i);
            }
        }
        done.sort((a, b) -> Long.compare(r.s[a].finishTime, r.s[b].finishTime));
        r.order.addAll(done);
        if (!r.order.isEmpty() && r.winner < 0) {
            r.winner = r.order.get(0);
            r.phase = "finished";
            event(r, r.winner, "finish", "Финиш! Вы победили");
            event(r, 1 - r.winner, "finish", "Финиш! Победил соперник");
        }
        states(r);
    }

    /** Bot: leaves its lane when an obstacle is close ahead, one lane per tick. */
    private void botSteer(Room r, Seat p) {
        float look = 8 + p.speed * 1.5f;
        if (!blocked(r, p.lane, p.dist, look)) return;
        int first = rnd.nextBoolean() ? -1 : 1, best = -1;
        for (int d : new int[] {first, -first}) {
            int l = p.lane + d;
            if (l < 0 || l > 2) continue;
            if (!blocked(r, l, p.dist, look)) { best = l; break; }
            if (best < 0) best = l;
        }
        if (best >= 0) p.lane = best;
    }

    private static boolean blocked(Room r, int lane, float at, float look) {
        for (float[] o : r.track) if ((int) o[1] == lane && o[0] > at && o[0] <= at + look) return true;
        return false;
    }

    private void forfeit(Room r, int w, String text) {
        r.winner = w;
        r.phase = "finished";
        r.disc = -1;
        r.pauseLeft = 0;
        event(r, w, "forfeit", text); // before the finished state
        states(r);
    }

    private void pingAll() {
        for (WebSocket c : getConnections()) send(c, j("t", "ping"));
    }

    // === Helpers ===

    private void take(Room r, int i, WebSocket ws, JSONObject m) {
        detach(ws);
        Seat p = r.s[i];
        p.token = UUID.randomUUID().toString().replace("-", "");
        String name = m.optString("name", "").trim();
        p.name = name.length() > 16 ? name.substring(0, 16) : name;
        p.vehicle = vehicleId(m.optString("vehicle", ""));
        p.ws = ws;
        p.connected = true;
        ws.setAttachment(r);
    }

    /** Resets cars and flags and lays obstacles from the seed: one every 40-80 m. */
    private void newRace(Room r) {
        for (Seat p : r.s) p.reset();
        r.winner = r.disc = -1;
        r.order.clear();
        r.elapsed = r.countdown = r.pauseLeft = 0;
        r.seed = seed >= 0 ? seed : rnd.nextInt(Integer.MAX_VALUE);
        r.track.clear();
        Random g = new Random(r.seed);
        for (float d = 60; d <= trackLength - 20; d += 40 + g.nextInt(41)) r.track.add(new float[] {d, g.nextInt(3)});
    }

    private void remove(Room r) {
        rooms.remove(r.code);
        for (Seat p : r.s) if (p.ws != null) p.ws.setAttachment(null);
    }

    private String newCode() {
        String c;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
            c = b.toString();
        } while (rooms.containsKey(c));
        return c;
    }

    /** Like RoomCode.normalize: drops spaces and dashes, needs 4 chars of the alphabet. */
    private static String normCode(String raw) {
        String c = raw.replaceAll("[\\s-]", "");
        if (c.length() != 4) return null;
        for (char ch : c.toCharArray()) if (ALPHABET.indexOf(ch) < 0) return null;
        return c;
    }

    private static String vehicleId(String id) { return IDS[vehicleIndex(id)]; }

    private static int vehicleIndex(String id) {
        String n = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(n)) return i;
        return 0;
    }

    private static int clampLane(int l) { return Math.max(0, Math.min(2, l)); }

    private static boolean is(Room r, String phase) { return r.phase.equals(phase); }

    private static boolean inRace(Room r) { return is(r, "countdown") || is(r, "racing") || is(r, "paused"); }

    private static int seatOf(Room r, WebSocket ws) { return r.s[0].ws == ws ? 0 : r.s[1].ws == ws ? 1 : -1; }

    private static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static double round(float v) { return Math.round(v * 100) / 100.0; }

    private static void send(WebSocket ws, JSONObject m) {
        try { ws.send(m.toString()); } catch (RuntimeException ignored) { } // already closed
    }

    private static void send(Seat p, JSONObject m) { if (p.ws != null) send(p.ws, m); }

    private static void error(WebSocket ws, String code, String text) { send(ws, j("t", "error", "code", code, "text", text)); }

    private static void event(Room r, int seat, String kind, String text) { send(r.s[seat], j("t", "event", "kind", kind, "text", text)); }

    private static void both(Room r, String kind, String text) { event(r, 0, kind, text); event(r, 1, kind, text); }

    private static void sendRoom(Room r, int i) {
        send(r.s[i], j("t", "room", "room", r.code, "token", r.s[i].token, "you", i, "bot", r.bot));
    }

    private void states(Room r) { for (int i = 0; i < 2; i++) send(r.s[i], state(r, i)); }

    /** The snapshot as seat {@code you} sees it. */
    private JSONObject state(Room r, int you) {
        JSONArray track = new JSONArray(), order = new JSONArray(), players = new JSONArray();
        for (float[] o : r.track) track.put(j("d", (double) o[0], "lane", (int) o[1]));
        for (int i : r.order) order.put(i);
        for (int i = 0; i < 2; i++) {
            Seat p = r.s[i];
            players.put(j("seat", i, "name", p.name, "connected", p.connected, "ready", p.ready,
                    "distance", round(p.dist), "lane", p.lane, "speed", round(p.speed),
                    "crashes", p.crashes, "finished", p.finished, "finishTime", p.finishTime,
                    "vehicle", p.vehicle));
        }
        return j("t", "state", "room", r.code, "you", you, "serverNow", System.currentTimeMillis(),
                "phase", r.phase, "seed", r.seed, "trackLength", (double) trackLength, "lanes", 3,
                "track", track, "countdownMs", is(r, "countdown") ? r.countdown : 0,
                "pauseLeftMs", is(r, "paused") ? r.pauseLeft : 0, "disconnectedSeat", r.disc,
                "raceElapsedMs", r.elapsed, "winner", r.winner, "finishOrder", order,
                "ready", new JSONArray().put(r.s[0].ready).put(r.s[1].ready),
                "rematch", new JSONArray().put(r.s[0].rematch).put(r.s[1].rematch),
                "players", players);
    }
}
