/*
 * Configures and controls a background service through one shared instance. A Builder fills a
 * fresh instance's ValueHolder fields. build() then passes each value that was set to
 * SolbedexManager for the given context, checks the notification settings when foreground mode is
 * on, and stores the result as the shared instance. getInstance() throws until build() has run
 * once, and each later build() replaces the instance. start() and stop() launch or end
 * SolbedexService with the stored context, and setTags() sends new tags to the manager after
 * construction.
 */
package com.solbedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexManager;
import com.solbedex.services.SolbedexService;

import java.util.Map;

public class SolbeDex {

  // Solbedex event observation keys
  public static final String SolbedexEventEnter = "SolbedexEventEnter";
  public static final String SolbedexEventDwell = "SolbedexEventDwell";
  public static final String SolbedexEventExit = "SolbedexEventExit";
  public static final String SolbedexEventCross = "SolbedexEventCross";

  public static final String SolbedexActionData = "SolbedexActionData";
  public static final String SolbedexActionBasic = "SolbedexActionBasic";
  public static final String SolbedexLocationName = "SolbedexLocationName";

  public static final String SolbedexActionDataContent = "SolbedexActionDataContent";
  public static final String SolbedexActionBasicContent = "SolbedexActionBasicContent";

  /**
   * Intent extra keys under which start() hands the notification settings to SolbedexService.
   */
  public static final String SolbedexForegroundForced = "SolbedexForegroundForced";
  public static final String SolbedexNotificationTitle = "SolbedexNotificationTitle";
  public static final String SolbedexNotificationText = "SolbedexNotificationText";
  public static final String SolbedexNotificationSmallIcon = "SolbedexNotificationSmallIcon";


  /**
   * Each setting sits in a ValueHolder so build() can tell which ones were set. hasChanged()
   * compares the last two set() values by reference, and a holder never set reports false.
   */
  private ValueHolder<Context> context;
  private ValueHolder<String> appId;
  private ValueHolder<String> uuid;
  private ValueHolder<Boolean> devMode;
  private ValueHolder<Map<String, String>> tags;
  private ValueHolder<Integer> silenceStart;
  private ValueHolder<Integer> silenceEnd;
  private ValueHolder<Boolean> foregroundForced;
  private ValueHolder<String> notificationTitle;
  private ValueHolder<String> notificationText;
  private ValueHolder<Integer> notificationSmallIcon;
  private ValueHolder<SolbedexServiceCallback> callback;

  /**
   * Shared instance: null until the first build(), then replaced by each later successful build().
   */
  private static SolbeDex instance = null;

  /**
   * Throws rather than returning null, so callers must run SolbeDex.Builder.build() before any
   * access.
   */
  public static SolbeDex getInstance() {
    if (instance == null) {
      throw new IllegalStateException("SolbeDex instance is not created! Please create it first using SolbeDex.Builder.");
    }

    return instance;
  }

  /**
   * Only Builder creates instances, and every holder starts empty, so nothing counts as changed
   * until a setter runs.
   */
  private SolbeDex() {
    context = new ValueHolder<>();
    appId = new ValueHolder<>();
    uuid = new ValueHolder<>();
    devMode = new ValueHolder<>();
    tags = new ValueHolder<>();
    silenceStart = new ValueHolder<>();
    silenceEnd = new ValueHolder<>();
    foregroundForced = new ValueHolder<>();
    notificationTitle = new ValueHolder<>();
    notificationText = new ValueHolder<>();
    notificationSmallIcon = new ValueHolder<>();
    callback = new ValueHolder<>();
  }

  public static class Builder {
    /**
     * Each Builder owns one fresh instance, and build() hands out that same object, so calling
     * build() twice on one Builder returns the same instance.
     */
    private SolbeDex config = new SolbeDex();

    /**
     * Passing a null appId or callback leaves that holder unchanged, so build() skips it.
     * foregroundForced starts as false so build() can unbox it without a null check.
     */
    public Builder(Context context, String appId, SolbedexServiceCallback callback) {
      config.context.set(context);
      config.appId.set(appId);
      config.foregroundForced.set(false);
      config.callback.set(callback);
    }

    public Builder setUUID(String uuid) {
      config.uuid.set(uuid);
      return this;
    }

    public Builder setDevMode(boolean mode) {
      config.devMode.set(mode);
      return this;
    }

    public Builder setTags(Map<String, String> tags) {
      config.tags.set(tags);
      return this;
    }

    /**
     * build() applies the window only when both bounds changed, and a first call here sets both.
     */
    public Builder setSilenceWindow(int start, int end) {
      config.silenceStart.set(start);
      config.silenceEnd.set(end);
      return this;
    }

    /**
     * Only stores the values; build() checks them when foreground mode ends up on.
     */
    public Builder setForeground(String title, String text, Integer smallIcon) {
      config.notificationTitle.set(title);
      config.notificationText.set(text);
      config.notificationSmallIcon.set(smallIcon);
      return this;
    }

    /**
     * On Android O and later build() replaces this with true, so false only takes effect on older
     * versions.
     */
    public Builder forceForeground(boolean should) {
      config.foregroundForced.set(should);
      return this;
    }

    /**
     * With a null context nothing is pushed or checked, yet the instance is still stored and
     * returned.
     */
    public SolbeDex build() {
      Context context = config.context.get();
      if (context != null) {
        // A setting goes to the manager only when its holder changed. For example,
        // setDevMode(false) on a new Builder moves devMode from null to false, so it is sent,
        // while an untouched uuid stays null and is skipped.
        if (config.appId.hasChanged()) {
          SolbedexManager.getInstance(context).setAppId(config.appId.get());
        }

        if (config.uuid.hasChanged()) {
          SolbedexManager.getInstance(context).setUuid(config.uuid.get());
        }

        if (config.devMode.hasChanged()) {
          SolbedexManager.getInstance(context).setDevMode(config.devMode.get());
        }

        if (config.tags.hasChanged()) {
          SolbedexManager.getInstance(context).setTags(config.tags.get());
        }

        // Both bounds must have changed; a window with only one new bound is not sent.
        if (config.silenceStart.hasChanged() && config.silenceEnd.hasChanged()) {
          SolbedexManager.getInstance(context).setSilenceWindow(config.silenceStart.get(), config.silenceEnd.get());
        }

        if (config.callback.hasChanged()) {
          SolbedexManager.getInstance(context).setCallback(config.callback.get());
        }

        // Forcing foreground here makes the notification check below mandatory on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          config.foregroundForced.set(true);
        }

        // Foreground mode needs a non-empty title and text and a small icon that resolves to a
        // resource name, otherwise build() fails with IllegalStateException.
        if (config.foregroundForced.get()) {
          boolean iconMissing;
          try {
            // getResourceName throws Resources.NotFoundException for an id that matches no
            // resource, and the catch counts that as a missing icon too.
            iconMissing = config.notificationSmallIcon.get() == null ||
                context.getResources().getResourceName(config.notificationSmallIcon.get()) == null;
          } catch (Resources.NotFoundException e) {
            iconMissing = true;
          }
          if (config.notificationTitle.get() == null ||
              config.notificationTitle.get().equals("") ||
              config.notificationText.get() == null ||
              config.notificationText.get().equals("") ||
              iconMissing) {

            throw new IllegalStateException("Title, text and small icon for notification should be set");
          }
        }
      }

      // A failed check above throws before this point, so the previous shared instance stays in
      // place.
      instance = config;

      return config;
    }
  }

  /**
   * Starts the Solbedex service
   */
  public void start() {
    // Passes the notification settings to the service as intent extras; nothing happens without a
    // context. On Android O and later a forced-foreground service is started with
    // startForegroundService, since a background app may not call startService.
    Context context = this.context.get();
    if (context != null) {
      final Intent serviceIntent = new Intent(context, SolbedexService.class);
      // Extras use the public key constants above, so the receiving side must read the same names.
      serviceIntent.putExtra(SolbedexForegroundForced, foregroundForced.get());
      serviceIntent.putExtra(SolbedexNotificationTitle, notificationTitle.get());
      serviceIntent.putExtra(SolbedexNotificationText, notificationText.get());
      serviceIntent.putExtra(SolbedexNotificationSmallIcon, notificationSmallIcon.get());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundForced.get()) {
        context.startForegroundService(serviceIntent);
      } else {
        context.startService(serviceIntent);
      }
    }
  }

  /**
   * Stops the Solbedex service
   */
  public void stop() {
    // Without a stored context the call does nothing.
    Context context = this.context.get();
    if (context != null) {
      context.stopService(new Intent(context, SolbedexService.class));
    }
  }

  /**
   * Updates tags
   */
  public void setTags(Map<String, String> tags) {
    // Unlike Builder.setTags, this sends the map to the manager at once, with no change check.
    Context context = this.context.get();
    if (context != null) {
      SolbedexManager.getInstance(context).setTags(tags);
    }
  }
}
