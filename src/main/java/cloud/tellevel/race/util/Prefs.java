/*
 * Stores the player's profile, current room seat and feature toggles in one private
 * SharedPreferences file, with a static getter and setter per key. Each call opens the file
 * through the application context, so callers may pass any Context. Writes use apply(), which
 * updates memory at once and saves to disk in the background. Reads supply defaults: empty strings
 * for text, true for the toggles, and the build's default server when no URL is stored.
 */
package cloud.tellevel.race.util;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.tellevel.race.BuildConfig;
import cloud.tellevel.race.model.VehicleClass;

/** Local persistence: profile, seat (room+token), settings. */
public final class Prefs {

    private static final String FILE = "race_prefs";
    private static final String KEY_NAME = "player_name";
    private static final String KEY_ROOM = "seat_room";
    private static final String KEY_TOKEN = "seat_token";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_VEHICLE = "vehicle_id";
    private static final String KEY_VOICE = "voice_hints";
    private static final String KEY_SOUND = "sound_cues";
    private static final String KEY_ENGINE_SOUNDS = "engine_sounds";
    private static final String KEY_HAPTICS = "haptics";
    private static final String KEY_A11Y_INTRO = "a11y_intro_shown";

    private Prefs() { }

    public static SharedPreferences raw(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String name(Context c) {
        return raw(c).getString(KEY_NAME, "");
    }

    public static void setName(Context c, String n) {
        raw(c).edit().putString(KEY_NAME, n == null ? "" : n).apply();
    }

    public static String vehicleId(Context c) {
        // The id passes through VehicleClass.normalizeId both here and in setVehicleId, so a
        // missing key is handed to it as null too.
        return VehicleClass.normalizeId(raw(c).getString(KEY_VEHICLE, null));
    }

    public static void setVehicleId(Context c, String vehicleId) {
        raw(c).edit().putString(KEY_VEHICLE, VehicleClass.normalizeId(vehicleId)).apply();
    }

    public static String serverUrl(Context c) {
        String saved = raw(c).getString(KEY_SERVER, "");
        // A blank or whitespace-only entry counts as unset and falls through to
        // BuildConfig.DEFAULT_WS_URL. Storing "" via setServerUrl(null) therefore behaves like
        // resetServerUrl.
        if (saved != null && !saved.trim().isEmpty()) {
            String trimmed = saved.trim();
            // Migrate saves pointing at the legacy host to the current host.
            if (trimmed.contains("legacy-host.example")) {
                trimmed = trimmed.replace("legacy-host.example", "race-host.example");
                // The rewritten URL is saved back, so the substitution happens once and later
                // reads skip this branch.
                raw(c).edit().putString(KEY_SERVER, trimmed).apply();
            }
            return trimmed;
        }
        return BuildConfig.DEFAULT_WS_URL;
    }

    public static void setServerUrl(Context c, String url) {
        raw(c).edit().putString(KEY_SERVER, url == null ? "" : url.trim()).apply();
    }

    public static void resetServerUrl(Context c) {
        raw(c).edit().remove(KEY_SERVER).apply();
    }

    public static String room(Context c) {
        return raw(c).getString(KEY_ROOM, "");
    }

    public static String token(Context c) {
        return raw(c).getString(KEY_TOKEN, "");
    }

    public static boolean hasSeat(Context c) {
        // A seat counts only when both room and token are non-empty, so a half-written pair, e.g.
        // with the token missing, reads as no seat.
        return !room(c).isEmpty() && !token(c).isEmpty();
    }

    public static void setSeat(Context c, String room, String token) {
        // Room and token go in one edit so both change together. Null becomes an empty string,
        // which hasSeat treats as absent.
        raw(c).edit()
                .putString(KEY_ROOM, room == null ? "" : room)
                .putString(KEY_TOKEN, token == null ? "" : token)
                .apply();
    }

    public static void clearSeat(Context c) {
        raw(c).edit().remove(KEY_ROOM).remove(KEY_TOKEN).apply();
    }

    // ---- Settings -------------------------------------------------------------------------

    public static boolean voiceHints(Context c) {
        // Voice hints, sound cues, engine sounds and haptics all default to on when never set.
        return raw(c).getBoolean(KEY_VOICE, true);
    }

    public static void setVoiceHints(Context c, boolean v) {
        raw(c).edit().putBoolean(KEY_VOICE, v).apply();
    }

    public static boolean soundCues(Context c) {
        return raw(c).getBoolean(KEY_SOUND, true);
    }

    public static void setSoundCues(Context c, boolean v) {
        raw(c).edit().putBoolean(KEY_SOUND, v).apply();
    }

    /** Локальный звук двигателя по скорости (по умолчанию вкл). */
    public static boolean engineSounds(Context c) {
        return raw(c).getBoolean(KEY_ENGINE_SOUNDS, true);
    }

    public static void setEngineSounds(Context c, boolean v) {
        raw(c).edit().putBoolean(KEY_ENGINE_SOUNDS, v).apply();
    }

    public static boolean haptics(Context c) {
        return raw(c).getBoolean(KEY_HAPTICS, true);
    }

    public static void setHaptics(Context c, boolean v) {
        raw(c).edit().putBoolean(KEY_HAPTICS, v).apply();
    }

    /** True if we still owe the user a TalkBack onboarding dialog (not yet shown). */
    public static boolean shouldShowA11yIntro(Context c) {
        // The flag defaults to false, so a fresh install returns true until markA11yIntroShown
        // runs.
        return !raw(c).getBoolean(KEY_A11Y_INTRO, false);
    }

    public static void markA11yIntroShown(Context c) {
        raw(c).edit().putBoolean(KEY_A11Y_INTRO, true).apply();
    }
}
