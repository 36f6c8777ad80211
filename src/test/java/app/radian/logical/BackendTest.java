/*
 * Drives the backend WebView's JavaScript bridges directly through backendCall to check the RPC
 * handoff and the session-event inbox. An RPC from the UI bridge waits in a queue until the
 * backend takes it, and its answer goes back to the UI page as a call to
 * window.__logicalRpcResolve; failures return the same way with false. Session events wait in an
 * inbox until the backend, woken by a sync kick, reports their status, which is then acked to the
 * session app.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.radian.session.RadianSessionStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** The RPC queue and the session inbox, through the bridges of the backend WebView. */
public class BackendTest extends LaunchedAppTest {
  @Test public void anRpcIsQueuedForTheBackendAndItsResultReachesTheUi() throws Exception {
    backendCall("RadianBackendCallback", "onReady", true);
    // Arguments travel as JSON array text and are handed to the backend as the "args" array.
    bridge.rpc("r1", "handleLogicalCommand", "[\"buka peta\"]");
    // A request stays pending until takeRequest removes it, as the false check after the take
    // shows.
    assertEquals(true, backendCall("RadianBackendRpc", "hasPendingRequest"));
    JSONObject request = new JSONObject((String) backendCall("RadianBackendRpc", "takeRequest"));
    assertEquals("r1", request.getString("id"));
    assertEquals("handleLogicalCommand", request.getString("method"));
    assertEquals("buka peta", request.getJSONArray("args").getString(0));
    assertEquals(false, backendCall("RadianBackendRpc", "hasPendingRequest"));
    // onResult carries the request id, a success flag and the value, all passed through to the UI
    // resolve call.
    backendCall("RadianBackendCallback", "onResult", "r1", true, "Peta dibuka.");
    assertEquals("window.__logicalRpcResolve&&window.__logicalRpcResolve(\"r1\",true,\"Peta dibuka.\");", lastUiJs());
  }

  @Test public void anRpcThatCannotRunOrGetsNoAnswerAnswersAnError() throws Exception {
    bridge.rpc("r1", "handleLogicalCommand", "[]");
    // Before readiness, an RPC fails at once with the connecting message instead of being queued.
    assertTrue(lastUiJs().contains("(\"r1\",false,\"Backend Logical Radian sedang menghubungkan."));
    backendCall("RadianBackendCallback", "onReady", true);
    // A method name containing a hyphen is refused as invalid.
    bridge.rpc("r2", "handle-command", "[]");
    assertTrue(lastUiJs().contains("(\"r2\",false,\"Metode backend tidak valid."));
    // The arguments must be a JSON array; an object is refused.
    bridge.rpc("r3", "handleLogicalCommand", "{\"a\":1}");
    assertTrue(lastUiJs().contains("(\"r3\",false,\"Argumen backend tidak valid."));
    bridge.rpc("r4", "handleLogicalCommand", "[]");
    // 390 000 ms of idle time is long enough for the unanswered-call timeout to answer r4 with an
    // error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(390_000));
    assertTrue(lastUiJs().contains("(\"r4\",false,\"Backend tidak mengembalikan hasil"));
  }

  @Test public void theBrainWorkerTakesItsKickAndTargetAndMarksTheInbox() throws Exception {
    RadianSessionStandIn.install(activity);
    RadianSessionTest.receiveSessionEvent("{\"eventId\":\"E1\"}");
    // Before the backend is ready, a sync request for an event is refused.
    assertFalse(bridge.processSyncEvent("E1"));
    backendCall("RadianBackendCallback", "onReady", true);
    // onReady raises a kick, and takeSyncKick reads and clears it, so a second take gives false.
    assertEquals(true, backendCall("RadianBackendRpc", "takeSyncKick"));
    assertEquals(false, backendCall("RadianBackendRpc", "takeSyncKick"));
    // The event id is trimmed, and a request raises a new kick and sets the target event.
    assertTrue(bridge.processSyncEvent(" E1 "));
    assertEquals(true, backendCall("RadianBackendRpc", "takeSyncKick"));
    // The target is read once and then cleared, leaving "".
    assertEquals("E1", backendCall("RadianBackendRpc", "takeSyncTargetEventId"));
    assertEquals("", backendCall("RadianBackendRpc", "takeSyncTargetEventId"));
    // A received event waits in the inbox as PENDING_BRAIN until the backend reports on it.
    assertTrue(((String) backendCall("RadianSync", "getSessionInboxJson")).contains("\"_logicalStatus\":\"PENDING_BRAIN\""));

    String detail = "{\"brainVersion\":\"brain-1\",\"runId\":\"R1\",\"stage\":\"backend\",\"attemptStartedAt\":\"2026-12-16T08:00:00Z\"}";
    assertEquals(true, backendCall("RadianSync", "updateSessionEventStatus", "E1", "PROCESSING", detail));
    JSONObject row = new JSONObject(bridge.getSyncSummaryJson()).getJSONArray("pendingRows").getJSONObject(0);
    assertEquals("PROCESSING", row.getString("status"));
    assertEquals("R1", row.getString("runId"));
    // An unknown event id is refused.
    assertEquals(false, backendCall("RadianSync", "updateSessionEventStatus", "E9", "PROCESSED", detail));
    // PROCESSED counts the event as processed and acks the session app with that status.
    assertEquals(true, backendCall("RadianSync", "updateSessionEventStatus", "E1", "PROCESSED", detail));
    assertEquals(1, new JSONObject(bridge.getSyncSummaryJson()).getInt("processed"));
    assertEquals("PROCESSED", RadianSessionTest.lastAck().getStringExtra("status"));
    // processSyncNow raises a fresh kick with no particular target.
    bridge.processSyncNow();
    assertEquals(true, backendCall("RadianBackendRpc", "takeSyncKick"));
  }
}
