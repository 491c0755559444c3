/*
 * Turns a race room's JSON snapshot into an immutable value, sanitizing each field on the way, and
 * answers questions about it. It can tell which seat is the local player, which phase is active
 * and which obstacles lie ahead. fromJson and the public Builder both fill a Builder, whose
 * setters clamp seat, phase, winner and track length. build() hands the Builder to the private
 * constructor, which copies every list and array and pads the player list to two entries. Because
 * of that padding and the clamped you field, me() and opponent() always index an existing player.
 */
package cloud.tellevel.race.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable snapshot of a race room's state.
 */
public final class RaceState {
    /** Accepted phase values; anything else falls back to waiting. */
    public static final String PHASE_LOBBY = "lobby";
    public static final String PHASE_WAITING = "waiting";
    public static final String PHASE_COUNTDOWN = "countdown";
    public static final String PHASE_RACING = "racing";
    public static final String PHASE_PAUSED = "paused";
    public static final String PHASE_FINISHED = "finished";

    public final String room;
    public final int you;
    public final long serverNow;
    public final String phase;
    public final long seed;
    public final float trackLength;
    public final int lanes;
    public final List<Obstacle> track;
    /** -1 when absent. */
    public final long countdownMs;
    public final long pauseLeftMs;
    /** -1 when absent. */
    public final int disconnectedSeat;
    public final long raceElapsedMs;
    private final boolean[] ready;
    private final boolean[] rematch;
    /** -1 when there is no winner. */
    public final int winner;
    /**
     * Seats in finishing order. Entries parsed from JSON are limited to 0 and 1, while the Builder
     * setter accepts any ints.
     */
    public final int[] finishOrder;
    /**
     * Holds at least two entries. me() and opponent() pick by list position, not by each player's
     * seat field.
     */
    public final List<RacePlayer> players;

    private RaceState(Builder b) {
        room = b.room;
        you = b.you;
        serverNow = b.serverNow;
        phase = b.phase;
        seed = b.seed;
        trackLength = b.trackLength;
        lanes = b.lanes;
        // Copies are taken so that later Builder changes cannot reach a built state, and the track
        // list is also wrapped read-only.
        track = Collections.unmodifiableList(new ArrayList<>(b.track));
        countdownMs = b.countdownMs;
        pauseLeftMs = b.pauseLeftMs;
        disconnectedSeat = b.disconnectedSeat;
        raceElapsedMs = b.raceElapsedMs;
        ready = b.ready.clone();
        rematch = b.rematch.clone();
        winner = b.winner;
        finishOrder = b.finishOrder.clone();
        // Pads missing seats with placeholders. An empty list becomes seats 0 and 1, and a list
        // holding one player gets an empty seat 1.
        List<RacePlayer> p = new ArrayList<>(b.players);
        while (p.size() < 2) {
            p.add(RacePlayer.empty(p.size()));
        }
        players = Collections.unmodifiableList(p);
    }

    /**
     * A null argument gives the Builder defaults: waiting phase, a 900 m track, seat 0, every
     * timer at -1 and two empty players.
     */
    public static RaceState fromJson(JSONObject json) {
        Builder b = builder();
        if (json == null) {
            return b.build();
        }

        b.room = json.optString("room", "");
        b.you = clampSeat(json.optInt("you", 0));
        b.serverNow = json.optLong("serverNow", 0);
        b.phase = sanitizePhase(json.optString("phase", PHASE_WAITING));
        b.seed = json.optLong("seed", 0);
        b.trackLength = clampLength((float) json.optDouble("trackLength", 900));
        b.lanes = json.optInt("lanes", 3);
        // Only three lanes are supported, whatever the snapshot says.
        b.lanes = 3;
        b.countdownMs = nullableLong(json, "countdownMs");
        b.pauseLeftMs = nullableLong(json, "pauseLeftMs");
        // Unlike winner below, the disconnected seat is not range-checked, so any integer the
        // snapshot sends is kept.
        b.disconnectedSeat = json.isNull("disconnectedSeat")
                ? -1 : json.optInt("disconnectedSeat", -1);
        b.raceElapsedMs = nullableLong(json, "raceElapsedMs");
        b.winner = json.isNull("winner")
                ? -1 : json.optInt("winner", -1);
        // Only 0 and 1 are real seats, so any other number, such as 2, means no winner.
        if (b.winner < 0 || b.winner > 1) {
            b.winner = -1;
        }

        // Entries that are not objects, or whose d is missing, NaN, infinite or negative, are
        // dropped. The lane defaults to 1, and Obstacle clamps it to 0..2.
        JSONArray obstacles = json.optJSONArray("track");
        if (obstacles != null) {
            for (int i = 0; i < obstacles.length(); i++) {
                JSONObject o = obstacles.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                double distance = o.optDouble("d", Double.NaN);
                if (!Double.isNaN(distance)
                        && !Double.isInfinite(distance)
                        && distance >= 0) {
                    b.addObstacle((float) distance, o.optInt("lane", 1));
                }
            }
        }

        JSONArray players = json.optJSONArray("players");
        if (players != null) {
            // Exactly two seats are read even if the array is shorter or longer, and a missing
            // entry becomes an empty player for that index. When the array itself is absent, the
            // constructor does the padding instead.
            for (int seat = 0; seat < 2; seat++) {
                b.players.add(RacePlayer.fromJson(
                        players.optJSONObject(seat), seat));
            }
        }

        b.ready = booleanPair(json.optJSONArray("ready"));
        b.rematch = booleanPair(json.optJSONArray("rematch"));

        // Values other than 0 and 1 are skipped and duplicates are kept, so [1, 5, 0] gives {1,
        // 0}.
        JSONArray order = json.optJSONArray("finishOrder");
        if (order != null) {
            List<Integer> finished = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                int seat = order.optInt(i, -1);
                if (seat == 0 || seat == 1) {
                    finished.add(seat);
                }
            }
            b.finishOrder = new int[finished.size()];
            for (int i = 0; i < finished.size(); i++) {
                b.finishOrder[i] = finished.get(i);
            }
        }
        return b.build();
    }

    /**
     * Returns -1 for a missing key, an explicit null, or a value optLong cannot read as a number.
     */
    private static long nullableLong(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optLong(key, -1) : -1;
    }

    /**
     * Reads at most the first two entries. Shorter arrays leave the rest false, and entries
     * optBoolean cannot read also count as false.
     */
    private static boolean[] booleanPair(JSONArray array) {
        boolean[] values = {false, false};
        if (array == null) {
            return values;
        }
        for (int i = 0; i < 2 && i < array.length(); i++) {
            values[i] = array.optBoolean(i, false);
        }
        return values;
    }

    /**
     * Any value other than 1, including negatives and 2, maps to seat 0.
     */
    private static int clampSeat(int seat) {
        return seat == 1 ? 1 : 0;
    }

    /**
     * For example, -5, 0, NaN or 200000 all become 900, while 1500 is kept. Positive infinity
     * exceeds the limit and also becomes 900.
     */
    private static float clampLength(float length) {
        if (Float.isNaN(length) || length <= 0 || length > 100000) {
            return 900;
        }
        return length;
    }

    /**
     * Matching is case-sensitive, so RACING, like null, becomes waiting.
     */
    private static String sanitizePhase(String phase) {
        if (phase == null) {
            return PHASE_WAITING;
        }
        switch (phase) {
            case PHASE_LOBBY:
            case PHASE_WAITING:
            case PHASE_COUNTDOWN:
            case PHASE_RACING:
            case PHASE_PAUSED:
            case PHASE_FINISHED:
                return phase;
            default:
                return PHASE_WAITING;
        }
    }

    public RacePlayer me() {
        return players.get(you);
    }

    public RacePlayer opponent() {
        return players.get(1 - you);
    }

    public boolean isWaiting() {
        return PHASE_WAITING.equals(phase);
    }

    public boolean isLobby() {
        return PHASE_LOBBY.equals(phase);
    }

    public boolean isCountdown() {
        return PHASE_COUNTDOWN.equals(phase);
    }

    public boolean isRacing() {
        return PHASE_RACING.equals(phase);
    }

    public boolean isPaused() {
        return PHASE_PAUSED.equals(phase);
    }

    public boolean isFinished() {
        return PHASE_FINISHED.equals(phase);
    }

    public boolean inRace() {
        return isCountdown() || isRacing() || isPaused();
    }

    public boolean isReady(int seat) {
        return seat >= 0 && seat < 2 && ready[seat];
    }

    public boolean wantsRematch(int seat) {
        return seat >= 0 && seat < 2 && rematch[seat];
    }

    /**
     * The winner >= 0 check keeps -1 from ever matching, since you is only 0 or 1.
     */
    public boolean youWon() {
        return winner >= 0 && winner == you;
    }

    public boolean youFinished() {
        return me().finished;
    }

    /** Remaining track for you in whole meters, never negative. */
    public int remainingMeters() {
        // Rounds to the nearest meter. On a 900 m track at distance 450.4 the rest is 449.6,
        // giving 450; at 899.6 the rest is 0.4, giving 0.
        float remaining = trackLength - me().distance;
        return remaining <= 0 ? 0 : Math.round(remaining);
    }

    /** Closest obstacle strictly beyond a distance, or null if none. */
    public Obstacle nearestAhead(float distance) {
        // Scans the whole unsorted track. An obstacle exactly at distance is skipped, and on equal
        // distances the earlier one in track order wins because the comparison is strict.
        Obstacle best = null;
        for (Obstacle obstacle : track) {
            if (obstacle.distance <= distance) {
                continue;
            }
            if (best == null || obstacle.distance < best.distance) {
                best = obstacle;
            }
        }
        return best;
    }

    /** Obstacles within the given meters past a distance, sorted by distance. */
    public List<Obstacle> ahead(float distance, float meters) {
        // The window is open at the start and closed at the end: from 100 with 50 meters, an
        // obstacle at 100 is left out and one at 150 is kept. The sort is stable, so obstacles at
        // equal distance keep their track order.
        List<Obstacle> out = new ArrayList<>();
        for (Obstacle obstacle : track) {
            if (obstacle.distance > distance
                    && obstacle.distance <= distance + meters) {
                out.add(obstacle);
            }
        }
        Collections.sort(out, (a, b) -> Float.compare(a.distance, b.distance));
        return out;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable holder of the fields before build. fromJson writes its private fields directly,
     * while outside callers go through the setters, only some of which clamp.
     */
    public static final class Builder {
        private String room = "";
        private int you;
        private long serverNow;
        private String phase = PHASE_WAITING;
        private long seed;
        private float trackLength = 900;
        private int lanes = 3;
        private final List<Obstacle> track = new ArrayList<>();
        private long countdownMs = -1;
        private long pauseLeftMs = -1;
        private int disconnectedSeat = -1;
        private long raceElapsedMs = -1;
        private boolean[] ready = {false, false};
        private boolean[] rematch = {false, false};
        private int winner = -1;
        private int[] finishOrder = new int[0];
        private final List<RacePlayer> players = new ArrayList<>();

        public Builder room(String room) {
            this.room = room == null ? "" : room;
            return this;
        }

        public Builder you(int seat) {
            you = clampSeat(seat);
            return this;
        }

        public Builder phase(String phase) {
            this.phase = sanitizePhase(phase);
            return this;
        }

        public Builder trackLength(float value) {
            trackLength = clampLength(value);
            return this;
        }

        public Builder countdownMs(long value) {
            countdownMs = value;
            return this;
        }

        public Builder pauseLeftMs(long value) {
            pauseLeftMs = value;
            return this;
        }

        public Builder disconnectedSeat(int value) {
            disconnectedSeat = value;
            return this;
        }

        public Builder raceElapsedMs(long value) {
            raceElapsedMs = value;
            return this;
        }

        public Builder ready(boolean first, boolean second) {
            ready = new boolean[] {first, second};
            return this;
        }

        public Builder rematch(boolean first, boolean second) {
            rematch = new boolean[] {first, second};
            return this;
        }

        public Builder winner(int seat) {
            winner = seat < 0 || seat > 1 ? -1 : seat;
            return this;
        }

        /**
         * The array is cloned so that later changes by the caller do not reach the builder, and
         * null gives an empty order.
         */
        public Builder finishOrder(int... seats) {
            finishOrder = seats == null ? new int[0] : seats.clone();
            return this;
        }

        public Builder addObstacle(float distance, int lane) {
            track.add(new Obstacle(distance, lane));
            return this;
        }

        /**
         * Replaces whatever players were added before, so calling it after me() discards that
         * player.
         */
        public Builder players(RacePlayer first, RacePlayer second) {
            players.clear();
            players.add(first);
            players.add(second);
            return this;
        }

        /**
         * Puts the player at list position 0 regardless of you. build() then pads position 1 with
         * an empty seat if nothing else was added.
         */
        public Builder me(RacePlayer player) {
            if (players.isEmpty()) {
                players.add(player);
            } else {
                players.set(0, player);
            }
            return this;
        }

        public RaceState build() {
            return new RaceState(this);
        }
    }
}
