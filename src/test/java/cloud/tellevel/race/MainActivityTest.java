/*
 * Drives MainActivity under Robolectric through every screen. Each test launches the activity with
 * a compact state JSON built by st, or with none, through go. go fires the captured TextToSpeech's
 * init by hand, so spoken text can be asserted through ShadowTextToSpeech. Later phases are fed
 * through ctl.newIntent. Dialog checks first idle the main looper so a posted dialog is showing.
 */
package cloud.tellevel.race;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.race.audio.NarratorText;
import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.model.VehicleClass;
import cloud.tellevel.race.ui.RaceView;
import cloud.tellevel.race.util.Prefs;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Own player 0 is ready and the opponent is not.
     */
    private static final String LOBBY = st("lobby", "ready:[true,false],",
            "name:'Аня',connected:true", "name:'Боб',connected:true");
    /**
     * The own car is 20.4 m ahead in the middle lane, with one obstacle in lane 0 at 150 m of a
     * 900 m track.
     */
    private static final String RACING = st("racing", "track:[{d:150,lane:0}],",
            "name:'Аня',connected:true,distance:120.4,lane:1",
            "name:'Боб',connected:true,distance:100");

    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private ShadowTextToSpeech tts;

    /** Single-quoted compact state JSON for the intent extra. */
    private static String st(String phase, String more, String p0, String p1) {
        // Single quotes become double quotes and the keys stay unquoted, which the lenient
        // org.json parser at 913 accepts; a name containing a quote would break the JSON.
        return ("{t:'state',room:'2345',you:0,trackLength:900,phase:'" + phase + "'," + more
                + "players:[{" + p0 + "},{" + p1 + "}]}").replace('\'', '"');
    }

    private static Intent in(String json) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null json gives an intent with no state extra, which is a plain start.
        return json == null ? i : i.putExtra(MainActivity.EXTRA_STATE_JSON, json);
    }

    /** Launches the activity and lets its TTS finish init, so queued speech is recorded. */
    private MainActivity go(String json) {
        // setup() runs the activity through its lifecycle until it is visible.
        ctl = Robolectric.buildActivity(MainActivity.class, in(json)).setup();
        a = ctl.get();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call onInit itself; firing SUCCESS releases any speech queued during
        // creation so that it is recorded.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return a;
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private String tx(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        // Runs pending main-looper work so a dialog posted by a click is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHomeWithStoredNameResumeOnlyWithSeatAndWelcomeOnce() {
        Prefs.setName(RuntimeEnvironment.getApplication(), "Аня");
        // The first start speaks the welcome exactly once and hides resume while no seat is saved.
        go(null);
        assertEquals(MainActivity.Screen.HOME, a.screenForTest());
        assertEquals(VISIBLE, v(R.id.screenHome).getVisibility());
        assertEquals(GONE, v(R.id.screenLobby).getVisibility());
        assertEquals(GONE, v(R.id.screenRace).getVisibility());
        assertEquals("Аня", tx(R.id.nameInput));
        assertEquals(GONE, v(R.id.resumeBtn).getVisibility());
        assertEquals(List.of(a.getString(R.string.a11y_welcome)), tts.getSpokenTextList());
        // Second start: a seat is saved; an unparsable state extra keeps the auto-rejoin away.
        Prefs.setSeat(a, "2345", "tok");
        // The new launch has a new TTS shadow, so its empty spoken list shows the welcome is not
        // repeated; the broken "{" extra gives a connection error instead of a rejoin.
        go("{");
        assertEquals(MainActivity.Screen.HOME, a.screenForTest());
        assertEquals(VISIBLE, v(R.id.resumeBtn).getVisibility());
        assertEquals(a.getString(R.string.status_connection_error), tx(R.id.statusMain));
        assertTrue(tts.getSpokenTextList().isEmpty());
    }

    @Test
    public void pasteFillsOnlyAValidRoomCode() {
        go(null);
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        // The clipboard starts empty, so the first paste only shows a toast.
        v(R.id.pasteBtn).performClick();
        assertEquals(a.getString(R.string.toast_clipboard_empty), ShadowToast.getTextOfLatestToast());
        // Only two digits are present, so the code is rejected and the room field stays empty.
        cb.setPrimaryClip(ClipData.newPlainText("c", "привет 12"));
        v(R.id.pasteBtn).performClick();
        assertEquals(a.getString(R.string.error_room_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", tx(R.id.roomInput));
        // Separators are expected to be dropped, leaving the four digits 2345.
        cb.setPrimaryClip(ClipData.newPlainText("c", "2-3 4 5"));
        v(R.id.pasteBtn).performClick();
        assertEquals("2345", tx(R.id.roomInput));
    }

    @Test
    public void joinWithBadCodeShowsAndSpeaksErrorWithoutConnecting() {
        go(null);
        EditText room = v(R.id.roomInput);
        // A two-digit code fails validation before any connection; the empty statusMain shows no
        // connecting status.
        room.setText("23");
        v(R.id.joinBtn).performClick();
        String err = a.getString(R.string.error_room_code);
        assertEquals(err, String.valueOf(room.getError()));
        assertEquals(err, tts.getLastSpokenText());
        assertEquals("", tx(R.id.statusMain));
        assertEquals(MainActivity.Screen.HOME, a.screenForTest());
    }

    @Test
    public void rulesOpenDialogWithRulesText() {
        go(null);
        v(R.id.rulesBtn).performClick();
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.rules_text), text(d, android.R.id.message));
    }

    @Test
    public void settingsRejectHttpSaveWsAndVoiceAppliedAtOnceAndResetRefills() {
        go(null);
        v(R.id.settingsBtn).performClick();
        AlertDialog d = dialog();
        EditText url = d.findViewById(R.id.settingsUrl);
        MaterialSwitch voice = d.findViewById(R.id.settingsVoice);
        assertTrue(voice.isChecked());
        voice.setChecked(false);
        // An http URL is refused: the dialog stays open, and neither the URL nor the voice switch
        // change is stored.
        url.setText("http://127.0.0.1:9/race/ws");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.settings_invalid), String.valueOf(url.getError()));
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(a));
        assertTrue(Prefs.voiceHints(a));

        url.setText("ws://127.0.0.1:9/race/ws");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("ws://127.0.0.1:9/race/ws", Prefs.serverUrl(a));
        assertFalse(Prefs.voiceHints(a));
        // With voice hints now off, the same bad join must add no spoken text.
        int spoken = tts.getSpokenTextList().size();
        ((EditText) v(R.id.roomInput)).setText("23");
        v(R.id.joinBtn).performClick();
        assertEquals(spoken, tts.getSpokenTextList().size());

        v(R.id.settingsBtn).performClick();
        d = dialog();
        url = d.findViewById(R.id.settingsUrl);
        assertEquals("ws://127.0.0.1:9/race/ws", url.getText().toString());
        assertFalse(((MaterialSwitch) d.findViewById(R.id.settingsVoice)).isChecked());
        // The neutral button only refills the field with the default; nothing asserts it is saved.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(BuildConfig.DEFAULT_WS_URL, url.getText().toString());
    }

    @Test
    public void vehiclePickerListsTwelveAndStoresLabelsSpeaksAndLogsChoice() {
        go(LOBBY);
        v(R.id.vehicleBtn).performClick();
        AlertDialog d = dialog();
        // Each radio button is tagged with its vehicle id, so police is found by tag.
        RadioButton police = d.getWindow().getDecorView().findViewWithTag("police");
        RadioGroup g = (RadioGroup) police.getParent();
        assertEquals(12, g.getChildCount());
        for (int i = 0; i < 12; i++) assertTrue(g.getChildAt(i) instanceof RadioButton);
        // One click stores the id, relabels the button, speaks label and stats, logs the choice
        // and closes the dialog.
        police.performClick();
        VehicleClass vc = VehicleClass.byId("police");
        assertEquals("police", Prefs.vehicleId(a));
        assertEquals(vc.labelRu, tx(R.id.vehicleBtn));
        assertEquals(NarratorText.vehicleSelected(vc.labelRu, vc.statsRu()), tts.getLastSpokenText());
        assertTrue(tx(R.id.logText).contains(a.getString(R.string.log_vehicle, vc.labelRu)));
        assertFalse(d.isShowing());
    }

    @Test
    public void stateExtraDrivesLobbyRaceResultAndBadJson() throws Exception {
        go(LOBBY);
        assertEquals(MainActivity.Screen.LOBBY, a.screenForTest());
        assertEquals(VISIBLE, v(R.id.screenLobby).getVisibility());
        assertEquals(GONE, v(R.id.screenHome).getVisibility());
        assertEquals("2345", tx(R.id.roomCodeText));
        assertEquals(a.getString(R.string.player_with_you, "Аня"), tx(R.id.playerName0));
        assertEquals("Боб", tx(R.id.playerName1));
        assertEquals(a.getString(R.string.state_ready), tx(R.id.playerReady0));
        assertEquals(a.getString(R.string.state_not_ready), tx(R.id.playerReady1));

        ctl.newIntent(in(RACING));
        assertEquals(MainActivity.Screen.RACE, a.screenForTest());
        assertEquals(VISIBLE, v(R.id.screenRace).getVisibility());
        assertEquals(GONE, v(R.id.screenLobby).getVisibility());
        // 120.4 m shows as 120, and the 20.4 m lead over 100 m shows as 20.
        assertEquals(a.getString(R.string.hud_distance_value, 120), tx(R.id.distanceText));
        assertEquals(a.getString(R.string.hud_gap_ahead, 20), tx(R.id.gapText));
        assertEquals(a.getString(R.string.lane_label, "средняя"), tx(R.id.laneText));
        // 900 - 120.4 = 779.6 m left shows as 780.
        assertEquals(a.getString(R.string.race_remaining, 780), tx(R.id.statusDetail));
        String pos = NarratorText.position(RaceState.fromJson(new JSONObject(RACING)));
        assertEquals(pos, ((RaceView) v(R.id.raceView)).describePosition());

        // winner 0 is the own seat, so the result message starts with the won text.
        ctl.newIntent(in(st("finished", "winner:0,",
                "name:'Аня',connected:true,distance:900,finished:true,finishTime:61000",
                "name:'Боб',connected:true,distance:850")));
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.result_title), text(d, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(d, android.R.id.message).startsWith(a.getString(R.string.result_won)));

        // Unparsable JSON arriving later still shows the connection error.
        ctl.newIntent(in("not json"));
        assertEquals(a.getString(R.string.status_connection_error), tx(R.id.statusMain));
    }

    @Test
    public void raceScreenDescribesTogglesLogAndSteersLocally() {
        go(RACING);
        RaceView rv = v(R.id.raceView);
        v(R.id.describeBtn).performClick();
        assertEquals(rv.describePosition(), tts.getLastSpokenText());
        assertEquals(rv.describePosition(), tx(R.id.statusDetail));

        assertEquals(GONE, v(R.id.logScroll).getVisibility());
        v(R.id.logToggle).performClick();
        assertEquals(VISIBLE, v(R.id.logScroll).getVisibility());
        assertEquals(a.getString(R.string.log_hide), tx(R.id.logToggle));
        v(R.id.logToggle).performClick();
        assertEquals(GONE, v(R.id.logScroll).getVisibility());
        assertEquals(a.getString(R.string.log_show), tx(R.id.logToggle));

        // The own lane comes from RACING's lane 1 until a steering button moves it locally.
        assertEquals(1, rv.shownLane());
        v(R.id.leftBtn).performClick();
        assertEquals(0, rv.shownLane());
        // Pressing right from 0 gives 1, then 2, then stays at 2 because the lane is clamped at 2.
        int[] want = {1, 2, 2};
        for (int w : want) {
            v(R.id.rightBtn).performClick();
            assertEquals(w, rv.shownLane());
        }
    }

    @Test
    public void backOnLobbyAsksThenLeavesHomeAndBackOnHomeFinishes() {
        go(LOBBY);
        // Back in the lobby only opens the confirmation and leaves the screen unchanged.
        a.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.confirm_leave_title), text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals(MainActivity.Screen.LOBBY, a.screenForTest());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.Screen.HOME, a.screenForTest());
        assertEquals(VISIBLE, v(R.id.screenHome).getVisibility());
        assertEquals(a.getString(R.string.status_left), tx(R.id.statusMain));
        assertFalse(a.isFinishing());
        // Back on the home screen finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void countdownRoundsUpPauseShowsSecondsOrWaitingAndGapReadsLevelOrBehind() {
        String me = "name:'Аня',connected:true,distance:", op = "name:'Боб',connected:true,distance:";
        // 2300 ms shows as 3 and the 0.4 m gap reads as level.
        go(st("countdown", "countdownMs:2300,", me + "100", op + "100.4"));
        assertEquals("3", tx(R.id.countdownText));
        assertEquals(VISIBLE, v(R.id.countdownText).getVisibility());
        assertEquals(a.getString(R.string.race_get_ready), tx(R.id.statusDetail));
        assertEquals(a.getString(R.string.hud_gap_level), tx(R.id.gapText));
        assertEquals(NarratorText.countdown(3), tts.getLastSpokenText());
        // Exactly 1000 ms shows 1 and speaks the count for 1.
        ctl.newIntent(in(st("countdown", "countdownMs:1000,", me + "0", op + "0")));
        assertEquals("1", tx(R.id.countdownText));
        assertEquals(NarratorText.countdown(1), tts.getLastSpokenText());
        // 4100 ms left shows as 5 seconds, and being 10.6 m behind shows as 11.
        ctl.newIntent(in(st("paused", "pauseLeftMs:4100,", me + "90", op + "100.6")));
        String p = a.getString(R.string.pause_title, 5);
        assertEquals(p, tx(R.id.pauseText));
        assertEquals(p, tx(R.id.statusDetail));
        assertEquals(GONE, v(R.id.countdownText).getVisibility());
        assertEquals(a.getString(R.string.hud_gap_behind, 11), tx(R.id.gapText));
        // A negative time left shows the waiting text instead of seconds.
        ctl.newIntent(in(st("paused", "pauseLeftMs:-5,", me + "90", op + "100.6")));
        assertEquals(a.getString(R.string.pause_waiting), tx(R.id.pauseText));
    }
}
