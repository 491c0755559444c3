/*
 * Builds the Russian phrases the narrator speaks from race events and race state, with no side
 * effects. Distances are rounded to whole meters and paired with a plural form from RuPlural. Lane
 * indexes map 0 to left, 2 to right and anything else to middle, in nominative or prepositional
 * case depending on the phrase.
 */
package cloud.tellevel.race.audio;

import cloud.tellevel.race.model.Obstacle;
import cloud.tellevel.race.model.RacePlayer;
import cloud.tellevel.race.model.RaceState;
import cloud.tellevel.race.util.RoomCode;
import cloud.tellevel.race.util.RuPlural;

import java.util.Locale;

/** Pure Russian narration phrases. */
public final class NarratorText {
    private NarratorText() {}

    /**
     * Only 3, 2 and 1 have words; any other value gives an empty string, which Narrator.announce
     * discards.
     */
    public static String countdown(int seconds) {
        switch (seconds) {
            case 3: return "Три";
            case 2: return "Два";
            case 1: return "Один";
            default: return "";
        }
    }

    public static String start() {
        return "Старт";
    }

    public static String crash() {
        return "Столкновение";
    }

    public static String lead(boolean self) {
        return self ? "Вы впереди" : "Соперник впереди";
    }

    public static String joined() {
        return "Соперник подключился";
    }

    public static String roomCode(String code) {
        String spoken = RoomCode.spoken(code);
        // Falls back to a phrase without the code when the spoken form of the code comes back
        // empty.
        return spoken.isEmpty()
                ? "Комната создана"
                : "Код комнаты: " + spoken + ". Передайте его сопернику";
    }

    public static String codeCopied(String code) {
        String spoken = RoomCode.spoken(code);
        return spoken.isEmpty() ? "Код скопирован" : "Код " + spoken + " скопирован";
    }

    public static String readySelf(boolean ready) {
        return ready ? "Вы готовы. Ждём соперника" : "Готовность снята";
    }

    public static String opponentLeft() {
        return "Соперник вышел из комнаты";
    }

    public static String ready(boolean ready) {
        return ready ? "Соперник готов" : "Соперник снял готовность";
    }

    public static String disconnected() {
        return "Связь потеряна. Переподключаемся";
    }

    public static String reconnected() {
        return "Связь восстановлена";
    }

    public static String paused() {
        return "Пауза. Соперник отключился";
    }

    /**
     * self marks the local player as the winner. With quit set, the loser is the one who left, so
     * self true means the opponent quit.
     */
    public static String finish(boolean self, boolean quit) {
        if (quit) return self ? "Соперник покинул заезд. Вы победили" : "Вы покинули заезд";
        return self ? "Финиш. Вы победили" : "Финиш. Вы проиграли";
    }

    public static String laneName(int lane) {
        switch (lane) {
            case 0: return "левая";
            case 2: return "правая";
            default: return "средняя";
        }
    }

    public static String lane(int lane) {
        return laneName(lane) + " полоса";
    }

    /**
     * Joins lane, rounded distance, gap and nearest obstacle into one sentence; for example, a
     * distance of 12.6 becomes 13 meters.
     */
    public static String position(RaceState state) {
        if (state == null) return "Положение неизвестно";
        RacePlayer me = state.me();
        StringBuilder out = new StringBuilder();
        out.append("Полоса: ").append(laneName(me.lane)).append(". ");
        int meters = Math.round(me.distance);
        out.append(meters).append(' ').append(RuPlural.meters(meters)).append(". ");
        out.append(gapPhrase(state)).append(". ");
        out.append(obstaclePhrase(state));
        return out.toString();
    }

    public static String gapPhrase(RaceState state) {
        if (state == null) return "Соперник рядом";
        RacePlayer me = state.me();
        RacePlayer opponent = state.opponent();
        // An opponent who has no name and is not connected counts as absent.
        if (!opponent.hasName() && !opponent.connected) return "Соперника пока нет";
        int meters = Math.round(Math.abs(me.distance - opponent.distance));
        if (meters <= 1) return "Соперник рядом";
        String distance = meters + " " + RuPlural.meters(meters);
        return me.distance > opponent.distance
                ? "Соперник отстаёт на " + distance
                : "Соперник впереди на " + distance;
    }

    public static String obstaclePhrase(RaceState state) {
        if (state == null) return "Впереди чисто";
        Obstacle nearest = state.nearestAhead(state.me().distance);
        if (nearest == null) return "Впереди чисто";
        // Clamped at zero so a negative difference never produces a negative distance in the
        // phrase.
        int meters = Math.max(0, Math.round(nearest.distance - state.me().distance));
        return "Ближайшее препятствие через "
                + meters + " " + RuPlural.meters(meters)
                + " в " + obstacleLaneName(nearest.lane) + " полосе";
    }

    /**
     * Prepositional forms, used after the preposition в in obstaclePhrase.
     */
    public static String obstacleLaneName(int lane) {
        switch (lane) {
            case 0: return "левой";
            case 2: return "правой";
            default: return "средней";
        }
    }

    public static String vehicleSelected(String title, String spec) {
        return "Выбрана машина: " + title + ". " + spec;
    }

    public static String formatTime(long millis) {
        // A negative value means no time was recorded. Otherwise 12345 ms gives "12,3 с", using
        // the Russian locale's comma as the decimal separator.
        if (millis < 0) return "нет";
        return String.format(Locale.forLanguageTag("ru-RU"), "%.1f с", millis / 1000.0f);
    }
}
