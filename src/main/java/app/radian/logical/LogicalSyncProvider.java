/*
 * Keeps preparation snapshots and their acks in one private SharedPreferences file, each under a
 * key whose value is a single JSON object mapping an id to its record. The app side stores
 * snapshots and reads snapshots and acks through the static helpers. The other app uses
 * ContentProvider.call to pull a snapshot by id, together with a SHA-256 from MainActivity.sha256
 * over the same text, and to post an ack, which is stamped and stored under its snapshotId. The
 * cursor-based provider methods do nothing.
 */
package app.radian.logical;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the preparation snapshots to app.radian.session: it pulls a stored snapshot with
 * getPreparationSnapshot (arg: the snapshotId) and acks one with ackPreparationSnapshot (json: the ack).
 */
public final class LogicalSyncProvider extends ContentProvider {
  private static final String PREFS = "RADIAN_LOGICAL_PREPARATION_V1";
  private static final String SNAPSHOTS = "SNAPSHOTS";
  private static final String ACKS = "ACKS";

  /**
   * Text that does not parse, or has no snapshotId string, gives false. A later snapshot with the
   * same id replaces the earlier one.
   */
  static boolean storePreparationSnapshot(Context context, String json) {
    try {
      JSONObject snapshot = new JSONObject(json);
      return put(context, SNAPSHOTS, snapshot.getString("snapshotId"), snapshot);
    } catch (Exception e) {
      return false;
    }
  }

  static String preparationSnapshotsJson(Context context) {
    JSONArray list = new JSONArray();
    JSONObject snapshots = read(context, SNAPSHOTS);
    // Collects every stored snapshot object into one array, whatever its id.
    for (Iterator<String> ids = snapshots.keys(); ids.hasNext(); ) list.put(snapshots.opt(ids.next()));
    return list.toString();
  }

  static String preparationAckJson(Context context, String snapshotId) {
    // A null id is looked up as "", and "" is never stored because put refuses blank ids.
    JSONObject ack = read(context, ACKS).optJSONObject(snapshotId == null ? "" : snapshotId);
    if (ack != null) return ack.toString();
    try {
      // With a null id, put removes the key, so the reply becomes {"acked":false}.
      return new JSONObject().put("snapshotId", snapshotId).put("acked", false).toString();
    } catch (Exception e) {
      return "{\"acked\":false}";
    }
  }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    Bundle reply = new Bundle();
    Context context = getContext();
    if ("getPreparationSnapshot".equals(method)) {
      // A null argument becomes "", which never matches because blank ids are never stored; the
      // reply then holds only success false.
      JSONObject snapshot = read(context, SNAPSHOTS).optJSONObject(arg == null ? "" : arg);
      reply.putBoolean("success", snapshot != null);
      if (snapshot != null) {
        reply.putString("json", snapshot.toString());
        // The hash covers exactly the text placed under "json", so the caller can check what it
        // received.
        reply.putString("sha256", MainActivity.sha256(snapshot.toString()));
      }
    } else if ("ackPreparationSnapshot".equals(method)) {
      boolean stored = false;
      try {
        // Missing extras or a missing "json" give "", which fails to parse. An ack without
        // snapshotId throws in getString. In both cases the reply says not stored.
        JSONObject ack = new JSONObject(extras == null ? "" : extras.getString("json", ""));
        // "acked" and "ackedAt" overwrite any values the caller sent.
        ack.put("acked", true).put("ackedAt", System.currentTimeMillis());
        stored = put(context, ACKS, ack.getString("snapshotId"), ack);
      } catch (Exception ignored) { }
      reply.putBoolean("success", stored);
      reply.putBoolean("stored", stored);
    }
    return reply;
  }

  private static JSONObject read(Context context, String key) {
    try {
      // A missing key reads as "{}" and an unparseable value as an empty object, so callers never
      // get null.
      return new JSONObject(prefs(context).getString(key, "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /**
   * Rewrites the whole map string for that key on every call. commit writes synchronously and
   * reports whether the write succeeded.
   */
  private static boolean put(Context context, String key, String id, JSONObject value) throws Exception {
    // Blank ids are refused. A null id throws here instead, and both callers catch that.
    if (id.trim().isEmpty()) return false;
    JSONObject all = read(context, key).put(id, value);
    return prefs(context).edit().putString(key, all.toString()).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Nothing to set up, because every call reads its state from preferences.
   */
  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
