/*
 * Links a trusted web page to native features over a WebMessage channel. connect keeps one port
 * and hands the other to the page; JSON messages from the page go to Host callbacks, to
 * VoiceMessageRecorder, or to on-device speech recognition. A speech session runs start, then an
 * optional permission request, then listen. Results go back as voice.text, and end sends voice.end
 * and resets everything. The request field is the shared session state: it is non-empty while a
 * session runs. The Activity must forward permission results, pause and resume, and call close.
 */
package cn.com.sollanix.tianjuan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCapabilities {
  interface Host {
    boolean trusted(String url);
    void theme(boolean light);
    void hideKeyboard();
    void policy();
  }

  /**
   * Request code for the microphone prompt; the Activity must match it and pass the outcome to
   * permissionResult.
   */
  static final int MICROPHONE = 42;
  private final Activity activity;
  private final Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * deadline stops listening gently after the 60 s cap; finalDeadline ends the session if no final
   * result arrives within 3 s of stopping.
   */
  private final Runnable deadline = this::finish;
  private final Runnable finalDeadline = () -> end("");
  private final VoiceMessageRecorder voiceMessage;
  private WebMessagePort port;
  private WebView web;
  private SpeechRecognizer recognizer;
  /**
   * Id of the current speech session, echoed in every send; an empty string means none is running.
   */
  private String request = "";
  private boolean foreground = true;
  private boolean awaitingPermission;
  /**
   * Set when permission is granted while the app is in the background, so that resume starts
   * listening.
   */
  private boolean permissionReady;

  NativeCapabilities(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
    voiceMessage = new VoiceMessageRecorder(activity, this::sendRecord);
  }

  void connect(WebView view) {
    // Tears down any earlier port, session and recording first; for an untrusted URL the bridge is
    // simply left closed.
    close();
    if (!host.trusted(view.getUrl())) return;
    web = view;
    WebMessagePort[] ports = view.createWebMessageChannel();
    port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort source, WebMessage message) {
        // Drops messages from an old port or after navigation off a trusted page, and any payload
        // longer than 4096 chars.
        if (source != port || web == null || !host.trusted(web.getUrl())) return;
        String data = message.getData();
        if (data == null || data.length() > 4096) return;
        try {
          JSONObject object = new JSONObject(data);
          String type = object.optString("type");
          // While in the background only voice.cancel is honoured.
          if (!foreground && !"voice.cancel".equals(type)) return;
          switch (type) {
            case "theme": host.theme(object.optBoolean("light")); break;
            case "keyboard.hide": host.hideKeyboard(); break;
            case "privacy": host.policy(); break;
            case "voice.start":
              String id = object.optString("id");
              // The id must be 1–64 letters, digits or hyphens. A speech session starts only when
              // none is running and no recording is active.
              if (id.matches("[a-zA-Z0-9-]{1,64}") && request.isEmpty() && !voiceMessage.active()) start(id);
              break;
            case "voice.finish": if (request.equals(object.optString("id"))) finish(); break;
            case "voice.cancel": if (request.equals(object.optString("id"))) end(""); break;
            case "record.start":
              String recordId = object.optString("id");
              if (recordId.matches("[a-zA-Z0-9-]{1,64}") && request.isEmpty()) voiceMessage.start(recordId);
              break;
            case "record.finish": voiceMessage.finish(object.optString("id")); break;
            case "record.cancel": voiceMessage.cancel(object.optString("id"), ""); break;
            default: break;
          }
        } catch (JSONException ignored) {}
      }
    });
    Uri page = Uri.parse(view.getUrl());
    // The target origin keeps only scheme and authority, so the path and query of the page URL are
    // dropped.
    Uri origin = new Uri.Builder().scheme(page.getScheme()).encodedAuthority(page.getEncodedAuthority()).build();
    // The page receives ports[1] with this fixed handshake string and replies through it.
    view.postWebMessage(new WebMessage("tianjuan-native-v1", new WebMessagePort[]{ports[1]}), origin);
  }

  /**
   * Callback for VoiceMessageRecorder, which supplies its own id; failures on a closed port are
   * swallowed.
   */
  private void sendRecord(String type, String id, String text) {
    if (port == null || web == null || !host.trusted(web.getUrl())) return;
    try { JSONObject object = new JSONObject(); object.put("type", type); object.put("id", id); object.put("text", text); port.postMessage(new WebMessage(object.toString())); } catch (JSONException | IllegalStateException ignored) {}
  }

  private void send(String type, String text) {
    if (port == null || web == null || !host.trusted(web.getUrl())) return;
    try { JSONObject object = new JSONObject(); object.put("type", type); object.put("id", request); object.put("text", text); port.postMessage(new WebMessage(object.toString())); } catch (JSONException | IllegalStateException ignored) {}
  }

  private void start(String id) {
    // Set before the checks so that end() reports the failure message to this id.
    request = id;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
      end("当前设备的本地语音识别不可用，请使用键盘输入。");
      return;
    }
    // Without permission, listening waits for permissionResult.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      awaitingPermission = true;
      activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
    } else {
      listen();
    }
  }

  void permissionResult(boolean granted) {
    // Ignores results not caused by start, and sessions that were ended while the prompt was open.
    if (!awaitingPermission) return;
    awaitingPermission = false;
    if (request.isEmpty()) return;
    if (!granted) end("未开启麦克风，请在系统设置中允许天眷使用麦克风，或继续使用键盘。");
    else if (foreground) listen();
    else permissionReady = true;
  }

  private void listen() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || request.isEmpty()) return;
    // Captured so that callbacks from an earlier session's recognizer are ignored once request
    // changes.
    String stamp = request;
    try {
      recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
      recognizer.setRecognitionListener(new RecognitionListener() {
        private boolean current() { return stamp.equals(request); }
        private void text(Bundle bundle, boolean last) {
          if (!current()) return;
          ArrayList<String> values = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (values != null && !values.isEmpty()) {
            String result = values.get(0);
            // Only the top hypothesis is sent, cut to at most 4000 chars.
            send("voice.text", result.substring(0, Math.min(result.length(), 4000)));
          }
          if (last) end("");
        }
        @Override public void onReadyForSpeech(Bundle bundle) { if (current()) send("voice.recording", ""); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float value) {}
        @Override public void onBufferReceived(byte[] value) {}
        // Once speech ends, the 60 s cap gives way to a 3 s wait for the final result.
        @Override public void onEndOfSpeech() { if (current()) { handler.removeCallbacks(deadline); handler.postDelayed(finalDeadline, 3000L); } }
        @Override public void onError(int error) { if (current()) end(error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "麦克风权限不可用，请使用键盘。" : "未能完成本地语音识别，已保留草稿，请重试或使用键盘。"); }
        @Override public void onResults(Bundle bundle) { text(bundle, true); }
        @Override public void onPartialResults(Bundle bundle) { text(bundle, false); }
        @Override public void onEvent(int type, Bundle bundle) {}
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      recognizer.startListening(intent);
      handler.postDelayed(deadline, 60_000L);
    } catch (RuntimeException error) {
      end("本地语音服务暂不可用，请使用键盘输入。");
    }
  }

  /**
   * stopListening lets onResults deliver the final text; finalDeadline forces the end if it does
   * not come.
   */
  private void finish() {
    if (request.isEmpty()) return;
    if (recognizer == null) { end(""); return; }
    handler.removeCallbacks(deadline);
    try { recognizer.stopListening(); handler.postDelayed(finalDeadline, 3000L); }
    catch (RuntimeException error) { end(""); }
  }

  /**
   * Safe to call again: voice.end is sent only while request is set, and request is cleared right
   * after.
   */
  private void end(String text) {
    handler.removeCallbacks(deadline);
    handler.removeCallbacks(finalDeadline);
    if (!request.isEmpty()) send("voice.end", text);
    request = "";
    awaitingPermission = false;
    permissionReady = false;
    if (recognizer != null) { recognizer.cancel(); recognizer.destroy(); recognizer = null; }
  }

  /**
   * A session awaiting permission is kept, since the permission prompt can pause the Activity.
   */
  void pause() { foreground = false; voiceMessage.cancel(""); if (!awaitingPermission) end(""); }
  void resume() {
    foreground = true;
    if (permissionReady && !request.isEmpty()) {
      permissionReady = false;
      listen();
    }
  }
  /**
   * Also called at the start of connect, so reconnecting always starts from a closed state.
   */
  void close() { voiceMessage.cancel(""); end(""); if (port != null) { port.close(); port = null; } web = null; }
}
