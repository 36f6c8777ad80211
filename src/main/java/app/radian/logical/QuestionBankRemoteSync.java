/*
 * Downloads the question bank from the "url" in the stored source file and requires it to parse as
 * an object with a "questions" array. It saves the bank only after that check passes, then records
 * the outcome as the status file. The same status JSON is written to the store and returned, so
 * remoteQuestionBankStatusJson later reads back exactly this text.
 */
package app.radian.logical;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Fetches the question bank from the source URL set in the local data store and keeps it there. */
public final class QuestionBankRemoteSync {
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  private QuestionBankRemoteSync() { }

  public static String sync(LocalDataStore store, boolean manual) {
    // Fields are gathered in a map and turned into JSON once, after either outcome has added its
    // keys.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("manual", manual);
    result.put("at", System.currentTimeMillis());
    try {
      String source = store.text(LocalDataStore.QUESTION_BANK_SOURCE);
      if (source == null) throw new IllegalStateException("Sumber bank soal belum diatur.");
      String body = fetch(new JSONObject(source).getString("url"));
      // Validation comes before the write, so a body without a "questions" array throws and the
      // previous bank stays. The count is the array length, for example 2 for Q1 and Q2.
      int count = new JSONObject(body).getJSONArray("questions").length();
      if (!store.writeText(LocalDataStore.QUESTION_BANK, body)) throw new IllegalStateException("Bank soal gagal disimpan.");
      result.put("success", true);
      result.put("synced", true);
      result.put("questions", count);
    } catch (Exception e) {
      result.put("success", false);
      result.put("synced", false);
      // valueOf turns a null message into the text "null", so the "error" key is always present on
      // failure.
      result.put("error", String.valueOf(e.getMessage()));
    }
    String json = new JSONObject(result).toString();
    // The status is written on success and on failure alike; whether that write worked is not
    // checked.
    store.writeText(LocalDataStore.QUESTION_BANK_STATUS, json);
    return json;
  }

  private static String fetch(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // These timeouts bound the wait: 15 s to connect and 30 s for each blocking read, each ending
    // in an exception.
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    try {
      int code = connection.getResponseCode();
      // Any response other than 200 fails with a message such as "HTTP 404".
      if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString(StandardCharsets.UTF_8.name());
      }
    } finally {
      // Disconnect runs on both the success and the failure paths.
      connection.disconnect();
    }
  }
}
