// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (GCM registration, not
// served here). Only what the app calls: getInstance(context) and getToken(senderId, scope,
// extras). The token is derived from the sender id, the scope and the app's package, so the same
// app and sender always get the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
  private final String packageName;

  private InstanceID(String packageName) {
    this.packageName = packageName;
  }

  public static InstanceID getInstance(Context context) {
    return new InstanceID(context.getPackageName());
  }

  public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
    if (authorizedEntity == null || authorizedEntity.isEmpty()) {
      throw new IOException("INVALID_PARAMETERS");
    }
    String id = UUID.nameUUIDFromBytes(packageName.getBytes(StandardCharsets.UTF_8)).toString();
    String key = UUID.nameUUIDFromBytes((authorizedEntity + "|" + scope + "|" + packageName)
        .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    return id + ":" + key;
  }
}
