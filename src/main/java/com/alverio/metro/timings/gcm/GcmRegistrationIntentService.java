package com.alverio.metro.timings.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.alverio.metro.timings.R;
import com.cyveria.Session;
import com.cyveria.ViralityManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Started by MainActivity: gets the GCM push token for the app's sender id and hands it to the
 * referral SDK, which sends it with the user's details.
 */
public class GcmRegistrationIntentService extends IntentService {

  public GcmRegistrationIntentService() {
    super("GcmRegistrationIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
          GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
      Session session = new Session();
      session.pushDeviceToken = token;
      ViralityManager.getInstance(this).updateUser(session);
    } catch (IOException e) {
      // No token this time; the next start of MainActivity tries again.
    }
  }
}
