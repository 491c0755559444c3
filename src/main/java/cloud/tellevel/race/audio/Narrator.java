/*
 * Filters phrases before they reach the speech engine. Text is trimmed, blank text is dropped, and
 * a phrase equal to the last recorded one is skipped unless announceNow is used.
 */
package cloud.tellevel.race.audio;

/** Deduplicating router over the speech engine. */
public final class Narrator {
    private final SpeechEngine engine;
    private boolean voiceEnabled;
    private String lastAnnounced;

    public Narrator(SpeechEngine engine, boolean voiceEnabled) {
        this.engine = engine;
        this.voiceEnabled = voiceEnabled;
    }

    public boolean isVoiceEnabled() { return voiceEnabled; }

    public void setVoiceEnabled(boolean enabled) { voiceEnabled = enabled; }

    /**
     * The phrase is recorded even while voice is off, so turning voice back on does not replay it.
     */
    public void announce(String text) {
        String clean = clean(text);
        if (clean.isEmpty() || clean.equals(lastAnnounced)) return;
        lastAnnounced = clean;
        if (voiceEnabled) engine.speak(clean, false);
    }

    /**
     * Skips the duplicate check but still records the text, so an immediately following announce
     * of the same phrase stays silent.
     */
    public void announceNow(String text) {
        String clean = clean(text);
        if (clean.isEmpty()) return;
        lastAnnounced = clean;
        if (voiceEnabled) engine.speak(clean, true);
    }

    public void resetDedupe() { lastAnnounced = null; }

    public void stop() { engine.stop(); }

    public void shutdown() { engine.shutdown(); }

    private static String clean(String text) {
        return text == null ? "" : text.trim();
    }
}
