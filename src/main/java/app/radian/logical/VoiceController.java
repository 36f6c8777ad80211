/*
 * Runs Android speech recognition in a self-restarting loop and turns what it hears into commands
 * for the Callback. Listening starts through startCapture, which opens a tap-armed window, or
 * through resumeWake, which listens for the wake phrase. Each session's final text goes through
 * handleFinalText in a fixed order: a bare wake phrase opens a 15-second window, a wake phrase
 * followed by words dispatches those words, any text dispatches while armed, and text ending in a
 * finalizer word dispatches what precedes it. Anything else restarts recognition. The flags are
 * shared by public calls, listener callbacks and restarts posted on one main-looper handler;
 * dispatch clears restartWanted, so the loop stays stopped until resumeWake or startCapture runs
 * again.
 */
package app.radian.logical;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoiceController {
    public interface Callback {
        void onVoiceState(String status, String label);
        void onTranscript(String text);
        void onCommandReady(String command, String source);
        void onVoiceError(String message);
    }

    /**
     * Anchored at the start, so the wake word must open the utterance, optionally after one
     * greeting. Group 1 captures whatever follows "radian" and its punctuation, e.g. "hi radian:
     * open notes" gives "open notes".
     */
    private static final Pattern WAKE = Pattern.compile(
            "(?i)^(?:(?:hai|hi|hey|halo|selamat\\s+(?:pagi|siang|sore|malam))\\s+)?radian\\b[\\s,.:;!-]*(.*)$");

    /**
     * Group 1 is the finalizer word. It must end the text apart from trailing punctuation, and
     * start() falls on the whitespace before it.
     */
    private static final Pattern FINALIZER = Pattern.compile(
            "(?i)(?:^|\\s)(jawab|lakukan|buatkan)[\\s.!?,;:]*$");

    private static final long ARMED_MS = 15_000L;

    private final Activity activity;
    private final Callback callback;
    /**
     * Every delayed restart is posted here, and removeCallbacksAndMessages(null) drops all of them
     * at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeechRecognizer recognizer;
    private boolean enabled;
    private boolean listening;
    private boolean manualArmed;
    private boolean wakeArmed;
    /**
     * Gates every restart: beginRecognition and scheduleRestart do nothing while it is false.
     */
    private boolean restartWanted;
    /**
     * Wall-clock deadline for both armed flags; dispatch sets it to 0 so any later check finds it
     * expired.
     */
    private long armedUntil;
    /**
     * Last non-empty partial of the current session, used when the final results are empty.
     */
    private String lastPartial = "";

    public VoiceController(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Disabling clears all intent flags before stop so that no queued or in-flight callback can
     * restart recognition.
     */
    public void setEnabled(boolean active) {
        enabled = active;
        if (!active) {
            restartWanted = false;
            manualArmed = false;
            wakeArmed = false;
            stop(true);
        } else {
            resumeWake();
        }
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Acts as a toggle: while listening, a call cancels the session and returns to idle instead of
     * re-arming.
     */
    public void startCapture() {
        if (!enabled) return;
        if (listening) {
            restartWanted = false;
            stop(true);
            callback.onVoiceState("idle", "SIAP · PANGGIL RADIAN");
            return;
        }
        manualArmed = true;
        wakeArmed = false;
        armedUntil = System.currentTimeMillis() + ARMED_MS;
        restartWanted = true;
        beginRecognition();
    }

    /**
     * Clears pending restarts before posting a new one 180 ms later. A wake window that has not
     * expired yet survives the call.
     */
    public void resumeWake() {
        if (!enabled) return;
        handler.removeCallbacksAndMessages(null);
        restartWanted = true;
        manualArmed = false;
        if (System.currentTimeMillis() > armedUntil) wakeArmed = false;
        if (!listening) handler.postDelayed(this::beginRecognition, 180);
    }

    public void pauseCapture() {
        restartWanted = false;
        stop(true);
    }

    /**
     * Has a side effect: once the deadline passes, both flags are cleared, so later reads of
     * manualArmed in the same flow see false.
     */
    private boolean armed() {
        if (System.currentTimeMillis() > armedUntil) {
            manualArmed = false;
            wakeArmed = false;
        }
        return manualArmed || wakeArmed;
    }

    /**
     * A fresh recognizer is built on every attempt; the previous one is destroyed first.
     */
    private void beginRecognition() {
        if (!enabled || !restartWanted || listening) return;
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            callback.onVoiceError("Pengenalan suara Android tidak tersedia.");
            restartWanted = false;
            return;
        }
        destroyRecognizer();
        lastPartial = "";
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                listening = true;
                callback.onVoiceState("listening", armed() ? "MENDENGARKAN" : "SIAP · PANGGIL RADIAN");
            }

            @Override
            public void onBeginningOfSpeech() {
                callback.onVoiceState("listening", "MENDENGARKAN");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                // Cleared here because results or an error arrive after speech ends.
                listening = false;
                callback.onVoiceState("listening", "MEMAHAMI UCAPAN…");
            }

            @Override
            public void onError(int error) {
                listening = false;
                // Errors arriving after pauseCapture, dispatch or disabling are swallowed without
                // restarting.
                if (!enabled || !restartWanted) return;
                // No match, timeout and busy are treated as routine silence and retried quickly,
                // with 800 ms for a busy recognizer and 450 ms otherwise. Other errors are
                // reported and retried after 900 ms.
                if (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    callback.onVoiceState("idle", armed() ? "MENDENGARKAN" : "SIAP · PANGGIL RADIAN");
                    scheduleRestart(error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 800 : 450);
                } else {
                    callback.onVoiceError(errorLabel(error));
                    scheduleRestart(900);
                }
            }

            @Override
            public void onResults(Bundle results) {
                listening = false;
                ArrayList<String> items = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String best = items != null && !items.isEmpty() ? clean(items.get(0)) : "";
                // For example, when the final list is empty but a partial "radian" was seen, the
                // partial is still handled.
                if (best.isEmpty()) best = lastPartial;
                handleFinalText(best);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> items = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (items == null || items.isEmpty()) return;
                String partial = clean(items.get(0));
                if (partial.isEmpty()) return;
                lastPartial = partial;
                // Partials are echoed only while armed or when they already start like a wake
                // phrase, so unrelated speech stays hidden.
                if (armed() || WAKE.matcher(partial).find()) callback.onTranscript(partial);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "id-ID");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1200L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 900L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1400L);
        intent.putExtra("calling_package", activity.getPackageName());
        try {
            recognizer.startListening(intent);
        } catch (Exception error) {
            listening = false;
            callback.onVoiceError("Mikrofon belum dapat dimulai: " + safe(error.getMessage()));
            scheduleRestart(900);
        }
    }

    /**
     * The wake phrase is tested before the armed state, so "radian ..." always dispatches with
     * source "radian", even inside a tap window.
     */
    private void handleFinalText(String text) {
        String cleaned = clean(text);
        if (cleaned.isEmpty()) {
            scheduleRestart(350);
            return;
        }
        Matcher wake = WAKE.matcher(cleaned);
        if (wake.find()) {
            String command = clean(wake.group(1));
            if (command.isEmpty()) {
                // A bare wake phrase arms the window and restarts quickly so that the next
                // utterance is taken as the command.
                wakeArmed = true;
                manualArmed = false;
                armedUntil = System.currentTimeMillis() + ARMED_MS;
                callback.onTranscript("Radian");
                callback.onVoiceState("idle", "YA, BAYU · SILAKAN");
                scheduleRestart(220);
            } else {
                dispatch(command, "radian");
            }
            return;
        }
        if (armed()) {
            // manualArmed is read after armed() has checked the deadline.
            dispatch(cleaned, manualArmed ? "tap" : "radian");
            return;
        }
        Matcher finalizer = FINALIZER.matcher(cleaned);
        if (finalizer.find()) {
            // For "open notes jawab." the command is "open notes" and the source is "jawab". For a
            // lone "jawab" the command becomes the finalizer word itself.
            String command = clean(cleaned.substring(0, finalizer.start()));
            dispatch(command.isEmpty() ? finalizer.group(1).toLowerCase(Locale.ROOT) : command,
                    finalizer.group(1).toLowerCase(Locale.ROOT));
            return;
        }
        callback.onVoiceState("idle", "SIAP · PANGGIL RADIAN");
        scheduleRestart(300);
    }

    private void dispatch(String command, String source) {
        command = clean(command);
        // Empty commands only restart; restartWanted is still true at this point.
        if (command.isEmpty()) {
            scheduleRestart(300);
            return;
        }
        // Disarms fully before notifying, so the loop stays stopped while the command is
        // processed.
        restartWanted = false;
        manualArmed = false;
        wakeArmed = false;
        armedUntil = 0;
        callback.onTranscript(command);
        callback.onVoiceState("processing", "MEMPROSES");
        callback.onCommandReady(command, source);
        destroyRecognizer();
    }

    /**
     * Replaces any pending restart, so at most one restart is ever queued.
     */
    private void scheduleRestart(long delay) {
        if (!enabled || !restartWanted) return;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::beginRecognition, delay);
    }

    /**
     * immediate cancels the session, otherwise recognition is stopped; either way the recognizer
     * is then destroyed, and exceptions from the call are ignored.
     */
    public void stop(boolean immediate) {
        handler.removeCallbacksAndMessages(null);
        listening = false;
        if (recognizer != null) {
            try {
                if (immediate) recognizer.cancel();
                else recognizer.stopListening();
            } catch (Exception ignored) {
            }
        }
        destroyRecognizer();
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        listening = false;
    }

    /**
     * Disables and stops. A later setEnabled(true) can start the loop again.
     */
    public void destroy() {
        enabled = false;
        restartWanted = false;
        stop(true);
    }

    /**
     * Collapses whitespace runs to single spaces and trims; null becomes "".
     */
    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Maps recognizer error codes to user-facing messages. Unknown codes include the raw number.
     */
    private static String errorLabel(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Gangguan audio.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Izin mikrofon belum aktif.";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Jaringan voice bermasalah.";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Jaringan voice terlalu lambat.";
            case SpeechRecognizer.ERROR_SERVER:
                return "Layanan voice Android bermasalah.";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Pengenalan suara dihentikan.";
            default:
                return "Voice belum dapat mendengar dengan stabil (" + error + ").";
        }
    }
}
