/*
 * Keeps the app's files in a "logical" folder under its private files folder and answers most
 * calls with a JSON string carrying a success flag, so callers get failures as data instead of
 * exceptions. Every path goes through resolve, which canonicalizes it and refuses anything that
 * lands outside the folder. text is the shared reader that returns null on any problem; readText,
 * the sync status lookup and QuestionBankRemoteSync all use it. Seeding copies bundled assets only
 * where no file exists yet, so seeding never overwrites a file that is already there.
 */
package app.radian.logical;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's own files, in a folder under its private files folder; paths are relative and '/'-separated. */
public final class LocalDataStore {
  private static final String SEED_ASSETS = "logical/seed";
  static final String QUESTION_BANK_SOURCE = "question-bank-source.json";
  static final String QUESTION_BANK = "question-bank.json";
  static final String QUESTION_BANK_STATUS = "question-bank-sync-status.json";

  private final Context context;
  private final File root;

  public LocalDataStore(Context context) {
    // Keeps the application context rather than whatever context was passed in, so the store does
    // not hold on to an Activity.
    this.context = context.getApplicationContext();
    // The folder is not created here; it appears on the first seed copy or write, through mkdirs.
    this.root = new File(context.getFilesDir(), "logical");
  }

  public String ensureSeedJson() {
    try {
      JSONArray created = new JSONArray();
      // A null listing is treated as no assets, and each asset name is resolved against the root
      // exactly as a user path would be.
      String[] names = context.getAssets().list(SEED_ASSETS);
      for (String name : names == null ? new String[0] : names) {
        File target = resolve(name);
        // Existing files are skipped, so a second call reports an empty "created" array and keeps
        // any edits made since the first call.
        if (target == null || target.exists()) continue;
        try (InputStream in = context.getAssets().open(SEED_ASSETS + "/" + name)) {
          // The folder is made just before the first copy; Files.copy would fail on an existing
          // target, but the check above has already ruled that out.
          root.mkdirs();
          Files.copy(in, target.toPath());
        }
        created.put(name);
      }
      return new JSONObject().put("success", true).put("created", created).toString();
    } catch (Exception e) {
      // Any failure ends the whole call with an error and an empty path; files copied before the
      // failure stay in place.
      return error("", e.getMessage());
    }
  }

  public String infoJson() {
    // Slot 0 counts regular files and slot 1 sums their byte lengths, both filled by the recursive
    // walk in count.
    long[] totals = new long[2];
    count(root, totals);
    try {
      return new JSONObject()
        .put("success", true)
        .put("root", root.getAbsolutePath())
        .put("files", totals[0])
        .put("bytes", totals[1])
        .toString();
    } catch (Exception e) {
      return error("", e.getMessage());
    }
  }

  public String readText(String path) {
    String text = text(path);
    // A null here covers a missing file, a directory, a path outside the store and a read failure
    // alike.
    if (text == null) return error(path, "File tidak ditemukan.");
    try {
      return new JSONObject().put("success", true).put("path", path).put("text", text).toString();
    } catch (Exception e) {
      return error(path, e.getMessage());
    }
  }

  public boolean writeText(String path, String content) {
    File file = resolve(path);
    // The root itself is a directory and cannot be written as a file, so it is refused along with
    // paths outside the store.
    if (file == null || file.equals(root)) return false;
    // Parent folders are created on demand, so "notes/a.txt" works with no separate step; the
    // parent is never null because the file lies strictly inside the root.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // A null content writes an empty file. The text is UTF-8, so "dua ✓" takes 7 bytes (3 + 1 +
      // 3), and FileOutputStream replaces any earlier content.
      out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public String listJson(String path) {
    File dir = resolve(path);
    // listFiles gives null both for a missing path and for a plain file, so both produce the same
    // folder error. A null or empty path resolves to the root and lists it.
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) return error(path, "Folder tidak ditemukan.");
    try {
      JSONArray entries = new JSONArray();
      for (File file : files) {
        entries.put(new JSONObject()
          .put("name", file.getName())
          .put("directory", file.isDirectory())
          .put("size", file.length())
          .put("modified", file.lastModified()));
      }
      return new JSONObject().put("success", true).put("path", path).put("entries", entries).toString();
    } catch (Exception e) {
      return error(path, e.getMessage());
    }
  }

  public String remoteQuestionBankStatusJson() {
    String status = text(QUESTION_BANK_STATUS);
    // Until a sync has written its status file, a fixed not-synced reply is returned; after that,
    // the stored text is returned unchanged.
    return status == null ? "{\"success\":true,\"synced\":false}" : status;
  }

  /** The text of a file in the store, or null when it is missing or outside the store. */
  String text(String path) {
    File file = resolve(path);
    if (file == null || !file.isFile()) return null;
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  private File resolve(String path) {
    try {
      // Canonicalizing folds ".." and links before the check, so "notes/../../outside.txt" becomes
      // a sibling of the root and is refused. A null path becomes the root.
      File file = new File(root, path == null ? "" : path).getCanonicalFile();
      File base = root.getCanonicalFile();
      // The separator is appended so a sibling such as "logical2" does not pass a bare prefix
      // match.
      return file.equals(base) || file.getPath().startsWith(base.getPath() + File.separator) ? file : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static void count(File file, long[] totals) {
    // listFiles is null for files and for directories that cannot be read; only regular files are
    // counted, and folders add only through their children.
    File[] children = file.listFiles();
    if (children == null) {
      if (file.isFile()) {
        totals[0]++;
        totals[1] += file.length();
      }
      return;
    }
    for (File child : children) count(child, totals);
  }

  private static String error(String path, String message) {
    try {
      // With a null message, org.json's put drops the "error" key instead of writing a null.
      return new JSONObject().put("success", false).put("path", path == null ? "" : path).put("error", message).toString();
    } catch (Exception e) {
      // This fixed reply is used if building the JSON itself fails.
      return "{\"success\":false}";
    }
  }
}
