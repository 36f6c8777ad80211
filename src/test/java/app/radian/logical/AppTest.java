/*
 * Checks, on an app launched by LaunchedAppTest, what MainActivity does with its two WebViews and
 * the LogicalBridge. It covers the URLs loaded, the document-start script and its allowed origins,
 * the launch-time question bank sync, backend reload and readiness, the sync deep link, which
 * links leave the app, and back handling. Most checks read Robolectric shadows, and lastUiJs runs
 * posted main-looper work first so scripts queued for the UI page are seen.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;

import app.radian.session.RadianSessionStandIn;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Launch, app info, backend readiness, the sync link, external links, back. */
public class AppTest extends LaunchedAppTest {
  @Test public void launchShowsTheUiLoadsTheBackendWithItsScriptsAndSyncsTheQuestionBank() throws Exception {
    assertEquals("file:///android_asset/logical/index.html", shadowOf(ui).getLastLoadedUrl());
    // The backend URL ends in a "t=" value that differs per load, so only the prefix is compared.
    assertTrue(shadowOf(backend).getLastLoadedUrl().startsWith(
      "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec?radian_app=logical_backend&native=1&clean_rpc=1&t="));
    Map<String, Set<String>> scripts = WebViewCompat.documentStartScripts(backend);
    String script = scripts.keySet().iterator().next();
    // The one start script must both report readiness and poll for a sync kick, and it is
    // registered only for the Google script origins checked below.
    assertTrue(script.contains("RadianBackendCallback.onReady(true)") && script.contains("RadianBackendRpc.takeSyncKick()"));
    assertEquals(Set.of("https://script.google.com", "https://script.googleusercontent.com", "https://*.googleusercontent.com"),
      scripts.get(script));
    // The launch sync has already stored the two-question TWO_QUESTIONS bank.
    assertEquals(2, new JSONObject(bridge.getQuestionBankSyncStatusJson()).getInt("questions"));
  }

  @Test public void appInfoForTheUi() {
    assertEquals("0.9.33", bridge.getAppVersion());
    // On a fresh launch the backend is not ready until onReady(true), and Radian counts as absent
    // until RadianSessionStandIn is installed.
    assertFalse(bridge.isBackendReady());
    assertFalse(bridge.isVoiceEnabled());
    assertFalse(bridge.isRadianInstalled());
    RadianSessionStandIn.install(activity);
    assertTrue(bridge.isRadianInstalled());
  }

  @Test public void aBackendNotReadyIn12SecondsIsReloadedTwiceAndReadinessReachesTheUi() throws Exception {
    // Each pass blanks the backend and waits 12 s. The first two passes find the backend URL
    // reloaded; the third does not, so reloads stop after two.
    for (int reload = 0; reload < 3; reload++) {
      backend.loadUrl("about:blank");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
      assertEquals(reload < 2, shadowOf(backend).getLastLoadedUrl().startsWith("https://script.google.com/"));
    }
    // Once the reloads stop, the UI page is told that the backend is down.
    assertEquals("window.LogicalApp&&window.LogicalApp.onBackendState(false);", lastUiJs());
    backendCall("RadianBackendCallback", "onReady", true);
    // A false after a true changes nothing: readiness stays true and the last script sent to the
    // UI still reports true.
    backendCall("RadianBackendCallback", "onReady", false);
    assertTrue(bridge.isBackendReady());
    assertEquals("window.LogicalApp&&window.LogicalApp.onBackendState(true);", lastUiJs());
  }

  @Test public void theSyncRadianLinkAsksTheUiForARadianSyncAtLaunchAndLater() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("radian-logical://sync-radian"));
    // Launches a second app whose starting intent is the link; its WebView at index 0 is the UI
    // page.
    WebView linked = Start.webView(Start.launch(server.url(), link).get(), 0);
    shadowOf(linked).getWebViewClient().onPageFinished(linked, shadowOf(linked).getLastLoadedUrl());
    // Called only to idle the looper so the request posted after the page finished can run; the
    // script itself is then read from the linked WebView.
    lastUiJs();
    assertTrue(shadowOf(linked).getLastEvaluatedJavascript().contains("requestRadianSyncFromNative"));
    // A link to another host does not ask for a sync.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("radian-logical://other")));
    assertFalse(lastUiJs().contains("requestRadianSyncFromNative"));
    controller.newIntent(link);
    assertTrue(lastUiJs().contains("requestRadianSyncFromNative"));
  }

  @Test public void onlyHttpLinksOpenInTheBrowser() {
    WebViewClient client = shadowOf(ui).getWebViewClient();
    ShadowActivity shadow = shadowOf(activity);
    // An https link opens as an ACTION_VIEW activity, and the true return stops the WebView from
    // loading it.
    assertTrue(client.shouldOverrideUrlLoading(ui, request("https://example.org/a")));
    assertEquals("https://example.org/a", shadow.getNextStartedActivity().getDataString());
    // An asset page of the app stays in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(ui, request("file:///android_asset/logical/other.html")));
    assertTrue(client.shouldOverrideUrlLoading(ui, request("intent://scan#Intent;end")));
    bridge.openExternalUrl("javascript:alert(1)");
    assertNull(shadow.getNextStartedActivity());
    // The URL is trimmed and its scheme matched without regard to case before it is opened.
    bridge.openExternalUrl(" HTTP://example.org/b ");
    assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
  }

  @Test public void backGoesBackInThePageElseLeaves() {
    shadowOf(ui).setCanGoBack(true);
    // When the page can go back, back navigates within it; otherwise the activity finishes.
    activity.onBackPressed();
    assertEquals(1, shadowOf(ui).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(ui).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  private WebResourceRequest request(String url) {
    // Every method of this proxy returns the parsed Uri, so only getUrl returns a value of the
    // right type; any other call would fail with a cast error.
    return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(url));
  }
}
