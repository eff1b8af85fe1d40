// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (GCM, not
// served here). Only what the app uses: a delivered message (an intent whose extras carry the
// sender under "from" and the message data) is handed to onMessageReceived(from, data).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

  /** Called with the sender and the data of each delivered message. */
  public void onMessageReceived(String from, Bundle data) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // As the host does on a delivered message: the sender is taken out of the extras and the
    // remaining extras are the message data.
    Bundle data = (intent == null || intent.getExtras() == null) ? new Bundle() : intent.getExtras();
    String from = data.getString("from");
    data.remove("from");
    onMessageReceived(from, data);
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
