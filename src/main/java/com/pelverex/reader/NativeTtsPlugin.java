package com.pelverex.reader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Locale;

// Native on-device TTS for Android, backed by android.speech.tts.TextToSpeech.
//
// This class handles:
//   • engine init with fallback to the other installed engines
//   • availability query (engine name, EN/ZH usability)
//   • speak (rate/pitch, per-call utteranceId) with onStart / onDone / onError / onStop
//     reporting, and stop()
@CapacitorPlugin(name = "NativeTts")
public class NativeTtsPlugin extends Plugin {

    private static final int MAX_TEXT_LEN = 600;        // speak() clips text to this length
    private static final int INIT_TIMEOUT_MS = 4000;    // 4s engine-init timeout
    private static final int START_TIMEOUT_MS = 4000;    // 4s no-onStart fallback

    public interface ReadyCallback {
        void onReady(TextToSpeech tts);
        void onFailed(String reason);
    }
    // utteranceId source. Static, so it is not reset when the plugin instance is recreated.
    private static long utteranceSeq = 0L;

    private TextToSpeech tts;
    // Engine-init sequence number. Every restart (initEngine) bumps this; only the
    // init listener / timeout whose seq still matches this value may finish or fail the init.
    private int initSeq = 0;
    private boolean ready = false;
    private final java.util.List<ReadyCallback> pending = new java.util.ArrayList<>();
    private boolean initInFlight = false;    // init lock: only one init in flight at a time
    private String engineLabel = null;
    // Package names of the fallback engines to try after the default engine failed (see tryNextEngine).
    private java.util.List<String> engineCandidates = null;
    private int candidateIdx = 0;
    // utteranceIds whose done/error/stop result is reported through the "ttsUtterance" event
    // (speak calls with notifyDone=true).
    private final java.util.Set<String> notifyIds = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    // One main-thread handler for main-only work (TTS calls / timeouts / notifyListeners).
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Stop reading + release the engine; clear the reference first.
        final TextToSpeech t = tts;
        // The field is cleared first so that later stop() or speak paths see no engine instead of
        // one that is shutting down.
        tts = null;
        ready = false;
        if (t != null) {
            try { t.stop(); t.shutdown(); } catch (Throwable ignored) {}
        }
    }

    // ── init ──
    // Serialized engine-init queue used by isAvailable and speak. Rules:
    //  • already ready -> run the callback immediately;
    //  • init in flight -> queue the caller, don't start a second init;
    //  • otherwise start a single init; flushPending runs all waiters' callbacks once ready (or failed).
    private void ensureTts(final ReadyCallback cb) {
        // This fast path skips the lock; every other case goes through the pending queue.
        if (ready && tts != null) { cb.onReady(tts); return; }
        boolean startInit = false;
        synchronized (pending) {
            pending.add(cb);
            if (!initInFlight) { initInFlight = true; startInit = true; }
            // A new init session starts from the default engine with a fresh candidate list.
            if (startInit) { engineCandidates = null; candidateIdx = 0; }
        }
        if (startInit) initEngine(null);
    }

    // engineId null = init the system default engine; engineId non-null = init that engine.
    // initSeq advances on every restart so stale callbacks don't interfere.
    private void initEngine(final String engineId) {
        // The seq is bumped on the caller's thread before posting, so a pending timeout or
        // listener from the previous attempt already fails its seq check.
        final int seq = ++initSeq;
        runOnMain(new Runnable() { @Override public void run() {
            // The previous engine is shut down and cleared before the new one is built, so only
            // one instance exists at a time.
            final TextToSpeech t0 = tts; tts = null; ready = false;
            if (t0 != null) { try { t0.stop(); t0.shutdown(); } catch (Throwable ignored) {} }
            TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (seq != initSeq) return; // stale callback (already shut down / switched engine)
                    // The tts field is assigned only after the constructor returns, so a callback
                    // that arrives before then sees null and is treated as a failed init.
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        ready = true;
                        // A fallback engine is named by engineId; the default one by getDefaultEngine,
                        // and by null if that throws.
                        try { engineLabel = engineId != null ? engineId : tts.getDefaultEngine(); } catch (Throwable e) { engineLabel = engineId; }
                        flushPending(true, null);
                    } else {
                        // Init failed → try the next candidate engine, or fail all waiters.
                        tryNextEngine(engineId, "tts-init-error:" + status);
                    }
                }
            };
            try {
                tts = engineId == null ? new TextToSpeech(getContext(), listener)
                                       : new TextToSpeech(getContext(), listener, engineId);
            } catch (Throwable e) {
                // A newer initEngine may already own the session, so a stale throw must not
                // advance the candidates.
                if (seq != initSeq) return;
                tryNextEngine(engineId, "tts-init-throw");
                return;
            }
            // An engine may never call back; after the timeout without a successful init,
            // move on to the next engine (or fail all waiters).
            mainHandler.postDelayed(new Runnable() { @Override public void run() {
                // This fires only if no newer attempt has started and this one never became ready.
                if (seq == initSeq && !ready) tryNextEngine(engineId, "tts-init-timeout");
            } }, INIT_TIMEOUT_MS);
        } });
    }

    private void flushPending(boolean ok, String reason) {
        java.util.List<ReadyCallback> copy;
        // Snapshot and clear the list under the lock, then run the callbacks outside it. A
        // callback that calls ensureTts then queues a fresh waiter, or starts a new init, instead
        // of changing the list being iterated.
        synchronized (pending) { copy = new java.util.ArrayList<>(pending); pending.clear(); initInFlight = false; }
        for (ReadyCallback c : copy) { if (ok) c.onReady(tts); else c.onFailed(reason); }
    }

    private boolean langUsable(TextToSpeech t, Locale loc) {
        // setLanguage returns 0, 1 or 2 when the language is available, and a negative value for
        // missing data or unsupported, so >= LANG_AVAILABLE means usable. The call also switches
        // the engine's language as a side effect.
        try { return t.setLanguage(loc) >= TextToSpeech.LANG_AVAILABLE; }
        catch (Throwable e) { return false; }
    }

    // Map a lang tag to a Locale: zh* → SIMPLIFIED_CHINESE, tags containing "gb" → UK,
    // anything else (or null) → US.
    private Locale localeOf(String tag) {
        if (tag == null) return Locale.US;
        String lower = tag.toLowerCase(Locale.ROOT);
        if (lower.startsWith("zh")) return Locale.SIMPLIFIED_CHINESE;
        // The match is on "gb" anywhere in the tag, so "en-GB" and "en-gb" both map to UK.
        if (lower.contains("gb")) return Locale.UK;
        return Locale.US;
    }

    // Dispatch ONE utteranceId's done/error/stop result to JS.
    // The id is removed from notifyIds first, so done/error/stop cannot fire twice
    // for one id — and an id not in the set yields no notification at all.
    private void notifyUtterance(final String id, final String event, final boolean interrupted) {
        boolean removed;
        synchronized (notifyIds) {
            // Check and remove happen in one step, so concurrent callbacks for the same id notify
            // at most once.
            removed = notifyIds.remove(id);
        }
        if (!removed) return;
        runOnMain(new Runnable() { @Override public void run() {
            JSObject r = new JSObject();
            r.put("utteranceId", id);
            r.put("event", event);
            r.put("interrupted", interrupted);
            notifyListeners("ttsUtterance", r);
        } });
    }

    // isAvailable: resolve availability, the engine name and whether EN / ZH are usable.
    // No usable engine or init failure → available=false + reason; never rejects.
    @PluginMethod
    public void isAvailable(final PluginCall call) {
        ensureTts(new ReadyCallback() {
            @Override public void onReady(TextToSpeech t) {
                JSObject r = new JSObject();
                r.put("available", true);
                r.put("engine", engineLabel == null ? "" : engineLabel);
                // These checks call setLanguage, so after isAvailable the engine is left on
                // SIMPLIFIED_CHINESE when it has that language.
                r.put("hasEn", langUsable(t, Locale.US) || langUsable(t, Locale.UK));
                r.put("hasZh", langUsable(t, Locale.SIMPLIFIED_CHINESE));
                call.resolve(r);
            }
            @Override public void onFailed(String reason) {
                JSObject r = new JSObject();
                r.put("available", false);
                r.put("engine", "");
                r.put("hasEn", false);
                r.put("hasZh", false);
                r.put("reason", reason);
                call.resolve(r);
            }
        });
    }

    // openSettings: open the system TTS settings page.
    //   • try com.android.settings.TTS_SETTINGS first;
    //   • if that fails, fall back to ACCESSIBILITY_SETTINGS;
    //   • if even that fails, reject with "open-settings-failed".
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
            return;
        } catch (Throwable ignored) {}
        try {
            Intent fallback = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
            call.resolve();
        } catch (Throwable t) {
            call.reject("open-settings-failed");
        }
    }

    // ── speak(text, lang, rate, pitch, notifyDone) ──
    // notifyDone=true → the utterance's done/error/stop result is dispatched as a
    // "ttsUtterance" event; notifyDone=false → just speak, no subscription.
    //
    // The call resolves started=true only from onStart(utteranceId); otherwise it resolves
    // started=false with a reason (lang-missing, tts-error, speak-return:<code>, start-timeout).
    // Engine setup and speak() run on the main thread.
    @PluginMethod
    public void speak(final PluginCall call) {
        final String text = call.getString("text", null);
        if (text == null || text.trim().isEmpty()) { call.reject("text is required"); return; }
        // Text is clipped by length, for example a 750-character text is spoken as its first 600
        // characters.
        final String clipped = text.length() > MAX_TEXT_LEN ? text.substring(0, MAX_TEXT_LEN) : text;
        final String lang = call.getString("lang", "en-US");
        final Float rate = call.getFloat("rate");
        final Float pitch = call.getFloat("pitch");
        final float spd = rate == null ? 1.0f : rate;
        final float pit = pitch == null ? 1.0f : pitch;
        // The id has the form "u" + sequence + "-" + current millis, for example "u3-" followed by
        // the millis of the third call.
        final String utteranceId = "u" + (++utteranceSeq) + "-" + System.currentTimeMillis();
        Object nd = call.getData().opt("notifyDone");
        // Only a JSON boolean true enables notifications. A string "true" or the number 1 leaves
        // them off.
        final boolean notifyDone = nd != null && (nd instanceof Boolean) && (Boolean) nd;
        ensureTts(new ReadyCallback() {
            @Override public void onReady(final TextToSpeech t) {
                // Language not usable on this engine → resolve started=false right away.
                if (!langUsable(t, localeOf(lang))) {
                    JSObject r = new JSObject();
                    r.put("started", false); r.put("reason", "lang-missing"); r.put("utteranceId", utteranceId);
                    call.resolve(r);
                    return;
                }
                // Register for the done/error/stop notification before speaking.
                if (notifyDone) notifyIds.add(utteranceId);
                // single-settle guard: the call is resolved only once (onStart, onError,
                // a failed speak() or the start timeout).
                final java.util.concurrent.atomic.AtomicBoolean settled = new java.util.concurrent.atomic.AtomicBoolean(false);
                runOnMain(new Runnable() { @Override public void run() {
                    try { t.setSpeechRate(spd); t.setPitch(pit); } catch (Throwable ignored) {}
                    // The listener is replaced on every speak, but onDone, onError and onStop
                    // report any id. Ids registered by earlier speak calls are still reported
                    // through this newer listener; only onStart is limited to this call's id.
                    try { t.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {
                            if (!utteranceId.equals(id)) return;
                            if (settled.compareAndSet(false, true)) {
                                JSObject r = new JSObject(); r.put("started", true); r.put("utteranceId", utteranceId);
                                call.resolve(r);
                            }
                        }
                        @Override public void onDone(String id) {
                            notifyUtterance(id, "done", false);
                        }
                        @Override public void onError(String id) {
                            if (utteranceId.equals(id) && settled.compareAndSet(false, true)) {
                                JSObject r = new JSObject(); r.put("started", false); r.put("reason", "tts-error"); r.put("utteranceId", utteranceId);
                                call.resolve(r);
                            }
                            notifyUtterance(id, "error", false);
                        }
                        @Override public void onStop(String id, boolean interrupted) {
                            notifyUtterance(id, "stop", interrupted);
                        }
                        @Override public void onBeginSynthesis(String id, int a, int b, int c) {}
                        @Override public void onAudioAvailable(String id, byte[] data) {}
                        @Override public void onRangeStart(String id, int start, int end, int frame) {}
                    }); } catch (Throwable ignored) {}
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    // TextToSpeech.ERROR is -1, so a speak() that throws resolves with reason
                    // "speak-return:-1".
                    int code = TextToSpeech.ERROR;
                    // QUEUE_FLUSH drops whatever is playing or queued. A flushed utterance that
                    // was registered with notifyDone gets its "stop" event through the listener
                    // set just above.
                    try { code = t.speak(clipped, TextToSpeech.QUEUE_FLUSH, params); } catch (Throwable ignored) {}
                    if (code != TextToSpeech.SUCCESS && settled.compareAndSet(false, true)) {
                        JSObject r = new JSObject(); r.put("started", false); r.put("reason", "speak-return:" + code);
                        call.resolve(r);
                    }
                } });
                // No onStart within the timeout → resolve started=false; never hang here.
                mainHandler.postDelayed(new Runnable() { @Override public void run() {
                    if (settled.compareAndSet(false, true)) {
                        JSObject r = new JSObject(); r.put("started", false); r.put("reason", "start-timeout"); r.put("utteranceId", utteranceId);
                        call.resolve(r);
                    }
                } }, START_TIMEOUT_MS);
            }
            // An init failure rejects speak, while isAvailable resolves with available=false
            // instead.
            @Override public void onFailed(String reason) { call.reject(reason); }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // No engine → nothing to stop; never forces a re-init.
        final TextToSpeech t = tts;
        if (t == null) { call.resolve(); return; }
        // When called off the main thread, the call resolves before the stop actually runs.
        runOnMain(new Runnable() { @Override public void run() { try { t.stop(); } catch (Throwable ignored) {} } });
        call.resolve();
    }

    // ── main-thread helpers ──
    private void runOnMain(Runnable r) {
        // On the main thread the work runs inline, keeping its effects ordered before the caller's
        // next statement.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    // Init failed (error/throw/timeout) → advance through the candidate engines: all
    // installed engines except the default one and excludeId (the engine that just failed),
    // queried once per init session. All candidates failed → flushPending(fail).
    private void tryNextEngine(String excludeId, String reason) {
        // The list is built once per init session, from whichever engine instance is current.
        // ensureTts resets it to null when a new session starts.
        if (engineCandidates == null) {
            java.util.ArrayList<String> list = new java.util.ArrayList<>();
            try {
                final TextToSpeech t = tts;
                if (t != null) {
                    String defaultEngine = null;
                    try { defaultEngine = t.getDefaultEngine(); } catch (Throwable dt) {}
                    java.util.List<TextToSpeech.EngineInfo> engines = t.getEngines();
                    for (TextToSpeech.EngineInfo e : engines) {
                        if (e == null || e.name == null) continue;
                        // The default engine is skipped because every session tries it first.
                        if (defaultEngine != null && e.name.equals(defaultEngine)) continue;
                        if (excludeId != null && e.name.equals(excludeId)) continue;
                        list.add(e.name);
                    }
                }
            } catch (Throwable ignored) {}
            engineCandidates = list;
            candidateIdx = 0;
        }
        // With default engine A failing and engines B and C installed, the candidates are [B, C].
        // If B and C both fail, all waiters get C's failure reason.
        if (candidateIdx < engineCandidates.size()) {
            String next = engineCandidates.get(candidateIdx++);
            initEngine(next);
        } else {
            flushPending(false, reason);
        }
    }
}
