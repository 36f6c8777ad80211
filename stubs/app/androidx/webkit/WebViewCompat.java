// Stand-in for androidx.webkit.WebViewCompat, which no registry here serves. It runs nothing: it keeps
// each document-start script with its origin rules per WebView, so that a run can see them.
package androidx.webkit;

import android.webkit.WebView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
  private static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

  private WebViewCompat() { }

  /**
   * Stores the script only and returns nothing; androidx.webkit injects it and returns a
   * ScriptHandler.
   */
  public static synchronized void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
    SCRIPTS.computeIfAbsent(webView, k -> new LinkedHashMap<>()).put(script, Set.copyOf(allowedOriginRules));
  }

  /** The scripts installed for a WebView, each with its origin rules. */
  public static synchronized Map<String, Set<String>> documentStartScripts(WebView webView) {
    return Collections.unmodifiableMap(SCRIPTS.getOrDefault(webView, Map.of()));
  }
}
