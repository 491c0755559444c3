/*
 * Plays short vibration patterns for race events. Each pattern is a waveform of alternating off
 * and on segments with an amplitude for each segment. Every public cue goes through one private
 * routine. That routine checks the user switch, a sticky unavailable flag and the VIBRATE
 * permission before it touches the vibrator.
 */
package cloud.tellevel.race.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.content.ContextCompat;

/** Short vibration cues for crash, start countdown and warnings. */
public final class Haptics {
    private final Context app;
    private boolean enabled;
    /**
     * Sticky flag: it is set when no vibrator is found or a vibrate call throws, and it is never
     * cleared, so later cues return at once.
     */
    private boolean unavailable;

    public Haptics(Context context, boolean enabled) {
        this.app = context.getApplicationContext();
        this.enabled = enabled;
        this.unavailable = vibrator() == null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * From API level S the default vibrator comes from VibratorManager; older releases use the
     * legacy vibrator service.
     */
    private Vibrator vibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                    (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private boolean canVibrate() {
        return enabled
                && !unavailable
                && ContextCompat.checkSelfPermission(app, Manifest.permission.VIBRATE)
                    == PackageManager.PERMISSION_GRANTED;
    }

    public void crash() {
        // Off 0 ms, on 90 ms at full amplitude 255, off 45 ms, then on 180 ms at 190: two pulses
        // over about 315 ms.
        vibrate(new long[]{0L, 90L, 45L, 180L}, new int[]{0, 255, 0, 190});
    }

    public void warning() {
        vibrate(new long[]{0L, 35L}, new int[]{0, 140});
    }

    public void countdown() {
        vibrate(new long[]{0L, 55L}, new int[]{0, 110});
    }

    public void go() {
        vibrate(new long[]{0L, 150L}, new int[]{0, 230});
    }

    private void vibrate(long[] timings, int[] amplitudes) {
        if (!canVibrate()) return;
        Vibrator vibrator = vibrator();
        if (vibrator == null) {
            unavailable = true;
            return;
        }
        try {
            // Before API level O amplitudes cannot be set, so the same timings play at the
            // device's default strength. The -1 means play once, with no repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
            } else {
                vibrator.vibrate(timings, -1);
            }
        } catch (RuntimeException ignored) {
            // Any runtime failure turns off further attempts for this instance.
            unavailable = true;
        }
    }
}
