/*
 * Enlarges an AlertDialog's buttons, title and message to minimum touch and text sizes once the
 * dialog exists. apply reads each view and raises only the values that fall short, using dp and sp
 * to turn density-independent units into pixels for the current screen.
 */
package cloud.tellevel.race.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Centralised AlertDialog hit-target + typography enforcement. */
public final class DialogA11y {

    private static final int[] BUTTONS = {
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL
    };

    private DialogA11y() { }

    /**
     * Needs a dialog that has already been created, typically after show(). Before that, getButton
     * and findViewById return null, and those steps are skipped silently.
     */
    public static void apply(Activity activity, AlertDialog dialog) {
        if (activity == null || dialog == null) return;
        int minPx = dp(activity, 56);
        for (int which : BUTTONS) {
            Button b = dialog.getButton(which);
            if (b == null) continue;
            b.setMinimumHeight(minPx);
            b.setMinimumWidth(minPx);
            b.setPadding(Math.max(b.getPaddingLeft(), dp(activity, 12)),
                    b.getPaddingTop(),
                    Math.max(b.getPaddingRight(), dp(activity, 12)),
                    b.getPaddingBottom());
            b.setAllCaps(false);
            // getTextSize is in pixels, so the 18sp threshold is converted with sp, which follows
            // the user's font scale. Text that is already larger is left alone.
            if (b.getTextSize() < sp(activity, 18)) {
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            }
        }
        // Title and message body sizes.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (title != null) {
            if (title.getTextSize() < sp(activity, 20)) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            }
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        TextView msg = dialog.findViewById(android.R.id.message);
        if (msg != null) {
            if (msg.getTextSize() < sp(activity, 20)) {
                msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            }
            // Adds a fixed 3dp of extra space between lines and keeps the multiplier at 1.
            msg.setLineSpacing(dp(activity, 3), 1.0f);
        }
    }

    public static int dp(Activity a, int v) {
        // Rounds to whole pixels, e.g. 56dp at density 2.75 becomes 154px.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    private static float sp(Activity a, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                v, a.getResources().getDisplayMetrics());
    }
}
