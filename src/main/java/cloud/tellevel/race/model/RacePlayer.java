/*
 * Holds one racer's seat data read from a race snapshot and keeps every field in range. Seat is
 * clamped to 0 or 1 and lane to 0..2. Distance, speed and crashes are kept at zero or above. A
 * null name becomes empty, and the vehicle id is normalized against the VehicleClass catalog.
 * fromJson fills absent keys with defaults, and empty() builds the placeholder that RaceState uses
 * to pad missing seats.
 */
package cloud.tellevel.race.model;

import org.json.JSONObject;

/**
 * A player seat as read from a race state snapshot. Seats are 0 and 1.
 */
public final class RacePlayer {
    public final int seat;
    public final String name;
    public final String vehicleId;
    public final boolean connected;
    public final boolean ready;
    public final float distance;
    public final int lane;
    public final float speed;
    public final int crashes;
    public final boolean finished;
    public final long finishTimeMs;

    public RacePlayer(int seat, String name, boolean connected, boolean ready,
            float distance, int lane, float speed, int crashes,
            boolean finished, long finishTimeMs) {
        this(seat, name, connected, ready, distance, lane, speed, crashes,
                finished, finishTimeMs, VehicleClass.DEFAULT_ID);
    }

    public RacePlayer(int seat, String name, boolean connected, boolean ready,
            float distance, int lane, float speed, int crashes,
            boolean finished, long finishTimeMs, String vehicle) {
        this.seat = Math.max(0, Math.min(1, seat));
        this.name = name == null ? "" : name;
        this.vehicleId = VehicleClass.normalizeId(vehicle);
        this.connected = connected;
        this.ready = ready;
        this.distance = Math.max(0, distance);
        this.lane = Math.max(0, Math.min(2, lane));
        this.speed = Math.max(0, speed);
        this.crashes = Math.max(0, crashes);
        this.finished = finished;
        this.finishTimeMs = finishTimeMs;
    }

    public static RacePlayer empty(int seat) {
        return new RacePlayer(seat, "", false, false, 0, 1, 0, 0,
                false, -1, VehicleClass.DEFAULT_ID);
    }

    /**
     * A null object yields an empty seat at fallbackSeat. finishTime is tested with isNull, so
     * both a missing key and an explicit JSON null give -1. The lane defaults to 1, the middle
     * lane.
     */
    public static RacePlayer fromJson(JSONObject o, int fallbackSeat) {
        if (o == null) {
            return empty(fallbackSeat);
        }
        return new RacePlayer(
                o.optInt("seat", fallbackSeat),
                o.optString("name", ""),
                o.optBoolean("connected", false),
                o.optBoolean("ready", false),
                (float) o.optDouble("distance", 0.0),
                o.optInt("lane", 1),
                (float) o.optDouble("speed", 0.0),
                o.optInt("crashes", 0),
                o.optBoolean("finished", false),
                o.isNull("finishTime") ? -1 : o.optLong("finishTime", -1),
                o.optString("vehicle", VehicleClass.DEFAULT_ID));
    }

    /**
     * vehicleId is already normalized to a catalog id, so this lookup always finds its own entry.
     */
    public VehicleClass vehicle() {
        return VehicleClass.byId(vehicleId);
    }

    /**
     * Lane 0 gives the left-lane word and 2 the right-lane word. Anything else, which after
     * clamping can only be 1, gives the middle one.
     */
    public String laneNameRu() {
        switch (lane) {
            case 0:
                return "левая";
            case 2:
                return "правая";
            default:
                return "средняя";
        }
    }

    /**
     * Names made only of whitespace count as no name.
     */
    public boolean hasName() {
        return !name.trim().isEmpty();
    }
}
