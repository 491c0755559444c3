/*
 * Keeps a fixed catalog of twelve vehicle types. Each has an id, display texts, a body shape, a
 * decoration, an accent color and four ratings from 1 to 5. Lookups first normalize the requested
 * id against the catalog and fall back to the sportscar entry, so RacePlayer can accept any string
 * from a snapshot and still resolve a vehicle. statsRu and speechRu format the ratings for display
 * and speech.
 */
package cloud.tellevel.race.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Selectable vehicle types with their display texts, look and stats.
 */
public final class VehicleClass {
    /**
     * Shape used to draw the vehicle. Several catalog entries can share one, as taxi and police
     * both use SEDAN.
     */
    public enum Body {
        SPORTS, MUSCLE, SUV, PICKUP, VAN, SEDAN, BUS, TRUCK, BUGGY, KART, LIMO
    }

    public enum Decor {
        NONE, SPOILER, ROOF_SIGN, LIGHT_BAR, ROOF_RAILS, CARGO_BOX, ROLL_CAGE
    }

    /**
     * Must match an id in ALL, since normalizeId returns it as the fallback and byId relies on
     * finding it.
     */
    public static final String DEFAULT_ID = "sportscar";

    /**
     * Order matters: the first entry is the byId fallback, and all() exposes this order. Only the
     * police entry has a short label different from its full label.
     */
    private static final List<VehicleClass> ALL = Collections.unmodifiableList(Arrays.asList(
            new VehicleClass("sportscar", "Спорткар", "Спорткар",
                    "Низкий клин, спойлер и прижимная сила.",
                    Body.SPORTS, Decor.SPOILER, 0xFFFF5A5F, 5, 4, 4, 2),
            new VehicleClass("muscle", "Маслкар", "Маслкар",
                    "Длинный капот, широкий зад и мощный мотор.",
                    Body.MUSCLE, Decor.SPOILER, 0xFFFF8A3D, 4, 5, 3, 3),
            new VehicleClass("suv", "Внедорожник", "Внедорожник",
                    "Высокий кузов, рейлинги и запас прочности.",
                    Body.SUV, Decor.ROOF_RAILS, 0xFF34D399, 3, 3, 3, 5),
            new VehicleClass("pickup", "Пикап", "Пикап",
                    "Кабина и открытый кузов для груза.",
                    Body.PICKUP, Decor.CARGO_BOX, 0xFFFBBF24, 3, 3, 3, 4),
            new VehicleClass("van", "Фургон", "Фургон",
                    "Высокий борт, большие окна и ровный ход.",
                    Body.VAN, Decor.NONE, 0xFFA78BFA, 2, 2, 3, 4),
            new VehicleClass("taxi", "Такси", "Такси",
                    "Городской седан с фонарём на крыше.",
                    Body.SEDAN, Decor.ROOF_SIGN, 0xFFFACC15, 3, 3, 4, 3),
            new VehicleClass("police", "Полицейская", "Полиция",
                    "Седан с проблесковым маячком.",
                    Body.SEDAN, Decor.LIGHT_BAR, 0xFF60A5FA, 4, 4, 4, 3),
            new VehicleClass("bus", "Автобус", "Автобус",
                    "Длинный салон, много окон и много места.",
                    Body.BUS, Decor.NONE, 0xFFF97316, 2, 2, 2, 5),
            new VehicleClass("truck", "Грузовик", "Грузовик",
                    "Кабина с большой грузовой платформой.",
                    Body.TRUCK, Decor.CARGO_BOX, 0xFF94A3B8, 2, 2, 2, 5),
            new VehicleClass("buggy", "Багги", "Багги",
                    "Открытая рама, каркас и большие колёса.",
                    Body.BUGGY, Decor.ROLL_CAGE, 0xFF2DD4BF, 3, 4, 5, 2),
            new VehicleClass("kart", "Карт", "Карт",
                    "Маленький, низкий и очень юркий.",
                    Body.KART, Decor.NONE, 0xFFF472B6, 3, 5, 5, 1),
            new VehicleClass("limo", "Лимузин", "Лимузин",
                    "Длинный кузов, несколько рядов окон.",
                    Body.LIMO, Decor.NONE, 0xFFE5E7EB, 3, 2, 2, 4)
    ));

    public final String id;
    public final String labelRu;
    public final String shortLabelRu;
    public final String descriptionRu;
    public final Body body;
    public final Decor decor;
    public final int accentColor;
    public final int speed;
    public final int acceleration;
    public final int handling;
    public final int durability;

    private VehicleClass(String id, String labelRu, String shortLabelRu,
            String descriptionRu, Body body, Decor decor, int accentColor,
            int speed, int acceleration, int handling, int durability) {
        this.id = id;
        this.labelRu = labelRu;
        this.shortLabelRu = shortLabelRu;
        this.descriptionRu = descriptionRu;
        this.body = body;
        this.decor = decor;
        this.accentColor = accentColor;
        this.speed = speed;
        this.acceleration = acceleration;
        this.handling = handling;
        this.durability = durability;
    }

    /**
     * Returns the shared read-only list itself, so callers cannot add or remove vehicles.
     */
    public static List<VehicleClass> all() {
        return ALL;
    }

    /**
     * Trims and lowercases with the root locale before matching, so "  Taxi " gives taxi. An
     * unknown id such as tank, or null, gives sportscar.
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return DEFAULT_ID;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (VehicleClass vehicle : ALL) {
            if (vehicle.id.equals(normalized)) {
                return vehicle.id;
            }
        }
        return DEFAULT_ID;
    }

    /**
     * normalizeId only yields catalog ids, so the loop finds a match. The closing return gives the
     * first entry, which is the same sportscar entry.
     */
    public static VehicleClass byId(String id) {
        String normalized = normalizeId(id);
        for (VehicleClass vehicle : ALL) {
            if (vehicle.id.equals(normalized)) {
                return vehicle;
            }
        }
        return ALL.get(0);
    }

    /**
     * Joins the four ratings with middle dots; for the kart this reads Скорость 3 · Разгон 5 ·
     * Управление 5 · Прочность 1.
     */
    public String statsRu() {
        return "Скорость " + speed + " · Разгон " + acceleration
                + " · Управление " + handling + " · Прочность " + durability;
    }

    /**
     * Prefixes the full label and a period to the stats line, giving a single string for speech
     * output.
     */
    public String speechRu() {
        return labelRu + ". " + statsRu();
    }
}
