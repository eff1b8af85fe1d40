// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM, not
// served here). Only the token scope the app passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
  public static final String INSTANCE_ID_SCOPE = "GCM";
}
