// Stand-in for the Radian session app (app.radian.session), another app that can't be had here; for the
// start and the tests only. It installs the package with a launch activity, and its sync provider keeps
// what putPack and putPreparationSnapshot hand it.
package app.radian.session;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public final class RadianSessionStandIn {
  public static final ComponentName LAUNCHER = new ComponentName("app.radian.session", "app.radian.session.MainActivity");
  /** The last json that each provider method received. */
  public static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();

  private RadianSessionStandIn() { }

  public static void install(Context context) {
    ShadowPackageManager packages = shadowOf(context.getPackageManager());
    packages.addActivityIfNotPresent(LAUNCHER);
    IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
    launch.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(LAUNCHER, launch);
    Robolectric.setupContentProvider(SyncProvider.class, "app.radian.session.sync");
  }

  public static final class SyncProvider extends ContentProvider {
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle reply = new Bundle();
      String json = extras == null ? null : extras.getString("json");
      if (json == null || !("putPack".equals(method) || "putPreparationSnapshot".equals(method))) return reply;
      RECEIVED.put(method, json);
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        reply.putString("sha256", HexFormat.of().formatHex(digest));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      reply.putBoolean("success", true);
      reply.putBoolean("stored", true);
      return reply;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
  }
}
