// Stand-in for the referral UI library's campaign pop-up, com.cyveria.appviralityui.b_2 (not
// served here; the app calls it by this name). Built with the activity; a(campaign) shows the
// campaign's offer title and description in a small dialog.
package com.cyveria.appviralityui;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyveria.Campaign;

public class b_2 {
    private final Activity activity;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public void a(Campaign campaign) {
        new AlertDialog.Builder(activity)
                .setTitle(campaign.offerTitle)
                .setMessage(campaign.offerDescription)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
