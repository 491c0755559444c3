/*
 * Tests for how Narrator drops repeated and blank phrases and honours muting, and for the phrases
 * NarratorText builds from a RaceState. A recording SpeechEngine appends "!" to flushed phrases,
 * so tests can tell announce from announceNow.
 */
package cloud.tellevel.race.audio;

import static org.junit.Assert.*;

import cloud.tellevel.race.model.RacePlayer;
import cloud.tellevel.race.model.RaceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final List<String> said = new ArrayList<>();
    private final SpeechEngine eng = new SpeechEngine() {
        @Override public void speak(String t, boolean flush) { said.add(t + (flush ? "!" : "")); }
        @Override public void stop() { }
        @Override public void shutdown() { }
    };

    /**
     * Seat 1 is always "you"; the opponent is seat 0 in lane 1 at distance opp. obst holds pairs
     * of distance and lane.
     */
    private static RaceState race(float me, int lane, String name, boolean conn, float opp, float... obst) {
        RaceState.Builder b = RaceState.builder().you(1).players(
                new RacePlayer(0, name, conn, false, opp, 1, 0, 0, false, -1),
                new RacePlayer(1, "Я", true, false, me, lane, 0, 0, false, -1));
        for (int i = 0; i < obst.length; i += 2) b.addObstacle(obst[i], (int) obst[i + 1]);
        return b.build();
    }

    @Test
    public void narratorDropsDuplicatesAndBlanks() {
        Narrator n = new Narrator(eng, true);
        n.announce("Старт");
        n.announce(" Старт ");
        n.announce("  ");
        n.announce(null);
        n.announceNow("");
        n.announceNow("Пауза");
        n.announce("Пауза");
        n.announceNow("Пауза");
        n.announce("Старт");
        assertEquals(Arrays.asList("Старт", "Пауза!", "Пауза!", "Старт"), said);
    }

    @Test
    public void narratorMutedStillRecordsLastPhrase() {
        Narrator n = new Narrator(eng, false);
        n.announce("Один");
        n.setVoiceEnabled(true);
        n.announce("Один");
        n.setVoiceEnabled(false);
        n.announceNow("Два");
        n.setVoiceEnabled(true);
        n.announce("Два");
        n.announce("Один");
        assertEquals(Arrays.asList("Один"), said);
    }

    @Test
    public void positionJoinsLaneMetersGapAndObstacle() {
        // At 12.5 m the position reads 13 metres; the 2.5 m gap reads 3 metres; the obstacle at
        // 12.5 m is not ahead, so the nearest is at 34.5 m, 22 m away in lane 2, the right lane.
        assertEquals("Полоса: левая. 13 метров. Соперник отстаёт на 3 метра. "
                        + "Ближайшее препятствие через 22 метра в правой полосе",
                NarratorText.position(race(12.5f, 0, "Аня", true, 10f, 12.5f, 1, 34.5f, 2, 50, 0)));
        // With no name and no connection there is no opponent yet, and with no obstacles the road
        // ahead is clear.
        assertEquals("Полоса: средняя. 1 метр. Соперника пока нет. Впереди чисто",
                NarratorText.position(race(1f, 1, "", false, 0f)));
        assertEquals("Положение неизвестно", NarratorText.position(null));
    }

    @Test
    public void gapAndObstaclePhraseBranches() {
        // Gaps of 1.1 m and 1 m read as near, even for an opponent that is not connected; 21 m and
        // 5 m are given in metres.
        assertEquals("Соперник рядом", NarratorText.gapPhrase(race(12.5f, 1, "Аня", false, 11.4f)));
        assertEquals("Соперник рядом", NarratorText.gapPhrase(race(12.5f, 1, "", true, 13.5f)));
        assertEquals("Соперник впереди на 21 метр",
                NarratorText.gapPhrase(race(12.5f, 1, "", true, 33.5f)));
        assertEquals("Соперник отстаёт на 5 метров",
                NarratorText.gapPhrase(race(105f, 1, "Аня", true, 100f)));
        // An obstacle at exactly the player's distance, or behind it, is not ahead.
        assertEquals("Впереди чисто", NarratorText.obstaclePhrase(race(40f, 1, "", false, 0f, 40f, 0, 10f, 2)));
        // Of the two obstacles at 42 m, the test expects the middle lane, which was added first.
        assertEquals("Ближайшее препятствие через 2 метра в средней полосе",
                NarratorText.obstaclePhrase(race(40f, 2, "", false, 0f, 60f, 0, 42f, 1, 42f, 0)));
        assertEquals("Ближайшее препятствие через 1 метр в левой полосе",
                NarratorText.obstaclePhrase(race(40f, 2, "", false, 0f, 41f, 0)));
    }

    @Test
    public void formatTimeUsesRussianComma() {
        assertEquals("нет", NarratorText.formatTime(-1));
        // 12345 ms reads as 12,3 s, with a comma for the decimal; a negative time reads as none.
        assertEquals("12,3 с", NarratorText.formatTime(12345));
        assertEquals("0,0 с", NarratorText.formatTime(0));
    }
}
