/*
 * Robolectric tests drive MainActivity through creating, joining, readying, racing, results,
 * leaving, resuming and dropped links, against a StubServer on loopback, with player B as a second
 * RaceClient the test controls directly. server() must run before start() or peer(), because it
 * sets url and saves it through Prefs. Network callbacks arrive off the main thread, so every
 * check goes through await(), which idles the main looper between polls. B's listener keeps its
 * latest snapshot in bs and its phase changes and events in bLog, and most conditions read these.
 * tearDown destroys every activity that was launched, closes B and stops the server.
 */
package cloud.tellevel.race;

import static android.os.Looper.getMainLooper;
import static cloud.tellevel.race.MainActivity.Screen.HOME;
import static cloud.tellevel.race.MainActivity.Screen.LOBBY;
import static cloud.tellevel.race.MainActivity.Screen.RACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.race.audio.NarratorText;
import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.model.VehicleClass;
import cloud.tellevel.race.net.RaceClient;
import cloud.tellevel.race.net.SocketTap;
import cloud.tellevel.race.util.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import racestub.StubServer;

/**
 * Online jobs: MainActivity with its real OkHttp RaceClient against the stand-in server over
 * loopback; player B is a plain RaceClient driven by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller start() builds, so tearDown can reach activities that were later
     * replaced, not just the current ctl.
     */
    private final List<ActivityController<MainActivity>> ctls = new ArrayList<>();
    /** B's events and phase changes, in arrival order. */
    private final List<String> bLog = new ArrayList<>();
    private StubServer srv;
    private String url;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private TextToSpeech tts;
    /**
     * Player B, created by peer(); lobby() reuses it when it already exists, as in the second
     * round of the leave test.
     */
    private RaceClient b;
    /**
     * B's latest snapshot; null until its first state arrives, which is why conditions check bs !=
     * null before reading it.
     */
    private RaceState bs;
    /**
     * Set by B's onRoom callback; the join test polls it until B's own room exists.
     */
    private String bRoom;

    @After public void tearDown() {
        for (ActivityController<MainActivity> c : ctls) {
            // Controllers a test already destroyed itself (the resume test destroys one before
            // launching another) are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (b != null) b.close();
        if (srv != null) srv.stopServer();
    }

    private void server(float track, long countdown, long pause, long seed) throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port() for the URL.
        // The other arguments are track length, countdown, pause and seed, in the order server()
        // receives them.
        srv = new StubServer(0, track, 40, countdown, pause, seed);
        srv.startAndWait();
        url = "ws://127.0.0.1:" + srv.port() + "/race/ws";
        Prefs.setServerUrl(app, url);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the home screen is up
        // when this returns.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        ctls.add(ctl);
        a = ctl.get();
        // The activity creates its TextToSpeech during setup, so the latest instance belongs to
        // it.
        speechReady();
    }

    private void speechReady() {
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting a successful init lets the activity's speech run, so spoken() records phrases.
        // This must be repeated for every new activity instance, as after recreate().
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private RaceClient peer() {
        b = new RaceClient(url, new RaceClient.Listener() {
            @Override public void onState(RaceState s) {
                // A phase is logged only when it differs from the previous snapshot's, so repeated
                // snapshots in one phase add one entry; the leave test relies on this ordering
                // when it compares the last "forfeit" event with the last "finished" phase.
                if (bs == null || !bs.phase.equals(s.phase)) bLog.add(s.phase);
                bs = s;
            }
            @Override public void onRoom(String room, int seat, String token) { bRoom = room; }
            @Override public void onEvent(String kind, String text) { bLog.add(kind); }
            @Override public void onServerError(String code, String m) { bLog.add("error " + code); }
            @Override public void onDisconnected(String why) { bLog.add("lost " + why); }
        });
        b.start();
        return b;
    }

    /** The activity creates a room (launched first if needed); returns the code shown. */
    private String create() throws InterruptedException {
        if (a == null) start();
        click(R.id.createBtn);
        BooleanSupplier shown = () -> a.screenForTest() == LOBBY
                && text(R.id.roomCodeText).length() == 4
                && text(R.id.playerName1).equals(s(R.string.opponent_waiting));
        await(shown);
        return text(R.id.roomCodeText);
    }

    /** The activity creates a room and B ("Bob") joins it by its code. */
    private String lobby(String vehicle) throws InterruptedException {
        String code = create();
        (b == null ? peer() : b).joinRoom(code, "Bob", vehicle);
        // Both sides must agree: the activity shows Bob as the opponent, and B's own snapshot is a
        // lobby for the same code.
        await(() -> text(R.id.playerName1).equals("Bob") && bs != null && bs.isLobby()
                && bs.room.equals(code));
        return code;
    }

    private void race() {
        // Each seat marks itself ready; the race has begun once the activity shows remaining
        // metres (left() is not -1) and B's phase is racing.
        click(R.id.readyBtn);
        b.ready(true);
        await(() -> left() >= 0 && bs.isRacing());
    }

    /** Remaining metres shown while racing, else -1. */
    private int left() {
        String t = text(R.id.statusDetail);
        // For "До финиша 123 м" the pattern matches, stripping every non-digit leaves "123", and
        // 123 is returned; any other status text gives -1.
        return t.matches("До финиша \\d+ м") ? Integer.parseInt(t.replaceAll("\\D", "")) : -1;
    }

    private void settle() throws InterruptedException {
        // Roughly 150 ms of idling and sleeping with no stop condition, used where a test has to
        // show that something does not happen, such as a dialog reopening.
        for (int i = 0; i < 15; i++, Thread.sleep(10)) shadowOf(getMainLooper()).idle();
    }

    private void await(BooleanSupplier cond) {
        // Up to 1500 rounds of idle plus a 10 ms sleep, about 15 s, before failing. The looper is
        // idled before each check so callbacks posted from network threads have run.
        for (int i = 0; i < 1500; i++) {
            shadowOf(getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message carries the screen, both status lines and B's log, so a timeout
        // shows how far the flow got.
        fail("timed out; screen " + a.screenForTest() + ", status " + text(R.id.statusMain) + " / "
                + text(R.id.statusLobby) + ", B saw " + bLog);
    }

    private void click(int id) { a.findViewById(id).performClick(); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private String s(int res, Object... args) { return a.getString(res, args); }

    private List<String> spoken() { return shadowOf(tts).getSpokenTextList(); }

    private AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private boolean dlgShown() { return dlg() != null && dlg().isShowing(); }

    /** A dialog button; as on a busy UI thread, snapshots arriving meanwhile queue behind it. */
    private void press(int which) throws InterruptedException {
        dlg().getButton(which).performClick();
        // Sleeping before idling lets snapshots sent meanwhile queue on the looper behind the
        // click's work, so a test can check that they do not undo what the button did.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private String msg() {
        return ((TextView) dlg().findViewById(android.R.id.message)).getText().toString();
    }

    @Test public void createRoom_showsSpeaksAndSavesCode() throws Exception {
        server(150, 300, 1500, 23);
        String code = create();
        // A room code is exactly four digits, each from 2 to 9.
        assertTrue(code, code.matches("[2-9]{4}"));
        assertTrue(spoken().contains(NarratorText.roomCode(code)));
        // Creating a room saves the seat, which is also what makes the Resume button visible on
        // the home screen.
        assertTrue(Prefs.hasSeat(app));
        assertEquals(code, Prefs.room(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.resumeBtn).getVisibility());
    }

    @Test public void botGame_countsDownStartsAndShowsResult() throws Exception {
        server(70, 2100, 1500, -1);
        start();
        List<String> lobbyTexts = new ArrayList<>();
        ((TextView) a.findViewById(R.id.statusLobby)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int n, int e) { }
            @Override public void onTextChanged(CharSequence c, int s, int n, int e) { }
            @Override public void afterTextChanged(Editable e) { lobbyTexts.add(e.toString()); }
        });
        click(R.id.botBtn);
        await(() -> a.screenForTest() == LOBBY && text(R.id.playerName1).startsWith("Бот"));
        assertTrue(lobbyTexts.toString(), lobbyTexts.contains(s(R.string.lobby_bot_starting)));
        click(R.id.readyBtn);
        await(this::dlgShown);
        List<String> sp = spoken();
        int three = sp.indexOf("Три"), two = sp.indexOf("Два"), one = sp.indexOf("Один");
        // The four countdown words must all be spoken, in order, before the start word.
        assertTrue(sp.toString(), three >= 0 && three < two && two < one && one < sp.indexOf("Старт"));
        assertEquals(RACE, a.screenForTest());
        assertEquals(s(R.string.result_title),
                ((TextView) dlg().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test public void joinByCode_bothSeeBoth_unknownCodeShowsServerError() throws Exception {
        server(150, 300, 1500, 23);
        start();
        peer().createRoom("Bob");
        await(() -> bRoom != null);
        ((TextView) a.findViewById(R.id.roomInput)).setText(bRoom.equals("9999") ? "8888" : "9999");
        click(R.id.joinBtn);
        await(() -> text(R.id.statusMain).equals("Комната не найдена"));
        assertEquals(HOME, a.screenForTest());
        assertTrue(spoken().contains("Комната не найдена"));

        ((TextView) a.findViewById(R.id.nameInput)).setText("Ann");
        ((TextView) a.findViewById(R.id.roomInput)).setText(bRoom);
        click(R.id.joinBtn);
        // A successful join must reach both sides: the activity sees Bob, and B's snapshot names
        // Ann as its opponent.
        await(() -> text(R.id.playerName1).equals("Bob") && bs.opponent().name.equals("Ann"));
        assertEquals(s(R.string.player_with_you, "Ann"), text(R.id.playerName0));
        assertEquals(bRoom, text(R.id.roomCodeText));
        assertEquals("Bob", bs.me().name);
    }

    @Test public void readyToggle_reachesServer_opponentReadySpoken_bothReadyCountDown() throws Exception {
        server(150, 2100, 1500, 23);
        lobby("sportscar");
        click(R.id.readyBtn);
        // With two seats, 1 - bs.you is the activity's seat as B sees it, so this confirms the
        // activity's ready toggle reached the server.
        await(() -> bs.isReady(1 - bs.you) && text(R.id.readyBtn).equals(s(R.string.btn_not_ready)));
        click(R.id.readyBtn);
        await(() -> !bs.isReady(1 - bs.you) && text(R.id.readyBtn).equals(s(R.string.btn_ready)));
        b.ready(true);
        // B going ready must make the activity say the opponent-ready phrase.
        await(() -> spoken().contains(NarratorText.ready(true)));
        assertEquals(s(R.string.lobby_wait_you_ready), text(R.id.statusLobby));
        click(R.id.readyBtn);
        await(() -> a.screenForTest() == RACE && bs.isCountdown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.countdownText).getVisibility());
        assertTrue(spoken().contains("Три"));
    }

    @Test public void copyRoomCode_putsItOnClipboard() throws Exception {
        server(150, 300, 1500, 23);
        String code = create();
        click(R.id.copyCodeBtn);
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void vehicleChosenInLobby_reachesServer() throws Exception {
        server(150, 300, 1500, 23);
        lobby("sportscar");
        click(R.id.vehicleBtn);
        AlertDialog d = dlg();
        // Options in the vehicle dialog are found by a tag equal to the vehicle id.
        d.getWindow().getDecorView().findViewWithTag("truck").performClick();
        await(() -> bs.opponent().vehicleId.equals("truck"));
        assertFalse(d.isShowing());
        assertEquals("truck", Prefs.vehicleId(app));
        // Choosing a vehicle must close the dialog, update B's view and the saved preference, and
        // show the vehicle's label in the activity's own player row.
        assertTrue(text(R.id.playerState0).contains(VehicleClass.byId("truck").labelRu));
    }

    @Test public void race_steerCrashRemainingAndLeadChange() throws Exception {
        server(140, 300, 1500, 23); // seed 23: obstacles at 60 m (middle lane), 112 m (left lane)
        lobby("muscle"); // B pulls away first, then hits the 60 m obstacle in the middle lane
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE); // granted at install on devices
        race();
        int start = left();
        for (int dir : new int[] {-1, 1, -1}) {
            // Lane 0 is left and 1 is middle: dir -1 gives 1 + (-1) = 0 and dir 1 gives 1 + 0 = 1.
            // The sequence left, middle, left therefore ends in the left lane, where the 112 m
            // obstacle lies.
            int lane = 1 + Math.min(dir, 0);
            click(dir < 0 ? R.id.leftBtn : R.id.rightBtn);
            await(() -> text(R.id.laneText).equals(s(R.string.lane_label, NarratorText.laneName(lane)))
                    && bs.opponent().lane == lane);
        }
        // The first lead side is noted silently; a flip is logged only 4 s (fake clock) later.
        await(() -> text(R.id.gapText).matches("Позади на ([2-9]|\\d\\d+) м"));
        // Advancing the looper clock by 5 s passes the 4 s delay before a lead change is logged.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> text(R.id.logText).contains(s(R.string.log_lead)));
        assertTrue(left() >= 0 && left() < start);
        // Own crash on the 112 m obstacle in the left lane.
        await(() -> spoken().contains(NarratorText.crash()));
        VibratorManager vm = app.getSystemService(VibratorManager.class);
        // The crash vibration must use exactly this on/off pattern in milliseconds.
        assertEquals("[0, 90, 45, 180]", Arrays.toString(shadowOf(vm.getDefaultVibrator()).getPattern()));
        await(this::dlgShown);
        // The result dialog counts the one crash.
        assertTrue(msg(), msg().contains(s(R.string.result_crashes, 1)));
    }

    @Test public void finish_resultWithTime_rematchToLobby_exitHome() throws Exception {
        // A 40 m track keeps the race short; the truck-driving B finishes after the activity, so
        // the activity wins.
        server(40, 300, 1500, 1);
        lobby("truck");
        race();
        await(this::dlgShown);
        // Kept so the second race can be checked to open a new dialog rather than leave this one
        // up.
        AlertDialog first = dlg();
        assertTrue(msg(), msg().startsWith(s(R.string.result_won))
                && msg().matches("(?s).*Ваше время: \\d+,\\d с.*"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Until B answers, the server's finished snapshots must not reopen the result.
        await(() -> bs.wantsRematch(1 - bs.you));
        // Finished snapshots keep coming while B has not answered; after settling, the result
        // dialog must still be closed.
        settle();
        assertFalse("result dialog reopened after Rematch", dlgShown());
        assertEquals(s(R.string.rematch_waiting), text(R.id.statusDetail));
        b.rematch();
        await(() -> a.screenForTest() == LOBBY && bs.isLobby());
        assertFalse(dlgShown());
        race();
        // The second race's result must arrive as a new dialog that is showing.
        await(() -> dlg() != first && dlgShown());
        // The negative button leaves the room and returns home with the left-room status.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(HOME, a.screenForTest());
        assertEquals(s(R.string.status_left), text(R.id.statusMain));
    }

    @Test public void leaveWithConfirmation_closesRoomInLobby_forfeitsInRace() throws Exception {
        server(150, 300, 1500, 23);
        lobby("sportscar");
        click(R.id.leaveBtn);
        // Leaving from the lobby needs a confirmation; it clears the saved seat and closes the
        // room, which B sees as a room_closed event.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(HOME, a.screenForTest());
        assertFalse(Prefs.hasSeat(app));
        await(() -> bLog.contains("room_closed"));

        lobby("sportscar");
        race();
        click(R.id.leaveBtn);
        // The snapshot sent while the confirmation was pending is queued behind the click by
        // press(), and it must not bring the race screen back.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("snapshot queued before Leave reopened the race", HOME, a.screenForTest());
        assertFalse(Prefs.hasSeat(app));
        await(() -> bs.isFinished());
        // Leaving mid-race forfeits: B is declared winner, and B must receive the forfeit event
        // before the finished phase.
        assertEquals(bs.you, bs.winner);
        int forfeit = bLog.lastIndexOf("forfeit");
        assertTrue(bLog.toString(), forfeit >= 0 && forfeit < bLog.lastIndexOf("finished"));
    }

    @Test public void resume_onStartAndByButton_unknownSeatFails() throws Exception {
        server(150, 300, 1500, 23);
        // A saved seat that the server does not know: the rejoin on start must fail, clear the
        // seat and stay home.
        Prefs.setSeat(app, "2345", "nope");
        start();
        await(() -> text(R.id.statusMain).equals(s(R.string.status_rejoin_failed)));
        assertFalse(Prefs.hasSeat(app));
        assertEquals(HOME, a.screenForTest());

        String code = lobby("sportscar");
        ctl.pause().stop().destroy();
        // Destroying the activity drops its link, which B sees as its opponent disconnecting.
        await(() -> !bs.opponent().connected);
        start(); // saved seat: rejoins on start
        await(() -> text(R.id.playerName1).equals("Bob") && bs.opponent().connected);
        assertEquals(LOBBY, a.screenForTest());
        assertEquals(code, text(R.id.roomCodeText));

        // recreate() builds a fresh activity instance, so a and the speech engine are refreshed
        // before use.
        ctl.recreate(); // a restored instance shows home with Resume
        a = ctl.get();
        speechReady();
        await(() -> !bs.opponent().connected);
        assertEquals(HOME, a.screenForTest());
        assertEquals(View.VISIBLE, a.findViewById(R.id.resumeBtn).getVisibility());
        click(R.id.resumeBtn);
        await(() -> text(R.id.playerName1).equals("Bob") && bs.opponent().connected);
        assertEquals(code, text(R.id.roomCodeText));
    }

    @Test public void drops_ownLinkBannerReconnects_opponentDropPausesThenForfeitWin() throws Exception {
        server(200, 300, 2500, 1);
        start();
        SocketTap tap = new SocketTap();
        // The activity's client is swapped for one built through SocketTap, so the test can cut
        // the activity's link on its own while B stays connected.
        RaceClient own = tap.client(url, a.listenerForTest());
        a.attachClientForTest(own);
        own.start();
        await(own::isConnected);
        lobby("sportscar");
        race();
        View banner = a.findViewById(R.id.connBanner);
        // Cancelling tap.last cuts the activity's socket; the server pauses the race and the
        // activity shows its connection banner.
        tap.last.cancel();
        await(() -> banner.getVisibility() == View.VISIBLE && bs.isPaused());
        int before = left();
        banner.performClick();
        // Tapping the banner must reconnect, hide it and resume racing; fewer metres left than
        // before proves the race went on.
        await(() -> banner.getVisibility() == View.GONE && bs.isRacing() && bs.opponent().connected
                && left() >= 0 && left() < before);

        // When B drops, the activity shows a pause countdown and, once it runs out, a forfeit win.
        b.close();
        await(() -> a.findViewById(R.id.pauseText).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.pauseText),
                text(R.id.pauseText).matches(s(R.string.pause_title, 0).replace("0", "[1-3]")));
        await(this::dlgShown);
        assertTrue(msg(), msg().startsWith(s(R.string.result_forfeit_won)));
    }

    @Test public void roomClosedByServer_returnsHome() throws Exception {
        server(150, 300, 1500, 23);
        lobby("sportscar");
        // B leaving the lobby closes the room; the activity returns home, says and shows the
        // room-gone status and clears the saved seat.
        b.leave();
        await(() -> a.screenForTest() == HOME);
        assertEquals(s(R.string.status_room_gone), text(R.id.statusMain));
        assertFalse(Prefs.hasSeat(app));
        assertTrue(spoken().contains(s(R.string.status_room_gone)));
    }
}
