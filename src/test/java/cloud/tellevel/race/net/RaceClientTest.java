/*
 * Robolectric tests that drive RaceClient by calling its onOpen, onMessage, onClosed and onFailure
 * callbacks directly, with a socket factory that hands out fake Ws sockets and a listener that
 * logs each callback as a string in ev. Each connection attempt adds one Ws to socks, so the size
 * of socks counts attempts and last() is the current socket. Reconnect timers and the silence
 * watchdog run on the main looper, so idle advances that clock to make scheduled work fire at
 * chosen moments.
 */
package cloud.tellevel.race.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cloud.tellevel.race.model.RaceState;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaceClientTest {
    /**
     * Records every text frame in sent and the last close code in closed, where -1 means close was
     * never called; binary frames are refused.
     */
    static class Ws implements WebSocket {
        final List<String> sent = new ArrayList<>();
        int closed = -1;
        @Override public Request request() { return null; }
        @Override public long queueSize() { return 0; }
        @Override public boolean send(String t) { sent.add(t); return true; }
        @Override public boolean send(ByteString b) { return false; }
        @Override public boolean close(int code, String r) { closed = code; return true; }
        @Override public void cancel() { }
    }

    private final List<Ws> socks = new ArrayList<>();
    private final List<String> ev = new ArrayList<>();

    /**
     * The factory lambda ignores the request and listener it is given and returns a new fake, so
     * no network is touched.
     */
    private RaceClient client(String url, boolean auto) {
        return new RaceClient(url, new RaceClient.Listener() {
            @Override public void onDisconnected(String r) { ev.add("disc:" + r); }
            // Phase and seat are joined without a separator, so phase "racing" with seat 1 logs
            // "state:racing1".
            @Override public void onState(RaceState s) { ev.add("state:" + s.phase + s.you); }
            @Override public void onRoom(String r, int seat, String t) { ev.add("room:" + r + seat + t); }
            @Override public void onServerError(String c, String t) { ev.add("err:" + c + ":" + t); }
        }, auto, (req, l) -> { Ws w = new Ws(); socks.add(w); return w; });
    }

    /**
     * Runs only the main-looper tasks that come due within ms, so idle(d - 1) followed by idle(1)
     * pins a delay to the exact millisecond.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Ws last() { return socks.get(socks.size() - 1); }

    @Test
    public void firstMessageWaitsForOpenAndReplacesRejoin() {
        // Commands given before the socket opens are held back, and only the join reaches the
        // socket on open; the create and the steer are never sent. The name is trimmed and cut to
        // 16 characters ("Alexander the Gr"), and the vehicle is trimmed and lower-cased.
        RaceClient c = client("ws://h/race/ws", true);
        c.setSeat("2345", "tok");
        c.createRoom("x");
        c.joinRoom("6789", "  Alexander the Great ", " SUV ");
        c.steer(1);
        c.start();
        Ws s = last();
        assertTrue(s.sent.isEmpty());
        c.onOpen(s, null);
        assertEquals(Arrays.asList("{\"t\":\"join\",\"room\":\"6789\",\"name\":\"Alexander the Gr\","
                + "\"vehicle\":\"suv\"}"), s.sent);
        // After a failure, the reconnect fires within 1000 ms and opens with a rejoin built from
        // the seat given to setSeat, not with the earlier join.
        c.onFailure(s, new IOException("x"), null);
        idle(1000);
        c.onOpen(last(), null);
        assertEquals(Arrays.asList("{\"t\":\"rejoin\",\"room\":\"2345\",\"token\":\"tok\"}"), last().sent);
        // With auto-rejoin off, a close still reconnects, and the third socket opens without
        // sending anything.
        c.setAutoRejoin(false);
        c.onClosed(last(), 1001, "gone");
        idle(2000);
        assertEquals(3, socks.size());
        c.onOpen(last(), null);
        assertTrue(last().sent.isEmpty());
    }

    @Test
    public void reconnectBacksOffAndStopsAfterEightAttempts() {
        RaceClient c = client("ws://h/race/ws", true);
        c.start();
        // Expected delay before each new attempt: it doubles from 1000 ms and is capped at 15000
        // ms.
        long[] d = {1000, 2000, 4000, 8000, 15000, 15000, 15000, 15000};
        for (int i = 0; i < d.length; i++) {
            c.onFailure(last(), new IOException("x"), null);
            idle(d[i] - 1);
            assertEquals("attempt " + i, i + 1, socks.size());
            idle(1);
            assertEquals(i + 2, socks.size());
            assertEquals(i + 1, c.attemptCount());
        }
        // A ninth failure in a row schedules nothing, even after two minutes; reconnectNow
        // connects at once and sets the count back to 0.
        c.onFailure(last(), new IOException("x"), null);
        idle(120000);
        assertEquals(9, socks.size());
        assertFalse(c.hasSocket());
        c.reconnectNow();
        assertEquals(10, socks.size());
        assertEquals(0, c.attemptCount());
    }

    @Test
    public void noAutoReconnectAndBadUrl() {
        RaceClient c = client("ws://h/race/ws", false);
        c.start();
        c.onFailure(last(), new IOException("down"), null);
        idle(60000);
        assertEquals(1, socks.size());
        // Both clients share socks, so 1 here means that "nope" produced no socket and was
        // reported through onDisconnected.
        c = client("nope", true);
        c.start();
        idle(60000);
        assertEquals(1, socks.size());
        assertEquals(Arrays.asList("disc:down", "disc:Неверный адрес сервера"), ev);
    }

    @Test
    public void watchdogReplacesSilentSocketAndLateCallbacksAreIgnored() {
        RaceClient c = client("ws://h/race/ws", true);
        c.start();
        Ws s = last();
        c.onOpen(s, null);
        // The socket gets no traffic after open. It is still open at 49 s and has been closed with
        // code 4000 and replaced by 52 s.
        idle(49000);
        assertEquals(-1, s.closed);
        idle(3000);
        assertEquals(4000, s.closed);
        assertEquals(2, socks.size());
        // Callbacks from the replaced socket must yield no events, no pong and no reconnect.
        c.onMessage(s, "{\"t\":\"error\",\"code\":\"x\",\"text\":\"y\"}");
        c.onMessage(s, "{\"t\":\"ping\"}");
        c.onClosed(s, 4000, "stale");
        c.onFailure(s, new IOException("x"), null);
        idle(60000);
        assertTrue(ev.isEmpty());
        assertTrue(s.sent.isEmpty());
        assertTrue(c.hasSocket());
        assertEquals(2, socks.size());
    }

    @Test
    public void steerAndLaneAreClamped() {
        RaceClient c = client("ws://h/race/ws", true);
        c.start();
        c.onOpen(last(), null);
        // Steer sends only ±1 (0 and 7 give 1, -5 gives -1), and lane is clamped to 0..2.
        c.steer(0);
        c.steer(-5);
        c.steer(7);
        c.lane(5);
        c.lane(-1);
        c.lane(1);
        assertEquals(Arrays.asList("{\"t\":\"steer\",\"dir\":1}", "{\"t\":\"steer\",\"dir\":-1}",
                "{\"t\":\"steer\",\"dir\":1}", "{\"t\":\"lane\",\"lane\":2}",
                "{\"t\":\"lane\",\"lane\":0}", "{\"t\":\"lane\",\"lane\":1}"), last().sent);
    }

    @Test
    public void incomingMessagesReachListenerAndPingIsAnswered() {
        RaceClient c = client("ws://h/race/ws", true);
        c.start();
        Ws s = last();
        c.onOpen(s, null);
        c.onMessage(s, "{\"t\":\"ping\"}");
        c.onMessage(s, "not json");
        c.onMessage(s, "{\"t\":\"state\",\"phase\":\"racing\",\"you\":1}");
        c.onMessage(s, "{\"t\":\"error\",\"code\":\"no_room\",\"text\":\"Нет комнаты\"}");
        c.onMessage(s, "{\"t\":\"room\",\"room\":\"2345\",\"you\":1,\"token\":\"tk\"}");
        // Listener calls are evidently posted to the main looper, so idle(0) flushes those already
        // due before the checks; the invalid JSON line is dropped silently.
        idle(0);
        assertEquals(Arrays.asList("{\"t\":\"pong\"}"), s.sent);
        assertEquals(Arrays.asList("state:racing1", "err:no_room:Нет комнаты", "room:23451tk"), ev);
        assertEquals("2345", c.getRoom());
        assertEquals("tk", c.getToken());
    }
}
