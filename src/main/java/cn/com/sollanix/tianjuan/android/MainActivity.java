/*
 * The launcher activity: a full-screen WebView on HOME with the launch dial over it until the dial
 * calls done. Trusted URLs stay in the WebView, tapped links that may leave open in other apps, and
 * the rest are blocked. Each finished page load is joined to NativeCapabilities, for which this
 * activity is the Host and to which it forwards permission results, pause, resume and close.
 */
package cn.com.sollanix.tianjuan.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public final class MainActivity extends Activity implements NativeCapabilities.Host {
  private NativeCapabilities capabilities;
  private FrameLayout root;
  private WebView web;
  private LaunchScene scene;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    capabilities = new NativeCapabilities(this, this);
    web = new WebView(this);
    // The page talks to the bridge from JavaScript.
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (NavigationPolicy.trusted(url)) return false;
        if (NavigationPolicy.external(url, request.hasGesture())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }

      @Override public void onPageFinished(WebView view, String url) { capabilities.connect(view); }
    });
    root = new FrameLayout(this);
    root.addView(web);
    boolean light = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    scene = new LaunchScene(this, light, () -> root.removeView(scene));
    root.addView(scene);
    setContentView(root);
    web.loadUrl(NavigationPolicy.HOME);
  }

  @Override public boolean trusted(String url) { return NavigationPolicy.trusted(url); }

  /**
   * Bars take the page's background, the same two that LaunchScene draws, with dark icons when
   * light.
   */
  @Override public void theme(boolean light) {
    int color = light ? 0xfff5f6f2 : 0xff111718;
    getWindow().setStatusBarColor(color);
    getWindow().setNavigationBarColor(color);
    View decor = getWindow().getDecorView();
    int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    decor.setSystemUiVisibility(light ? decor.getSystemUiVisibility() | flags : decor.getSystemUiVisibility() & ~flags);
  }

  @Override public void hideKeyboard() {
    getSystemService(InputMethodManager.class).hideSoftInputFromWindow(web.getWindowToken(), 0);
  }

  /**
   * This app's page in the system settings, where the microphone is allowed.
   */
  @Override public void policy() {
    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == NativeCapabilities.MICROPHONE) {
      capabilities.permissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    capabilities.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    capabilities.resume();
  }

  @Override
  protected void onDestroy() {
    capabilities.close();
    web.destroy();
    super.onDestroy();
  }
}
