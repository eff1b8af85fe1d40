/*
 * When campaignList has any entries, opens GrowthHackActivity with that list and is_earnings set
 * to true, then finishes so Back does not return here. With an empty list this activity stays open
 * after the parent's setup.
 */
package com.alverio.metro.timings.activities;

import android.content.Intent;
import android.os.Bundle;

import com.cyveria.appviralityui.activities.GrowthHackActivity;

public class GcmActivity extends ReferralActivity {

    @Override
    protected void onCreate(final Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        if (campaignList.size() > 0) {
            final Intent growthHackIntent = new Intent(this, GrowthHackActivity.class);
            growthHackIntent.putExtra("is_earnings", true);
            growthHackIntent.putExtra("campaign_details", campaignList);

            startActivity(growthHackIntent);
            finish();
        }
    }
}
