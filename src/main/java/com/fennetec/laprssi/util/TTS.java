package com.fennetec.laprssi.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Queues texts on the TextToSpeech engine. Texts asked for before the engine is ready are kept
 * and spoken, in order, once it is.
 */
public class TTS implements TextToSpeech.OnInitListener {
    private TextToSpeech textToSpeech;
    private boolean ready = false;
    private List<String> pending = new ArrayList<>();

    public TTS(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true;
            for (String text : pending) {
                queue(text);
            }
        } else {
            // Without an engine nothing will ever be spoken, so nothing is kept waiting.
            Timber.w("Text to speech not available: " + status);
        }
        pending.clear();
    }

    public void speak(String text) {
        if (ready) {
            queue(text);
        } else {
            pending.add(text);
        }
    }

    /**
     * Stops the current speech and drops everything queued.
     */
    public void clear() {
        pending.clear();
        if (ready) {
            textToSpeech.stop();
        }
    }

    /**
     * Texts still waiting for the engine count as speaking.
     */
    public boolean isSpeaking() {
        return !pending.isEmpty() || textToSpeech.isSpeaking();
    }

    @SuppressWarnings("deprecation")
    private void queue(String text) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
    }
}
