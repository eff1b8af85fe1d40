/*
 * Registers this device for debug mode, sending the stored user key and device id. Only a response
 * whose "success" is true has an effect: it logs a line and shows a short toast. Failures and any
 * other response are ignored.
 */
package com.cyveria;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

final class DebugRegisterRequest extends BaseRequest
{
    DebugRegisterRequest(Context context)
    {
        super(context, SdkTypes.RequestType.DebugRegister);
        postData = buildDebugParams();
    }

    private JSONObject buildDebugParams()
    {
        JSONObject postData = new JSONObject();

        try {
            postData.put("userkey", prefs.getUserKey());
            // If getDeviceId throws, the post data holds only "userkey".
            String deviceId = deviceInfo.getDeviceId();
            postData.put("deviceId", deviceId);
        } catch (Exception e) {

        }
        return postData;
    }

    @Override
    public final void onFailure(int errorCode, String errorMsg, ViralityManager callback) {

    }

    @Override
    public final void onSuccess(ServerResponse response, ViralityManager callback) {

        JSONObject responseBody = response.body;
        // The body is null when the response stream was missing or did not parse as a JSON object.
        if (responseBody != null)
        {
            try{
                boolean isSuccess = responseBody.getBoolean("success");
                if (isSuccess)
                {
                    Log.i("CyveRiaSDK", "Your device started in debug mode.");
                    Toast.makeText(context, "Your device started in debug mode.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e)
            {

            }
        }
    }
}
