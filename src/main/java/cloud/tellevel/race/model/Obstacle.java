package cloud.tellevel.race.model;

/**
 * Obstacle on the track at a given distance in one of the three lanes.
 */
public final class Obstacle {
    /**
     * Distance is never negative and lane is always 0 to 2, because the constructor clamps both.
     */
    public final float distance;
    public final int lane;

    public Obstacle(float d, int laneIdx) {
        distance = Math.max(0, d);
        lane = Math.max(0, Math.min(2, laneIdx));
    }

    /**
     * Distance is rounded to tenths of a meter, so 12.34 m in lane 1 gives "123:1".
     */
    public String key() {
        return Math.round(distance * 10f) + ":" + lane;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Obstacle)) {
            return false;
        }
        Obstacle other = (Obstacle) o;
        return Math.abs(other.distance - distance) < 0.001f && other.lane == lane;
    }

    @Override
    public int hashCode() {
        // Equal obstacles may differ in distance by up to 0.001 m, so only the lane is hashed.
        return lane;
    }

    @Override
    public String toString() {
        return "Obstacle{" + distance + "m lane=" + lane + '}';
    }
}
