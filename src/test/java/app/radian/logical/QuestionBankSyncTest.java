/*
 * Checks the question bank sync against the file served by LaunchedAppTest's server: a manual sync
 * that stores new content and notifies the UI page, a failed sync that keeps the old bank, and the
 * wait before an automatic sync. Start.awaitQuestionBankSync waits for a run and returns its
 * status JSON.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The question bank sync, from the stand-in server. */
public class QuestionBankSyncTest extends LaunchedAppTest {
  @Test public void syncNowStoresTheBankReportsItAndTellsTheUi() throws Exception {
    Files.writeString(bankFile, "{\"questions\":[{\"id\":\"Q3\"},{\"id\":\"Q4\"}]}");
    // The call only starts the sync; its status arrives later and is awaited next.
    assertTrue(bridge.syncQuestionBankNow());
    JSONObject status = new JSONObject(Start.awaitQuestionBankSync(bridge));
    assertTrue(status.getBoolean("synced"));
    assertEquals(2, status.getInt("questions"));
    assertTrue(new JSONObject(bridge.readLocalDataText("question-bank.json")).getString("text").contains("Q4"));
    String js = lastUiJs();
    // The UI page is told to reload its bank, and the script carries the radian-question-bank-sync
    // name.
    assertTrue(js.contains("RadianQuestionBankUi.load()") && js.contains("radian-question-bank-sync"));
  }

  @Test public void aFailedSyncKeepsTheBankAndAnAutomaticSyncWaitsSixHours() throws Exception {
    Files.writeString(bankFile, "{\"items\":[]}");
    // Resuming soon after launch starts no automatic sync, so the status is still the launch's
    // success.
    controller.pause().resume();
    assertTrue(new JSONObject(Start.awaitQuestionBankSync(bridge)).getBoolean("success"));

    bridge.syncQuestionBankNow();
    JSONObject failed = new JSONObject(Start.awaitQuestionBankSync(bridge));
    assertFalse(failed.getBoolean("success") || failed.getBoolean("synced"));
    // The body has no "questions" array, so the parse error names that key.
    assertTrue(failed.getString("error").contains("questions"));
    // The bank from launch, with Q2, is still stored.
    assertTrue(new JSONObject(bridge.readLocalDataText("question-bank.json")).getString("text").contains("Q2"));

    Files.delete(bankFile);
    // Moves the last automatic sync back six hours and one millisecond, so the next resume is past
    // the wait.
    activity.getSharedPreferences("RADIAN_LOGICAL_SYNC_V1", Context.MODE_PRIVATE).edit()
      .putLong("QUESTION_BANK_LAST_AUTO_SYNC_AT", System.currentTimeMillis() - 6L * 60 * 60 * 1000 - 1).commit();
    controller.pause().resume();
    JSONObject automatic = new JSONObject(Start.awaitQuestionBankSync(bridge));
    assertFalse(automatic.getBoolean("manual"));
    // With the bank file deleted the server answers 404, which fetch reports as "HTTP 404".
    assertEquals("HTTP 404", automatic.getString("error"));
    // The status file holds exactly what the sync reported.
    assertEquals(automatic.toString(), new JSONObject(new LocalDataStore(activity).remoteQuestionBankStatusJson()).toString());
  }
}
