package cloud.tellevel.race.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cloud.tellevel.race.R;
import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.model.VehicleClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Race sounds through one SoundPool: an engine loop that follows the own speed while racing, and
 * one-shot cues for the start, crashes, lane changes and a won finish.
 */
public final class RaceAudio {
    /** Vehicle ids in the order of the ENGINE and REV tables. */
    private static final String[] VEHICLES = {"buggy", "bus", "kart", "limo", "muscle",
            "pickup", "police", "sportscar", "suv", "taxi", "truck", "van"};
    private static final int[] ENGINE = {R.raw.engine_buggy, R.raw.engine_bus,
            R.raw.engine_kart, R.raw.engine_limo, R.raw.engine_muscle, R.raw.engine_pickup,
            R.raw.engine_police, R.raw.engine_sportscar, R.raw.engine_suv, R.raw.engine_taxi,
            R.raw.engine_truck, R.raw.engine_van};
    private static final int[] REV = {R.raw.rev_buggy, R.raw.rev_bus, R.raw.rev_kart,
            R.raw.rev_limo, R.raw.rev_muscle, R.raw.rev_pickup, R.raw.rev_police,
            R.raw.rev_sportscar, R.raw.rev_suv, R.raw.rev_taxi, R.raw.rev_truck, R.raw.rev_van};
    private static final int[] CRASH = {R.raw.sfx_crash_1, R.raw.sfx_crash_2, R.raw.sfx_crash_3};
    /** Speed in m/s at which the engine loop plays at double rate. */
    private static final float TOP_SPEED = 30f;
    /** Cue streams kept for stopAll; older ones have long ended. */
    private static final int MAX_CUES = 8;

    private final Context app;
    private final SoundPool pool;
    private final SparseIntArray sounds = new SparseIntArray();
    private final Set<Integer> loaded = new HashSet<>();
    private final List<Integer> cueStreams = new ArrayList<>();
    private boolean soundEnabled;
    private boolean engineEnabled;
    private String vehicleId = VehicleClass.DEFAULT_ID;
    private int engineStream;
    private int crashIndex;
    // The last cue asked for before its sample had loaded; it plays once the load completes.
    private int pendingSound;
    private float pendingLeft;
    private float pendingRight;

    public RaceAudio(Context context, boolean soundCues, boolean engineSounds) {
        app = context.getApplicationContext();
        soundEnabled = soundCues;
        engineEnabled = engineSounds;
        pool = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener((p, sampleId, status) -> {
            if (status != 0) return;
            loaded.add(sampleId);
            if (sampleId == pendingSound) {
                pendingSound = 0;
                cue(sampleId, pendingLeft, pendingRight);
            }
        });
    }

    /** Loads the vehicle's engine loop and rev, so the race start does not wait for them. */
    public void preloadVehicle(String id) {
        vehicleId = VehicleClass.normalizeId(id);
        sound(ENGINE[vehicleIndex()]);
        sound(REV[vehicleIndex()]);
    }

    public void previewVehicle(String id) {
        preloadVehicle(id);
        play(REV[vehicleIndex()], 1f, 1f);
    }

    public void onCountdownStart(String id) {
        preloadVehicle(id);
        play(R.raw.sfx_engine_start, 1f, 1f);
    }

    public void onRaceGo(String id) {
        preloadVehicle(id);
        play(REV[vehicleIndex()], 1f, 1f);
    }

    /** The engine loops only while racing, at a rate that follows the own speed. */
    public void update(RaceState state) {
        if (state == null || !state.isRacing() || !engineEnabled) {
            stopEngine();
            return;
        }
        String id = state.me().vehicleId;
        if (!id.equals(vehicleId)) {
            stopEngine();
            preloadVehicle(id);
        }
        float rate = Math.max(0.5f, Math.min(2f, 0.5f + 1.5f * state.me().speed / TOP_SPEED));
        if (engineStream != 0) {
            pool.setRate(engineStream, rate);
            return;
        }
        int sound = sound(ENGINE[vehicleIndex()]);
        // Not loaded yet: the next snapshot tries again.
        if (loaded.contains(sound)) engineStream = pool.play(sound, 0.6f, 0.6f, 1, -1, rate);
    }

    public void stopEngine() {
        if (engineStream != 0) pool.stop(engineStream);
        engineStream = 0;
    }

    public void crash() {
        play(CRASH[crashIndex++ % CRASH.length], 1f, 1f);
    }

    public void finish(boolean won) {
        stopEngine();
        if (!won) return;
        if ("bus".equals(vehicleId) || "truck".equals(vehicleId)) {
            play(R.raw.sfx_horn_heavy, 1f, 1f);
        } else if ("police".equals(vehicleId)) {
            play(R.raw.sfx_police_siren, 1f, 1f);
        } else {
            play(R.raw.sfx_horn_car, 1f, 1f);
        }
    }

    /** The skid is panned to the side the car moves to: -1 left, +1 right. */
    public void onLaneChange(int direction) {
        play(R.raw.sfx_tire_skid, direction < 0 ? 1f : 0.3f, direction < 0 ? 0.3f : 1f);
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) stopCues();
    }

    public void setEngineSoundsEnabled(boolean enabled) {
        engineEnabled = enabled;
        if (!enabled) stopEngine();
    }

    public void stopAll() {
        stopEngine();
        stopCues();
    }

    public void release() {
        stopAll();
        pool.release();
    }

    /** vehicleId is always normalized, so it is one of VEHICLES. */
    private int vehicleIndex() {
        return Arrays.asList(VEHICLES).indexOf(vehicleId);
    }

    /** The SoundPool id of a raw resource, loading it on first use. */
    private int sound(int resId) {
        int id = sounds.get(resId);
        if (id == 0) {
            id = pool.load(app, resId, 1);
            sounds.put(resId, id);
        }
        return id;
    }

    private void play(int resId, float left, float right) {
        if (!soundEnabled) return;
        int sound = sound(resId);
        if (loaded.contains(sound)) {
            cue(sound, left, right);
        } else {
            pendingSound = sound;
            pendingLeft = left;
            pendingRight = right;
        }
    }

    private void cue(int sound, float left, float right) {
        int stream = pool.play(sound, left, right, 2, 0, 1f);
        if (stream == 0) return;
        cueStreams.add(stream);
        if (cueStreams.size() > MAX_CUES) cueStreams.remove(0);
    }

    private void stopCues() {
        pendingSound = 0;
        for (int stream : cueStreams) pool.stop(stream);
        cueStreams.clear();
    }
}
