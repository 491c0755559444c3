/*
 * Picks the Russian noun form for a count. meters and seconds supply fixed word triples to of,
 * which works on the absolute value.
 */
package cloud.tellevel.race.util;

/** Russian plural helpers for digit-first counts: "2 метра", "5 метров". */
public final class RuPlural {

    private RuPlural() { }

    public static String meters(int value) {
        return of(Math.abs(value), "метр", "метра", "метров");
    }

    public static String seconds(int value) {
        return of(Math.abs(value), "секунда", "секунды", "секунд");
    }

    /** @param one 1, 21, 31…  @param two 2–4, 22–24…  @param five 5–20, 25–30…, 0 */
    public static String of(int value, String one, String two, String five) {
        int n = Math.abs(value) % 100;
        int n1 = n % 10;
        // 11 to 14 take the plural form even though their last digits are 1 to 4: 112 gives n=12,
        // so five, while 21 gives n1=1, so one.
        if (n >= 11 && n <= 14) return five;
        if (n1 == 1) return one;
        if (n1 >= 2 && n1 <= 4) return two;
        return five;
    }
}
