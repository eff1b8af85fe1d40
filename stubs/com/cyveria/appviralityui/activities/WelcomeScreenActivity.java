// Stand-in for the referral UI library's com.cyveria.appviralityui.activities.WelcomeScreenActivity
// (not served here). A small screen built in code from what its caller hands it: the attribution
// JSON ("referrer_details"). It shows the referrer and the welcome message, and Continue closes it.
package com.cyveria.appviralityui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject details;
        try {
            details = new JSONObject(getIntent().getStringExtra("referrer_details"));
        } catch (JSONException | NullPointerException e) {
            details = new JSONObject();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        String referrer = details.optString("referrerName");
        if (referrer.isEmpty()) {
            referrer = details.optString("referrerCode");
        }
        TextView referrerView = new TextView(this);
        referrerView.setText("Invited by " + referrer);
        layout.addView(referrerView);

        TextView messageView = new TextView(this);
        messageView.setText(details.optString("welcomeMessage"));
        layout.addView(messageView);

        Button continueButton = new Button(this);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(continueButton);
        setContentView(layout);
    }
}
