package app.radian.logical;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import app.radian.session.RadianSessionStandIn;
import app.radian.stubs.QuestionBankServer;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: launches the real MainActivity in Robolectric with the stand-ins of stubs/ and prints what it did. */
public final class Start {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Run.class);
    // Only failures are printed, each as its full stack trace on stderr.
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Points the question bank source setting at bankUrl, then creates, starts, resumes and shows MainActivity. */
  static ActivityController<MainActivity> launch(String bankUrl, Intent intent) {
    new LocalDataStore(RuntimeEnvironment.getApplication())
      .writeText(LocalDataStore.QUESTION_BANK_SOURCE, "{\"url\":" + JSONObject.quote(bankUrl) + "}");
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The UI WebView (0) or the backend WebView (1) of a launched MainActivity. */
  static WebView webView(MainActivity activity, int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Assumes the content view's first child is a ViewGroup holding the UI and backend WebViews in
    // that order; any other layout makes these casts fail.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  /** Waits, at most 20 s, for a question bank sync to end, then runs what it posted. */
  static String awaitQuestionBankSync(MainActivity.UiBridge bridge) throws InterruptedException {
    // Polls up to 400 times at 50 ms, 20 s in all, while the status JSON still contains "syncing",
    // then idles the main looper once so posted work runs.
    for (int i = 0; i < 400 && bridge.getQuestionBankSyncStatusJson().contains("\"syncing\""); i++) Thread.sleep(50);
    shadowOf(Looper.getMainLooper()).idle();
    return bridge.getQuestionBankSyncStatusJson();
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class Run {
    @Test public void start() throws Exception {
      // The bank file path is resolved against the working directory, and try-with-resources stops
      // the server even when a step throws.
      try (QuestionBankServer server = new QuestionBankServer(Paths.get("stubs/question-bank.json"))) {
        RadianSessionStandIn.install(RuntimeEnvironment.getApplication());
        MainActivity activity = launch(server.url(), null).get();
        WebView ui = webView(activity, 0);
        WebView backend = webView(activity, 1);
        // The bridge is looked up under the name "LogicalBridge", the name it was registered with
        // on the UI WebView.
        MainActivity.UiBridge bridge = (MainActivity.UiBridge) shadowOf(ui).getJavascriptInterface("LogicalBridge");
        String sync = awaitQuestionBankSync(bridge);
        System.out.println("UI page: " + shadowOf(ui).getLastLoadedUrl());
        System.out.println("Backend URL: " + shadowOf(backend).getLastLoadedUrl());
        System.out.println("Backend scripts installed for: " + WebViewCompat.documentStartScripts(backend).values());
        System.out.println("Local data: " + bridge.getLocalDataInfoJson());
        System.out.println("Question bank sync: " + sync);
        System.out.println("Radian installed: " + bridge.isRadianInstalled());
      }
    }
  }
}
