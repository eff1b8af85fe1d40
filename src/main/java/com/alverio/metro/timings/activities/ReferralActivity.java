/*
 * Base activity that gives its subclasses a toolbar menu with invite-friends, rate-us and home
 * actions. Inviting asks for external-storage write permission first and phone-state permission
 * second, one request at a time. Each grant re-enters inviteFriends so the next check runs, and
 * each refusal shows a rationale dialog whose "Try Again" also re-enters it. With both permissions
 * held, the referral manager is initialized if needed and campaigns are fetched. The user then
 * goes to the growth-hack screen when at least one campaign exists, or to a plain share sheet
 * otherwise. Campaigns fetched in onCreate and in inviteFriends land in the same static
 * campaignList.
 */
package com.alverio.metro.timings.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.cyveria.appviralityui.activities.GrowthHackActivity;
import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class ReferralActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Assigned in onCreate, and inviteFriends calls isUserRegistered on it before reassigning it,
     * so onCreate must have run before the menu can invite.
     */
    com.cyveria.ViralityManager referralManager;
    Menu menu;
    /**
     * Static, so every instance of every subclass sees the same list, and it outlives a single
     * activity. Each campaigns callback replaces it wholesale rather than appending to it.
     */
    static ArrayList<com.cyveria.Campaign> campaignList = new ArrayList<>();

    /**
     * Shown after a permission is refused. "Try Again" restarts inviteFriends, which requests
     * whichever permission is still missing; "Dismiss" only closes the dialog, so the invite flow
     * stops there.
     */
    private void showPermissionRationale(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions Usage");
        builder.setMessage(msg);
        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                inviteFriends();
            }
        });
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void showRateUsDialog()
    {
        // Untitled custom dialog: tapping its main layout opens this package's store listing, and
        // "remind later" just dismisses it; neither choice is recorded anywhere.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_us_dialog);

        View layout = dialog.findViewById(R.id.rate_us_layout);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                try
                {
                    // Tries the market: scheme first. If no app handles it, the
                    // ActivityNotFoundException falls back to the https store page for the same
                    // package name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch(ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        View btnLater = dialog.findViewById(R.id.btn_remind_later);
        btnLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*method to invite friends*/
    public final void inviteFriends()
    {
        // The do/while(false) runs once and exists so that break can leave right after a
        // permission request. The flow resumes in onRequestPermissionsResult, whose cases 102 and
        // 103 must match the request codes used here.
        do
        {
            // The checks are ordered, so at most one request is in flight per call. With neither
            // permission granted: the first call requests 102; its grant calls back and requests
            // 103; that grant calls back a third time and reaches the campaign branch.
            if(!CommonUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                break;
            }
            else if(!CommonUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
                break;
            }

            // Unregistered user: the manager is fetched again, a "Loading" progress dialog is
            // shown and initialization starts. The callback dismisses the dialog whether or not
            // initialization succeeded, and on failure nothing else happens.
            if(!referralManager.isUserRegistered())
            {
                referralManager = com.cyveria.ViralityManager.getInstance(this);
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Loading");
                dialog.show();
                referralManager.startInitialization(new com.cyveria.ViralityManager.InitCallback()
                {
                    @Override
                    public void onInit(boolean isSuccess, JSONObject userObj)
                    {
                        dialog.dismiss();
                        if(isSuccess)
                        {
                            // An install event is tracked only when the init result flags a new
                            // session; optBoolean yields false if the key is absent.
                            if(userObj.optBoolean("isNewSession"))
                            {
                                referralManager.trackGrowthEvent("install", com.cyveria.SdkTypes.CampaignType.Word_of_Mouth);
                            }
                            //load campaigns
                            referralManager.getCampaigns(com.cyveria.SdkTypes.CampaignType.Word_of_Mouth, new com.cyveria.ViralityManager.CampaignsCallback()
                            {
                                @Override
                                public void onCampaigns(ArrayList<com.cyveria.Campaign> campaigns, boolean showReward)
                                {
                                    // Replaces the shared list. When there is at least one
                                    // campaign and showReward is set, the first campaign is handed
                                    // to b_2 through a before the user is navigated on.
                                    campaignList = campaigns;
                                    if(campaignList.size() > 0 && showReward)
                                    {
                                        com.cyveria.appviralityui.b_2 fragment =
                                                new com.cyveria.appviralityui.b_2(ReferralActivity.this);
                                        fragment.a(campaignList.get(0));
                                    }
                                    // A non-empty list opens the growth-hack screen; an empty list
                                    // falls back to the plain share intent.
                                    if(campaignList.size() > 0)
                                    {
                                        openGrowthHack();
                                    }
                                    else
                                    {
                                        shareApp();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else if(campaignList.size() > 0)
            {
                // Already registered, so no initialization runs. The choice rests on whatever
                // campaignList currently holds, as left by onCreate's fetch or by an earlier
                // invite.
                openGrowthHack();
            }
            else
            {
                shareApp();
            }
        }
        while(false);
    }

    protected final void openGrowthHack()
    {
        // Passes the whole campaign list under "campaign_details" with is_earnings false, and adds
        // FLAG_ACTIVITY_NEW_TASK to the launch.
        Intent intent = new Intent(this, GrowthHackActivity.class);
        intent.putExtra("campaign_details", campaignList);
        intent.putExtra("is_earnings", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected final void shareApp()
    {
        // The message embeds the https store link built from this package name. The ACTION_SEND
        // intent is started directly, without a chooser.
        String text = "Hey, Hyderabad Metro app is very helpful, install it using the link: https://play" +
                ".google.com/store/apps/details?id=" + getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Hyderabad Metro App");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Prefetches campaigns so that an invite by an already registered user can decide without
        // waiting. It applies the same first-campaign reward rule as inviteFriends but never
        // navigates.
        referralManager = com.cyveria.ViralityManager.getInstance(this);
        referralManager.getCampaigns(com.cyveria.SdkTypes.CampaignType.Word_of_Mouth, new com.cyveria.ViralityManager.CampaignsCallback()
        {
            @Override
            public void onCampaigns(ArrayList<com.cyveria.Campaign> campaigns, boolean showReward)
            {
                campaignList = campaigns;
                if(campaignList.size() > 0 && showReward)
                {
                    com.cyveria.appviralityui.b_2 fragment =
                            new com.cyveria.appviralityui.b_2(ReferralActivity.this);
                    fragment.a(campaignList.get(0));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; any unknown id defers to the superclass result. Home calls
        // onBackPressed, which subclasses such as StationActivity override.
        boolean isConsumed = true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.btn_invite_friends:
                inviteFriends();
                break;
            case R.id.btn_rate_us:
                showRateUsDialog();
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unknown request codes are ignored. Only grantResults[0] is read because each request
        // asks for a single permission. An empty result array, as from an interrupted request,
        // counts as a refusal and shows the rationale.
        switch(requestCode)
        {
            case 102:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    inviteFriends();
                }
                else
                {
                    showPermissionRationale(getResources().getString(R.string.write_perm_info));
                }
                break;
            case 103:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    inviteFriends();
                }
                else
                {
                    showPermissionRationale(getResources().getString(R.string.phone_state_perm_info));
                }
                break;
        }
    }
}
