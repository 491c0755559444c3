/*
 * Draws a vehicle picture into a target rectangle by moving and scaling the canvas so that all
 * shapes use a fixed 100×60 unit space. The vehicle's body type picks one outline routine, and any
 * body type not listed falls back to the sedan. Wheels, lights and a decor accessory are then
 * layered on top, in that order, so each later layer paints over the earlier ones. The caller owns
 * every Paint and one scratch Path. Each body routine resets that Path before building its shapes,
 * so its contents after a call are simply the last shape built.
 */
package cloud.tellevel.race.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import cloud.tellevel.race.model.VehicleClass;

/**
 * Vehicle silhouette library: distinct body profiles drawn as Paths on a
 * 100×60 unit canvas, scaled to any target rect.
 */
final class VehicleSilhouettes {
    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private VehicleSilhouettes() {
    }

    /**
     * The Paints are reused across roles. glass fills the windows and also the wheels. metal fills
     * the tail lights and the second light-bar dome. outline draws the stroke and also the buggy
     * and kart bars. The saved canvas state is restored before returning, so the caller's
     * transform is unchanged.
     */
    static void draw(Canvas canvas, RectF bounds, VehicleClass vc,
                     Paint body, Paint outline, Paint glass, Paint lights,
                     Paint metal, Paint decor, Path path) {
        // Returns before save() when the width or height is zero or negative. This avoids a zero
        // or negative scale and leaves no unmatched save.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        canvas.save();
        // Translating first makes unit coordinates relative to the rect's corner. For example,
        // with bounds at (10,20) sized 200×120, the scale is 2 on both axes and unit point (50,30)
        // lands at (110,80). A rect whose sides are not in a 5:3 ratio stretches the picture
        // unevenly.
        canvas.translate(bounds.left, bounds.top);
        // Everything below is drawn in 100×60 unit space.
        canvas.scale(bounds.width() / 100f, bounds.height() / 60f);
        switch (vc.body) {
            case SEDAN:
                drawSedan(canvas, body, outline, glass, path);
                break;
            case SUV:
                drawSuv(canvas, body, outline, glass, path);
                break;
            case SPORTS:
                drawSports(canvas, body, outline, glass, path);
                break;
            case MUSCLE:
                drawMuscle(canvas, body, outline, glass, path);
                break;
            case PICKUP:
                drawPickup(canvas, body, outline, glass, path);
                break;
            case TRUCK:
                drawTruck(canvas, body, outline, glass, path);
                break;
            case VAN:
                drawVan(canvas, body, outline, glass, path);
                break;
            case BUS:
                drawBus(canvas, body, outline, glass, path);
                break;
            case KART:
                drawKart(canvas, body, outline, glass, path);
                break;
            case BUGGY:
                drawBuggy(canvas, body, outline, glass, path);
                break;
            case LIMO:
                drawLimo(canvas, body, outline, glass, path);
                break;
            default:
                drawSedan(canvas, body, outline, glass, path);
                break;
        }
        // Wheels come after the body, so they overlap the outline wherever they intersect it.
        drawWheels(canvas, glass, vc);
        drawLights(canvas, lights, metal, vc);
        drawDecor(canvas, decor, metal, vc);
        canvas.restore();
    }

    // ---- Shared component drawing ------------------------------------------

    private static void drawWheels(Canvas c, Paint p, VehicleClass vc) {
        // Bus, truck and limo move the wheels outward. Their wheels span x 10–22 and 76–88,
        // against 16–28 and 72–84 for every other body.
        boolean big = vc.body == VehicleClass.Body.BUS
                || vc.body == VehicleClass.Body.TRUCK
                || vc.body == VehicleClass.Body.LIMO;
        float frontX = big ? 10 : 16;
        float rearX = big ? 76 : 72;
        // The two wheel rows occupy y 10–20 and y 42–52. Each wheel is 12 units wide and 10 tall.
        wheel(c, p, frontX, 10, frontX + 12, 20);
        wheel(c, p, rearX, 10, rearX + 12, 20);
        wheel(c, p, frontX, 42, frontX + 12, 52);
        wheel(c, p, rearX, 42, rearX + 12, 52);
    }

    private static void wheel(Canvas c, Paint p, float l, float t, float r, float b) {
        // The 3-unit corner radius is in unit space. Under an uneven scale the corners become
        // elliptical.
        c.drawRoundRect(l, t, r, b, 3f, 3f, p);
    }

    // ---- Body profiles (unit region ~x0-100, y0-60) -------------------------

    private static void drawSports(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        // Clears whatever the shared Path held from the caller or from a previous call before the
        // outline is built.
        p.reset();
        p.moveTo(8, 48); p.lineTo(12, 34); p.lineTo(26, 24); p.lineTo(64, 22);
        p.lineTo(82, 30); p.lineTo(94, 38); p.lineTo(94, 48); p.lineTo(84, 54);
        p.lineTo(16, 54); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        // The window quad is filled with glass only, with no stroke.
        p.moveTo(30, 27); p.lineTo(60, 25); p.lineTo(70, 34); p.lineTo(24, 35); p.close();
        c.drawPath(p, glass);
    }

    private static void drawMuscle(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(6, 50); p.lineTo(8, 32); p.lineTo(20, 26); p.lineTo(36, 22);
        p.lineTo(70, 22); p.lineTo(86, 28); p.lineTo(94, 36); p.lineTo(94, 50);
        p.lineTo(86, 54); p.lineTo(14, 54); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(38, 25); p.lineTo(64, 25); p.lineTo(70, 34); p.lineTo(32, 34); p.close();
        c.drawPath(p, glass);
    }

    private static void drawSuv(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(12, 52); p.lineTo(12, 26); p.lineTo(18, 18); p.lineTo(34, 14);
        p.lineTo(72, 14); p.lineTo(86, 20); p.lineTo(90, 30); p.lineTo(90, 52);
        p.lineTo(82, 56); p.lineTo(18, 56); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(22, 22); p.lineTo(74, 22); p.lineTo(80, 34); p.lineTo(18, 34); p.close();
        c.drawPath(p, glass);
    }

    private static void drawPickup(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        // cab
        p.moveTo(10, 52); p.lineTo(10, 28); p.lineTo(22, 22); p.lineTo(46, 22);
        p.lineTo(54, 30); p.lineTo(90, 30); p.lineTo(90, 52); p.lineTo(82, 56);
        p.lineTo(18, 56); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(24, 26); p.lineTo(44, 26); p.lineTo(50, 34); p.lineTo(20, 34); p.close();
        c.drawPath(p, glass);
        // truck bed edge
        c.drawRect(58, 34, 86, 48, glass);
        c.drawRect(58, 34, 86, 37, body); // bed floor implied
    }

    private static void drawVan(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(14, 54); p.lineTo(14, 20); p.lineTo(22, 12); p.lineTo(76, 12);
        p.lineTo(88, 20); p.lineTo(88, 54); p.lineTo(80, 58); p.lineTo(22, 58); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(22, 18); p.lineTo(78, 18); p.lineTo(84, 32); p.lineTo(16, 32); p.close();
        c.drawPath(p, glass);
        // The 2-unit body strip splits the glass into two panes, x 16–48 and 50–84 at their
        // widest.
        c.drawRect(48, 18, 50, 32, body); // windshield divider implied
    }

    private static void drawSedan(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(8, 50); p.lineTo(10, 30); p.lineTo(22, 24); p.lineTo(38, 20);
        p.lineTo(66, 20); p.lineTo(82, 24); p.lineTo(92, 30); p.lineTo(94, 50);
        p.lineTo(86, 54); p.lineTo(16, 54); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(40, 24); p.lineTo(64, 24); p.lineTo(72, 34); p.lineTo(32, 34); p.close();
        c.drawPath(p, glass);
    }

    private static void drawBus(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(6, 56); p.lineTo(6, 18); p.lineTo(14, 12); p.lineTo(84, 12);
        p.lineTo(94, 18); p.lineTo(94, 56); p.lineTo(86, 60); p.lineTo(14, 60); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(14, 18); p.lineTo(86, 18); p.lineTo(86, 34); p.lineTo(14, 34); p.close();
        // The mullion loop that follows paints over this band at x = 26, 40, 54, 68 and 82. That
        // makes five bars; the last one ends at 84, inside the glass edge at 86.
        c.drawPath(p, glass);
        // window mullions
        for (float x = 26; x < 86; x += 14) c.drawRect(x, 18, x + 2, 34, body);
    }

    private static void drawTruck(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        // cab
        p.moveTo(10, 54); p.lineTo(10, 20); p.lineTo(22, 14); p.lineTo(44, 14);
        // The cab and the trailer are separate closed shapes, each filled and stroked on its own.
        // This leaves a 2-unit gap between x 50 and 52.
        p.lineTo(50, 22); p.lineTo(50, 54); p.close();
        fillStroke(c, p, body, line);
        // trailer box
        p.reset();
        p.moveTo(52, 16); p.lineTo(92, 16); p.lineTo(92, 54); p.lineTo(52, 54); p.close();
        fillStroke(c, p, body, line);
        p.reset();
        p.moveTo(24, 19); p.lineTo(42, 19); p.lineTo(46, 28); p.lineTo(20, 28); p.close();
        c.drawPath(p, glass);
    }

    private static void drawBuggy(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(12, 48); p.lineTo(18, 32); p.lineTo(30, 26); p.lineTo(70, 26);
        p.lineTo(84, 32); p.lineTo(90, 48); p.lineTo(82, 54); p.lineTo(20, 54); p.close();
        fillStroke(c, p, body, line);
        // roll bar
        c.drawRect(28, 10, 31, 32, line);
        // The posts and the crossbar use the outline paint as a fill, so they match the stroke
        // colour.
        c.drawRect(69, 10, 72, 32, line);
        c.drawRect(28, 10, 72, 13, line);
        // The glass strip at y 31–35 crosses the lower ends of both posts.
        c.drawRect(32, 31, 68, 35, glass);
    }

    private static void drawKart(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(20, 48); p.lineTo(24, 36); p.lineTo(34, 30); p.lineTo(66, 30);
        p.lineTo(76, 36); p.lineTo(80, 48); p.lineTo(72, 54); p.lineTo(28, 54); p.close();
        fillStroke(c, p, body, line);
        c.drawRect(44, 34, 56, 46, glass); // seat
        c.drawRect(46, 20, 48, 36, line);  // roll hoop
        // The circle is centred at the top of the hoop's x range, slightly to its right.
        c.drawCircle(54, 20, 4, line);
    }

    private static void drawLimo(Canvas c, Paint body, Paint line, Paint glass, Path p) {
        p.reset();
        p.moveTo(2, 50); p.lineTo(4, 32); p.lineTo(14, 26); p.lineTo(30, 22);
        p.lineTo(80, 22); p.lineTo(94, 26); p.lineTo(98, 32); p.lineTo(98, 50);
        p.lineTo(92, 56); p.lineTo(8, 56); p.close();
        fillStroke(c, p, body, line);
        // The loop runs x = 32, 48, 64, giving three windows of 12 units separated by 4-unit gaps.
        // At x = 80 it fails the < 78 test.
        for (float x = 32; x < 78; x += 16) c.drawRect(x, 25, x + 12, 34, glass);
    }

    private static void fillStroke(Canvas c, Path p, Paint body, Paint line) {
        // The outline is drawn second so it stays on top of the fill edge.
        c.drawPath(p, body);
        c.drawPath(p, line);
    }

    // ---- Lights and decor ----------------------------------------------------

    private static void drawLights(Canvas c, Paint lights, Paint red, VehicleClass vc) {
        boolean roofLight = vc.body == VehicleClass.Body.BUS
                || vc.body == VehicleClass.Body.TRUCK
                || vc.body == VehicleClass.Body.VAN;
        boolean lowSlung = vc.body == VehicleClass.Body.BUGGY || vc.body == VehicleClass.Body.KART;
        // roofLight is checked first. For example, VAN gives y 16, KART gives 34, and SEDAN gives
        // 27. The lights sit at fixed x 24 and 76 whatever the body.
        float frontY = roofLight ? 16 : lowSlung ? 34 : 27;
        c.drawCircle(24, frontY, 2.4f, lights); // front left
        c.drawCircle(76, frontY, 2.4f, lights); // front right
        // The tail lights use the metal Paint the caller passed, which is named red here.
        c.drawRect(20, 52, 32, 56, red);        // tail left
        c.drawRect(68, 52, 80, 56, red);        // tail right
    }

    private static void drawDecor(Canvas c, Paint decor, Paint red, VehicleClass vc) {
        // Any decor value not listed falls through to default and draws nothing.
        switch (vc.decor) {
            case SPOILER:
                c.drawRect(12, 48, 88, 51, decor);           // rear wing
                c.drawRect(18, 45, 22, 49, decor);
                c.drawRect(78, 45, 82, 49, decor);
                break;
            case ROOF_SIGN:
                c.drawRoundRect(43, 2, 57, 10, 2, 2, decor); // roof sign
                break;
            case LIGHT_BAR:
                c.drawRoundRect(38, 4, 50, 10, 2, 2, decor); // light bar dome
                c.drawRoundRect(50, 4, 62, 10, 2, 2, red);
                break;
            case ROOF_RAILS:
                c.drawRect(24, 10, 42, 12, decor);           // rack rails
                c.drawRect(58, 10, 76, 12, decor);
                break;
            case CARGO_BOX:
                c.drawRect(56, 38, 88, 42, decor);           // cargo box top
                break;
            case ROLL_CAGE:
                // These are the same three rects as the buggy's roll bar, but in the decor paint.
                // On a buggy they cover those bars exactly.
                c.drawRect(28, 10, 31, 32, decor);
                c.drawRect(69, 10, 72, 32, decor);
                c.drawRect(28, 10, 72, 13, decor);
                break;
            default:
                break;
        }
    }
}
