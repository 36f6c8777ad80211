// Stand-in for androidx.webkit.WebViewFeature, which no registry here serves: only document-start scripts.
package androidx.webkit;

public final class WebViewFeature {
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

  private WebViewFeature() { }

  /**
   * Real androidx asks the installed WebView instead.
   */
  public static boolean isFeatureSupported(String feature) {
    return DOCUMENT_START_SCRIPT.equals(feature);
  }
}
