/*
 * Covers how the app deals with the Radian session app: opening it, sending session packs,
 * preparation snapshots through LogicalSyncProvider, and session events received by broadcast and
 * acked back. RadianSessionStandIn.install makes the session app present, and RECEIVED records
 * what it was handed. sent and lastAck read the broadcasts Robolectric captured.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.radian.session.RadianSessionStandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Open Radian, session packs, preparation snapshots and session events. */
public class RadianSessionTest extends LaunchedAppTest {
  @Test public void openRadianStartsTheSessionAppElseItsLink() {
    bridge.openRadian();
    assertEquals("radian-session://open", shadowOf(activity).getNextStartedActivity().getDataString());
    RadianSessionStandIn.install(activity);
    bridge.openRadian();
    assertEquals(RadianSessionStandIn.LAUNCHER, shadowOf(activity).getNextStartedActivity().getComponent());
  }

  @Test public void aSessionPackGoesThroughTheProviderElseTheBroadcastAndIsSentAgainOnRequest() {
    // With nothing installed the pack is refused and no broadcast goes out.
    assertFalse(bridge.sendSessionPack("{\"pack\":1}"));
    assertTrue(sent("app.radian.session.SESSION_PACK").isEmpty());
    // With a launcher activity but no provider, the send still returns false yet broadcasts the
    // pack; the REQUEST_SESSION_PACK broadcast then sends it again, giving two.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(RadianSessionStandIn.LAUNCHER);
    assertFalse(bridge.sendSessionPack("{\"pack\":1}"));
    activity.sendBroadcast(new Intent("app.radian.logical.REQUEST_SESSION_PACK"));
    shadowOf(Looper.getMainLooper()).idle();
    List<Intent> packs = sent("app.radian.session.SESSION_PACK");
    assertEquals(2, packs.size());
    for (Intent pack : packs) {
      // Each pack broadcast names the session app's receiver class explicitly.
      assertEquals("app.radian.session.MainActivity$LogicalSyncReceiver", pack.getComponent().getClassName());
      assertEquals("{\"pack\":1}", pack.getStringExtra("json"));
    }
    RadianSessionStandIn.install(activity);
    // The pack is trimmed before the provider receives it, and true means the provider took it.
    assertTrue(bridge.sendSessionPack(" {\"pack\":2} "));
    assertEquals("{\"pack\":2}", RadianSessionStandIn.RECEIVED.get("putPack"));
  }

  @Test public void preparationSnapshotsAreStoredListedServedAndAcked() throws Exception {
    RadianSessionStandIn.install(activity);
    // Text that is not JSON, and a snapshot without snapshotId, are both refused.
    assertFalse(bridge.sendPreparationSnapshot("not json"));
    assertFalse(bridge.sendPreparationSnapshot("{\"title\":\"tanpa id\"}"));
    String snapshot = "{\"snapshotId\":\"S1\",\"title\":\"Persiapan\"}";
    assertTrue(bridge.sendPreparationSnapshot(snapshot));
    assertEquals(snapshot, RadianSessionStandIn.RECEIVED.get("putPreparationSnapshot"));
    JSONArray snapshots = new JSONArray(bridge.getPreparationSnapshotsJson());
    assertEquals(1, snapshots.length());
    assertEquals("Persiapan", snapshots.getJSONObject(0).getString("title"));
    // Before any ack, the ack lookup reports acked false.
    assertFalse(new JSONObject(bridge.getPreparationAckJson("S1")).getBoolean("acked"));

    ContentResolver resolver = activity.getContentResolver();
    Uri provider = Uri.parse("content://app.radian.logical.sync");
    // Calls the provider the way the session app would, through the app.radian.logical.sync
    // authority.
    Bundle pulled = resolver.call(provider, "getPreparationSnapshot", "S1", null);
    assertEquals(MainActivity.sha256(pulled.getString("json")), pulled.getString("sha256"));
    // An unknown snapshot id answers success false.
    assertFalse(resolver.call(provider, "getPreparationSnapshot", "S2", null).getBoolean("success"));
    Bundle ack = new Bundle();
    ack.putString("json", "{\"snapshotId\":\"S1\",\"status\":\"READY\"}");
    // The stored ack is read back through the bridge, stamped as acked and keeping the caller's
    // status.
    assertTrue(resolver.call(provider, "ackPreparationSnapshot", null, ack).getBoolean("stored"));
    JSONObject acked = new JSONObject(bridge.getPreparationAckJson("S1"));
    assertTrue(acked.getBoolean("acked"));
    assertEquals("READY", acked.getString("status"));
  }

  @Test public void sessionEventsAreKeptAndAckedAndAProcessedOneIsNeverReset() throws Exception {
    RadianSessionStandIn.install(activity);
    String event = "{\"eventId\":\"E1\",\"session\":{\"className\":\"7A\"}}";
    receiveSessionEvent(event);
    JSONObject summary = new JSONObject(bridge.getSyncSummaryJson());
    assertEquals(1, summary.getInt("pending"));
    assertEquals("7A", summary.getJSONArray("pendingRows").getJSONObject(0).getString("className"));
    assertEquals("LOGICAL_RECEIVED", lastAck().getStringExtra("status"));

    // The status is accepted in lower case and counts as processed.
    assertEquals(true, backendCall("RadianSync", "updateSessionEventStatus", "E1", "processed", "{\"runId\":\"R1\"}"));
    // Delivering the same event again after it was processed leaves it processed. The new ack
    // repeats PROCESSED and the run id instead of LOGICAL_RECEIVED.
    receiveSessionEvent(event);
    summary = new JSONObject(bridge.getSyncSummaryJson());
    assertEquals(1, summary.getInt("processed"));
    assertEquals(0, summary.getInt("pending"));
    Intent ack = lastAck();
    assertEquals("PROCESSED", ack.getStringExtra("status"));
    assertEquals("R1", new JSONObject(ack.getStringExtra("json")).getString("runId"));
  }

  static void receiveSessionEvent(String json) {
    // Broadcast from the application, then the looper is idled so the receiver has run before the
    // caller checks.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.radian.logical.SESSION_EVENT").putExtra("json", json));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Intent lastAck() {
    List<Intent> acks = sent("app.radian.session.LOGICAL_ACK");
    // Takes the newest ack, which must be addressed to the app.radian.session package.
    Intent ack = acks.get(acks.size() - 1);
    assertEquals("app.radian.session", ack.getPackage());
    return ack;
  }

  static List<Intent> sent(String action) {
    // Keeps every captured broadcast with the given action, in the order they were sent.
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
      .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
  }
}
