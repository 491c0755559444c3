/*
 * Keeps one WebSocket to a race server open for the UI and turns JSON commands and replies into
 * Listener calls. The lifecycle methods start, resume, pause, reconnectNow and close set the
 * running and disposed flags that gate connect. When a socket closes or fails, onClosed and
 * onFailure call scheduleReconnect, which retries with a capped backoff, and a watchdog reposted
 * every 10 s forces a reconnect when an open socket has gone silent. Callbacks from a socket that
 * is no longer the current socket field are ignored. A create or join waits in pendingMessage
 * until the next onOpen; if none is waiting, a stored room and token are sent as an automatic
 * rejoin.
 */
package cloud.tellevel.race.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.model.VehicleClass;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/** Клиент многопользовательской гонки поверх WebSocket. */
public class RaceClient extends WebSocketListener {
    /**
     * Callbacks the client posts to the main looper; every one has an empty default, so an
     * implementation overrides only what it needs.
     */
    public interface Listener {
        default void onConnecting() {}
        default void onConnected() {}
        default void onDisconnected(String reason) {}
        default void onState(RaceState state) {}
        default void onRoom(String room, int seat, String token) {}
        /**
         * This four-argument form is the one onMessage calls; by default it drops the practice
         * flag and forwards to the three-argument form.
         */
        default void onRoom(String room, int seat, String token, boolean practice) { onRoom(room, seat, token); }
        default void onEvent(String kind, String text) {}
        default void onServerError(String code, String message) {}
    }

    /**
     * Opens a socket for a request; null passed to the package-private constructor falls back to
     * OkHttp's newWebSocket.
     */
    interface WebSocketFactory {
        WebSocket open(Request request, WebSocketListener listener);
    }

    /**
     * A fresh connection must survive this long, or deliver a message first, before attempt
     * resets, so a server that accepts and drops at once keeps the backoff growing.
     */
    private static final long STABLE_CONNECTION_MS = 3000L;
    private static final long WATCHDOG_INTERVAL_MS = 10000L;

    // Если соединение в OPEN, а сообщений нет дольше этого окна, считаем его «зависшим»
    // и принудительно переподключаемся.
    private static final long STALE_MESSAGE_MS = 45000L;
    private static final int MAX_ATTEMPTS = 8;
    /**
     * attempt indexes this array clamped to its last slot, so the delays run 1, 2, 4, 8, 15, 15,
     * 15, 15 s (68 s in all) before scheduleReconnect stops at MAX_ATTEMPTS.
     */
    private static final long[] BACKOFF_MS = {1000, 2000, 4000, 8000, 15000};

    private final String url;
    private final Listener listener;
    private final boolean autoReconnect;
    /**
     * Reconnect, watchdog and stable-mark timers and all listener dispatch share this main-looper
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient http;
    private final WebSocketFactory socketFactory;

    private WebSocket socket;
    /**
     * Read and cleared under the object lock in queueFirst and onOpen.
     */
    private JSONObject pendingMessage;
    private boolean running;     // хотим держать соединение (false на pause/close)
    private boolean connected;   // сокет открыт (onOpen)
    private boolean openStable;  // соединение держится достаточно долго для сброса попыток
    private int openGeneration;  // отделяет быстро закрывающиеся соединения друг от друга
    private Runnable stableTask;
    private boolean autoRejoin = true;
    private boolean disposed;
    private int attempt;
    private long lastMessageAt;
    /**
     * An empty string means no seat; setSeat turns null into "", so these are never null.
     */
    private String seatRoom = "", seatToken = "";

    /** Таймер восстановления после обрыва. */
    private final Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            // pause, close or another connect may have run while this timer waited.
            if (running && socket == null) connect();
        }
    };

    /** Сторож «зависшего» соединения: WebSocket в OPEN, но уже давно ничего не пришло. */
    private final Runnable watchdogTask = new Runnable() {
        @Override public void run() {
            if (disposed || !running) return;
            if (connected && SystemClock.elapsedRealtime() - lastMessageAt > STALE_MESSAGE_MS) {
                // Быстро и тихо закрываем (без listener.onDisconnected) и просим переподключение —
                // onClosed/onFailure уже не сработают, т.к. socket будет сброшен здесь.
                closeSocket(4000, "stale");
                scheduleReconnect();
            }
            // Removing first leaves a single pending copy even if startWatchdog posted one in the
            // meantime.
            mainHandler.removeCallbacks(this);
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    RaceClient(String url, Listener listener, boolean autoReconnect, WebSocketFactory socketFactory) {
        this.url = url;
        this.listener = listener;
        this.autoReconnect = autoReconnect;
        // readTimeout 0 turns off OkHttp's read timeout; an idle socket is detected by protocol
        // pings and the watchdog instead.
        http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                // Keep-alive на уровне протокола: ловит полумёртвый сокет раньше, чем это сделаем мы.
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
        this.socketFactory = socketFactory == null ? (request, wsListener) -> http.newWebSocket(request, wsListener)
                : socketFactory;
    }

    /**
     * The public constructor always reconnects automatically and uses OkHttp sockets.
     */
    public RaceClient(String url, Listener listener) {
        this(url, listener, true, null);
    }

    /** Запоминает место для авто-rejoin. */
    public void setSeat(String room, String token) {
        this.seatRoom = room == null ? "" : room;
        this.seatToken = token == null ? "" : token;
    }

    public void setAutoRejoin(boolean on) { autoRejoin = on; }

    public String getRoom() { return seatRoom; }
    public String getToken() { return seatToken; }
    public boolean isConnected() { return connected; }
    public String getUrl() { return url; }

    // === Жизненный цикл соединения ===

    public void start() {
        if (disposed) return;
        running = true;
        attempt = 0;
        // The watchdog is re-armed and attempt reset even when a socket already exists; only
        // connect is skipped then.
        startWatchdog();
        if (socket == null) connect();
    }

    public void resume() {
        if (disposed) return;
        running = true;
        // With a socket present, resume only sets running, leaving attempt and the watchdog
        // untouched.
        if (socket == null && !connected) start();
    }

    public void pause() {
        running = false;
        // closeSocket clears socket before closing, so this socket's later onClosed fails the ws
        // != socket check: no onDisconnected, no reconnect.
        mainHandler.removeCallbacks(reconnectTask);
        stopWatchdog();
        closeSocket(1000, "pause");
    }

    /** Немедленно повторить подключение. */
    public void reconnectNow() {
        if (disposed) return;
        running = true;
        mainHandler.removeCallbacks(reconnectTask);
        attempt = 0; // свежая сеть — сбрасываем экспоненту
        if (!connected && socket == null) {
            connect();
            startWatchdog();
        }
    }

    public void close() {
        // disposed is set first so queued dispatches are dropped and an in-flight socket is closed
        // in onOpen.
        disposed = true;
        running = false;
        pendingMessage = null;
        mainHandler.removeCallbacks(reconnectTask);
        stopWatchdog();
        closeSocket(1000, "bye");
    }

    // === Команды ===

    public void createRoom(String name) { createRoom(name, VehicleClass.DEFAULT_ID); }

    public void createRoom(String name, String vehicle) {
        JSONObject m = base("create");
        put(m, "name", normalizeName(name));
        put(m, "vehicle", VehicleClass.normalizeId(vehicle));
        queueFirst(m);
    }

    public void createBotRoom(String name) { createBotRoom(name, VehicleClass.DEFAULT_ID); }

    public void createBotRoom(String name, String vehicle) {
        JSONObject m = base("create");
        put(m, "name", normalizeName(name));
        put(m, "vehicle", VehicleClass.normalizeId(vehicle));
        put(m, "bot", true);
        queueFirst(m);
    }

    public void joinRoom(String roomId, String name) { joinRoom(roomId, name, VehicleClass.DEFAULT_ID); }

    public void joinRoom(String roomId, String name, String vehicle) {
        JSONObject m = base("join");
        put(m, "room", roomId == null ? "" : roomId);
        put(m, "name", normalizeName(name));
        put(m, "vehicle", VehicleClass.normalizeId(vehicle));
        queueFirst(m);
    }

    public void rejoin(String room, String token) {
        // Incomplete seats are ignored; the seat is stored before sending, so if there is no
        // socket now, the next onOpen sends it as the auto-rejoin.
        if (room == null || room.isEmpty() || token == null || token.isEmpty()) return;
        setSeat(room, token);
        JSONObject m = base("rejoin");
        put(m, "room", room);
        put(m, "token", token);
        send(m);
    }

    public void vehicle(String vehicle) {
        JSONObject m = base("vehicle");
        put(m, "vehicle", VehicleClass.normalizeId(vehicle));
        send(m);
    }

    public void ready(boolean on) {
        JSONObject m = base("ready");
        try { m.put("value", on); } catch (JSONException ignored) { return; }
        send(m);
    }

    public void rematch() { send(base("rematch")); }

    public void leave() { send(base("leave")); }

    public void steer(int dir) {
        JSONObject m = base("steer");
        // Any negative value becomes -1 and zero or positive becomes 1, so steer(0) sends 1.
        try { m.put("dir", dir < 0 ? -1 : 1); } catch (JSONException ignored) { return; }
        send(m);
    }

    public void lane(int lane) {
        JSONObject m = base("lane");
        // Clamped to 0..2, e.g. lane(5) sends 2 and lane(-3) sends 0.
        try { m.put("lane", Math.max(0, Math.min(2, lane))); } catch (JSONException ignored) { return; }
        send(m);
    }

    /**
     * onMessage answers a server "ping" with this same message on its own.
     */
    public void pong() { send(base("pong")); }

    // === Внутреннее ===

    private static String normalizeName(String name) {
        String safe = name == null ? "" : name.trim();
        // Trims, then cuts to 16 UTF-16 units: "  Speedy Racer Number One " becomes "Speedy Racer
        // Num".
        return safe.length() > 16 ? safe.substring(0, 16) : safe;
    }

    private static JSONObject base(String type) {
        JSONObject m = new JSONObject();
        // The "t" field carries the message type, the same key onMessage switches on for replies.
        try { m.put("t", type); } catch (JSONException ignored) { }
        return m;
    }

    /**
     * A failed string put is dropped silently, while the boolean overload below rethrows as
     * IllegalStateException.
     */
    private static void put(JSONObject m, String k, String v) {
        try { m.put(k, v); } catch (JSONException ignored) { }
    }

    private static void put(JSONObject m, String k, boolean v) {
        try { m.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** create/join отправляются первым сообщением на чистом соединении. */
    private synchronized void queueFirst(JSONObject msg) {
        pendingMessage = msg;
        // The message stays pending when there is no socket or OkHttp refuses it, and goes out in
        // the next onOpen.
        if (socket != null && send(msg)) pendingMessage = null;
    }

    private boolean send(JSONObject msg) {
        WebSocket s = socket;
        // Returns false with no socket, when OkHttp's send refuses the text, or when it throws;
        // callers other than queueFirst ignore the result.
        if (s == null) return false;
        try {
            return s.send(msg.toString());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void connect() {
        if (disposed || !running || socket != null) return;
        // Posted before the URL is parsed, so a bad address yields onConnecting followed by
        // onDisconnected.
        dispatch(listener::onConnecting);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // Нерабочий адрес — сообщаем UI, а не падаем.
            dispatch(() -> listener.onDisconnected("Неверный адрес сервера"));
            return;
        }
        // socket is set before any callback is handled; onOpen, onMessage, onClosed and onFailure
        // compare against it.
        socket = socketFactory.open(request, this);
    }

    private void startWatchdog() {
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.postDelayed(watchdogTask, WATCHDOG_INTERVAL_MS);
    }

    private void stopWatchdog() {
        mainHandler.removeCallbacks(watchdogTask);
    }

    /**
     * Called on the first message, so a live server resets attempt sooner than the 3 s timer
     * would.
     */
    private void markStable() {
        openStable = true;
        attempt = 0;
        cancelStableTask();
    }

    private void scheduleStableMark(int generation) {
        cancelStableTask();
        stableTask = new Runnable() {
            @Override public void run() {
                stableTask = null;
                // The generation check makes a timer from an earlier connection do nothing if the
                // socket was replaced within 3 s.
                if (disposed || !running || !connected || generation != openGeneration) return;
                openStable = true;
                attempt = 0;
            }
        };
        mainHandler.postDelayed(stableTask, STABLE_CONNECTION_MS);
    }

    private void cancelStableTask() {
        if (stableTask == null) return;
        mainHandler.removeCallbacks(stableTask);
        stableTask = null;
    }

    private void scheduleReconnect() {
        // A non-null socket means a connection is already open or opening, so no timer is needed.
        if (disposed || !running || !autoReconnect || socket != null) return;
        if (attempt >= MAX_ATTEMPTS) return; // дальше только ручной reconnectNow/start
        long delay = BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
        // The delay is read before incrementing: attempt 0 waits 1000 ms and becomes 1; attempt 7
        // waits 15000 ms and becomes 8, after which scheduleReconnect posts nothing.
        attempt++;
        // Replaces any pending timer so only one reconnect is ever queued.
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, delay);
    }

    /** Тихое закрытие текущего сокета (без отрисовки «отключено»). */
    private void closeSocket(int code, String reason) {
        WebSocket s = socket;
        // Clearing the field before close is what keeps this quiet, since this socket's later
        // callbacks fail the ws != socket check.
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        if (s != null) {
            try { s.close(code, reason); } catch (RuntimeException ignored) { }
        }
    }

    private void dispatch(Runnable r) {
        // Listener callbacks always run on the main looper, never on the WebSocket thread. Those
        // still queued when the client is closed are dropped.
        mainHandler.post(() -> {
            if (!disposed) r.run();
        });
    }

    @Override public void onOpen(WebSocket ws, Response response) {
        // A socket opened after close, or one already replaced, is shut at once without touching
        // state.
        if (disposed) { ws.close(1000, "bye"); return; }
        if (ws != socket) { ws.close(1000, "stale"); return; }
        connected = true;
        openStable = false;
        // Each open gets a new generation, and the stable timer carries it so a stale timer can be
        // told apart.
        openGeneration++;
        // Restarts the idle window so the watchdog does not judge a new socket by the previous
        // one's last message.
        lastMessageAt = SystemClock.elapsedRealtime(); // пере-взводим сторож свежей точкой отсчёта
        scheduleStableMark(openGeneration);
        dispatch(listener::onConnected);
        // A queued create or join takes the place of the automatic rejoin, so only one of them
        // goes out as the first message.
        // Taken under the lock queueFirst holds, so a create or join goes out exactly once.
        JSONObject first;
        synchronized (this) {
            first = pendingMessage;
            pendingMessage = null;
        }
        // Sent on ws directly because socket may be cleared by another thread while this runs.
        if (first != null) {
            ws.send(first.toString());
        } else if (autoRejoin && !seatRoom.isEmpty() && !seatToken.isEmpty()) {
            JSONObject m = base("rejoin");
            put(m, "room", seatRoom);
            put(m, "token", seatToken);
            ws.send(m.toString());
        }
    }

    @Override public void onMessage(WebSocket ws, String text) {
        if (disposed || ws != socket) return;
        // Any frame, even one that fails to parse, counts as activity for the watchdog and marks
        // the connection stable.
        lastMessageAt = SystemClock.elapsedRealtime();
        if (!openStable) markStable();
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        // A missing "t" becomes "" and unknown types fall through the switch with no effect.
        switch (msg.optString("t", "")) {
            case "state":
                final RaceState state = RaceState.fromJson(msg);
                dispatch(() -> listener.onState(state));
                break;
            case "room":
                final String room = msg.optString("room", "");
                final String token = msg.optString("token", "");
                // A missing "you" field gives seat 0.
                final int seat = msg.optInt("you", 0);
                final boolean practice = msg.optBoolean("bot", false);
                // Сохраняем место сразу.
                if (!room.isEmpty() && !token.isEmpty()) setSeat(room, token);
                dispatch(() -> listener.onRoom(room, seat, token, practice));
                break;
            case "event":
                final String kind = msg.optString("kind", "");
                final String eventText = msg.optString("text", "");
                dispatch(() -> listener.onEvent(kind, eventText));
                break;
            case "error":
                final String code = msg.optString("code", "");
                final String errText = msg.optString("text", "");
                dispatch(() -> listener.onServerError(code, errText));
                break;
            case "ping":
                // Replied directly on ws, not through send.
                ws.send(base("pong").toString());
                break;
        }
    }

    @Override public void onClosed(WebSocket ws, int code, String reason) {
        if (disposed || ws != socket) return; // запоздалый onClosed уже закрытого сокета
        // Clears state like closeSocket, but this socket is already closed, and the listener is
        // told.
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        dispatch(() -> listener.onDisconnected(reason));
        scheduleReconnect();
    }

    @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
        if (disposed || ws != socket) return;
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        // getMessage may be null, and that null is passed on as the reason.
        final String reason = t.getMessage();
        dispatch(() -> listener.onDisconnected(reason));
        scheduleReconnect();
    }

    /**
     * attemptCount and hasSocket are package-private read-only views of the reconnect state.
     */
    int attemptCount() { return attempt; }

    boolean hasSocket() { return socket != null; }
}
