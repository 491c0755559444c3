/*
 * Draws the road from the latest RaceState on a vertical scale that shows 12 m behind and 60 m
 * ahead of the own car. setState replaces the snapshot and drops local steering. steerLocal moves
 * only the drawn own lane until the next snapshot arrives. Taps are not turned into steering here:
 * they go to the SteerTapListener, which decides what to do.
 */
package cloud.tellevel.race.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cloud.tellevel.race.R;
import cloud.tellevel.race.audio.NarratorText;
import cloud.tellevel.race.model.Obstacle;
import cloud.tellevel.race.model.RacePlayer;
import cloud.tellevel.race.model.RaceState;

/**
 * Top-down view of the three-lane road: obstacles ahead and both cars, the own car near the
 * bottom. A tap on the left or right half steers that way.
 */
public class RaceView extends View {

    public interface SteerTapListener {
        void onSteerTap(int direction);
    }

    /** Meters of track shown ahead of the own car. */
    private static final float VIEW_AHEAD_M = 60f;
    /** Meters shown behind it, so a trailing opponent stays visible for a moment. */
    private static final float VIEW_BEHIND_M = 12f;

    /**
     * These initializers run after super(context, attrs), so getContext() is already available to
     * fill().
     */
    private final Paint road = fill(R.color.road);
    private final Paint edge = fill(R.color.road_edge);
    private final Paint marker = fill(R.color.stroke);
    private final Paint obstacle = fill(R.color.amber);
    private final Paint obstacleEdge = stroke(R.color.amber_deep);
    /**
     * body and decor are recolored for each car in drawCar, so their colors here only hold until
     * the first draw.
     */
    private final Paint body = fill(R.color.cyan);
    private final Paint outline = stroke(R.color.black);
    private final Paint glass = fill(R.color.bg_mid);
    private final Paint lights = fill(R.color.white);
    private final Paint metal = fill(R.color.danger);
    private final Paint decor = fill(R.color.surface_high);
    /**
     * Scratch objects shared by every draw; drawCar and the obstacle loop overwrite rect each
     * time.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private RaceState state;
    /** Own lane moved by steerLocal; -1 follows the state. */
    private int localLane = -1;
    private SteerTapListener steerTapListener;

    public RaceView(Context context) {
        this(context, null);
    }

    public RaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Null clears the road. A new state drops any local steering. */
    public void setState(RaceState state) {
        this.state = state;
        localLane = -1;
        invalidate();
    }

    public void setSteerTapListener(SteerTapListener listener) {
        steerTapListener = listener;
    }

    /** Moves the own car one lane at once, within 0..2, until the next state arrives. */
    public void steerLocal(int direction) {
        if (state == null) return;
        // Any direction that is not negative counts as right; for example lane 2 steered right
        // stays 2, and lane 0 steered left stays 0.
        localLane = Math.max(0, Math.min(2, shownLane() + (direction < 0 ? -1 : 1)));
        invalidate();
    }

    /** The lane the own car is drawn in. */
    public int shownLane() {
        if (localLane >= 0) return localLane;
        // With no state the own car is reported in the middle lane, 1.
        return state == null ? 1 : state.me().lane;
    }

    public String describePosition() {
        return NarratorText.position(state);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Steering is reported once per gesture, on the finger lifting; x below half the width
        // gives -1.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (steerTapListener != null) {
                steerTapListener.onSteerTap(event.getX() < getWidth() / 2f ? -1 : 1);
            }
            performClick();
        }
        // Returning true for every event keeps the view receiving the gesture up to ACTION_UP.
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float laneW = w / 3f;
        // The road and both edge strips are drawn even when there is no state.
        canvas.drawRect(0, 0, w, h, road);
        canvas.drawRect(0, 0, laneW * 0.06f, h, edge);
        canvas.drawRect(w - laneW * 0.06f, 0, w, h, edge);
        if (state == null) return;
        RacePlayer me = state.me();
        // Lane markers scroll with the own distance, one dash every 4 m.
        float perM = h / (VIEW_AHEAD_M + VIEW_BEHIND_M);
        // With distance 120.4, 0.4 m into the 4 m period gives an offset of 4 px at 10 px/m.
        float offset = (me.distance % 4f) * perM;
        for (int i = 1; i < 3; i++) {
            // Starting one period above the top keeps the first dash covering the top edge; each
            // dash is 2 m long with a 2 m gap.
            for (float y = offset - 4 * perM; y < h; y += 4 * perM) {
                canvas.drawRect(laneW * i - 2, y, laneW * i + 2, y + 2 * perM, marker);
            }
        }
        // The span starts 12 m behind the own car and covers the whole 72 m window.
        for (Obstacle o : state.ahead(me.distance - VIEW_BEHIND_M,
                VIEW_AHEAD_M + VIEW_BEHIND_M)) {
            float y = yFor(o.distance, me.distance, perM, h);
            // Obstacles are 2 m tall, centered on their distance, and inset by 20% of a lane on
            // each side.
            rect.set(laneW * o.lane + laneW * 0.2f, y - perM, laneW * (o.lane + 1) - laneW * 0.2f,
                    y + perM);
            canvas.drawRect(rect, obstacle);
            canvas.drawRect(rect, obstacleEdge);
        }
        RacePlayer opponent = state.opponent();
        // An opponent with neither a name nor a connection is not drawn.
        if (opponent.hasName() || opponent.connected) {
            drawCar(canvas, opponent, opponent.lane, yFor(opponent.distance, me.distance, perM, h),
                    laneW, R.color.magenta);
        }
        // The own car always sits 12 m above the bottom, for example at y 600 in a 720 px view,
        // and uses the locally steered lane.
        drawCar(canvas, me, shownLane(), yFor(me.distance, me.distance, perM, h), laneW,
                R.color.cyan);
    }

    private float yFor(float distance, float ownDistance, float perM, float h) {
        // Meters ahead of the own car map upward; for example 20 m ahead at 10 px/m in a 720 px
        // view gives 720 - 32 * 10 = 400.
        return h - (distance - ownDistance + VIEW_BEHIND_M) * perM;
    }

    private void drawCar(Canvas canvas, RacePlayer player, int lane, float y, float laneW,
            int colorRes) {
        float carW = laneW * 0.8f;
        // A 100 px lane gives an 80 x 48 px car inset 10 px from the lane's left edge.
        float carH = carW * 0.6f;
        float left = laneW * lane + (laneW - carW) / 2f;
        rect.set(left, y - carH / 2f, left + carW, y + carH / 2f);
        body.setColor(ContextCompat.getColor(getContext(), colorRes));
        decor.setColor(player.vehicle().accentColor);
        VehicleSilhouettes.draw(canvas, rect, player.vehicle(), body, outline, glass, lights,
                metal, decor, path);
    }

    private Paint fill(int colorRes) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
        return paint;
    }

    private Paint stroke(int colorRes) {
        Paint paint = fill(colorRes);
        paint.setStyle(Paint.Style.STROKE);
        // Strokes are 3 px wide and drawn over the fill with the same rect.
        paint.setStrokeWidth(3f);
        return paint;
    }
}
