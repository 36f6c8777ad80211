/*
 * Exercises LocalDataStore through the LogicalBridge calls: seeding, writing into a new folder,
 * listing, UTF-8 round trips and totals, then refusal of missing files and of paths that leave the
 * store.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The local data calls of LogicalBridge. */
public class LocalDataTest extends LaunchedAppTest {
  @Test public void seedsWritesListsReadsAndReports() throws Exception {
    // Launch already seeded the source file, so it is deleted to watch seeding create it again.
    assertTrue(new File(activity.getFilesDir(), "logical/question-bank-source.json").delete());
    assertEquals("[\"question-bank-source.json\"]", new JSONObject(bridge.ensureLocalDataSeed()).getJSONArray("created").toString());
    assertEquals(0, new JSONObject(bridge.ensureLocalDataSeed()).getJSONArray("created").length());
    // The returned text is JSON-escaped, so its slashes appear as "\/".
    assertTrue(bridge.readLocalDataText("question-bank-source.json").contains("macros\\/s\\/YOUR_DEPLOYMENT_ID\\/exec"));

    assertTrue(bridge.writeLocalDataText("notes/a.txt", "satu"));
    assertTrue(bridge.writeLocalDataText("notes/b.txt", "dua ✓"));
    JSONArray entries = new JSONObject(bridge.listLocalDataJson("notes")).getJSONArray("entries");
    assertEquals(2, entries.length());
    // Listing order is not fixed, so b.txt is found by name.
    JSONObject b = entries.getJSONObject(0).getString("name").equals("b.txt") ? entries.getJSONObject(0) : entries.getJSONObject(1);
    // "dua ✓" is 3 + 1 + 3 = 7 bytes in UTF-8.
    assertEquals(7, b.getLong("size"));
    assertFalse(b.getBoolean("directory"));
    assertEquals("dua ✓", new JSONObject(bridge.readLocalDataText("notes/b.txt")).getString("text"));

    JSONObject info = new JSONObject(bridge.getLocalDataInfoJson());
    // Five files: the seeded source, question-bank.json, the sync status file and the two notes.
    assertEquals(5, info.getInt("files"));
    assertTrue(info.getString("root").endsWith("/logical"));
  }

  @Test public void aMissingFileOrAPathOutsideTheStoreIsRefused() throws Exception {
    assertFalse(new JSONObject(bridge.readLocalDataText("missing.txt")).getBoolean("success"));
    // A ".." path is refused and nothing is written beside the store.
    assertFalse(bridge.writeLocalDataText("../escape.txt", "x"));
    assertFalse(new File(activity.getFilesDir(), "escape.txt").exists());
    Files.writeString(new File(activity.getFilesDir(), "outside.txt").toPath(), "x");
    // A path that climbs out through notes is refused even though the file it names exists.
    assertFalse(new JSONObject(bridge.readLocalDataText("notes/../../outside.txt")).getBoolean("success"));
    // Listing the store's parent is refused.
    assertFalse(new JSONObject(bridge.listLocalDataJson("..")).getBoolean("success"));
  }
}
