/*
 * Runs a hidden WebView that hosts a voice page and relays JSON messages between the app and that
 * page, while a foreground service keeps the audio going. start decodes the Base64 HTML, loads it
 * under the given origin and exposes an object to the page as AndroidVoice. The page posts events
 * into a bounded queue that poll drains. command queues JSON that flush forwards into the page
 * once it has finished loading. A shared generation counter, bumped by every start and stop, tags
 * each view, client, command and event so that work from a superseded session is dropped.
 * Lifecycle callbacks pause and resume the page and tell the service when the app leaves the
 * foreground.
 */
package com.obteza.colonyonline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PartyVoiceBridge {
  /**
   * Events waiting for poll, as JSON strings; once 128 are waiting, new ones are dropped.
   */
  private static final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
  /**
   * Commands waiting for delivery to the page, capped at 32; each keeps the generation it was
   * issued under.
   */
  private static final ConcurrentLinkedQueue<QueuedCommand> commands = new ConcurrentLinkedQueue<>();
  private static volatile WebView view;
  private static volatile Activity activity;
  /**
   * Set by onPageFinished of the current view; cleared by start, stop and destroyView. flush
   * delivers nothing while it is false.
   */
  private static volatile boolean ready;
  /**
   * Used both as the page's base URL and as the only origin prefix allowed microphone capture.
   */
  private static volatile String origin = "";
  /**
   * Last choice from a mic command, reused when a connect command restarts the service.
   */
  private static volatile boolean wantedMicrophone;
  private static final AtomicLong generation = new AtomicLong();
  /**
   * Registered at most once; cleared when the tracked activity is destroyed so that a later start
   * can register again.
   */
  private static Application.ActivityLifecycleCallbacks lifecycle;
  /**
   * An instance accepts page events only while this generation and its view are still the current
   * ones.
   */
  private final long instanceGeneration;
  private final WebView instanceView;

  /**
   * The callbacks react only to the activity given to the latest start; events from any other
   * activity are ignored.
   */
  private static void watchLifecycle(Activity owner) {
    if (lifecycle != null) return;
    lifecycle = new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity ignored, Bundle state) {}
      public void onActivityStarted(Activity ignored) {}
      public void onActivityResumed(Activity value) {
        if (value == activity) {
          PartyVoiceService.background(false);
          if (view != null) command("{\"op\":\"resume\"}");
        }
      }
      public void onActivityPaused(Activity value) {
        if (value == activity) {
          // The pause command is queued before the service starts its background countdown.
          command("{\"op\":\"pause\"}");
          PartyVoiceService.background(true);
        }
      }
      public void onActivityStopped(Activity ignored) {}
      public void onActivitySaveInstanceState(Activity ignored, Bundle state) {}
      // stop bumps the generation and tears down the view; unregistering and clearing lifecycle
      // lets a future start register fresh callbacks.
      public void onActivityDestroyed(Activity value) {
        if (value == activity) {
          stop();
          value.getApplication().unregisterActivityLifecycleCallbacks(this);
          lifecycle = null;
          activity = null;
        }
      }
    };
    owner.getApplication().registerActivityLifecycleCallbacks(lifecycle);
  }

  private PartyVoiceBridge(long instanceGeneration, WebView instanceView) {
    this.instanceGeneration = instanceGeneration;
    this.instanceView = instanceView;
  }

  public static long currentGeneration() { return generation.get(); }
  private static boolean current(long epoch) { return epoch == generation.get(); }
  private static boolean current(long epoch, WebView owner) { return current(epoch) && owner == view; }

  /**
   * Queues a synthetic event, unless its generation is stale or the queue is full. Example:
   * event("unavailable", 5) while the generation is 5 queues
   * {"type":"unavailable","bridge_generation":5}.
   */
  private static void event(String name, long epoch) {
    if (!current(epoch)) return;
    if (events.size() < 128) events.offer("{\"type\":\"" + name + "\",\"bridge_generation\":" + epoch + "}");
  }

  public static String start(Activity owner, String harnessBase64, String failClosedOrigin) {
    if (owner == null || !failClosedOrigin.startsWith("https://voice.")) return "unavailable";
    // Bumping the generation first makes callbacks from earlier sessions stale at once, and
    // clearing the queues drops anything meant for them.
    final long epoch = generation.incrementAndGet();
    activity = owner;
    watchLifecycle(owner);
    origin = failClosedOrigin;
    ready = false;
    events.clear();
    commands.clear();
    // The view is built on the UI thread; the caller gets "starting", and any later failure shows
    // up only through poll.
    owner.runOnUiThread(() -> {
      // A newer start or stop has superseded this one.
      if (!current(epoch)) return;
      // With the epoch still current, this tears down the previous session's view before a new one
      // is made.
      destroyView(epoch);
      final WebView created;
      try {
        created = new WebView(owner);
        // Assigned before setup so that current(epoch, created) holds inside the clients installed
        // below.
        view = created;
        created.setBackgroundColor(Color.TRANSPARENT);
        created.getSettings().setJavaScriptEnabled(true);
        created.getSettings().setMediaPlaybackRequiresUserGesture(false);
        created.getSettings().setAllowFileAccess(false);
        created.getSettings().setAllowContentAccess(false);
        created.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        created.addJavascriptInterface(new PartyVoiceBridge(epoch, created), "AndroidVoice");
        // On API 26 and later the client also handles renderer crashes by reporting unavailable
        // and dropping the view.
        created.setWebViewClient(Build.VERSION.SDK_INT >= 26 ? new RecoverableWebViewClient(epoch) : new EpochWebViewClient(epoch));
        created.setWebChromeClient(new WebChromeClient() {
          @Override public void onPermissionRequest(PermissionRequest request) {
            if (!current(epoch, created)) { request.deny(); return; }
            // Only microphone capture is granted, and only to the voice origin.
            boolean audio = request.getOrigin().toString().startsWith(origin) &&
                owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Only audio capture is granted even when more was asked for. Example: a request from
            // the voice origin for audio and video gets audio alone.
            for (String resource : request.getResources()) if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && audio) {
              request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
              return;
            }
            request.deny();
            event("permission_denied", epoch);
          }
        });
        // Hidden 1x1 view placed off screen; it only hosts the audio page.
        ((ViewGroup) owner.getWindow().getDecorView()).addView(created, new ViewGroup.LayoutParams(1, 1));
        created.setTranslationX(-20f);
        created.setTranslationY(-20f);
        created.setFocusable(false);
        created.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A decode or load failure throws into the catch below, which reports unavailable and
        // removes the view.
        String harness = new String(Base64.decode(harnessBase64, Base64.NO_WRAP), StandardCharsets.UTF_8);
        created.loadDataWithBaseURL(origin + "/client/", harness, "text/html", "UTF-8", null);
      } catch (Exception ignored) {
        event("unavailable", epoch);
        destroyView(epoch);
      }
    });
    return "starting";
  }

  /**
   * Ignores null input and text over 8192 characters. The mic, connect and disconnect ops also
   * drive the foreground service before queueing. Text that does not parse is still queued as it
   * is.
   */
  public static void command(String json) {
    if (json == null || json.length() > 8192) return;
    try {
      JSONObject parsed = new JSONObject(json);
      String op = parsed.optString("op");
      if (op.equals("mic")) {
        wantedMicrophone = parsed.optBoolean("enabled");
        PartyVoiceService.maintain(activity, wantedMicrophone);
      } else if (op.equals("connect")) {
        PartyVoiceService.maintain(activity, wantedMicrophone);
      } else if (op.equals("disconnect")) {
        wantedMicrophone = false;
        PartyVoiceService.end(activity);
      }
    } catch (Exception ignored) {}
    // The command is tagged with the generation at call time, and flush is posted with that same
    // generation.
    final long requestGeneration = generation.get();
    // With 32 commands already queued the new one is dropped, though its service action above has
    // already taken effect.
    if (commands.size() < 32) commands.offer(new QueuedCommand(requestGeneration, json));
    if (activity != null) activity.runOnUiThread(() -> flush(requestGeneration));
  }

  /**
   * Runs on the UI thread and delivers the epoch's commands in FIFO order while the page is ready
   * and the view still belongs to that epoch. Older commands are discarded. A newer command at the
   * head stops the loop and is left for its own flush.
   */
  private static void flush(long epoch) {
    final WebView owner = view;
    while (ready && current(epoch, owner) && owner != null) {
      final QueuedCommand command = commands.peek();
      if (command == null || command.epoch > epoch) break;
      // Commands from an older generation are discarded.
      if (command.epoch < epoch) {
        commands.remove(command);
        continue;
      }
      if (!current(epoch, owner)) break;
      // If another pass already took the command, it is skipped rather than delivered twice.
      if (!commands.remove(command)) continue;
      if (!current(epoch, owner)) break;
      // The JSON is placed in the page as a literal argument to window.BOK, and only if the page
      // defines it.
      owner.evaluateJavascript("window.BOK&&window.BOK(" + command.json + ");", null);
    }
  }

  @JavascriptInterface
  public void postEvent(String json) {
    if (!current(instanceGeneration, instanceView) || json == null || json.length() > 8192) return;
    if (events.size() >= 128) return;
    try {
      JSONObject payload = new JSONObject(json);
      payload.put("bridge_generation", instanceGeneration);
      // Checked again because a start or stop may have run while the JSON was being parsed.
      if (current(instanceGeneration, instanceView)) {
        events.offer(payload.toString());
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns up to 128 events as a JSON array string, keeping only those stamped with the current
   * generation; malformed entries are dropped.
   */
  public static String poll() {
    JSONArray drained = new JSONArray();
    for (String value; (value = events.poll()) != null && drained.length() < 128;) {
      try {
        JSONObject event = new JSONObject(value);
        if (event.optLong("bridge_generation", -1) == generation.get()) drained.put(event);
      } catch (Exception ignored) {}
    }
    return drained.toString();
  }

  /**
   * Acts only while the epoch is current, so a stale teardown never removes a newer session's
   * view. It unhooks the interface, blanks the page, detaches the view and destroys it.
   */
  private static void destroyView(long epoch) {
    if (!current(epoch)) return;
    ready = false;
    final WebView owner = view;
    view = null;
    if (owner != null) {
      owner.removeJavascriptInterface("AndroidVoice");
      owner.loadUrl("about:blank");
      if (owner.getParent() instanceof ViewGroup) ((ViewGroup) owner.getParent()).removeView(owner);
      owner.destroy();
    }
  }

  /**
   * Ends the service and bumps the generation so every pending callback and queued item goes
   * stale. The view teardown is scheduled only when an activity is known.
   */
  public static void stop() {
    wantedMicrophone = false;
    PartyVoiceService.end(activity);
    final long cleanupGeneration = generation.incrementAndGet();
    commands.clear();
    events.clear();
    ready = false;
    if (activity != null) activity.runOnUiThread(() -> destroyView(cleanupGeneration));
  }

  /**
   * When the page finishes loading it is marked ready and queued commands are flushed.
   * shouldOverrideUrlLoading returns true, so all navigation away is blocked.
   */
  private static class EpochWebViewClient extends WebViewClient {
    final long epoch;
    EpochWebViewClient(long epoch) { this.epoch = epoch; }
    @Override public void onPageFinished(WebView owner, String url) {
      if (current(epoch, owner)) {
        ready = true;
        flush(epoch);
      }
    }
    @Override public boolean shouldOverrideUrlLoading(WebView owner, WebResourceRequest request) { return true; }
  }

  private static final class RecoverableWebViewClient extends EpochWebViewClient {
    RecoverableWebViewClient(long epoch) { super(epoch); }
    @Override public boolean onRenderProcessGone(WebView owner, RenderProcessGoneDetail detail) {
      if (current(epoch, owner)) {
        event("unavailable", epoch);
        destroyView(epoch);
      }
      // Returning true tells WebView the crash was handled, so the app process is not killed.
      return true;
    }
  }

  private static final class QueuedCommand {
    final long epoch;
    final String json;
    QueuedCommand(long epoch, String json) {
      this.epoch = epoch;
      this.json = json;
    }
  }
}
