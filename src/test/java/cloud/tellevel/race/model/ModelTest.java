/*
 * Tests that RaceState.fromJson replaces bad or missing JSON fields with defaults and drops bad
 * obstacles and seats, that obstacle lookups only count obstacles strictly beyond a distance, and
 * that VehicleClass.normalizeId falls back to the default id.
 */
package cloud.tellevel.race.model;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private static RaceState parse(String json) throws Exception {
        return RaceState.fromJson(new JSONObject(json));
    }

    @Test
    public void fromJsonSanitizesHeader() throws Exception {
        // An unknown phase becomes waiting, a seat of 7 becomes 0, a winner of 2 becomes -1, and
        // null countdown or disconnected seat become -1.
        RaceState s = parse("{\"phase\":\"flying\",\"you\":7,\"winner\":2,\"trackLength\":-5,"
                + "\"countdownMs\":null,\"disconnectedSeat\":null}");
        assertEquals(RaceState.PHASE_WAITING, s.phase);
        assertEquals(0, s.you);
        assertEquals(-1, s.winner);
        assertFalse(s.youWon());
        // A negative, "NaN" or 200000 track length falls back to 900, while 500 is kept.
        assertEquals(900, s.trackLength, 0);
        assertEquals(-1, s.countdownMs);
        assertEquals(-1, s.disconnectedSeat);
        s = parse("{\"phase\":\"racing\",\"you\":1,\"winner\":null,\"trackLength\":\"NaN\"}");
        assertEquals(RaceState.PHASE_RACING, s.phase);
        assertEquals(1, s.you);
        assertEquals(-1, s.winner);
        assertEquals(900, s.trackLength, 0);
        assertEquals(500, parse("{\"trackLength\":500}").trackLength, 0);
        assertEquals(900, parse("{\"trackLength\":200000}").trackLength, 0);
        assertEquals(1, parse("{\"winner\":1,\"you\":1}").winner);
    }

    @Test
    public void fromJsonDropsBadTrackEntriesAndClampsLanes() throws Exception {
        // Ten entries give four obstacles: bare numbers, strings, a missing, NaN, Infinity or
        // negative d are dropped; lane 7 clamps to 2, lane -3 to 0, a missing lane becomes 1, and
        // d 0 is kept.
        RaceState s = parse("{\"track\":[5,\"x\",{\"lane\":0},{\"d\":\"NaN\"},{\"d\":\"Infinity\"},"
                + "{\"d\":-1},{\"d\":10,\"lane\":7},{\"d\":20,\"lane\":-3},{\"d\":0},{\"d\":30}]}");
        assertEquals(4, s.track.size());
        assertEquals(new Obstacle(10, 2), s.track.get(0));
        assertEquals(new Obstacle(20, 0), s.track.get(1));
        assertEquals(new Obstacle(0, 1), s.track.get(2));
        assertEquals(new Obstacle(30, 1), s.track.get(3));
    }

    @Test
    public void fromJsonPairsPlayersAndOrder() throws Exception {
        // A short ready array reads false for missing seats; seat 2 is out of range; finishOrder
        // keeps only seats 0 and 1; the absent seat 1 player is filled in with an empty name, lane
        // 1, no finish time and no connection.
        RaceState s = parse("{\"you\":1,\"ready\":[true],\"rematch\":[false,true,true],"
                + "\"finishOrder\":[1,5,0,-1],\"players\":[{\"name\":\"Аня\",\"seat\":0,"
                + "\"distance\":42.5,\"lane\":2}]}");
        assertTrue(s.isReady(0));
        assertFalse(s.isReady(1));
        assertFalse(s.isReady(2));
        assertFalse(s.wantsRematch(0));
        assertTrue(s.wantsRematch(1));
        assertArrayEquals(new int[] {1, 0}, s.finishOrder);
        assertEquals(2, s.players.size());
        assertEquals("Аня", s.opponent().name);
        assertEquals(2, s.opponent().lane);
        RacePlayer me = s.me();
        assertEquals(1, me.seat);
        assertEquals("", me.name);
        assertEquals(1, me.lane);
        assertEquals(-1, me.finishTimeMs);
        assertFalse(me.connected);
        // With the default player at 0 m on the default 900 m track, 900 m remain.
        assertEquals(900, s.remainingMeters());
        // Even a null object yields two players and an empty finish order.
        s = RaceState.fromJson(null);
        assertEquals(2, s.players.size());
        assertEquals(0, s.finishOrder.length);
    }

    @Test
    public void nearestAheadAndWindowAreStrictlyBeyond() {
        // nearestAhead(100) skips the obstacle at exactly 100 and returns 120 in lane 0;
        // ahead(100, 50) reaches 150 but not 151, ordered by distance, with lane 0 before lane 2
        // at 120.
        RaceState s = RaceState.builder().addObstacle(150, 0).addObstacle(100, 1)
                .addObstacle(120, 0).addObstacle(120, 2).addObstacle(151, 1).build();
        Obstacle n = s.nearestAhead(100);
        assertEquals(120, n.distance, 0);
        assertEquals(0, n.lane);
        assertEquals(100, s.nearestAhead(99).distance, 0);
        assertNull(s.nearestAhead(151));
        List<Obstacle> a = s.ahead(100, 50);
        assertEquals(3, a.size());
        assertEquals(new Obstacle(120, 0), a.get(0));
        assertEquals(new Obstacle(120, 2), a.get(1));
        assertEquals(new Obstacle(150, 0), a.get(2));
        assertTrue(s.ahead(151, 100).isEmpty());
    }

    @Test
    public void normalizeIdFallsBackToDefault() {
        assertEquals("suv", VehicleClass.normalizeId(" SUV "));
        assertEquals("police", VehicleClass.normalizeId("Police"));
        assertEquals("sportscar", VehicleClass.normalizeId("rocket"));
        assertEquals("sportscar", VehicleClass.normalizeId(""));
        assertEquals("sportscar", VehicleClass.normalizeId(null));
    }
}
