/*
 * Turns an incoming GCM message into one system notification. onMessageReceived gets the message
 * data from buildNotificationData and shows nothing when that returns null. It builds the
 * notification with whatever the running Android version offers: a builder with big-text style,
 * the older builder call, or a reflective legacy path. Every notification is posted with id 0, so
 * a new message replaces one still showing.
 */
package com.alverio.metro.timings.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.activities.GcmActivity;

/**
 * Overrides default implementation to customise notification defaults, e.g. setting title.
 */
public class GcmCustomListenerService extends com.google.android.gms.gcm.GcmListenerService {

  @Override
  public final void onMessageReceived(String from, Bundle bundle) {
    NotificationData data = buildNotificationData(bundle);
    Notification notification = null;
    if (data != null) {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
      // its extras with this message's intent.
      PendingIntent intent =
          PendingIntent.getActivity(this, 0, data.intent, PendingIntent.FLAG_UPDATE_CURRENT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // On Jelly Bean and later, fixed app drawables are used instead of data.icon.
        notification = new Notification.Builder(this)
            .setSmallIcon(R.drawable.drawer_nearest)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setTicker(data.message)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(data.title)
            .setContentText(data.message)
            .setContentIntent(intent)
            .setStyle(new Notification.BigTextStyle().bigText(data.message))
            .build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        notification = new Notification.Builder(this)
            .setSmallIcon(data.icon)
            .setTicker(data.message)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(data.title)
            .setContentText(data.message)
            .setContentIntent(intent)
            .getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
      } else {
        // Before Honeycomb there is no Notification.Builder, so the old constructor path is used.
        notification = buildLegacyNotification(intent, data);
      }
    }
    if (notification != null) {
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(0, notification);
    }
  }

  /**
   * Calls setLatestEventInfo through reflection, so no compile-time reference to it exists. Any
   * failure is swallowed and the notification is returned without its title, text or tap intent,
   * and with an empty ticker.
   */
  @SuppressWarnings("deprecation")
  private Notification buildLegacyNotification(PendingIntent intent,
      NotificationData data) {
    Notification notification = new Notification(data.icon, "", System.currentTimeMillis());
    try {
      notification.getClass()
          .getMethod("setLatestEventInfo", Context.class, CharSequence.class,
              CharSequence.class, PendingIntent.class)
          .invoke(notification, this, data.title, data.message, intent);
    } catch (Exception e) {
      // Do nothing
    }
    return notification;
  }

  /**
   * Returns null when the bundle has no "message", or when it has no "title" and the app label
   * cannot be read. Otherwise it returns data with the icon, title, message and tap intent filled
   * in.
   */
  private NotificationData buildNotificationData(Bundle bundle) {
    NotificationData result = null;
    PackageManager packageManager = getPackageManager();
    String message = bundle.getString("message");
    String deeplink = bundle.getString("deeplink");
    CharSequence title = bundle.getString("title");

    if (message == null) {
      return null;
    }

    ApplicationInfo info = null;
    try {
      info = packageManager.getApplicationInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // Do nothing
    }

    // -1 marks a failed app-info lookup and is replaced by the system default app icon.
    int icon = (info != null) ? info.icon : -1;
    if (icon == -1) {
      icon = android.R.drawable.sym_def_app_icon;
    }

    // A title sent in the message wins, and the app label is only the fallback.
    if (title == null && info != null) {
      title = packageManager.getApplicationLabel(info);
    }

    if (title != null) {
      // With a deeplink, the tap opens ACTION_VIEW on its URI. Without one it opens GcmActivity;
      // for example, a bundle with only "message" and "title" leads to GcmActivity.
      Uri uri = (deeplink == null) ? null : Uri.parse(deeplink);
      Intent intent = (uri == null)
          ? new Intent(this, GcmActivity.class)
          : new Intent(Intent.ACTION_VIEW, uri);
      result = new NotificationData(icon, title, message, intent);
    }

    return result;
  }

  /**
   * Immutable holder, built only by buildNotificationData through its private constructor.
   */
  static final class NotificationData {
    public final int icon;
    public final CharSequence title;
    public final String message;
    public final Intent intent;

    private NotificationData(int icon, CharSequence title, String message,
        Intent intent) {
      this.icon = icon;
      this.title = title;
      this.message = message;
      this.intent = intent;
    }
  }
}
