/*
 * Hosts the Logical Radian UI in one WebView and a hidden backend web app in a second WebView, and
 * connects both to native storage, voice control and the app.radian.session companion app. The UI
 * page calls native code through LogicalBridge. Backend RPCs are queued as JSON packets that the
 * backend page pulls through RadianBackendRpc and answers through RadianBackendCallback, and
 * results are pushed back into the UI with evaluateJavascript. Session events from the companion
 * app arrive through SessionEventReceiver into a JSON inbox in shared preferences, which the
 * backend page reads and updates through RadianSync. Bridge methods run on WebView background
 * threads, so shared flags are volatile and the queue and inbox are guarded by locks.
 */
package app.radian.logical;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements VoiceController.Callback so that voice commands, transcripts, errors and state
 * changes are forwarded into the UI page.
 */
public final class MainActivity extends Activity implements VoiceController.Callback {
  private static final String APP_VERSION = "0.9.33";

  private static final String BACKEND_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";
  /**
   * 360,000 + 30,000 = 390,000 ms, or 6.5 minutes, is how long a queued RPC may wait before the UI
   * receives a failure for it.
   */
  private static final long BACKEND_RPC_TIMEOUT_MS = 360_000L + 30_000L;
  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms, so automatic question bank syncs run at most once every
   * six hours; manual syncs ignore this limit.
   */
  private static final long QUESTION_BANK_AUTO_SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L;
  /**
   * Preference key for the time of the last sync; it is written only when the sync result reports
   * success.
   */
  private static final String QUESTION_BANK_LAST_AUTO_SYNC_AT = "QUESTION_BANK_LAST_AUTO_SYNC_AT";
  /**
   * Request codes that onRequestPermissionsResult and onActivityResult use to tell the microphone,
   * export and import results apart.
   */
  private static final int REQ_MIC = 401;
  private static final int REQ_QB_EXPORT = 402;
  private static final int REQ_QB_IMPORT = 403;
  /**
   * 5 × 1024 × 1024 = 5,242,880 characters; this caps both exported text and imported file text,
   * counted in chars rather than bytes.
   */
  private static final int MAX_QB_IMPORT_CHARS = 5 * 1024 * 1024;
  /**
   * Backend method names must have identifier form, e.g. foo_1 passes but foo.bar or 1foo fail,
   * and this is checked before any packet is built.
   */
  private static final Pattern SAFE_METHOD = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

  /**
   * One preferences file holds the auto-sync time, the session inbox, the last session pack and
   * the one-time flag; the static helpers and the receiver open it through a context, without this
   * activity.
   */
  private static final String SYNC_PREFS = "RADIAN_LOGICAL_SYNC_V1";
  private static final String SESSION_INBOX = "SESSION_INBOX";
  private static final String LAST_RADIAN_PACK = "LAST_RADIAN_PACK";
  private static final String LEGACY_BYPASS_099_DONE = "LEGACY_BYPASS_099_DONE";

  private FrameLayout root;
  private WebView uiWebView;
  private WebView backendWebView;
  private VoiceController voice;
  private LocalDataStore localDataStore;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * voiceEnabled changes only on the main thread, but bridge threads read it through
   * isVoiceEnabled; pendingVoiceEnable remembers an enable request while the microphone permission
   * dialog is open.
   */
  private boolean voiceEnabled = false;
  private boolean pendingVoiceEnable = false;
  /**
   * Set by the backend page's ready callback and cleared whenever a backend page starts loading;
   * callBackend refuses RPCs while it is false.
   */
  private volatile boolean backendReady = false;
  /**
   * FIFO of serialized RPC packets, used only through the synchronized helpers, because the UI
   * thread adds to it and the backend bridge thread removes from it.
   */
  private final ArrayDeque<String> backendRpcQueue = new ArrayDeque<>();
  /**
   * Ids of RPCs still waiting for an answer; onResult and the timeout both remove the id, and the
   * timeout reports a failure only if it was the one that removed it.
   */
  private final Set<String> pendingRpcIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * backendReloadAttempts counts automatic retries since the last ready signal;
   * backendLoadGeneration lets a pending watchdog tell whether its own load is still the current
   * one.
   */
  private int backendReloadAttempts = 0;
  private int backendLoadGeneration = 0;
  /**
   * One-shot values polled and cleared by the backend page through BackendRpcBridge: a sync kick,
   * and optionally a single event id to target.
   */
  private volatile boolean backendSyncKick = false;
  private volatile String backendSyncTargetEventId = "";
  private volatile boolean pendingRadianSyncRequest = false;
  /**
   * Prevents overlapping question bank syncs; lastQuestionBankSyncJson keeps the last result so
   * the UI can poll it.
   */
  private volatile boolean questionBankSyncRunning = false;
  private volatile String lastQuestionBankSyncJson = "";
  /**
   * Holds the export text and file name from the moment the document picker is launched until
   * onActivityResult writes the chosen file.
   */
  private volatile String pendingQuestionFactoryExportText = "";
  private volatile String pendingQuestionFactoryExportName = "";

  /**
   * Order matters here: the store and its seed exist before the page can call the bridge, the
   * intent flag is captured before the page loads so that onPageFinished can deliver it, and
   * buildUi creates both WebViews before they are configured and loaded.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(Color.rgb(8, 7, 12));
    getWindow().setNavigationBarColor(Color.rgb(8, 7, 12));
    voice = new VoiceController(this, this);
    localDataStore = new LocalDataStore(this);
    localDataStore.ensureSeedJson();
    captureRadianSyncRequest(getIntent());
    bypassLegacyPendingOnce();
    buildUi();
    configureUiWebView();
    configureBackendWebView();
    uiWebView.loadUrl("file:///android_asset/logical/index.html");
    loadBackendRuntime();
    // This is an automatic sync, so it returns at once if the last successful sync was less than
    // six hours ago.
    startQuestionBankSync(false);
  }

  /**
   * Starts a background sync unless one is already running; automatic calls are also skipped
   * within six hours of the last success, e.g. a stored time two hours old means nothing runs.
   */
  private void startQuestionBankSync(boolean manual) {
    if (localDataStore == null || questionBankSyncRunning) return;
    if (!manual && System.currentTimeMillis() - getSharedPreferences(SYNC_PREFS, MODE_PRIVATE)
      .getLong(QUESTION_BANK_LAST_AUTO_SYNC_AT, 0L) < QUESTION_BANK_AUTO_SYNC_INTERVAL_MS) return;
    questionBankSyncRunning = true;
    new Thread(() -> {
      String result = QuestionBankRemoteSync.sync(localDataStore, manual);
      // A null result becomes an empty string, which the status getter and the UI notifier treat
      // as having no result.
      lastQuestionBankSyncJson = result == null ? "" : result;
      try {
        // Only a JSON result with success set to true moves the auto-sync clock forward, so a
        // failed or unparsable result leaves the next onResume free to retry.
        if (new JSONObject(lastQuestionBankSyncJson).optBoolean("success", false)) {
          getSharedPreferences(SYNC_PREFS, MODE_PRIVATE).edit()
            .putLong(QUESTION_BANK_LAST_AUTO_SYNC_AT, System.currentTimeMillis()).apply();
        }
      } catch (Exception ignored) { }
      // The running flag is cleared before the UI is told, so a UI reaction to the event can start
      // another sync.
      questionBankSyncRunning = false;
      handler.post(this::notifyQuestionBankSyncToUi);
    }, manual ? "RadianQuestionBankManualSync" : "RadianQuestionBankAutoSync").start();
  }

  private void notifyQuestionBankSyncToUi() {
    if (uiWebView == null) return;
    // quote turns the JSON text into a JavaScript string literal that the page then parses; an
    // empty result is replaced by a failure object so the event still fires.
    String safeJson = JSONObject.quote(lastQuestionBankSyncJson == null || lastQuestionBankSyncJson.trim().isEmpty()
      ? "{\"success\":false,\"synced\":false}" : lastQuestionBankSyncJson);
    // On success the shared bank is reloaded and scoring is refreshed after it, and the bank UI
    // reloads; the radian-question-bank-sync event carries the result in every case.
    final String js = "(function(){var d={};try{d=JSON.parse(" + safeJson + ");}catch(e){};"
      + "if(d.success&&window.RadianSharedQuestionBank&&RadianSharedQuestionBank.reload){"
      + "Promise.resolve(RadianSharedQuestionBank.reload()).then(function(){"
      + "if(window.LogicalRadianScoring&&LogicalRadianScoring.refresh)LogicalRadianScoring.refresh();"
      + "});}"
      + "if(d.success&&window.RadianQuestionBankUi&&RadianQuestionBankUi.load)RadianQuestionBankUi.load();"
      + "try{window.dispatchEvent(new CustomEvent('radian-question-bank-sync',{detail:d}));}catch(e){}"
      + "})();";
    uiWebView.evaluateJavascript(js, null);
  }

  /**
   * Both WebViews share one FrameLayout; the UI view fills it, and the backend view is added after
   * it, on top, at 1x1 px.
   */
  private void buildUi() {
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(8, 7, 12));
    setContentView(root);
    uiWebView = new WebView(this);
    uiWebView.setBackgroundColor(Color.rgb(8, 7, 12));
    root.addView(uiWebView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));

    backendWebView = new WebView(this);
    // The backend view stays VISIBLE but fully transparent, tiny and unfocusable, so it is
    // attached to the window yet shows nothing and takes no clicks or focus.
    backendWebView.setVisibility(View.VISIBLE);
    backendWebView.setAlpha(0.0f);
    backendWebView.setClickable(false);
    backendWebView.setFocusable(false);
    backendWebView.setFocusableInTouchMode(false);
    root.addView(backendWebView, new FrameLayout.LayoutParams(1, 1));
  }

  /**
   * The UI page is a local asset; it runs with JavaScript, DOM storage and file access enabled,
   * and receives the LogicalBridge object.
   */
  private void configureUiWebView() {
    WebSettings s = uiWebView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    uiWebView.addJavascriptInterface(new UiBridge(), "LogicalBridge");
    uiWebView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // file: URLs load inside the WebView; every other navigation is cancelled here and handed
        // to openExternal, which opens only http and https and silently drops the rest.
        if ("file".equalsIgnoreCase(uri.getScheme())) return false;
        openExternal(uri.toString());
        return true;
      }
      // Every page load starts with fresh JavaScript state, so backend readiness, voice state and
      // any waiting sync request are pushed again after each load.
      @Override public void onPageFinished(WebView view, String url) {
        pushBackendState();
        pushVoiceState("idle", voiceEnabled ? "SIAP · PANGGIL RADIAN" : "VOICE OFF");
        deliverRadianSyncRequest();
      }
    });
  }

  /**
   * Methods exposed to the UI page as LogicalBridge. They run on a WebView background thread, so
   * anything that touches views or the backend is posted to the UI thread, while plain reads
   * return at once.
   */
  public final class UiBridge {
    @JavascriptInterface public String getAppVersion() { return APP_VERSION; }
    @JavascriptInterface public boolean isBackendReady() { return backendReady; }
    @JavascriptInterface public boolean isVoiceEnabled() { return voiceEnabled; }
    @JavascriptInterface public boolean isRadianInstalled() { return sessionInstalled(); }

    /**
     * The local-data methods pass straight through to LocalDataStore, and fall back to a failure
     * object or false if the store is not set.
     */
    @JavascriptInterface public String ensureLocalDataSeed() {
      if (localDataStore == null) return "{\"success\":false}";
      return localDataStore.ensureSeedJson();
    }

    @JavascriptInterface public String getLocalDataInfoJson() {
      if (localDataStore == null) return "{\"success\":false}";
      return localDataStore.infoJson();
    }

    @JavascriptInterface public String readLocalDataText(String path) {
      if (localDataStore == null) return "{\"success\":false}";
      return localDataStore.readText(path);
    }

    @JavascriptInterface public boolean writeLocalDataText(String path, String content) {
      if (localDataStore == null) return false;
      return localDataStore.writeText(path, content);
    }

    @JavascriptInterface public String listLocalDataJson(String path) {
      if (localDataStore == null) return "{\"success\":false}";
      return localDataStore.listJson(path);
    }

    /**
     * Returns false while a sync is running; otherwise it starts a manual sync that ignores the
     * six-hour interval, and completion is signalled later through notifyQuestionBankSyncToUi.
     */
    @JavascriptInterface public boolean syncQuestionBankNow() {
      if (questionBankSyncRunning) return false;
      startQuestionBankSync(true);
      return true;
    }

    /**
     * Answers in this order of priority: an in-progress marker, then the last result from this
     * process, then the store's persisted remote status.
     */
    @JavascriptInterface public String getQuestionBankSyncStatusJson() {
      if (questionBankSyncRunning) return "{\"success\":true,\"syncing\":true}";
      if (lastQuestionBankSyncJson != null && !lastQuestionBankSyncJson.trim().isEmpty()) {
        return lastQuestionBankSyncJson;
      }
      if (localDataStore == null) return "{\"success\":false}";
      return localDataStore.remoteQuestionBankStatusJson();
    }

    /**
     * Returns true once the save picker is scheduled, not when the file is written; the outcome is
     * shown later as a toast.
     */
    @JavascriptInterface public boolean exportQuestionFactoryFile(String fileName, String content) {
      return MainActivity.this.exportQuestionFactoryFile(fileName, content);
    }

    @JavascriptInterface public void pickQuestionFactoryImport() {
      MainActivity.this.pickQuestionFactoryImport();
    }

    /**
     * The result comes back asynchronously through window.__logicalRpcResolve under the same id,
     * from the backend, from a validation error or from the timeout.
     */
    @JavascriptInterface public void rpc(final String id, final String method, final String argsJson) {
      runOnUiThread(() -> callBackend(id, method, argsJson));
    }

    @JavascriptInterface public void setVoiceEnabled(final boolean enabled) {
      runOnUiThread(() -> MainActivity.this.setVoiceEnabled(enabled));
    }

    @JavascriptInterface public void startVoiceCapture() {
      runOnUiThread(voice::startCapture);
    }

    @JavascriptInterface public void openRadian() {
      runOnUiThread(MainActivity.this::openRadian);
    }

    /**
     * Synchronous: returns true only when the session app's provider confirms it stored the pack
     * with a matching hash.
     */
    @JavascriptInterface public boolean sendSessionPack(final String pack) {
      return MainActivity.this.sendSessionPackInternal(pack);
    }
    @JavascriptInterface public boolean sendPreparationSnapshot(final String snapshot) { return sendPreparationSnapshotInternal(snapshot); }
    @JavascriptInterface public String getPreparationAckJson(final String snapshotId) { return LogicalSyncProvider.preparationAckJson(MainActivity.this, snapshotId); }

    @JavascriptInterface public String getPreparationSnapshotsJson() {
      return LogicalSyncProvider.preparationSnapshotsJson(MainActivity.this);
    }

    @JavascriptInterface public void openExternalUrl(final String url) {
      runOnUiThread(() -> MainActivity.this.openExternal(url));
    }

    /**
     * Builds a summary from the inbox. Any entry not marked PROCESSED, including one with no
     * status, counts as pending and gets a row; the last 20 entries of any status go to recent,
     * e.g. an inbox of 25 gives entries 5 to 24.
     */
    @JavascriptInterface public String getSyncSummaryJson() {
      JSONArray inbox = readSessionInbox(MainActivity.this);
      int pending = 0;
      int processed = 0;
      JSONArray pendingRows = new JSONArray();
      JSONArray recent = new JSONArray();
      for (int i = 0; i < inbox.length(); i++) {
        JSONObject obj = inbox.optJSONObject(i);
        if (obj == null) continue;
        String status = obj.optString("_logicalStatus", "PENDING_BRAIN").toUpperCase(Locale.ROOT);
        if ("PROCESSED".equals(status)) processed++; else {
          pending++;
          try {
            JSONObject session = obj.optJSONObject("session");
            JSONObject detail = obj.optJSONObject("_logicalDetail");
            // updatedAt uses the last status change time, then the receipt time, then 0; detail
            // fields are empty strings when no detail was recorded.
            pendingRows.put(new JSONObject()
              .put("eventId", obj.optString("eventId"))
              .put("status", status)
              .put("className", session == null ? "" : session.optString("className"))
              .put("date", session == null ? "" : session.optString("date"))
              .put("time", session == null ? "" : session.optString("time"))
              .put("updatedAt", obj.optLong("_logicalUpdatedAt", obj.optLong("_receivedAt", 0L)))
              .put("lastError", detail == null ? "" : detail.optString("lastError"))
              .put("lastErrorCode", detail == null ? "" : detail.optString("lastErrorCode"))
              .put("brainVersion", detail == null ? "" : detail.optString("brainVersion"))
              .put("runId", detail == null ? "" : detail.optString("runId"))
              .put("stage", detail == null ? "" : detail.optString("stage"))
              .put("attemptStartedAt", detail == null ? "" : detail.optString("attemptStartedAt"))
              .put("attemptFinishedAt", detail == null ? "" : detail.optString("attemptFinishedAt")));
          } catch (Exception ignored) { }
        }
      }
      // Recent takes the tail of the inbox, which storeSessionEvent keeps ordered with processed
      // entries first and the newest arrival last.
      int from = Math.max(0, inbox.length() - 20);
      for (int i = from; i < inbox.length(); i++) {
        JSONObject obj = inbox.optJSONObject(i);
        if (obj == null) continue;
        String status = obj.optString("_logicalStatus", "PENDING_BRAIN").toUpperCase(Locale.ROOT);
        try {
          JSONObject session = obj.optJSONObject("session");
          JSONObject detail = obj.optJSONObject("_logicalDetail");
          recent.put(new JSONObject()
            .put("eventId", obj.optString("eventId"))
            .put("status", status)
            .put("className", session == null ? "" : session.optString("className"))
            .put("date", session == null ? "" : session.optString("date"))
            .put("time", session == null ? "" : session.optString("time"))
            .put("updatedAt", obj.optLong("_logicalUpdatedAt", obj.optLong("_receivedAt", 0L)))
            .put("lastError", detail == null ? "" : detail.optString("lastError"))
            .put("lastErrorCode", detail == null ? "" : detail.optString("lastErrorCode"))
            .put("brainVersion", detail == null ? "" : detail.optString("brainVersion"))
            .put("runId", detail == null ? "" : detail.optString("runId"))
            .put("stage", detail == null ? "" : detail.optString("stage"))
            .put("attemptStartedAt", detail == null ? "" : detail.optString("attemptStartedAt"))
            .put("attemptFinishedAt", detail == null ? "" : detail.optString("attemptFinishedAt")));
        } catch (Exception ignored) { }
      }
      try {
        return new JSONObject()
          .put("pending", pending)
          .put("processed", processed)
          .put("total", inbox.length())
          .put("pendingRows", pendingRows)
          .put("recent", recent)
          .toString();
      } catch (Exception e) {
        return "{\"pending\":0,\"processed\":0,\"total\":0,\"pendingRows\":[],\"recent\":[]}";
      }
    }

    /**
     * Only raises the kick flag, which the backend page picks up on its next takeSyncKick poll;
     * nothing happens while the backend is not ready.
     */
    @JavascriptInterface public void processSyncNow() {
      if (backendReady) backendSyncKick = true;
    }

    /**
     * The target id is stored before the kick is raised, so a poll that sees the kick can also
     * read the id; a blank id or a backend that is not ready returns false.
     */
    @JavascriptInterface public boolean processSyncEvent(String eventId) {
      String clean = eventId == null ? "" : eventId.trim();
      if (!backendReady || clean.isEmpty()) return false;
      backendSyncTargetEventId = clean;
      backendSyncKick = true;
      return true;
    }
  }

  /**
   * Callbacks from the backend page, exposed as RadianBackendCallback and run on a WebView
   * background thread.
   */
  private final class BackendCallbackBridge {
    @JavascriptInterface public void onReady(boolean ready) {
      if (ready) {
        // A ready signal resets the retry count, so a later reload gets two fresh retries, and it
        // raises a sync kick.
        backendReady = true;
        backendReloadAttempts = 0;
        backendSyncKick = true;
      } else if (!backendReady) {
        // Readiness false tidak boleh menurunkan state yang sudah aktif.
        backendReady = false;
      }
      runOnUiThread(MainActivity.this::pushBackendState);
    }
    @JavascriptInterface public void onResult(String id, boolean success, String message) {
      final String resultId = id == null ? "" : id;
      // Removing the id here stops the pending timeout from reporting a failure for this request
      // later.
      pendingRpcIds.remove(resultId);
      runOnUiThread(() -> deliverRpc(resultId, success, message));
    }
  }


  /**
   * Loads the backend web app and arms a 12 s watchdog. If the backend is still not ready and no
   * newer load has started, it reloads up to twice, at about 12 s and 24 s, and after about 36 s
   * it only reports not ready.
   */
  private void loadBackendRuntime() {
    if (backendWebView == null) return;
    backendReady = false;
    pushBackendState();
    // Each load gets a new generation number, so the watchdogs of replaced loads do nothing.
    final int generation = ++backendLoadGeneration;
    // The query string tags the request for the backend and appends the current time, so every
    // load URL is different.
    String separator = BACKEND_URL.contains("?") ? "&" : "?";
    String url = BACKEND_URL
      + separator
      + "radian_app=logical_backend&native=1&clean_rpc=1&t="
      + System.currentTimeMillis();
    backendWebView.loadUrl(url);
    handler.postDelayed(() -> {
      if (generation == backendLoadGeneration && !backendReady && backendWebView != null) {
        if (backendReloadAttempts < 2) {
          backendReloadAttempts++;
          loadBackendRuntime();
        } else {
          pushBackendState();
        }
      }
    }, 12000L);
  }


  /**
   * Unlike the UI view, the backend view has no file access but accepts cookies, including
   * third-party ones, and exposes three bridges: callbacks, the RPC queue and the session inbox.
   */
  private void configureBackendWebView() {
    WebSettings s = backendWebView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(backendWebView, true);
    backendWebView.addJavascriptInterface(new BackendCallbackBridge(), "RadianBackendCallback");
    backendWebView.addJavascriptInterface(new BackendRpcBridge(), "RadianBackendRpc");
    backendWebView.addJavascriptInterface(new SyncBridge(), "RadianSync");
    // RadianBrain dipasang sebagai document-start frame script pada backend Apps Script.
    installBackendFrameRuntime();
    // Every new page drops readiness until it calls onReady(true), and the UI is told about this
    // at once.
    backendWebView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        backendReady = false;
        pushBackendState();
      }
    });
  }


  /**
   * Injects two raw scripts, joined by a newline, into every frame whose origin matches one of the
   * three rules, before that frame's own scripts run; without DOCUMENT_START_SCRIPT support
   * nothing is injected.
   */
  private void installBackendFrameRuntime() {
    if (backendWebView == null) return;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    String script = readRawText(R.raw.radian_backend_frame_bridge) + "\n"
      + readRawText(R.raw.radian_brain_worker);
    if (script == null || script.trim().isEmpty()) return;
    Set<String> rules = new HashSet<>();
    rules.add("https://script.google.com");
    rules.add("https://script.googleusercontent.com");
    rules.add("https://*.googleusercontent.com");
    // Registered during configuration, before loadBackendRuntime runs in onCreate, so the scripts
    // apply from the first backend load.
    WebViewCompat.addDocumentStartJavaScript(backendWebView, script, rules);
  }


  /**
   * Reads a raw resource line by line with the platform default charset and adds a newline after
   * each line; a read error returns whatever was read so far, possibly an empty string.
   */
  private String readRawText(int resId) {
    StringBuilder sb = new StringBuilder();
    try (InputStream in = getResources().openRawResource(resId);
      BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line).append('\n');
    } catch (Exception ignored) { }
    return sb.toString();
  }


  /**
   * Polled by the backend page as RadianBackendRpc; each take call consumes the value it returns.
   */
  public final class BackendRpcBridge {
    /**
     * Returns the oldest packet, or an empty string when the queue is empty.
     */
    @JavascriptInterface public String takeRequest() {
      return takeBackendRequest();
    }

    @JavascriptInterface public boolean hasPendingRequest() {
      return hasBackendRequest();
    }
    /**
     * Check-and-clear, so one kick answers one poll; kicks raised while one is still pending merge
     * into it.
     */
    @JavascriptInterface public boolean takeSyncKick() {
      if (!backendSyncKick) return false;
      backendSyncKick = false;
      return true;
    }

    /**
     * Returns and clears the target id; an empty string means no particular event.
     */
    @JavascriptInterface public String takeSyncTargetEventId() {
      String id = backendSyncTargetEventId == null ? "" : backendSyncTargetEventId.trim();
      backendSyncTargetEventId = "";
      return id;
    }
  }


  /**
   * Recomputes the flag from each intent, so an intent without the sync URI clears a request that
   * was not yet delivered; a parsing error leaves the flag unchanged.
   */
  private void captureRadianSyncRequest(Intent intent) {
    try {
      Uri uri = intent == null ? null : intent.getData();
      pendingRadianSyncRequest = uri != null
        && "radian-logical".equalsIgnoreCase(uri.getScheme())
        && "sync-radian".equalsIgnoreCase(uri.getHost());
    } catch (Exception ignored) { }
  }

  /**
   * Clears the flag before posting so the request reaches the page once; at startup it waits for
   * onPageFinished, and the window.LogicalApp guard makes it a no-op if the page has no handler.
   */
  private void deliverRadianSyncRequest() {
    if (!pendingRadianSyncRequest || uiWebView == null) return;
    pendingRadianSyncRequest = false;
    uiWebView.post(() -> uiWebView.evaluateJavascript(
      "window.LogicalApp&&window.LogicalApp.requestRadianSyncFromNative&&window.LogicalApp.requestRadianSyncFromNative();",
      null));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newer intent for the already running activity.
    setIntent(intent);
    captureRadianSyncRequest(intent);
    deliverRadianSyncRequest();
  }

  /**
   * Reads the volatile flag once, before posting, so the pushed value is the one seen at call
   * time; it can be called from any thread because it only posts to the view.
   */
  private void pushBackendState() {
    if (uiWebView == null) return;
    final boolean ready = backendReady;
    uiWebView.post(() -> uiWebView.evaluateJavascript(
      "window.LogicalApp&&window.LogicalApp.onBackendState(" + (ready ? "true" : "false") + ");", null));
  }

  /**
   * quote escapes both strings into JavaScript literals, and the enabled flag is read when the
   * script is built.
   */
  private void pushVoiceState(final String state, final String detail) {
    if (uiWebView == null) return;
    final String js = "window.LogicalApp&&window.LogicalApp.onVoiceState(" + JSONObject.quote(state == null ? "" : state)
      + "," + JSONObject.quote(detail == null ? "" : detail)
      + "," + (voiceEnabled ? "true" : "false") + ");";
    uiWebView.post(() -> uiWebView.evaluateJavascript(js, null));
  }

  private void pushTranscript(final String text) {
    if (uiWebView == null) return;
    final String js = "window.LogicalApp&&window.LogicalApp.onTranscript(" + JSONObject.quote(text == null ? "" : text) + ");";
    uiWebView.post(() -> uiWebView.evaluateJavascript(js, null));
  }

  private void submitVoiceToUi(final String command) {
    if (uiWebView == null) return;
    final String js = "window.LogicalApp&&window.LogicalApp.submitVoice(" + JSONObject.quote(command == null ? "" : command) + ");";
    uiWebView.post(() -> uiWebView.evaluateJavascript(js, null));
  }

  /**
   * Resolves the UI promise registered under id; a null message becomes an empty string.
   */
  private void deliverRpc(final String id, final boolean success, final String message) {
    if (uiWebView == null) return;
    final String js = "window.__logicalRpcResolve&&window.__logicalRpcResolve("
      + JSONObject.quote(id) + "," + (success ? "true" : "false") + "," + JSONObject.quote(message == null ? "" : message) + ");";
    uiWebView.post(() -> uiWebView.evaluateJavascript(js, null));
  }

  /**
   * Blank packets are dropped; the three queue methods share this activity's lock.
   */
  private synchronized void enqueueBackendRequest(String requestJson) {
    if (requestJson == null || requestJson.trim().isEmpty()) return;
    backendRpcQueue.addLast(requestJson);
  }

  private synchronized String takeBackendRequest() {
    String value = backendRpcQueue.pollFirst();
    return value == null ? "" : value;
  }

  private synchronized boolean hasBackendRequest() {
    return !backendRpcQueue.isEmpty();
  }

  /**
   * Checks run in a fixed order and each failure resolves the request at once: a missing id is
   * dropped silently because nothing can be resolved, then a bad method name, a backend that is
   * not ready, and args that are not a JSON array; missing args count as [].
   */
  private void callBackend(final String id, final String method, final String argsJson) {
    final String requestId = id == null ? "" : id.trim();
    if (requestId.isEmpty()) return;
    if (!SAFE_METHOD.matcher(method == null ? "" : method).matches()) {
      deliverRpc(requestId, false, "Metode backend tidak valid.");
      return;
    }
    if (!backendReady || backendWebView == null) {
      deliverRpc(requestId, false, "Backend Logical Radian sedang menghubungkan. Coba lagi sesaat.");
      return;
    }
    String cleanArgs = argsJson == null || argsJson.trim().isEmpty() ? "[]" : argsJson;
    JSONArray args;
    try {
      args = new JSONArray(cleanArgs);
    } catch (Exception e) {
      deliverRpc(requestId, false, "Argumen backend tidak valid.");
      return;
    }

    try {
      // Permintaan diantrikan dan diambil oleh backend WebView lewat RadianBackendRpc.
      JSONObject packet = new JSONObject();
      packet.put("id", requestId);
      packet.put("method", method);
      packet.put("args", args);
      // The id is registered before the packet is queued so that a fast onResult finds it; the
      // timeout fires a failure only if the id is still present after 390,000 ms.
      pendingRpcIds.add(requestId);
      enqueueBackendRequest(packet.toString());
      handler.postDelayed(() -> {
        if (pendingRpcIds.remove(requestId)) {
          deliverRpc(requestId, false, "Backend tidak mengembalikan hasil sebelum batas callback Apps Script.");
        }
      }, BACKEND_RPC_TIMEOUT_MS);
    } catch (Exception e) {
      pendingRpcIds.remove(requestId);
      deliverRpc(requestId, false, "Gagal membuat permintaan backend.");
    }
  }

  /**
   * Disabling takes effect at once; enabling needs RECORD_AUDIO, and without it the request is
   * parked in pendingVoiceEnable until onRequestPermissionsResult calls back here.
   */
  private void setVoiceEnabled(boolean enabled) {
    if (!enabled) {
      voiceEnabled = false;
      pendingVoiceEnable = false;
      voice.setEnabled(false);
      pushVoiceState("idle", "VOICE OFF");
      return;
    }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      pendingVoiceEnable = true;
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
      return;
    }
    voiceEnabled = true;
    voice.setEnabled(true);
    pushVoiceState("idle", "SIAP · PANGGIL RADIAN");
  }

  /**
   * Opens only http and https URLs in another app; other schemes, blank input and failures to
   * start an activity are ignored.
   */
  private void openExternal(String url) {
    try {
      Uri uri = Uri.parse(url == null ? "" : url.trim());
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if (!"https".equals(scheme) && !"http".equals(scheme)) return;
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    } catch (Exception ignored) { }
  }

  private void openRadian() {
    try {
      Intent launch = getPackageManager().getLaunchIntentForPackage("app.radian.session");
      if (launch != null) {
        startActivity(launch);
        return;
      }
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("radian-session://open")));
    } catch (Exception e) {
      Toast.makeText(this, "Radian belum terpasang.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Installed means the package manager knows app.radian.session; any exception from the lookup
   * counts as not installed.
   */
  private boolean sessionInstalled() {
    try {
      getPackageManager().getPackageInfo("app.radian.session", 0);
      return true;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Characters other than letters, digits, dot, underscore and dash become dashes, and .json is
   * appended if missing, e.g. "pack 1" becomes "pack-1.json"; empty or over-limit content is
   * refused before any picker opens.
   */
  private boolean exportQuestionFactoryFile(String preferredName, String content) {
    String name = (preferredName == null ? "radian-generation-pack.json" : preferredName.trim())
      .replaceAll("[^A-Za-z0-9._-]", "-");
    String text = content == null ? "" : content;
    if (text.isEmpty() || text.length() > MAX_QB_IMPORT_CHARS) return false;
    pendingQuestionFactoryExportName = name.endsWith(".json") ? name : name + ".json";
    pendingQuestionFactoryExportText = text;
    // The bridge thread returns immediately; the picker is launched on the UI thread, and the
    // pending fields are cleared if it cannot start.
    runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, pendingQuestionFactoryExportName);
        startActivityForResult(intent, REQ_QB_EXPORT);
      } catch (Exception e) {
        pendingQuestionFactoryExportName = "";
        pendingQuestionFactoryExportText = "";
        Toast.makeText(this, "Tidak dapat membuka penyimpanan file.", Toast.LENGTH_LONG).show();
      }
    });
    return true;
  }

  /**
   * The chosen file arrives in onActivityResult under REQ_QB_IMPORT.
   */
  private void pickQuestionFactoryImport() {
    runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        startActivityForResult(intent, REQ_QB_IMPORT);
      } catch (Exception e) {
        Toast.makeText(this, "Tidak dapat membuka pemilih file JSON.", Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Hands the whole file text to the bank UI as a quoted string; the page does the parsing.
   */
  private void deliverQuestionFactoryImport(String text) {
    if (uiWebView == null) return;
    final String payload = text == null ? "" : text;
    uiWebView.post(() -> uiWebView.evaluateJavascript(
      "window.RadianQuestionBankUi&&window.RadianQuestionBankUi.receiveImportText("
        + JSONObject.quote(payload) + ");", null));
  }

  /**
   * Hashes the UTF-8 bytes and writes each of the 32 digest bytes as two lowercase hex digits,
   * giving 64 chars; null is hashed as an empty string, and a failure returns an empty string.
   */
  static String sha256(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return out.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Saves the pack to LAST_RADIAN_PACK with a synchronous commit first, then offers it to the
   * session app's provider; if the provider does not confirm, the pack is also broadcast to the
   * session app's receiver.
   */
  private boolean sendSessionPackInternal(String pack) {
    if (!sessionInstalled()) return false;
    String clean = pack == null ? "" : pack.trim();
    if (clean.isEmpty()) return false;
    String sha = sha256(clean);

    SharedPreferences prefs = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE);
    // If the local copy cannot be saved, nothing is sent, so the cached pack that
    // REQUEST_SESSION_PACK re-sends is the last one this method sent.
    boolean persisted = prefs.edit().putString(LAST_RADIAN_PACK, clean).commit();
    if (!persisted) return false;

    boolean live = false;
    try {
      Bundle args = new Bundle();
      args.putString("json", clean);
      args.putString("sha256", sha);
      Bundle reply = getContentResolver().call(
        Uri.parse("content://app.radian.session.sync"),
        "putPack",
        null,
        args);
      // Live means the provider replied success and stored and echoed the same SHA-256 that was
      // computed here, so a truncated or changed copy does not count.
      live = reply != null
        && reply.getBoolean("success", false)
        && reply.getBoolean("stored", false)
        && sha.equals(reply.getString("sha256", ""));
    } catch (Exception ignored) { }
    if (live) return true;

    try {
      Intent compatibilityIntent = new Intent("app.radian.session.SESSION_PACK");
      compatibilityIntent.setComponent(new ComponentName(
        "app.radian.session",
        "app.radian.session.MainActivity$LogicalSyncReceiver"));
      compatibilityIntent.putExtra("json", clean);
      sendBroadcast(compatibilityIntent);
    } catch (Exception ignored) { }

    // false berarti jalur provider live gagal, tetapi backup lokal tetap tersimpan.
    return live;
  }

  /**
   * Requires a valid JSON object and a successful local store through LogicalSyncProvider. There
   * is no broadcast fallback, so false covers both a failed local store and an unconfirmed
   * provider call.
   */
  private boolean sendPreparationSnapshotInternal(String snapshot) {
    if (!sessionInstalled()) return false;
    String clean = snapshot == null ? "" : snapshot.trim();
    if (clean.isEmpty()) return false;
    try { new JSONObject(clean); } catch (Exception e) { return false; }
    if (!LogicalSyncProvider.storePreparationSnapshot(this, clean)) return false;
    String sha = sha256(clean);
    boolean live = false;
    try {
      Bundle args = new Bundle();
      args.putString("json", clean);
      args.putString("sha256", sha);
      Bundle reply = getContentResolver().call(
        Uri.parse("content://app.radian.session.sync"), "putPreparationSnapshot", null, args);
      live = reply != null && reply.getBoolean("success", false)
        && reply.getBoolean("stored", false)
        && sha.equals(reply.getString("sha256", ""));
    } catch (Exception ignored) { }
    return live;
  }

  /**
   * Re-sends the cached pack for the receiver: the provider call comes first, and a broadcast
   * follows if the reply does not show success with a matching hash; returns false when nothing is
   * cached or an error occurs.
   */
  private static boolean broadcastCachedSessionPack(Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(SYNC_PREFS, MODE_PRIVATE);
      String pack = prefs.getString(LAST_RADIAN_PACK, "");
      if (pack == null || pack.trim().isEmpty()) return false;
      String sha = sha256(pack);
      boolean live = false;
      try {
        Bundle args = new Bundle();
        args.putString("json", pack);
        args.putString("sha256", sha);
        Bundle reply = context.getContentResolver().call(
          Uri.parse("content://app.radian.session.sync"),
          "putPack",
          null,
          args);
        live = reply != null
          && reply.getBoolean("success", false)
          && sha.equals(reply.getString("sha256", ""));
      } catch (Exception ignored) { }
      if (live) return true;
      Intent intent = new Intent("app.radian.session.SESSION_PACK");
      intent.setComponent(new ComponentName("app.radian.session", "app.radian.session.MainActivity$LogicalSyncReceiver"));
      intent.putExtra("json", pack);
      context.sendBroadcast(intent);
      return live;
    } catch (Exception ignored) { return false; }
  }

  /**
   * A missing or corrupt inbox reads as an empty array.
   */
  private static JSONArray readSessionInbox(Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(SYNC_PREFS, MODE_PRIVATE);
      return new JSONArray(prefs.getString(SESSION_INBOX, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk later, so a read made right
   * after this sees the new inbox.
   */
  private static void writeSessionInbox(Context context, JSONArray inbox) {
    context.getSharedPreferences(SYNC_PREFS, MODE_PRIVATE).edit().putString(SESSION_INBOX, inbox.toString()).apply();
  }

  private void bypassLegacyPendingOnce() {
    // Hanya menandai bypass legacy sekali.
    SharedPreferences prefs = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE);
    if (!prefs.getBoolean(LEGACY_BYPASS_099_DONE, false)) {
      prefs.edit().putBoolean(LEGACY_BYPASS_099_DONE, true).apply();
    }
  }

  /**
   * Adds or refreshes an event in the inbox while holding the class lock that
   * updateSessionEventStatus also takes, so their read-modify-write passes cannot overlap; returns
   * the event id, or an empty string if the JSON cannot be parsed.
   */
  private static synchronized String storeSessionEvent(Context context, String rawJson) {
    try {
      JSONObject incoming = new JSONObject(rawJson == null ? "{}" : rawJson);
      String eventId = incoming.optString("eventId", "").trim();
      // Events without an id get LOCAL- followed by the current millis; every stored event
      // restarts as PENDING_BRAIN with a new receipt time unless an earlier copy supplies one.
      if (eventId.isEmpty()) eventId = "LOCAL-" + System.currentTimeMillis();
      incoming.put("eventId", eventId);
      incoming.put("_logicalStatus", "PENDING_BRAIN");
      incoming.put("_receivedAt", System.currentTimeMillis());

      JSONArray inbox = readSessionInbox(context);
      JSONArray pending = new JSONArray();
      JSONArray processed = new JSONArray();
      JSONObject existing = null;
      for (int i = 0; i < inbox.length(); i++) {
        JSONObject item = inbox.optJSONObject(i);
        if (item == null) continue;
        String id = item.optString("eventId", "").trim();
        String status = item.optString("_logicalStatus", "PENDING_BRAIN").toUpperCase(Locale.ROOT);
        if (eventId.equals(id)) {
          if ("PROCESSED".equals(status)) {
            // Duplikat tidak boleh mereset event yang sudah final.
            return eventId;
          }
          existing = item;
        } else if ("PROCESSED".equals(status)) {
          processed.put(item);
        } else {
          pending.put(item);
        }
      }

      // A resent pending event keeps its first receipt time, its last detail and its last update
      // time, while its payload and status come from the new copy.
      if (existing != null) {
        if (existing.has("_receivedAt")) {
          incoming.put("_receivedAt", existing.optLong("_receivedAt", System.currentTimeMillis()));
        }
        if (existing.has("_logicalDetail")) {
          incoming.put("_logicalDetail", existing.optJSONObject("_logicalDetail"));
        }
        if (existing.has("_logicalUpdatedAt")) {
          incoming.put("_logicalUpdatedAt", existing.optLong("_logicalUpdatedAt", 0L));
        }
      }

      // The rebuilt order is the kept processed entries, then the other entries, then the new one;
      // e.g. 170 processed, 3 pending and a new event give 160 + 3 + 1 = 164 entries, dropping the
      // 10 oldest processed.
      JSONArray next = new JSONArray();
      int keepProcessed = 160;
      int from = Math.max(0, processed.length() - keepProcessed);
      for (int i = from; i < processed.length(); i++) next.put(processed.optJSONObject(i));
      for (int i = 0; i < pending.length(); i++) next.put(pending.optJSONObject(i));
      next.put(incoming);
      writeSessionInbox(context, next);
      return eventId;
    } catch (Exception e) {
      return "";
    }
  }


  /**
   * Tells the session app that an event arrived, normally with status LOGICAL_RECEIVED.
   */
  private static void ackSessionReceived(Context context, String eventId) {
    if (eventId == null || eventId.trim().isEmpty()) return;
    try {
      JSONObject detail = new JSONObject().put("eventId", eventId).put("receivedAt", System.currentTimeMillis());
      String status = "LOGICAL_RECEIVED";
      JSONArray inbox = readSessionInbox(context);
      // Scans from the end because new and refreshed events are appended last, so the newest copy
      // is found first.
      for (int i = inbox.length() - 1; i >= 0; i--) {
        JSONObject item = inbox.optJSONObject(i);
        if (item == null || !eventId.equals(item.optString("eventId", "").trim())) continue;
        // Jangan mengembalikan state lama ke LOGICAL_RECEIVED jika processor sudah finalisasi.
        if ("PROCESSED".equals(item.optString("_logicalStatus", "").toUpperCase(Locale.ROOT))) {
          status = "PROCESSED";
          JSONObject previous = item.optJSONObject("_logicalDetail");
          if (previous != null) {
            Iterator<String> keys = previous.keys();
            while (keys.hasNext()) {
              String k = keys.next();
              detail.put(k, previous.opt(k));
            }
          }
        }
        break;
      }
      // The status is written into the detail JSON and also sent as extras, addressed to the
      // session app package.
      detail.put("status", status);
      Intent intent = new Intent("app.radian.session.LOGICAL_ACK");
      intent.setPackage("app.radian.session");
      intent.putExtra("eventId", eventId);
      intent.putExtra("status", status);
      intent.putExtra("json", detail.toString());
      context.sendBroadcast(intent);
    } catch (Exception ignored) { }
  }

  /**
   * Exposed to the backend page as RadianSync, for reading the inbox and reporting progress back
   * to the session app.
   */
  public final class SyncBridge {
    @JavascriptInterface public String appVersion() { return APP_VERSION; }

    @JavascriptInterface public String getSessionInboxJson() {
      return readSessionInbox(MainActivity.this).toString();
    }

    @JavascriptInterface public boolean sessionInstalled() { return MainActivity.this.sessionInstalled(); }

    /**
     * Broadcasts whatever status the backend supplies, defaulting to RECEIVED with an empty JSON
     * object; returns false if the session app is not installed or sending throws.
     */
    @JavascriptInterface public boolean ackSessionEvent(String eventId, String status, String json) {
      if (!sessionInstalled()) return false;
      try {
        Intent intent = new Intent("app.radian.session.LOGICAL_ACK");
        intent.setPackage("app.radian.session");
        intent.putExtra("eventId", eventId == null ? "" : eventId);
        intent.putExtra("status", status == null ? "RECEIVED" : status);
        intent.putExtra("json", json == null ? "{}" : json);
        sendBroadcast(intent);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * The status is trimmed and uppercased, with blank meaning PENDING_BRAIN, and unparsable
     * detail is ignored so the old detail stays. Every entry with this id is updated, and an
     * unknown id returns false without writing.
     */
    @JavascriptInterface public boolean updateSessionEventStatus(String eventId, String status, String detailJson) {
      String id = eventId == null ? "" : eventId.trim();
      if (id.isEmpty()) return false;
      String normalized = status == null || status.trim().isEmpty()
        ? "PENDING_BRAIN"
        : status.trim().toUpperCase(Locale.ROOT);
      try {
        synchronized (MainActivity.class) {
          JSONArray inbox = readSessionInbox(MainActivity.this);
          JSONArray next = new JSONArray();
          JSONObject detail = null;
          if (detailJson != null && !detailJson.trim().isEmpty()) {
            try {
              detail = new JSONObject(detailJson);
            } catch (Exception ignored) { }
          }
          boolean found = false;
          for (int i = 0; i < inbox.length(); i++) {
            JSONObject item = inbox.optJSONObject(i);
            if (item == null) continue;
            if (id.equals(item.optString("eventId"))) {
              item.put("_logicalStatus", normalized);
              item.put("_logicalUpdatedAt", System.currentTimeMillis());
              if (detail != null) item.put("_logicalDetail", detail);
              found = true;
            }
            next.put(item);
          }
          if (!found) return false;
          writeSessionInbox(MainActivity.this, next);
        }
        // After the lock is released, a PROCESSED status is also acknowledged to the session app
        // with the raw detail text.
        if ("PROCESSED".equals(normalized)) {
          ackSessionEvent(id, "PROCESSED", detailJson == null ? "{}" : detailJson);
        }
        // Readiness is pushed through a post to the view, so this bridge thread never touches the
        // view directly.
        pushBackendState();
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  /**
   * Static, so the system can create it without this activity; it relies only on the static inbox
   * and pack helpers.
   */
  public static class SessionEventReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      String action = intent.getAction();
      // REQUEST_SESSION_PACK re-sends the cached pack, and SESSION_EVENT stores the event JSON and
      // acknowledges it; other actions and blank JSON are ignored.
      if ("app.radian.logical.REQUEST_SESSION_PACK".equals(action)) {
        broadcastCachedSessionPack(context);
        return;
      }
      if (!"app.radian.logical.SESSION_EVENT".equals(action)) return;
      String json = intent.getStringExtra("json");
      if (json == null || json.trim().isEmpty()) return;
      // A parse failure returns an empty id, which ackSessionReceived ignores.
      String eventId = storeSessionEvent(context, json);
      ackSessionReceived(context, eventId);
    }
  }

  /**
   * The source argument is not passed on; only the command text reaches the page.
   */
  @Override public void onCommandReady(final String command, final String source) {
    submitVoiceToUi(command);
  }

  @Override public void onTranscript(final String transcript) {
    pushTranscript(transcript);
  }

  /**
   * If voice is still on, wake listening restarts 1.2 s after an error; onDestroy cancels this
   * timer if it is still pending.
   */
  @Override public void onVoiceError(final String message) {
    pushVoiceState("error", message == null ? "VOICE ERROR" : message);
    if (voiceEnabled) handler.postDelayed(() -> voice.resumeWake(), 1200);
  }

  @Override public void onVoiceState(final String state, final String label) {
    pushVoiceState(state, label);
  }

  /**
   * Returning to the app resumes wake listening, asks a ready backend to sync, and tries a
   * question bank sync subject to the six-hour limit.
   */
  @Override protected void onResume() {
    super.onResume();
    if (voiceEnabled && voice != null) voice.resumeWake();
    if (backendReady) backendSyncKick = true;
    startQuestionBankSync(false);
  }

  @Override protected void onPause() {
    // Capture stops whenever the activity leaves the foreground; onResume restarts only wake
    // listening.
    if (voice != null) voice.pauseCapture();
    super.onPause();
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Export: the pending text is taken and cleared first, so a cancelled or failed save leaves
    // nothing behind; the text is then written as UTF-8 to the chosen document in "w" mode.
    if (req == REQ_QB_EXPORT) {
      String text = pendingQuestionFactoryExportText;
      pendingQuestionFactoryExportText = "";
      pendingQuestionFactoryExportName = "";
      if (res == RESULT_OK && data != null && data.getData() != null && text != null && !text.isEmpty()) {
        try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "w")) {
          if (out == null) throw new IllegalStateException("Output stream tidak tersedia");
          out.write(text.getBytes(StandardCharsets.UTF_8));
          out.flush();
          Toast.makeText(this, "Generation Pack tersimpan.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          Toast.makeText(this, "Gagal menyimpan Generation Pack.", Toast.LENGTH_LONG).show();
        }
      }
      return;
    }
    if (req != REQ_QB_IMPORT) return;
    if (res != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Import: the file is read on a worker thread in 8192-char chunks and aborted once it passes
    // 5,242,880 chars; the text or an error toast is posted back to the main thread.
    new Thread(() -> {
      StringBuilder builder = new StringBuilder();
      try (InputStream in = getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        char[] chunk = new char[8192];
        int n;
        while ((n = reader.read(chunk)) >= 0) {
          builder.append(chunk, 0, n);
          if (builder.length() > MAX_QB_IMPORT_CHARS) throw new IllegalArgumentException("File JSON lebih dari 5 MB");
        }
        String text = builder.toString();
        handler.post(() -> deliverQuestionFactoryImport(text));
      } catch (Exception e) {
        handler.post(() -> Toast.makeText(this, "Import JSON gagal atau file terlalu besar.", Toast.LENGTH_LONG).show());
      }
    }, "RadianQuestionFactoryImport").start();
  }

  @Override public void onRequestPermissionsResult(int req, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(req, permissions, grants);
    if (req != REQ_MIC) return;
    // grants is empty when the dialog is dismissed; voice is enabled only when permission was
    // granted for a parked request, and every other outcome turns voice off and shows the
    // permission error.
    boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
    if (ok && pendingVoiceEnable) setVoiceEnabled(true);
    else {
      voiceEnabled = false;
      pushVoiceState("error", "IZIN MIKROFON BELUM AKTIF");
    }
    pendingVoiceEnable = false;
  }

  @Override public void onBackPressed() {
    // Back moves through the UI page's history before leaving the activity.
    if (uiWebView != null && uiWebView.canGoBack()) uiWebView.goBack();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // Cancels every pending handler task, including reload watchdogs, RPC timeouts and voice
    // restarts, then unbinds the bridges before destroying each WebView.
    handler.removeCallbacksAndMessages(null);
    if (voice != null) voice.destroy();
    if (uiWebView != null) {
      uiWebView.removeJavascriptInterface("LogicalBridge");
      uiWebView.destroy();
    }
    if (backendWebView != null) {
      backendWebView.removeJavascriptInterface("RadianBackendCallback");
      backendWebView.removeJavascriptInterface("RadianBackendRpc");
      backendWebView.removeJavascriptInterface("RadianSync");
      backendWebView.destroy();
    }
    super.onDestroy();
  }
}
