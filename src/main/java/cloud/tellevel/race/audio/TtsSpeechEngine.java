/*
 * Adapts the platform TextToSpeech to SpeechEngine by holding requests in pending until onInit
 * succeeds and then replaying them in order. After shutdown, every call and any late init does
 * nothing.
 */
package cloud.tellevel.race.audio;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** SpeechEngine over the system TextToSpeech, speaking Russian. */
public final class TtsSpeechEngine implements SpeechEngine, TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    /** Text asked for before the engine is ready, spoken in order once it is. */
    private final List<String> pending = new ArrayList<>();
    private boolean ready;
    private boolean shutDown;
    private int utterance;

    public TtsSpeechEngine(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override public void onInit(int status) {
        // When init fails, ready stays false, so later text stays in pending.
        if (shutDown || status != TextToSpeech.SUCCESS) return;
        tts.setLanguage(new Locale("ru", "RU"));
        ready = true;
        // Replayed with QUEUE_ADD, in the order asked; a flush requested before init already
        // cleared the older entries at 476.
        for (String text : pending) say(text, false);
        pending.clear();
    }

    @Override public void speak(String text, boolean flush) {
        if (shutDown) return;
        if (ready) {
            say(text, flush);
            return;
        }
        if (flush) pending.clear();
        pending.add(text);
    }

    private void say(String text, boolean flush) {
        tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
                "race-" + (++utterance));
    }

    @Override public void stop() {
        pending.clear();
        if (ready) tts.stop();
    }

    @Override public void shutdown() {
        // Also stops a late onInit from replaying or setting ready.
        shutDown = true;
        pending.clear();
        tts.shutdown();
    }
}
