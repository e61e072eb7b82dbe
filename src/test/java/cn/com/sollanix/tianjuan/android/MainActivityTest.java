/*
 * Drives MainActivity under Robolectric through Page, which holds the page's end of the newest
 * native channel; messages go in as JSON strings, and answers are found by type with Page.await.
 * The tests cover the launch dial over HOME, how the WebView client routes links, and that only a
 * trusted page gets a channel. They also cover the theme, keyboard, settings, microphone, speech
 * and recording messages.
 */
package cn.com.sollanix.tianjuan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Builds a main-frame GET request with no redirect and no headers, so a test sets only the URL
   * and whether a user gesture started it.
   */
  private static WebResourceRequest tap(String url, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launchShowsHomeUnderTheDialUntilItIsDone() {
    // A zero duration scale lets the dial's animation finish as soon as the looper runs.
    ValueAnimator.setDurationScale(0F);
    Page page = new Page();
    assertEquals("天眷", page.activity.getApplicationInfo().loadLabel(page.activity.getPackageManager()).toString());
    assertEquals("AppTheme", page.activity.getResources().getResourceEntryName(page.activity.getApplicationInfo().theme));
    assertEquals(NavigationPolicy.HOME, page.web.getUrl());
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    ViewGroup root = (ViewGroup) page.web.getParent();
    // onCreate adds the WebView and then the LaunchScene to one FrameLayout, so the dial is child
    // 1 and is drawn over the page.
    assertTrue(root.getChildAt(1) instanceof LaunchScene);
    // After 1200 ms of looper time the dial should have called done, whose callback removes it and
    // leaves the WebView as the only child.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertEquals(1, root.getChildCount());
  }

  @Test
  public void tapOnTheDialRemovesItAtOnce() {
    ValueAnimator.setDurationScale(0F);
    Page page = new Page();
    ViewGroup root = (ViewGroup) page.web.getParent();
    root.getChildAt(1).performClick();
    assertEquals(1, root.getChildCount());
  }

  @Test
  public void linksStayOnTheSiteLeaveOnATapOrAreBlocked() {
    Page page = new Page();
    var client = shadowOf(page.web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(page.web, tap("https://sollanix.com.cn/news", false)));
    // An outside URL without a gesture is blocked by returning true, and it starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(page.web, tap("https://example.org/", false)));
    assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    // With a gesture the same URL is still kept out of the WebView, but it is handed to another
    // app as an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(page.web, tap("https://example.org/", true)));
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/", opened.getDataString());
    // With activity checking on, Robolectric throws ActivityNotFoundException for an intent that
    // no activity handles; the client swallows it and still returns true.
    shadowOf(page.activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(page.web, tap("tel:10086", true)));
  }

  @Test
  public void onlyATrustedPageGetsThePort() {
    Page page = new Page().loaded();
    assertEquals(1, shadowOf(page.web).getCreatedPorts().size());
    page.web.loadUrl("https://example.org/");
    // Once the WebView is off the trusted host, a second page-finished creates no new channel, and
    // the first channel's native end is closed.
    page.loaded();
    assertEquals(1, shadowOf(page.web).getCreatedPorts().size());
    assertTrue(shadowOf(page.web).getCreatedPorts().get(0)[0].isClosed());
  }

  @Test
  public void themeFollowsThePage() {
    Page page = new Page().loaded();
    // Light mode sets both bars to the light background and sets the light-bar flags, which give
    // dark icons; dark mode sets the dark color and clears only those two flags.
    page.post("{\"type\":\"theme\",\"light\":true}");
    assertEquals(0xfff5f6f2, page.activity.getWindow().getStatusBarColor());
    assertEquals(0xfff5f6f2, page.activity.getWindow().getNavigationBarColor());
    assertTrue((page.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    page.post("{\"type\":\"theme\",\"light\":false}");
    assertEquals(0xff111718, page.activity.getWindow().getStatusBarColor());
    assertEquals(0, page.activity.getWindow().getDecorView().getSystemUiVisibility()
        & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
  }

  @Test
  public void keyboardHides() {
    Page page = new Page().loaded();
    InputMethodManager keyboard = page.activity.getSystemService(InputMethodManager.class);
    keyboard.showSoftInput(page.web, 0);
    page.post("{\"type\":\"keyboard.hide\"}");
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
  }

  @Test
  public void privacyOpensThisAppsSettings() {
    Page page = new Page().loaded();
    page.post("{\"type\":\"privacy\"}");
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
    // The data is a package URI built from this app's id, so the settings open on this app's own
    // details page.
    assertEquals("package:" + BuildConfig.APPLICATION_ID, opened.getDataString());
  }

  @Test
  public void microphoneAnswerReachesTheSpeechSession() throws Exception {
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    assertEquals(NativeCapabilities.MICROPHONE, shadowOf(page.activity).getLastRequestedPermission().requestCode);
    // A denial at index 0 makes MainActivity pass false to the bridge, which ends session s1 with
    // the denial text.
    page.activity.onRequestPermissionsResult(NativeCapabilities.MICROPHONE,
        new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
    JSONObject end = page.await("voice.end");
    assertEquals("s1", end.getString("id"));
    assertEquals("未开启麦克风，请在系统设置中允许天眷使用麦克风，或继续使用键盘。", end.getString("text"));
  }

  @Test
  public void grantWhileInTheBackgroundListensOnResume() {
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    // The grant arrives while the activity is paused, so no recognizer is made until resume.
    page.controller.pause();
    Page.grantMicrophone();
    page.activity.onRequestPermissionsResult(NativeCapabilities.MICROPHONE,
        new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    page.controller.resume();
    assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
  }

  @Test
  public void pauseStopsARecordingAndDestroyClosesTheBridge() throws Exception {
    Page.grantMicrophone();
    CountDownLatch gate = new CountDownLatch(1);
    // With zero bytes allowed, the fake microphone blocks on its first read, so pause comes while
    // the recording is inside a read.
    Page.microphone(0, gate);
    Page page = new Page().loaded();
    page.post("{\"type\":\"record.start\",\"id\":\"r1\"}");
    page.controller.pause();
    // Opening the gate after pause lets the blocked read return, so the stopped recording can send
    // record.end.
    gate.countDown();
    assertEquals("r1", page.await("record.end").getString("id"));
    page.controller.resume();
    // onDestroy closes the bridge before it destroys the WebView; both effects are checked below.
    page.controller.destroy();
    assertTrue(shadowOf(page.web).getCreatedPorts().get(0)[0].isClosed());
    assertTrue(shadowOf(page.web).wasDestroyCalled());
  }

  @Test
  public void speechIsRecognizedOnTheDevice() throws Exception {
    Page.grantMicrophone();
    Page page = new Page().loaded();
    page.post("{\"type\":\"voice.start\",\"id\":\"s1\"}");
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
    assertEquals("s1", page.await("voice.recording").getString("id"));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("你好", "您好")));
    // Only the first candidate is sent as voice.text, and the session then ends with empty text.
    shadowOf(recognizer).triggerOnResults(results);
    assertEquals("你好", page.await("voice.text").getString("text"));
    assertEquals("", page.await("voice.end").getString("text"));
  }

  @Test
  public void voiceMessageComesBackAsAWav() throws Exception {
    Page.grantMicrophone();
    CountDownLatch gate = new CountDownLatch(1);
    // The microphone gives silence until more than 40,000 bytes have been read; then the read
    // blocks and the returned latch opens.
    CountDownLatch waiting = Page.microphone(40_000, gate);
    Page page = new Page().loaded();
    page.post("{\"type\":\"record.start\",\"id\":\"r1\"}");
    assertEquals("r1", page.await("record.started").getString("id"));
    waiting.await(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    page.post("{\"type\":\"record.finish\",\"id\":\"r1\"}");
    gate.countDown();
    // At 16 kHz mono 16-bit, one second is 32,000 bytes, so the 40,960 sample bytes are 1.28 s,
    // reported as progress 1.
    assertEquals("1", page.await("record.progress").getString("text"));
    // record.ready carries the whole WAV as unwrapped Base64 text: a 44-byte header starting with
    // RIFF, then the samples.
    byte[] wav = Base64.decode(page.await("record.ready").getString("text"), Base64.NO_WRAP);
    assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(wav, 4));
    assertEquals(44 + 40_960, wav.length);
  }
}
