/*
 * Base for the app tests. Before each test it writes a two-question bank to a temporary file,
 * serves it over HTTP, launches MainActivity through Start with that server URL, and picks the UI
 * WebView at index 0 and the backend WebView at index 1. It then waits for the launch-time
 * question bank sync, so every test starts with a synced bank. The server is closed after each
 * test.
 */
package app.radian.logical;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.radian.stubs.QuestionBankServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the start does, its question bank source pointed at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedAppTest {
  static final String TWO_QUESTIONS = "{\"questions\":[{\"id\":\"Q1\"},{\"id\":\"Q2\"}]}";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  Path bankFile;
  QuestionBankServer server;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView ui;
  WebView backend;
  MainActivity.UiBridge bridge;

  @Before public void launch() throws Exception {
    bankFile = folder.newFile("bank.json").toPath();
    Files.writeString(bankFile, TWO_QUESTIONS);
    server = new QuestionBankServer(bankFile);
    controller = Start.launch(server.url(), null);
    activity = controller.get();
    ui = Start.webView(activity, 0);
    backend = Start.webView(activity, 1);
    // The UI bridge is the object registered as LogicalBridge on the UI WebView.
    bridge = (MainActivity.UiBridge) shadowOf(ui).getJavascriptInterface("LogicalBridge");
    // Waiting here keeps later reads of question-bank.json and the status file from racing the
    // launch sync.
    Start.awaitQuestionBankSync(bridge);
  }

  @After public void stopServer() {
    server.close();
  }

  /** Calls a bridge of the backend WebView as its scripts do. */
  Object backendCall(String bridgeName, String method, Object... args) throws Exception {
    Object target = shadowOf(backend).getJavascriptInterface(bridgeName);
    // Matches by name alone and takes the first public method found, so overloads are not told
    // apart; reflection boxes and unboxes the arguments.
    for (Method candidate : target.getClass().getMethods()) {
      if (!candidate.getName().equals(method)) continue;
      // Needed when the bridge object's class is not itself public; otherwise invoke would be
      // refused.
      candidate.setAccessible(true);
      return candidate.invoke(target, args);
    }
    throw new NoSuchMethodException(method);
  }

  /** The last script that the UI page was sent, once posted work has run. */
  String lastUiJs() {
    // Runs posted main-looper work, such as queued evaluateJavascript calls, before the last
    // script is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(ui).getLastEvaluatedJavascript();
  }
}
