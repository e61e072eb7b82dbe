package cn.com.sollanix.tianjuan.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAudioRecord;

/** MainActivity as the app starts it, with the page's end of the native channel. */
final class Page {
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  RoboWebMessagePort port;

  /** Plays the WebView finishing the current page; port is the page's end of the newest channel. */
  Page loaded() {
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    port = ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
    return this;
  }

  static void grantMicrophone() {
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  void post(String json) { port.postMessage(new WebMessage(json)); }

  /** Waits up to 5 s, running the main looper, for the newest message of this type. */
  JSONObject await(String type) throws JSONException, InterruptedException {
    for (int tries = 0; tries < 500; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<String> messages = port.getReceivedMessages();
      for (int i = messages.size() - 1; i >= 0; i--) {
        JSONObject message = new JSONObject(messages.get(i));
        if (type.equals(message.getString("type"))) return message;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + type + " in " + port.getReceivedMessages());
  }

  /**
   * A microphone that gives silence until it has given bytes, then waits for the gate to open; the
   * latch it returns opens when it starts to wait.
   */
  static CountDownLatch microphone(int bytes, CountDownLatch gate) {
    CountDownLatch waiting = new CountDownLatch(1);
    int[] given = {0};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        given[0] += size;
        if (given[0] > bytes) {
          waiting.countDown();
          try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        return size;
      }
    });
    return waiting;
  }
}
