/*
 * Checks the bridge's filters and the speech session's edge cases through the page's end of the
 * channel. Messages from an off-site page, malformed ids and oversize payloads are dropped, and
 * while paused only cancel is handled. Recognizer failures end a session with a reason, and finish
 * waits three seconds. Theme messages act as a probe, because their effect shows in the status bar
 * color.
 */
package cn.com.sollanix.tianjuan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.SpeechRecognizer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class NativeCapabilitiesTest {
  /**
   * When this message is heard, the status bar turns 0xff111718, so an unchanged color shows that
   * it was dropped.
   */
  private static final String DARK = "{\"type\":\"theme\",\"light\":false}";

  @Test
  public void pageOffTheSiteIsNotHeard() {
    Page page = new Page().loaded();
    // No page-finished follows, so the old channel stays open; its messages are expected to be
    // ignored once the WebView's URL is off the trusted host.
    page.web.loadUrl("https://example.org/");
    page.post(DARK);
    assertNotEquals(0xff111718, page.activity.getWindow().getStatusBarColor());
  }

  @Test
  public void badIdsAndOversizePayloadsAreDropped() {
    Page page = new Page().loaded();
    // An id with a space, an id of 65 characters and an empty id are each rejected before any
    // permission request.
    page.post("{\"type\":\"voice.start\",\"id\":\"no spaces\"}");
    page.post("{\"type\":\"voice.start\",\"id\":\"" + "a".repeat(65) + "\"}");
    page.post("{\"type\":\"record.start\",\"id\":\"\"}");
    assertNull(shadowOf(page.activity).getLastRequestedPermission());
    // The same theme message, padded with 4096 spaces, is dropped for its size.
    page.post("{\"type\":\"theme\",\"light\":false,\"pad\":\"" + " ".repeat(4096) + "\"}");
    assertNotEquals(0xff111718, page.activity.getWindow().getStatusBarColor());
  }

  @Test
  public void inTheBackgroundOnlyCancelIsHeard() throws Exception {
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    page.controller.pause();
    page.post(DARK);
    assertNotEquals(0xff111718, page.activity.getWindow().getStatusBarColor());
    page.post("{\"type\":\"voice.cancel\",\"id\":\"s1\"}");
    assertEquals("", page.await("voice.end").getString("text"));
  }

  @Test
  public void speechFailuresEndTheSessionWithAReason() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    assertEquals("当前设备的本地语音识别不可用，请使用键盘输入。", page.await("voice.end").getString("text"));

    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    Page.grantMicrophone();
    // Later sessions on the same channel use fresh ids, and each recognizer error code maps to its
    // own reason text.
    page.post("{\"type\":\"voice.start\",\"id\":\"s2\"}");
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    assertEquals("麦克风权限不可用，请使用键盘。", page.await("voice.end").getString("text"));

    page.post("{\"type\":\"voice.start\",\"id\":\"s3\"}");
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals("未能完成本地语音识别，已保留草稿，请重试或使用键盘。", page.await("voice.end").getString("text"));
  }

  @Test
  public void finishWaitsThreeSecondsForTheLastText() throws Exception {
    Page.grantMicrophone();
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    page.post("{\"type\":\"voice.finish\",\"id\":\"s1\"}");
    // No results arrive, so nothing is sent after 2999 ms, and one more millisecond completes the
    // 3000 ms wait that ends the session.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
    assertEquals(0, page.port.getReceivedMessages().size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("s1", page.await("voice.end").getString("id"));
  }
}
