// Stand-in for the referral UI library's com.cyveria.appviralityui.activities.GrowthHackActivity
// (not served here). A small screen built in code from what its caller hands it: the campaign list
// ("campaign_details") and "is_earnings". It shows the Word_of_Mouth campaign's offer and one
// button per share target, which shares through ViralityManager.share; in earnings mode it also
// shows the user's balance from ViralityManager.getUserBalance.
package com.cyveria.appviralityui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyveria.Campaign;
import com.cyveria.SdkTypes;
import com.cyveria.ShareTarget;
import com.cyveria.ViralityManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class GrowthHackActivity extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViralityManager manager = ViralityManager.getInstance(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ArrayList<Campaign> campaigns = (ArrayList<Campaign>) getIntent().getSerializableExtra("campaign_details");
        Campaign campaign = ViralityManager.findCampaignByHack(SdkTypes.CampaignType.Word_of_Mouth, campaigns);
        if (campaign != null) {
            addText(layout, campaign.offerTitle);
            addText(layout, campaign.offerDescription);
            for (final ShareTarget target : campaign.shareTargets) {
                Button button = new Button(this);
                button.setText(target.channelName);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manager.share(target);
                    }
                });
                layout.addView(button);
            }
        }

        if (getIntent().getBooleanExtra("is_earnings", false)) {
            final TextView balance = addText(layout, "Your earnings");
            manager.getUserBalance(new ViralityManager.BalanceListener() {
                @Override
                public void onBalance(JSONObject userBalanceInfo) {
                    if (userBalanceInfo == null) {
                        balance.setText("Your earnings: not available");
                        return;
                    }
                    StringBuilder text = new StringBuilder("Your earnings");
                    appendFields(text, userBalanceInfo);
                    balance.setText(text);
                }
            });
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /** One line per field, the fields of a nested object included; the status fields left out. */
    private static void appendFields(StringBuilder text, JSONObject info) {
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = info.opt(key);
            if (value instanceof JSONObject) {
                appendFields(text, (JSONObject) value);
            } else if (!key.equals("success") && !key.equals("Message")) {
                text.append('\n').append(key).append(": ").append(value);
            }
        }
    }

    private TextView addText(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
        return textView;
    }
}
