/*
 * Drives MainActivity's JavaScript bridge through file export, file import and voice capture, and
 * checks what Robolectric records afterwards. Each test calls a bridge method, answers the picker
 * or permission request it started as the system would, then reads the last script sent to the UI
 * page or the latest toast. The helpers hear and answerMicrophoneRequest fake recognizer results
 * and permission replies. awaitUiJs and the toast loop poll with sleeps because the imported
 * file's text reaches the page some time after the pick.
 */
package app.radian.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Generation pack export, question factory import, voice. */
public class VoiceAndFilesTest extends LaunchedAppTest {
  /**
   * The one permission voice capture needs; it is granted to the application and also echoed back
   * as the names in the faked permission reply.
   */
  private static final String[] MIC = { Manifest.permission.RECORD_AUDIO };

  @Test public void exportWritesTheTextIntoThePickedFileAndRefusesEmptyText() throws Exception {
    // Empty text is refused before any picker starts, so the next started activity read below
    // comes from the second call.
    assertFalse(bridge.exportQuestionFactoryFile("pack", ""));
    assertTrue(bridge.exportQuestionFactoryFile("generation pack", "{\"questions\":[]}"));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The suggested file name comes from the label: "generation pack" becomes
    // "generation-pack.json", with the space turned into a hyphen and the extension added.
    assertEquals("generation-pack.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    File picked = folder.newFile("picked.json");
    // Only this RESULT_OK with the file's Uri triggers the write, so the text given at export time
    // has to be held until the result arrives.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    assertEquals("{\"questions\":[]}", Files.readString(picked.toPath()));
  }

  @Test public void importHandsThePickedFileToThePageAndRefusesOneOverFiveMegabytes() throws Exception {
    File small = folder.newFile("factory.json");
    Files.writeString(small.toPath(), "{\"factory\":1}");
    pickForImport(small);
    // The page receives the file's text as a JSON string literal, which is why its quotes arrive
    // escaped inside the call.
    assertTrue(awaitUiJs("window.RadianQuestionBankUi&&window.RadianQuestionBankUi.receiveImportText(\"{\\\"factory\\\":1}\");"));

    File large = folder.newFile("large.json");
    // One byte over five mebibytes (5 * 1024 * 1024 + 1 = 5,242,881), the smallest file that must
    // be refused.
    Files.writeString(large.toPath(), "x".repeat(5 * 1024 * 1024 + 1));
    pickForImport(large);
    // Polls up to 400 times at 25 ms, about 10 s, and idles the main looper each round so that a
    // toast posted after the read can appear.
    for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("Import JSON gagal atau file terlalu besar.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void voiceAsksForTheMicrophoneAndTurnsSpeechIntoCommands() {
    ComponentName service = new ComponentName("android.speech", "android.speech.Recognizer");
    shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

    bridge.setVoiceEnabled(true);
    // Enabling voice without the permission starts by asking for RECORD_AUDIO.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
    // After a denial the page gets an error state with a message, and the trailing flag is false.
    assertEquals("window.LogicalApp&&window.LogicalApp.onVoiceState(\"error\",\"IZIN MIKROFON BELUM AKTIF\",false);", lastUiJs());

    bridge.setVoiceEnabled(true);
    // The permission is granted to the application before the reply, so a later permission check
    // passes along with the reply itself.
    shadowOf(activity.getApplication()).grantPermissions(MIC);
    answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);
    assertTrue(bridge.isVoiceEnabled());
    // The wake phrase is removed before submitting: "hai radian, buka peta" is sent as "buka
    // peta".
    assertEquals("buka peta", hear("hai radian, buka peta"));

    bridge.setVoiceEnabled(true);
    // The wake word on its own sends nothing, and the phrase heard next is still accepted without
    // it.
    assertNull(hear("radian"));
    assertEquals("tampilkan jadwal", hear("tampilkan jadwal"));
    bridge.setVoiceEnabled(true);
    // "catat nilai jawab!" is sent as "catat nilai", with the trailing "jawab" and "!" cut. Unlike
    // the chatter two steps later, it is accepted without a wake word.
    assertEquals("catat nilai", hear("catat nilai jawab!"));
    bridge.setVoiceEnabled(true);
    assertNull(hear("obrolan di belakang"));
    // An explicit capture takes the next phrase with no wake word.
    bridge.startVoiceCapture();
    assertEquals("buka kelas", hear("buka kelas"));
  }

  /** Lets the recognizer restart, has it hear the text, and answers the command sent to the page, if any. */
  private String hear(String text) {
    // Advancing one second of main-looper time lets a delayed recognizer restart run, so the
    // latest recognizer is the one listening.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    String js = lastUiJs();
    String prefix = "window.LogicalApp&&window.LogicalApp.submitVoice(\"";
    // Cuts the fixed prefix and the three closing characters `");` to leave the command text; any
    // other last script means no command was sent.
    return js.startsWith(prefix) ? js.substring(prefix.length(), js.length() - 3) : null;
  }

  /** Answers the permission request as the system does. */
  private void answerMicrophoneRequest(int grant) {
    Intent answer = new Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", MIC)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { grant });
    // Sends the reply through the framework's internal requestPermissions result path, using 401
    // as the request code, so the activity receives it as a real permission answer.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 401, Activity.RESULT_OK, answer);
  }

  private void pickForImport(File file) {
    bridge.pickQuestionFactoryImport();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Import opens an existing document, while export creates a new one.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  private boolean awaitUiJs(String expected) throws InterruptedException {
    for (int i = 0; i < 400 && !expected.equals(lastUiJs()); i++) Thread.sleep(25);
    return expected.equals(lastUiJs());
  }
}
