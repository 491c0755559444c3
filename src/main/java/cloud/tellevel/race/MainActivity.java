/*
 * Runs a two-player lane-racing game in one activity, switching between home, lobby and race
 * panels in a single layout and driving them from server snapshots. Actions on home create, join
 * or resume a room through a RaceClient, whose Listener callbacks feed applyState, handleRoom,
 * handleEvent and handleServerError. applyState keeps the newest and the previous RaceState, so
 * each update can spot transitions such as entering the race, the countdown ending, a new crash, a
 * lane change, a lead swap or the finish, and fire speech, sound and haptic cues once per
 * transition. The room seat (code plus token) is stored in Prefs so a later launch can rejoin, and
 * leaving, a closed room or a failed rejoin clears it. Lifecycle callbacks pause, resume and close
 * the client and the media objects.
 */
package cloud.tellevel.race;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cloud.tellevel.race.audio.Haptics;
import cloud.tellevel.race.audio.Narrator;
import cloud.tellevel.race.audio.NarratorText;
import cloud.tellevel.race.audio.RaceAudio;
import cloud.tellevel.race.audio.TtsSpeechEngine;
import cloud.tellevel.race.model.RacePlayer;
import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.model.VehicleClass;
import cloud.tellevel.race.net.RaceClient;
import cloud.tellevel.race.ui.RaceView;
import cloud.tellevel.race.util.DialogA11y;
import cloud.tellevel.race.util.Prefs;
import cloud.tellevel.race.util.RoomCode;
import cloud.tellevel.race.util.Ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Which of the three panels is visible. showScreen is the only writer of the screen field, and
     * back handling, error routing and the connection callbacks all branch on it.
     */
    enum Screen { HOME, LOBBY, RACE }


    /**
     * Intent extra that carries a RaceState as a JSON string. onCreate and onNewIntent parse it
     * with RaceState.fromJson and apply it as if the server had sent it; a parse failure only puts
     * the connection-error text on the home status line.
     */
    public static final String EXTRA_STATE_JSON =
            "cloud.tellevel.race.EXTRA_STATE_JSON";

    /**
     * Minimum gap in elapsed-realtime milliseconds between two crash cues. Both the "crash" event
     * and a rising crash count in a snapshot call crashFeedback, and a second call 300 ms after
     * the first is dropped, so the two paths close together give one cue.
     */
    private static final long CRASH_THROTTLE_MS = 800L;
    /**
     * Minimum time between spoken lead changes in trackLead. A swap seen within 4 s of the last
     * recorded one is ignored and not recorded, so a later snapshot that still shows the swap can
     * announce it.
     */
    private static final long LEAD_THROTTLE_MS = 4_000L;

    private ScrollView screenHome;
    private ScrollView screenLobby;
    private View screenRace;

    private EditText nameInput;
    private EditText roomInput;
    private TextView statusMain;
    private Button createBtn;
    private Button joinBtn;
    private Button pasteBtn;
    private Button resumeBtn;
    private Button botBtn;
    private Button rulesBtn;
    private Button settingsBtn;

    private TextView roomCodeText;
    private Button copyCodeBtn;
    private Button vehicleBtn;
    private LinearLayout playerCard0;
    private LinearLayout playerCard1;
    private View playerDot0;
    private View playerDot1;
    private TextView playerName0;
    private TextView playerName1;
    private TextView playerReady0;
    private TextView playerReady1;
    private TextView playerState0;
    private TextView playerState1;
    private TextView statusLobby;
    private Button readyBtn;
    private Button leaveBtn;

    private TextView connBanner;
    private TextView distanceText;
    private TextView gapText;
    private TextView laneText;
    private TextView statusDetail;
    private TextView countdownText;
    private TextView pauseText;
    private TextView logText;
    private ScrollView logScroll;
    private Button logToggle;
    private Button leftBtn;
    private Button rightBtn;
    private Button describeBtn;
    private RaceView raceView;

    private Screen screen = Screen.HOME;
    private RaceClient client;
    private Narrator narrator;
    private RaceAudio raceAudio;
    private Haptics haptics;

    /**
     * Newest applied snapshot, or null on home before any room and after leaving; steer,
     * toggleReady, showVehiclePicker and the "ready" event all read it. previousState holds the
     * snapshot before it and is what transitions are measured against.
     */
    private RaceState lastState;
    private RaceState previousState;
    /**
     * Room code shown in the lobby; empty means no room, which makes copyRoomCode do nothing.
     */
    private String currentRoom = "";
    /**
     * When true and a client exists, ensureClient hands back that client instead of building a new
     * one; closeClient and leaveRoom clear it.
     */
    private boolean clientInjected;

    /**
     * This seat's crash count that has already had feedback; updateRace compares me.crashes
     * against it. prepareRace seeds it from the first race snapshot, so crashes that already exist
     * when the race screen opens are not replayed.
     */
    private int lastCrashes;
    /**
     * -1 means no countdown digit spoken yet; the digit is clamped to 1..3, so the first one
     * always differs and is announced.
     */
    private int lastCountdownSecond = -1;
    /**
     * Once-per-race guards for the start, finish and pause cues; prepareRace and resetRaceFeedback
     * clear them all.
     */
    private boolean goAnnounced;
    private boolean finishAnnounced;
    private boolean pausedAnnounced;
    /**
     * Set only by the "forfeit" event and read by finishFeedback and showResult. finishFeedback
     * runs once per race, so the event changes the spoken finish and the log line only when it is
     * handled before the first finished snapshot.
     */
    private boolean forfeitReceived;
    /**
     * Set by Rematch, so finished snapshots sent before the server heard of it keep the result
     * closed.
     */
    private boolean rematchRequested;
    /**
     * Boxed Boolean with null as a third state: null until the gap first reaches 2 units, then
     * true for ahead and false for behind.
     */
    private Boolean lastLeadAhead;
    /**
     * elapsedRealtime timestamps, 0 meaning none yet; using the monotonic clock keeps the
     * throttles unaffected by wall-clock changes.
     */
    private long lastLeadAt;
    private long lastCrashAt;
    /**
     * Set on every disconnect so the next onConnected knows to speak a reconnection; it is cleared
     * there even when nothing is spoken.
     */
    private boolean wasDisconnected;
    /**
     * True while a stored seat is being rejoined and no room or snapshot has arrived. While set,
     * handleServerError treats room-level errors as a failed rejoin; user create and join,
     * handleRoom, applyState and the failure paths all clear it.
     */
    private boolean autoRejoinPending;

    /**
     * Event log shown in the race panel, capped at 40 lines by addLog with the oldest dropped
     * first.
     */
    private final List<String> logLines = new ArrayList<>();
    /**
     * Last result dialog or null. showResult never builds a second one while it is showing, and
     * back or askLeave with it showing leaves the room at once.
     */
    private AlertDialog resultDialog;
    /**
     * Kept only so onDestroy can close an open settings dialog; its dismiss listener sets it back
     * to null.
     */
    private AlertDialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Ui.applySystemBarInsets(findViewById(R.id.rootMain));

        // Order matters: views must be bound before media and listeners use them, and initMedia
        // must come before applySettingsToMedia and announceA11yIntroOnce, which call the
        // narrator.
        bindViews();
        initMedia();
        installInputBehaviour();
        installListeners();
        installBackHandler();

        nameInput.setText(Prefs.name(this));
        updateVehicleButton();
        updateResumeButton();
        // HOME is shown before the intro check, because announceA11yIntroOnce speaks only when the
        // screen is HOME.
        showScreen(Screen.HOME);
        applySettingsToMedia();
        announceA11yIntroOnce();

        // A launch intent carrying a state goes straight to that state. Otherwise only a fresh
        // start with no saved instance state and a stored seat rejoins automatically; a recreated
        // activity leaves that to the Resume button.
        String stateJson = getIntent().getStringExtra(EXTRA_STATE_JSON);
        if (stateJson != null) {
            try {
                applyState(RaceState.fromJson(new JSONObject(stateJson)));
            } catch (JSONException ignored) {
                statusMain.setText(R.string.status_connection_error);
            }
        } else if (savedInstanceState == null && Prefs.hasSeat(this)) {
            beginAutoRejoin();
        }
    }

    /**
     * The intro is marked as shown before the screen and voice checks, so it is used up even when
     * nothing is spoken, for example with voice hints turned off.
     */
    private void announceA11yIntroOnce() {
        if (!Prefs.shouldShowA11yIntro(this)) return;
        Prefs.markA11yIntroShown(this);
        if (screen != Screen.HOME) return;
        if (Prefs.voiceHints(this)) {
            narrator.announceNow(getString(R.string.a11y_welcome));
        }
    }


    private void bindViews() {
        screenHome = findViewById(R.id.screenHome);
        screenLobby = findViewById(R.id.screenLobby);
        screenRace = findViewById(R.id.screenRace);

        nameInput = findViewById(R.id.nameInput);
        roomInput = findViewById(R.id.roomInput);
        statusMain = findViewById(R.id.statusMain);
        createBtn = findViewById(R.id.createBtn);
        joinBtn = findViewById(R.id.joinBtn);
        pasteBtn = findViewById(R.id.pasteBtn);
        resumeBtn = findViewById(R.id.resumeBtn);
        botBtn = findViewById(R.id.botBtn);
        rulesBtn = findViewById(R.id.rulesBtn);
        settingsBtn = findViewById(R.id.settingsBtn);

        roomCodeText = findViewById(R.id.roomCodeText);
        copyCodeBtn = findViewById(R.id.copyCodeBtn);
        vehicleBtn = findViewById(R.id.vehicleBtn);
        playerCard0 = findViewById(R.id.playerCard0);
        playerCard1 = findViewById(R.id.playerCard1);
        playerDot0 = findViewById(R.id.playerDot0);
        playerDot1 = findViewById(R.id.playerDot1);
        playerName0 = findViewById(R.id.playerName0);
        playerName1 = findViewById(R.id.playerName1);
        playerReady0 = findViewById(R.id.playerReady0);
        playerReady1 = findViewById(R.id.playerReady1);
        playerState0 = findViewById(R.id.playerState0);
        playerState1 = findViewById(R.id.playerState1);
        statusLobby = findViewById(R.id.statusLobby);
        readyBtn = findViewById(R.id.readyBtn);
        leaveBtn = findViewById(R.id.leaveBtn);

        connBanner = findViewById(R.id.connBanner);
        distanceText = findViewById(R.id.distanceText);
        gapText = findViewById(R.id.gapText);
        laneText = findViewById(R.id.laneText);
        statusDetail = findViewById(R.id.statusDetail);
        countdownText = findViewById(R.id.countdownText);
        pauseText = findViewById(R.id.pauseText);
        logText = findViewById(R.id.logText);
        logScroll = findViewById(R.id.logScroll);
        logToggle = findViewById(R.id.logToggle);
        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);
        describeBtn = findViewById(R.id.describeBtn);
        raceView = findViewById(R.id.raceView);

        nameInput.setContentDescription(getString(R.string.cd_name_field));
        roomInput.setContentDescription(getString(R.string.cd_room_field));
        // Both lobby cards become single screen-reader stops; their spoken text is the content
        // description that updateLobby rebuilds on every lobby snapshot.
        makeAccessibleCard(playerCard0, playerName0, playerReady0, playerState0);
        makeAccessibleCard(playerCard1, playerName1, playerReady1, playerState1);
    }

    // The card is read as one focusable unit; its children are hidden from accessibility.
    private void makeAccessibleCard(View card, View... children) {
        for (View child : children) {
            child.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        card.setFocusable(true);
    }

    /**
     * Each media helper starts with its stored on/off toggle, and the stored vehicle's sounds are
     * preloaded so the first preview or race does not wait for them.
     */
    private void initMedia() {
        narrator = new Narrator(new TtsSpeechEngine(this), Prefs.voiceHints(this));
        raceAudio = new RaceAudio(this, Prefs.soundCues(this), Prefs.engineSounds(this));
        raceAudio.preloadVehicle(Prefs.vehicleId(this));
        haptics = new Haptics(this, Prefs.haptics(this));
    }

    private void installInputBehaviour() {
        roomInput.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry while the sanitized text is written back.
            private boolean editing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) {
                    return;
                }
                // RoomCode.sanitizeInput decides what may stay in the field. Writing the cleaned
                // text back fires afterTextChanged again, which the editing flag turns into a
                // no-op.
                String clean = RoomCode.sanitizeInput(s.toString());
                if (!clean.contentEquals(s)) {
                    editing = true;
                    roomInput.setText(clean);
                    // setText would otherwise leave the cursor away from the end, so it is moved
                    // to the end and typing carries on there.
                    roomInput.setSelection(clean.length());
                    editing = false;
                }
                // While a code is present the field's description uses RoomCode.spoken, so a
                // screen reader speaks the spoken form rather than the raw characters.
                roomInput.setContentDescription(clean.isEmpty()
                        ? getString(R.string.cd_room_field)
                        : getString(R.string.cd_room_code, RoomCode.spoken(clean)));
            }
        });
    }

    private void installListeners() {
        createBtn.setOnClickListener(v -> createRoom());
        joinBtn.setOnClickListener(v -> joinRoom());
        botBtn.setOnClickListener(v -> createBotRoom());
        pasteBtn.setOnClickListener(v -> pasteRoomCode());
        resumeBtn.setOnClickListener(v -> beginAutoRejoin());
        rulesBtn.setOnClickListener(v -> showRules());
        settingsBtn.setOnClickListener(v -> showSettings());

        readyBtn.setOnClickListener(v -> toggleReady());
        leaveBtn.setOnClickListener(v -> askLeave());
        copyCodeBtn.setOnClickListener(v -> copyRoomCode());
        vehicleBtn.setOnClickListener(v -> showVehiclePicker());

        logToggle.setOnClickListener(v -> toggleLog());
        // Tapping the race connection banner asks the current client to reconnect at once; with no
        // client it does nothing.
        connBanner.setOnClickListener(v -> {
            if (client != null) client.reconnectNow();
        });

        leftBtn.setOnClickListener(v -> steer(-1));
        rightBtn.setOnClickListener(v -> steer(1));
        describeBtn.setOnClickListener(v -> describePosition());
        // Taps on the race view steer only while racing; steer repeats the same check for the
        // buttons.
        raceView.setSteerTapListener(direction -> {
            if (lastState != null && lastState.isRacing()) steer(direction);
        });
    }

    private void installBackHandler() {
        // Same rules as askLeave: home exits the activity, an open result dialog leaves the room
        // without asking, anything else asks for confirmation. The result dialog cannot be
        // cancelled, so this path is how back gets past it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (screen == Screen.HOME) {
                    finish();
                } else if (resultDialog != null && resultDialog.isShowing()) {
                    leaveRoom();
                } else {
                    askLeave();
                }
            }
        });
    }


    /**
     * Trims the typed name, uses the default name when empty, cuts it to 16 UTF-16 chars and saves
     * it to Prefs as a side effect. Example: "  Speedy-Racer-Number-9 " trims to 21 chars and is
     * stored as "Speedy-Racer-Num".
     */
    private String effectiveName() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) name = getString(R.string.player_default);
        if (name.length() > 16) name = name.substring(0, 16);
        Prefs.setName(this, name);
        return name;
    }

    /**
     * Clearing autoRejoinPending first means later server errors show on screen instead of being
     * taken as a failed rejoin. ensureClient replaces any earlier client; a null result means it
     * failed and has already set the home status.
     */
    private void createRoom() {
        autoRejoinPending = false;
        statusMain.setText(R.string.status_connecting);
        RaceClient connected = ensureClient(false);
        if (connected != null) connected.createRoom(effectiveName(), Prefs.vehicleId(this));
    }

    /**
     * Same flow as createRoom, but asks the server for a room whose opponent is a bot.
     */
    private void createBotRoom() {
        autoRejoinPending = false;
        statusMain.setText(R.string.status_bot_connecting);
        RaceClient connected = ensureClient(false);
        if (connected != null) connected.createBotRoom(effectiveName(), Prefs.vehicleId(this));
    }

    /**
     * RoomCode.normalize returns null for a code it rejects; the field then gets an inline error
     * and focus, and the error is spoken so a screen-reader user hears it.
     */
    private void joinRoom() {
        String code = RoomCode.normalize(roomInput.getText().toString());
        if (code == null) {
            roomInput.setError(getString(R.string.error_room_code));
            roomInput.requestFocus();
            narrator.announceNow(getString(R.string.error_room_code));
            return;
        }
        // The normalized code is written back before connecting, so the field shows exactly what
        // is sent to the server.
        roomInput.setText(code);
        autoRejoinPending = false;
        statusMain.setText(R.string.status_connecting);
        RaceClient connected = ensureClient(false);
        if (connected != null) {
            connected.joinRoom(code, effectiveName(), Prefs.vehicleId(this));
        }
    }

    /**
     * Reads only the first clipboard item, coerced to text. A missing clipboard, an empty clip or
     * a code that normalize rejects each shows a toast and leaves the field unchanged.
     */
    private void pasteRoomCode() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence raw = clip.getItemAt(0).coerceToText(this);
        String code = RoomCode.normalize(raw == null ? "" : raw.toString());
        if (code == null) {
            Toast.makeText(this, R.string.error_room_code, Toast.LENGTH_SHORT).show();
            return;
        }
        roomInput.setText(code);
    }

    /**
     * Does nothing without a current room. The copied code is also spoken through
     * NarratorText.codeCopied.
     */
    private void copyRoomCode() {
        if (currentRoom.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), currentRoom));
        Toast.makeText(this, R.string.toast_code_copied, Toast.LENGTH_SHORT).show();
        narrator.announceNow(NarratorText.codeCopied(currentRoom));
    }

    /**
     * Rejoins with the stored room and token. If either is empty, the Resume button is refreshed
     * and home is shown, with no connection made.
     */
    private void beginAutoRejoin() {
        String room = Prefs.room(this);
        String token = Prefs.token(this);
        if (room.isEmpty() || token.isEmpty()) {
            updateResumeButton();
            showScreen(Screen.HOME);
            return;
        }
        // The lobby opens at once with Ready and vehicle disabled until the first snapshot
        // arrives; updateLobby enables Ready again and sets the vehicle button from the snapshot's
        // state.
        autoRejoinPending = true;
        applyRoomCode(room);
        showScreen(Screen.LOBBY);
        readyBtn.setEnabled(false);
        vehicleBtn.setEnabled(false);
        statusLobby.setText(R.string.status_reconnecting);
        // The new client is created with auto-rejoin on, then given the stored seat and
        // auto-rejoin flag before start is called on it.
        RaceClient connected = ensureClient(true);
        if (connected != null) {
            connected.setSeat(room, token);
            connected.setAutoRejoin(true);
            connected.start();
        } else {
            // ensureClient put its error on the home status line, so home is shown with it.
            autoRejoinPending = false;
            showScreen(Screen.HOME);
        }
    }

    /**
     * Any existing client that was not attached from outside is closed before a new one is built
     * from Prefs.serverUrl with the shared listener. A RuntimeException from building or starting
     * leaves client null and shows the no-server text on home, and callers take null as failure.
     */
    private RaceClient ensureClient(boolean autoRejoin) {
        // A client attached by tests is reused as-is.
        if (clientInjected && client != null) {
            return client;
        }
        if (client != null) {
            client.close();
            client = null;
        }
        try {
            RaceClient created = createClient(Prefs.serverUrl(this), listener);
            created.setAutoRejoin(autoRejoin);
            client = created;
            created.start();
            return created;
        } catch (RuntimeException e) {
            statusMain.setText(R.string.status_no_server);
            return null;
        }
    }

    /**
     * Protected factory so a subclass can return a different RaceClient for the same URL and
     * listener.
     */
    protected RaceClient createClient(String url, RaceClient.Listener listener) {
        return new RaceClient(url, listener);
    }

    /**
     * Also clears clientInjected, so the next ensureClient builds a fresh client.
     */
    private void closeClient() {
        if (client != null) {
            client.close();
            client = null;
        }
        clientInjected = false;
    }

    /**
     * Resume is offered only while Prefs holds a seat; every place that sets or clears the seat
     * calls this afterwards.
     */
    private void updateResumeButton() {
        resumeBtn.setVisibility(Prefs.hasSeat(this) ? View.VISIBLE : View.GONE);
    }


    /**
     * Single listener given to every client; each callback forwards to activity methods that
     * update views and media.
     */
    private final RaceClient.Listener listener = new RaceClient.Listener() {
        // The home status changes only while home is showing and a client exists.
        @Override public void onConnecting() {
            if (screen == Screen.HOME && client != null) {
                statusMain.setText(R.string.status_connecting);
            }
        }

        @Override public void onConnected() {
            connBanner.setVisibility(View.GONE);
            if (autoRejoinPending) statusLobby.setText(R.string.status_reconnecting);
            if (wasDisconnected) {
                wasDisconnected = false;
                // Reconnection is spoken and logged only when the last snapshot was in a race; in
                // the lobby it only hides the banner.
                if (lastState != null && lastState.inRace()) {
                    narrator.announce(NarratorText.reconnected());
                    addLog(getString(R.string.log_reconnect));
                }
            }
        }

        // Race shows the tappable banner, speaks and logs; lobby only changes its status text;
        // home shows nothing.
        @Override public void onDisconnected(String reason) {
            wasDisconnected = true;
            if (screen == Screen.RACE) {
                connBanner.setVisibility(View.VISIBLE);
                narrator.announce(NarratorText.disconnected());
                addLog(getString(R.string.log_disconnect));
            } else if (screen == Screen.LOBBY) {
                statusLobby.setText(R.string.lobby_connection_lost);
            }
        }

        @Override public void onState(RaceState snapshot) {
            applyState(snapshot);
        }

        // The seat index is not used; only the room, token and bot flag matter here.
        @Override public void onRoom(String room, int seat, String token, boolean botRoom) {
            handleRoom(room, token, botRoom);
        }

        @Override public void onEvent(String name, String text) {
            handleEvent(name, text);
        }

        @Override public void onServerError(String code, String message) {
            handleServerError(code, message);
        }
    };

    /**
     * A null or empty room is ignored. The room code is spoken only for rooms that are not bot
     * rooms.
     */
    private void handleRoom(String room, String token, boolean botRoom) {
        if (room == null || room.isEmpty()) return;
        currentRoom = room;
        applyRoomCode(room);
        if (!botRoom) {
            narrator.announceNow(NarratorText.roomCode(room));
        }
        // The token is stored only when present, and only then does Resume appear.
        if (token != null && !token.isEmpty()) {
            Prefs.setSeat(this, room, token);
            updateResumeButton();
        }
        // The live client gets the same seat and auto-rejoin settings that beginAutoRejoin gives a
        // rejoining client.
        if (client != null) {
            client.setSeat(room, token);
            client.setAutoRejoin(true);
        }
        autoRejoinPending = false;
        addLog(getString(R.string.log_room, room));
        // Outside a race this moves to the lobby; during a race, for example when a rejoin lands
        // mid-race, the race screen stays.
        if (lastState == null || !lastState.inRace()) {
            showScreen(Screen.LOBBY);
            statusLobby.setText(botRoom ? R.string.lobby_bot_starting : R.string.lobby_waiting);
        }
    }

    /**
     * null is treated as an empty room, which shows the plain field description instead of the
     * spoken code.
     */
    private void applyRoomCode(String room) {
        currentRoom = room == null ? "" : room;
        roomCodeText.setText(currentRoom);
        roomCodeText.setContentDescription(currentRoom.isEmpty()
                ? getString(R.string.cd_room_field)
                : getString(R.string.cd_room_code, RoomCode.spoken(currentRoom)));
        copyCodeBtn.setContentDescription(getString(R.string.cd_copy_code));
    }

    /**
     * Central snapshot handler with three branches: waiting or lobby, in a race, and anything
     * else, which is handled as finished. Every snapshot also ends a pending rejoin and refreshes
     * the room code when the snapshot carries one.
     */
    private void applyState(RaceState state) {
        if (state == null) return;
        previousState = lastState;
        lastState = state;
        autoRejoinPending = false;
        if (!state.room.isEmpty()) applyRoomCode(state.room);

        // Going back to the lobby, for example after a rematch starts, closes a stale result
        // dialog, clears the per-race flags and empties the race view before drawing the lobby.
        if (state.isWaiting() || state.isLobby()) {
            if (resultDialog != null && resultDialog.isShowing()) {
                resultDialog.dismiss();
            }
            resetRaceFeedback();
            raceView.setState(null);
            showScreen(Screen.LOBBY);
            updateLobby(state);
            return;
        }

        // prepareRace runs only on entry into a race: on the first snapshot or when the previous
        // one was not in a race.
        if (state.inRace()) {
            if (previousState == null || !previousState.inRace()) prepareRace(state);
            showScreen(Screen.RACE);
            updateRace(state, previousState);
            return;
        }

        // finishFeedback runs on the first finished snapshot and is also guarded by
        // finishAnnounced, so repeated finished snapshots give one finish cue.
        if (previousState == null || !previousState.isFinished()) finishFeedback(state);
        showScreen(Screen.RACE);
        updateRace(state, previousState);
        // Once this seat has asked for a rematch, the result stays closed while the opponent
        // decides.
        if (rematchRequested || state.wantsRematch(state.you)) {
            statusDetail.setText(R.string.rematch_waiting);
        } else {
            showResult(state);
        }
    }

    /**
     * Resets every per-race flag and hides the banner. A race that starts in countdown gets the
     * countdown audio; a race joined after the countdown only preloads the vehicle sounds.
     */
    private void prepareRace(RaceState state) {
        lastCrashes = state.me().crashes;
        lastCountdownSecond = -1;
        goAnnounced = false;
        finishAnnounced = false;
        pausedAnnounced = false;
        forfeitReceived = false;
        rematchRequested = false;
        lastLeadAhead = null;
        lastLeadAt = 0L;
        lastCrashAt = 0L;
        connBanner.setVisibility(View.GONE);
        if (state.isCountdown()) {
            raceAudio.onCountdownStart(state.me().vehicleId);
        } else {
            raceAudio.preloadVehicle(state.me().vehicleId);
        }
        addLog(getString(state.isCountdown()
                ? R.string.log_countdown
                : R.string.log_start));
    }

    /**
     * Stops the engine sound and clears the per-race flags and overlays when leaving a race;
     * unlike prepareRace it sets the crash count to zero.
     */
    private void resetRaceFeedback() {
        raceAudio.stopEngine();
        lastCrashes = 0;
        lastCountdownSecond = -1;
        goAnnounced = false;
        finishAnnounced = false;
        pausedAnnounced = false;
        forfeitReceived = false;
        rematchRequested = false;
        lastLeadAhead = null;
        lastLeadAt = 0L;
        countdownText.setVisibility(View.GONE);
        pauseText.setVisibility(View.GONE);
    }

    /**
     * Redraws the HUD for every in-race or finished snapshot, then fires transition cues by
     * comparing with the previous snapshot and the stored counters.
     */
    private void updateRace(RaceState state, RaceState previous) {
        raceView.setState(state);
        RacePlayer me = state.me();
        RacePlayer opponent = state.opponent();

        distanceText.setText(getString(R.string.hud_distance_value,
                Math.round(me.distance)));
        // Rounded gap in distance units. Example: 120.4 against 118.9 is round(1.5) = 2, shown as
        // 2 ahead; -0.4 rounds to 0 and shows level.
        int gap = Math.round(me.distance - opponent.distance);
        if (gap > 0) gapText.setText(getString(R.string.hud_gap_ahead, gap));
        else if (gap < 0) gapText.setText(getString(R.string.hud_gap_behind, -gap));
        else gapText.setText(R.string.hud_gap_level);
        laneText.setText(getString(R.string.lane_label, NarratorText.laneName(me.lane)));

        // The detail line shows get-ready during countdown, the pause text while paused, a
        // finished text, or the remaining distance while racing.
        if (state.isCountdown()) {
            updateCountdown(state);
            pauseText.setVisibility(View.GONE);
            statusDetail.setText(R.string.race_get_ready);
        } else if (state.isPaused()) {
            countdownText.setVisibility(View.GONE);
            updatePause(state);
            statusDetail.setText(pauseText.getText());
        } else if (state.isFinished()) {
            countdownText.setVisibility(View.GONE);
            pauseText.setVisibility(View.GONE);
            statusDetail.setText(R.string.race_finished_status);
        } else {
            countdownText.setVisibility(View.GONE);
            pauseText.setVisibility(View.GONE);
            statusDetail.setText(getString(R.string.race_remaining,
                    state.remainingMeters()));
        }
        // While racing the remaining-distance text changes on every snapshot, so its live region
        // is off to stop a screen reader reading each update; in other phases changes are read
        // politely.
        statusDetail.setAccessibilityLiveRegion(state.isRacing()
                ? View.ACCESSIBILITY_LIVE_REGION_NONE
                : View.ACCESSIBILITY_LIVE_REGION_POLITE);

        raceAudio.update(state);

        if (state.isRacing()) {
            // Start cues fire on the move from a countdown snapshot to a racing one; the "go"
            // event also calls announceStart, and goAnnounced keeps it to one call.
            if (previous != null && previous.isCountdown()) {
                announceStart();
            }
            if (me.crashes > lastCrashes) {
                crashFeedback();
                lastCrashes = me.crashes;
            }
            // Lane speech needs two racing snapshots in a row, so the lane at the start is spoken
            // by announceStart instead.
            if (previous != null && previous.isRacing()
                    && me.lane != previous.me().lane) {
                narrator.announce(NarratorText.lane(me.lane));
            }
            trackLead(me, opponent);
        }

        // Each pause is spoken once; the flag is re-armed only when racing resumes, so a new pause
        // is announced again.
        if (state.isPaused() && !pausedAnnounced) {
            pausedAnnounced = true;
            narrator.announceNow(NarratorText.paused());
        }
        if (state.isRacing()) pausedAnnounced = false;
    }

    /**
     * Turns the remaining countdown into a digit clamped to 1..3. Examples: 2100 ms gives
     * ceil(2.1) = 3, 2000 ms gives 2, 0 or a negative value gives 1, and 5000 ms gives 5 then 3.
     */
    private void updateCountdown(RaceState state) {
        // Entering a countdown clears the last spoken digit, so the first digit of a new countdown
        // is always spoken.
        if (previousState == null || !previousState.isCountdown()) {
            lastCountdownSecond = -1;
        }
        int number = Math.max(1, Math.min(3, (int) Math.ceil(
                Math.max(0L, state.countdownMs) / 1_000.0)));
        countdownText.setText(getString(R.string.countdown_number, number));
        countdownText.setVisibility(View.VISIBLE);
        // Speech and a haptic pulse fire once per new digit, not on every snapshot in the same
        // second.
        if (number != lastCountdownSecond) {
            lastCountdownSecond = number;
            narrator.announceNow(NarratorText.countdown(number));
            haptics.countdown();
        }
        statusDetail.setContentDescription(getString(R.string.race_get_ready));
    }

    /**
     * A negative pauseLeftMs shows the pause_waiting text; otherwise the seconds are rounded up,
     * so 1500 ms shows 2.
     */
    private void updatePause(RaceState state) {
        int seconds = (int) Math.ceil(Math.max(0L, state.pauseLeftMs) / 1_000.0);
        if (state.pauseLeftMs < 0) {
            pauseText.setText(R.string.pause_waiting);
        } else {
            pauseText.setText(getString(R.string.pause_title, seconds));
        }
        pauseText.setVisibility(View.VISIBLE);
    }

    /**
     * Speaks lead swaps with a dead zone and a throttle. A rounded gap of -1, 0 or 1 is ignored;
     * the first gap of 2 or more is recorded silently. Example: ahead at t=0, behind at t=3000 ms
     * is ignored, still behind at t=4500 ms is announced and logged.
     */
    private void trackLead(RacePlayer me, RacePlayer opponent) {
        int diff = Math.round(me.distance - opponent.distance);
        if (Math.abs(diff) < 2) return;
        boolean ahead = diff > 0;
        if (lastLeadAhead == null) {
            lastLeadAhead = ahead;
            lastLeadAt = SystemClock.elapsedRealtime();
            return;
        }
        if (lastLeadAhead == ahead) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastLeadAt < LEAD_THROTTLE_MS) return;
        lastLeadAhead = ahead;
        lastLeadAt = now;
        narrator.announce(NarratorText.lead(ahead));
        addLog(getString(ahead ? R.string.log_lead : R.string.log_behind));
    }


    /**
     * Runs once per race from either the "go" event or the countdown-to-racing snapshot. The GO
     * text is hidden 700 ms later, the vehicle comes from the last snapshot or Prefs, and the
     * start is spoken before the current lane.
     */
    private void announceStart() {
        if (goAnnounced) return;
        goAnnounced = true;
        countdownText.setText(R.string.countdown_go);
        countdownText.postDelayed(() -> countdownText.setVisibility(View.GONE), 700);
        String vehicleId = lastState != null ? lastState.me().vehicleId : Prefs.vehicleId(this);
        raceAudio.onRaceGo(vehicleId);
        haptics.go();
        narrator.announceNow(NarratorText.start());
        if (lastState != null) narrator.announce(NarratorText.lane(lastState.me().lane));
        addLog(getString(R.string.log_start));
    }

    /**
     * Throttled by CRASH_THROTTLE_MS against the last crash cue, so the event and the snapshot
     * paths together give one sound, buzz, speech and log line.
     */
    private void crashFeedback() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCrashAt < CRASH_THROTTLE_MS) return;
        lastCrashAt = now;
        raceAudio.crash();
        haptics.crash();
        narrator.announceNow(NarratorText.crash());
        addLog(getString(R.string.log_crash));
    }

    /**
     * Once per race; the outcome comes from state.youWon, and a forfeit received earlier changes
     * the speech and the log line.
     */
    private void finishFeedback(RaceState state) {
        if (finishAnnounced) return;
        finishAnnounced = true;
        boolean youWon = state.youWon();
        raceAudio.finish(youWon);
        haptics.go();
        narrator.announceNow(NarratorText.finish(youWon, forfeitReceived));
        addLog(getString(forfeitReceived
                ? R.string.log_forfeit
                : (youWon ? R.string.log_finish_win : R.string.log_finish_lose)));
    }

    /**
     * Lanes run from 0 to 2. The lane sound plays only when the move stays inside that range, but
     * the local view and the server get every request. Example: lane 0 with direction -1 plays no
     * sound yet is still sent.
     */
    private void steer(int direction) {
        if (lastState == null || !lastState.isRacing()) return;
        int lane = lastState.me().lane;
        boolean changed = (direction < 0 && lane > 0) || (direction > 0 && lane < 2);
        raceView.steerLocal(direction);
        if (changed) raceAudio.onLaneChange(direction);
        if (client != null) client.steer(direction);
    }

    /**
     * The race view's description is spoken by the narrator, shown on the detail line and also
     * sent as an accessibility announcement.
     */
    private void describePosition() {
        String description = raceView.describePosition();
        narrator.announceNow(description);
        statusDetail.setText(description);
        statusDetail.announceForAccessibility(description);
    }

    /**
     * Flips the log panel; the button text and description name the action the next tap will do.
     */
    private void toggleLog() {
        boolean wasVisible = logScroll.getVisibility() == View.VISIBLE;
        logScroll.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
        logToggle.setText(wasVisible ? R.string.log_show : R.string.log_hide);
        logToggle.setContentDescription(getString(R.string.cd_log_toggle) + ". "
                + getString(wasVisible ? R.string.log_show : R.string.log_hide));
        // Scrolling is posted so it runs after the panel has been laid out and the newest line is
        // at the bottom.
        if (!wasVisible) logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void addLog(String line) {
        if (line == null || line.trim().isEmpty()) return;
        logLines.add(line.trim());
        while (logLines.size() > 40) logLines.remove(0);
        logText.setText(TextUtils.join("\n", logLines));
        // Follows the newest line only while the log is open; a hidden log keeps collecting
        // without scrolling.
        if (logScroll.getVisibility() == View.VISIBLE) {
            logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * Builds the result dialog from the finished snapshot. A negative winner gives the neutral
     * text; a win after a forfeit event gets its own text.
     */
    private void showResult(RaceState state) {
        if (resultDialog != null && resultDialog.isShowing()) return;

        RacePlayer me = state.me();
        RacePlayer opponent = state.opponent();
        boolean youWon = state.youWon();
        String outcome;
        if (state.winner < 0) {
            outcome = getString(R.string.result_done);
        } else if (youWon) {
            outcome = getString(forfeitReceived
                    ? R.string.result_forfeit_won
                    : R.string.result_won);
        } else {
            outcome = getString(R.string.result_lost);
        }

        // This seat's time is shown only when finishTimeMs is 0 or more, while the opponent's time
        // depends on the finished flag.
        String yourTime = me.finishTimeMs >= 0
                ? getString(R.string.result_time, NarratorText.formatTime(me.finishTimeMs))
                : getString(R.string.result_no_time);
        String crashes = getString(R.string.result_crashes, me.crashes);
        String opponentName = opponent.hasName()
                ? opponent.name
                : getString(R.string.opponent_waiting);
        String opponentTime = opponent.finished
                ? NarratorText.formatTime(opponent.finishTimeMs)
                : getString(R.string.result_not_finished);
        String message = outcome + "\n\n"
                + yourTime + "\n"
                + crashes + "\n"
                + getString(R.string.result_opponent, opponentName, opponentTime);

        // The dialog cannot be cancelled, so only Rematch, Exit or the back handler close it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.result_title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_rematch, (d, which) -> requestRematch())
                .setNegativeButton(R.string.btn_exit_room, (d, which) -> leaveRoom())
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(d -> DialogA11y.apply(MainActivity.this, dialog));
        resultDialog = dialog;
        dialog.show();
    }

    /**
     * The dialog is closed and its field cleared first, so a later showResult can build a new one.
     * The rematch flag then keeps finished snapshots on the waiting text until prepareRace or
     * resetRaceFeedback clears it.
     */
    private void requestRematch() {
        dismissResult();
        rematchRequested = true;
        if (client != null) client.rematch();
        addLog(getString(R.string.log_rematch));
        statusDetail.setText(R.string.rematch_waiting);
    }

    /**
     * Clears the field even when the dialog is already hidden, so showResult's duplicate guard
     * does not keep pointing at an old dialog.
     */
    private void dismissResult() {
        if (resultDialog != null) {
            if (resultDialog.isShowing()) resultDialog.dismiss();
            resultDialog = null;
        }
    }


    /**
     * Same rules as the back handler, used by the lobby Leave button. Stay has no listener and
     * only closes the dialog.
     */
    private void askLeave() {
        if (screen == Screen.HOME) {
            finish();
            return;
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            leaveRoom();
            return;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.confirm_leave_title)
                .setMessage(R.string.confirm_leave_message)
                .setPositiveButton(R.string.btn_leave, (d, w) -> leaveRoom())
                .setNegativeButton(R.string.confirm_leave_stay, null)
                .create();
        dialog.setOnShowListener(d -> DialogA11y.apply(MainActivity.this, dialog));
        dialog.show();
    }

    /**
     * Tells the server the seat is leaving before closing the client, then clears the stored seat
     * and every piece of room and race state. The log list is not cleared, so its history stays
     * across rooms.
     */
    private void leaveRoom() {
        dismissResult();
        if (client != null) {
            client.leave();
            client.close();
            client = null;
        }
        clientInjected = false;
        Prefs.clearSeat(this);
        updateResumeButton();
        lastState = null;
        previousState = null;
        currentRoom = "";
        autoRejoinPending = false;
        resetRaceFeedback();
        raceView.setState(null);
        // Silences any sound or speech still playing, including queued cues from the race just
        // left.
        stopSoundAndSpeech();
        applyRoomCode("");
        roomInput.setText("");
        showScreen(Screen.HOME);
        statusMain.setText(R.string.status_left);
        addLog(getString(R.string.log_leave));
    }

    private void stopSoundAndSpeech() {
        raceAudio.stopAll();
        narrator.stop();
    }

    /**
     * Exactly one panel is visible at a time. Leaving home drops focus from the name field so it
     * does not stay focused while hidden.
     */
    private void showScreen(Screen next) {
        screen = next;
        screenHome.setVisibility(next == Screen.HOME ? View.VISIBLE : View.GONE);
        screenLobby.setVisibility(next == Screen.LOBBY ? View.VISIBLE : View.GONE);
        screenRace.setVisibility(next == Screen.RACE ? View.VISIBLE : View.GONE);
        if (next != Screen.HOME) nameInput.clearFocus();
        // The race panel opens with the detail live region off; updateRace then sets it per phase.
        if (next == Screen.RACE) {
            statusDetail.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_NONE);
        }
    }


    /**
     * Seats are indexed by state.you and 1 - state.you, so the model has exactly two seats. Each
     * card gets its name, connection dot, ready text and colour, and a combined description for
     * screen readers.
     */
    private void updateLobby(RaceState state) {
        RacePlayer me = state.me();
        RacePlayer opponent = state.opponent();

        String yourName = me.hasName() ? me.name : getString(R.string.player_default);
        String opponentName = opponent.hasName()
                ? opponent.name
                : getString(R.string.opponent_waiting);
        playerName0.setText(getString(R.string.player_with_you, yourName));
        playerName1.setText(opponentName);
        playerDot0.setBackgroundResource(me.connected ? R.drawable.bg_dot_on : R.drawable.bg_dot_off);
        playerDot1.setBackgroundResource(opponent.connected ? R.drawable.bg_dot_on : R.drawable.bg_dot_off);

        boolean myReady = state.isReady(state.you);
        boolean otherReady = state.isReady(1 - state.you);
        playerReady0.setText(myReady ? R.string.state_ready : R.string.state_not_ready);
        playerReady1.setText(otherReady ? R.string.state_ready : R.string.state_not_ready);
        playerReady0.setTextColor(ContextCompat.getColor(this,
                myReady ? R.color.cyan : R.color.text_secondary));
        playerReady1.setTextColor(ContextCompat.getColor(this,
                otherReady ? R.color.cyan : R.color.text_secondary));
        playerState0.setText(playerStateText(me));
        playerState1.setText(playerStateText(opponent));
        playerCard0.setContentDescription(getString(R.string.cd_player_card_vehicle,
                getString(R.string.player_with_you, yourName),
                getString(me.connected ? R.string.state_online : R.string.state_offline),
                getString(myReady ? R.string.state_ready : R.string.state_not_ready),
                me.vehicle().labelRu));
        playerCard1.setContentDescription(getString(R.string.cd_player_card_vehicle,
                opponentName,
                getString(opponent.connected ? R.string.state_online : R.string.state_offline),
                getString(otherReady ? R.string.state_ready : R.string.state_not_ready),
                opponent.vehicle().labelRu));

        readyBtn.setText(myReady ? R.string.btn_not_ready : R.string.btn_ready);
        readyBtn.setContentDescription(getString(R.string.cd_ready_toggle,
                getString(myReady ? R.string.state_ready : R.string.state_not_ready)));
        // Every lobby snapshot enables Ready again, which ends the disabled state set by
        // beginAutoRejoin.
        readyBtn.setEnabled(true);

        // The server's vehicle for this seat wins over the local choice and is stored, so Prefs
        // follows what the room actually uses.
        VehicleClass vehicle = me.vehicle();
        if (!vehicle.id.equals(Prefs.vehicleId(this))) {
            Prefs.setVehicleId(this, vehicle.id);
        }
        raceAudio.preloadVehicle(vehicle.id);
        updateVehicleButton(vehicle);
        vehicleBtn.setEnabled(state.isWaiting() || state.isLobby());

        // Status priority: an empty room or an offline opponent comes first, then both ready, then
        // one side ready, then both present.
        if (state.isWaiting() || !opponent.connected) {
            statusLobby.setText(R.string.lobby_waiting);
        } else if (myReady && otherReady) {
            statusLobby.setText(R.string.lobby_starting);
        } else if (myReady) {
            statusLobby.setText(R.string.lobby_wait_opponent_ready);
        } else if (otherReady) {
            statusLobby.setText(R.string.lobby_wait_you_ready);
        } else {
            statusLobby.setText(R.string.lobby_both_here);
        }
    }

    /**
     * A seat with no name that is offline shows only the connection word; otherwise the connection
     * word is joined with the vehicle label.
     */
    private String playerStateText(RacePlayer player) {
        String connection = getString(player.connected
                ? R.string.state_online
                : R.string.state_offline);
        if (!player.hasName() && !player.connected) return connection;
        return getString(R.string.state_with_vehicle, connection, player.vehicle().labelRu);
    }

    private void updateVehicleButton() {
        updateVehicleButton(null);
    }

    /**
     * A null argument falls back to the vehicle stored in Prefs. The null check on the button lets
     * this run before views are bound.
     */
    private void updateVehicleButton(VehicleClass vehicleClass) {
        if (vehicleBtn == null) return;
        VehicleClass vehicle = vehicleClass != null
                ? vehicleClass
                : VehicleClass.byId(Prefs.vehicleId(this));
        vehicleBtn.setText(vehicle.labelRu);
        vehicleBtn.setContentDescription(getString(R.string.cd_vehicle, vehicle.labelRu));
    }

    /**
     * Only available before a race, or with no snapshot at all. The stored choice starts checked:
     * the seat's vehicle from the snapshot, or Prefs when there is none.
     */
    private void showVehiclePicker() {
        if (lastState != null && !lastState.isWaiting() && !lastState.isLobby()) return;

        String selectedId = lastState != null ? lastState.me().vehicleId : Prefs.vehicleId(this);
        ScrollView scroll = new ScrollView(this);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.VERTICAL);
        int pad = DialogA11y.dp(this, 8);
        group.setPadding(pad, pad, pad, pad);

        // One radio per VehicleClass.all(), tagged with the vehicle id; the label is bold on the
        // first line with the stats below it, and the description uses the spoken text.
        RadioButton checkedButton = null;
        for (VehicleClass vehicle : VehicleClass.all()) {
            RadioButton radio = new RadioButton(this);
            radio.setId(View.generateViewId());
            SpannableString text = new SpannableString(vehicle.labelRu + "\n"
                    + vehicle.statsRu());
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, vehicle.labelRu.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            radio.setText(text);
            radio.setTextSize(15);
            radio.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            radio.setMinHeight(DialogA11y.dp(this, 56));
            radio.setPadding(pad, pad, pad, pad);
            radio.setContentDescription(vehicle.speechRu());
            radio.setTag(vehicle.id);
            radio.setChecked(vehicle.id.equals(selectedId));
            if (radio.isChecked()) checkedButton = radio;
            group.addView(radio, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
        }
        // The group is checked before its listener is attached, so the initial selection does not
        // count as a choice.
        if (checkedButton != null) group.check(checkedButton.getId());
        scroll.addView(group, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.vehicle_picker_title)
                .setView(scroll)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        // A choice saves the vehicle, updates the button, sends it to the server only in a waiting
        // or lobby state with a client, plays a preview, speaks the choice and closes the dialog.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            View selected = g.findViewById(checkedId);
            if (selected == null || !(selected.getTag() instanceof String)) return;
            String vehicleId = (String) selected.getTag();
            Prefs.setVehicleId(this, vehicleId);
            updateVehicleButton(VehicleClass.byId(vehicleId));
            if (client != null && lastState != null && (lastState.isWaiting() || lastState.isLobby())) {
                client.vehicle(vehicleId);
            }
            VehicleClass selectedVehicle = VehicleClass.byId(vehicleId);
            raceAudio.previewVehicle(vehicleId);
            narrator.announceNow(NarratorText.vehicleSelected(selectedVehicle.labelRu,
                    selectedVehicle.statsRu()));
            addLog(getString(R.string.log_vehicle, selectedVehicle.labelRu));
            dialog.dismiss();
        });
        final RadioButton firstChecked = checkedButton;
        // Focus moves to the current choice when the dialog opens, so a screen reader starts on
        // it.
        dialog.setOnShowListener(d -> {
            DialogA11y.apply(MainActivity.this, dialog);
            if (firstChecked != null) firstChecked.requestFocus();
        });
        dialog.show();
    }

    /**
     * Flips this seat's ready flag from the last snapshot. The status text is set at once and
     * replaced by updateLobby when the next lobby snapshot arrives.
     */
    private void toggleReady() {
        if (lastState == null || client == null) return;
        boolean mine = lastState.isReady(lastState.you);
        client.ready(!mine);
        narrator.announceNow(NarratorText.readySelf(!mine));
        addLog(getString(!mine ? R.string.log_ready_you : R.string.log_unready_you));
        statusLobby.setText(!mine
                ? R.string.lobby_wait_opponent_ready
                : R.string.lobby_both_here);
    }


    /**
     * Maps named server events to cues; a null name is ignored.
     */
    private void handleEvent(String name, String text) {
        if (name == null) return;
        switch (name) {
            case "join":
                narrator.announce(NarratorText.joined());
                addLog(getString(R.string.log_joined));
                break;
            case "ready":
                // Speaks the opponent's ready flag as held in the last applied snapshot, and logs
                // only when that flag is true.
                if (lastState != null) {
                    boolean ready = lastState.isReady(1 - lastState.you);
                    narrator.announce(NarratorText.ready(ready));
                    if (ready) addLog(getString(R.string.log_ready_opponent));
                }
                break;
            case "countdown":
                addLog(getString(R.string.log_countdown));
                break;
            case "go":
                announceStart();
                break;
            case "crash":
                crashFeedback();
                break;
            // Nothing to do here; the finish cue comes from the first finished snapshot in
            // applyState.
            case "finish":
                break;
            case "forfeit":
                forfeitReceived = true;
                addLog(getString(R.string.log_forfeit));
                break;
            // Closes the result dialog when a rematch event arrives.
            case "rematch":
                dismissResult();
                addLog(getString(R.string.log_rematch));
                break;
            case "room_closed":
                handleRoomClosed();
                break;
            case "disconnect":
                narrator.announce("\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f");
                break;
            case "reconnect":
                narrator.announce("\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u0432\u0435\u0440\u043d\u0443\u043b\u0441\u044f");
                break;
            // Unknown events are logged only when they carry non-blank text.
            default:
                if (text != null && !text.trim().isEmpty()) {
                    addLog(text);
                }
                break;
        }
    }

    /**
     * While a rejoin is pending, the four room-level codes end the rejoin. Any other error goes to
     * the status line of the current screen, the log, an accessibility announcement and the
     * narrator, with a generic text when the message is blank.
     */
    private void handleServerError(String code, String message) {
        String display = message == null || message.trim().isEmpty()
                ? getString(R.string.status_connection_error)
                : message;
        if (autoRejoinPending && ("no_room".equals(code) || "bad_room".equals(code)
                || "room_closed".equals(code) || "already_started".equals(code))) {
            failAutoRejoin();
            return;
        }
        if (screen == Screen.HOME) {
            statusMain.setText(display);
        } else if (screen == Screen.LOBBY) {
            statusLobby.setText(display);
        } else {
            statusDetail.setText(display);
        }
        addLog(display);
        statusMain.announceForAccessibility(display);
        narrator.announceNow(display);
    }

    /**
     * Same cleanup as leaveRoom without sending leave, then home shows and speaks that the room is
     * gone; the room field keeps its text.
     */
    private void handleRoomClosed() {
        closeClient();
        Prefs.clearSeat(this);
        updateResumeButton();
        lastState = null;
        previousState = null;
        currentRoom = "";
        autoRejoinPending = false;
        resetRaceFeedback();
        raceView.setState(null);
        dismissResult();
        applyRoomCode("");
        showScreen(Screen.HOME);
        statusMain.setText(R.string.status_room_gone);
        narrator.announceNow(getString(R.string.status_room_gone));
    }

    /**
     * Drops the client and the stored seat, so Resume disappears and home explains the failure in
     * text and speech.
     */
    private void failAutoRejoin() {
        autoRejoinPending = false;
        closeClient();
        Prefs.clearSeat(this);
        updateResumeButton();
        lastState = null;
        showScreen(Screen.HOME);
        statusMain.setText(R.string.status_rejoin_failed);
        narrator.announceNow(getString(R.string.status_rejoin_failed));
    }

    /**
     * Static rules text in a dialog with only a close button.
     */
    private void showRules() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.rules_title)
                .setMessage(R.string.rules_text)
                .setPositiveButton(R.string.btn_close, null)
                .create();
        dialog.setOnShowListener(d -> DialogA11y.apply(MainActivity.this, dialog));
        dialog.show();
    }


    /**
     * Fills the settings layout from Prefs. Each switch gets one description made from its title
     * and summary, and the summary views are hidden from accessibility so the text is not read
     * twice.
     */
    private void showSettings() {
        View content = getLayoutInflater().inflate(R.layout.dialog_settings, null);
        EditText urlInput = content.findViewById(R.id.settingsUrl);
        MaterialSwitch voice = content.findViewById(R.id.settingsVoice);
        MaterialSwitch sound = content.findViewById(R.id.settingsSound);
        MaterialSwitch engine = content.findViewById(R.id.settingsEngine);
        MaterialSwitch haptic = content.findViewById(R.id.settingsHaptics);
        TextView voiceSummary = content.findViewById(R.id.settingsVoiceSummary);
        TextView soundSummary = content.findViewById(R.id.settingsSoundSummary);
        TextView engineSummary = content.findViewById(R.id.settingsEngineSummary);
        TextView hapticsSummary = content.findViewById(R.id.settingsHapticsSummary);
        TextView defaultText = content.findViewById(R.id.settingsDefault);

        String currentUrl = Prefs.serverUrl(this);
        urlInput.setText(currentUrl);
        urlInput.setSelection(currentUrl.length());
        defaultText.setText(getString(R.string.settings_default, BuildConfig.DEFAULT_WS_URL));
        voice.setChecked(Prefs.voiceHints(this));
        sound.setChecked(Prefs.soundCues(this));
        engine.setChecked(Prefs.engineSounds(this));
        haptic.setChecked(Prefs.haptics(this));

        voice.setContentDescription(switchDescription(R.string.settings_voice,
                R.string.settings_voice_summary));
        sound.setContentDescription(switchDescription(R.string.settings_sound,
                R.string.settings_sound_summary));
        engine.setContentDescription(switchDescription(R.string.settings_engine,
                R.string.settings_engine_summary));
        haptic.setContentDescription(switchDescription(R.string.settings_haptics,
                R.string.settings_haptics_summary));
        voiceSummary.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        soundSummary.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        engineSummary.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hapticsSummary.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        defaultText.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        urlInput.setContentDescription(getString(R.string.settings_server));

        // 56 dp is used as the minimum touch height for the URL field and every switch.
        int minTouch = DialogA11y.dp(this, 56);
        urlInput.setMinimumHeight(minTouch);
        voice.setMinimumHeight(minTouch);
        sound.setMinimumHeight(minTouch);
        engine.setMinimumHeight(minTouch);
        haptic.setMinimumHeight(minTouch);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.settings_title)
                .setView(content)
                .setPositiveButton(R.string.btn_save, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .setNeutralButton(R.string.btn_reset, null)
                .create();
        // The buttons exist only once the dialog is shown, so their listeners are replaced here;
        // otherwise the builder's default would close the dialog on Save.
        dialog.setOnShowListener(d -> {
            DialogA11y.apply(MainActivity.this, dialog);
            // Buttons are rewired so an invalid URL keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String url = urlInput.getText().toString().trim();
                String lower = url.toLowerCase(Locale.ROOT);
                if (!lower.startsWith("ws://") && !lower.startsWith("wss://")) {
                    urlInput.setError(getString(R.string.settings_invalid));
                    return;
                }
                // The URL is read by the next ensureClient; a client that is already connected
                // keeps its old server.
                Prefs.setServerUrl(this, url);
                Prefs.setVoiceHints(this, voice.isChecked());
                Prefs.setSoundCues(this, sound.isChecked());
                Prefs.setEngineSounds(this, engine.isChecked());
                Prefs.setHaptics(this, haptic.isChecked());
                applySettingsToMedia();
                Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });
            // Reset only refills the field with the built-in default; nothing is stored until
            // Save.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                urlInput.setText(BuildConfig.DEFAULT_WS_URL);
                urlInput.setSelection(urlInput.getText().length());
            });
        });
        dialog.setOnDismissListener(d -> settingsDialog = null);
        dialog.show();
        // Stored after show so onDestroy can close it; the dismiss listener clears it again.
        settingsDialog = dialog;
    }

    /**
     * Joins a switch's title and summary into the cd_switch format.
     */
    private String switchDescription(int titleRes, int summaryRes) {
        return getString(R.string.cd_switch, getString(titleRes), getString(summaryRes));
    }

    /**
     * Pushes the stored toggles into the live media objects, both at startup and after Save.
     */
    private void applySettingsToMedia() {
        narrator.setVoiceEnabled(Prefs.voiceHints(this));
        raceAudio.setSoundEnabled(Prefs.soundCues(this));
        raceAudio.setEngineSoundsEnabled(Prefs.engineSounds(this));
        haptics.setEnabled(Prefs.haptics(this));
    }


    /**
     * The client resumes when the activity becomes visible and pauses in onStop, so it is paused
     * whenever the activity is off screen.
     */
    @Override protected void onStart() {
        super.onStart();
        if (client != null) client.resume();
    }

    @Override protected void onStop() {
        super.onStop();
        if (client != null) client.pause();
    }

    /**
     * Speech and sound stop as soon as the activity loses the foreground, before onStop pauses the
     * client.
     */
    @Override protected void onPause() {
        super.onPause();
        narrator.stop();
        raceAudio.stopAll();
    }

    /**
     * Closes both dialogs and the client, then releases speech and audio before the superclass
     * call.
     */
    @Override protected void onDestroy() {
        dismissResult();
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        if (client != null) {
            client.close();
            client = null;
        }
        narrator.shutdown();
        raceAudio.release();
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return this intent; an intent carrying a state is applied like a
     * server snapshot.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String stateJson = intent.getStringExtra(EXTRA_STATE_JSON);
        if (stateJson == null) return;
        try {
            applyState(RaceState.fromJson(new JSONObject(stateJson)));
        } catch (JSONException ignored) {
            statusMain.setText(R.string.status_connection_error);
        }
    }

    /**
     * Exposes the shared listener so callbacks can be driven directly.
     */
    RaceClient.Listener listenerForTest() {
        return listener;
    }

    /**
     * Installs a client and sets clientInjected, so ensureClient keeps it until closeClient or
     * leaveRoom clears the flag.
     */
    void attachClientForTest(RaceClient testClient) {
        client = testClient;
        clientInjected = true;
    }

    /**
     * Reports which panel showScreen last chose.
     */
    Screen screenForTest() {
        return screen;
    }
}
