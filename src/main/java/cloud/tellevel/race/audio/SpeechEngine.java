package cloud.tellevel.race.audio;

/** Speech output behind the Narrator. */
public interface SpeechEngine {
    /** With flush, anything still queued is dropped first; otherwise the text is queued. */
    void speak(String text, boolean flush);

    void stop();

    void shutdown();
}
