/*
 * Robolectric tests of the util helpers: RoomCode parsing, input filtering and spoken form,
 * RuPlural word forms for numbers, and Prefs reading and writing the app's stored settings. The
 * Prefs tests share the application Context c, and their first asserts rely on each test starting
 * from empty stored preferences.
 */
package cloud.tellevel.race.util;

import static org.junit.Assert.*;

import android.content.Context;

import cloud.tellevel.race.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void roomCodeNormalizesFiltersAndSpeaks() {
        // A code is exactly four digits from 2 to 9 once spaces, dashes and tabs are removed;
        // three or five digits, a 0, a 1, a letter or null give null.
        assertEquals("2345", RoomCode.normalize(" 2-3 4\t5 "));
        assertNull(RoomCode.normalize("234"));
        assertNull(RoomCode.normalize("23456"));
        assertNull(RoomCode.normalize("2301"));
        assertNull(RoomCode.normalize("23a5"));
        assertNull(RoomCode.normalize(null));
        // sanitizeInput keeps only digits 2 to 9, at most four of them, so "a2b0 1-3456789" gives
        // 2, 3, 4 and 5.
        assertEquals("2345", RoomCode.sanitizeInput("a2b0 1-3456789"));
        assertEquals("", RoomCode.sanitizeInput("0110"));
        assertEquals("", RoomCode.sanitizeInput(null));
        // A valid code is spoken with ", " between its digits; an input that is not a code, like "
        // 12 ", comes back only trimmed.
        assertEquals("9, 8, 7, 2", RoomCode.spoken("98-72"));
        assertEquals("12", RoomCode.spoken(" 12 "));
        assertEquals("", RoomCode.spoken(null));
    }

    @Test
    public void ruPluralChecksTeensBeforeLastDigit() {
        // The last two digits 11 to 14 are checked first, so 111 and 112 take the many form.
        // Negative numbers follow their absolute value (-21 gives метр), and 0 takes the many
        // form.
        int[] v = {1, 2, 4, 5, 11, 12, 14, 21, 22, 111, 112, 0, -1, -2, -11, -21};
        String[] w = {"метр", "метра", "метра", "метров", "метров", "метров", "метров", "метр",
                "метра", "метров", "метров", "метров", "метр", "метра", "метров", "метр"};
        for (int i = 0; i < v.length; i++) assertEquals("" + v[i], w[i], RuPlural.meters(v[i]));
        assertEquals("секунда", RuPlural.seconds(31));
        assertEquals("секунды", RuPlural.seconds(3));
        assertEquals("секунд", RuPlural.seconds(13));
    }

    @Test
    public void seatNeedsRoomAndToken() {
        // A seat counts only when both the room and the token are non-empty; after clearSeat, room
        // reads as "".
        assertFalse(Prefs.hasSeat(c));
        Prefs.setSeat(c, "2345", null);
        assertFalse(Prefs.hasSeat(c));
        Prefs.setSeat(c, "", "tok");
        assertFalse(Prefs.hasSeat(c));
        Prefs.setSeat(c, "2345", "tok");
        assertTrue(Prefs.hasSeat(c));
        Prefs.clearSeat(c);
        assertFalse(Prefs.hasSeat(c));
        assertEquals("", Prefs.room(c));
    }

    @Test
    public void serverUrlMigratesLegacyHostAndFallsBack() {
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(c));
        // A stored legacy-host URL is trimmed, rewritten to the race-host host and saved back, as
        // the next assert checks.
        Prefs.raw(c).edit().putString("server_url", " wss://legacy-host.example/race/ws ").commit();
        assertEquals("wss://race-host.example/race/ws", Prefs.serverUrl(c));
        assertEquals("wss://race-host.example/race/ws", Prefs.raw(c).getString("server_url", null));
        // A blank URL falls back to the build default, other URLs are trimmed, and reset restores
        // the default.
        Prefs.setServerUrl(c, "   ");
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(c));
        Prefs.setServerUrl(c, " ws://10.0.2.2:8080/race/ws ");
        assertEquals("ws://10.0.2.2:8080/race/ws", Prefs.serverUrl(c));
        Prefs.resetServerUrl(c);
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(c));
    }

    @Test
    public void settingsDefaultOnAndVehicleNormalizes() {
        // Every toggle defaults to on, and the vehicle defaults to "sportscar". Stored ids are
        // trimmed and lower-cased, and an unknown id such as "rocket" reads back as "sportscar".
        assertTrue(Prefs.voiceHints(c) && Prefs.soundCues(c) && Prefs.engineSounds(c)
                && Prefs.haptics(c) && Prefs.shouldShowA11yIntro(c));
        assertEquals("sportscar", Prefs.vehicleId(c));
        Prefs.setVehicleId(c, " SUV ");
        assertEquals("suv", Prefs.vehicleId(c));
        Prefs.raw(c).edit().putString("vehicle_id", "rocket").commit();
        assertEquals("sportscar", Prefs.vehicleId(c));
    }
}
