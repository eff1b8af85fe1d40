/*
 * Splash screen that calls DatabaseHelper.getInstance at once, then after a 2000 ms delay asks the
 * station repository to load stations. On success it opens MainActivity and finishes. On failure
 * it shows a non-cancelable error dialog whose OK closes the splash. onDestroy clears the handler
 * so the delayed load cannot start once the activity is gone.
 */
package com.alverio.metro.timings.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.listeners.BooleanListener;

public class SplashActivity extends AppCompatActivity
{
    private final long splashDelay = 2000;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The returned instance is discarded; only the call itself is needed here.
        DatabaseHelper.getInstance(this);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The repository gets the application context, while the dialog below is built on
                // the activity itself.
                StationRepository.getInstance(getApplicationContext()).loadStations(new BooleanListener()
                {
                    @Override
                    public void onFlag(boolean flag)
                    {
                        if(flag)
                        {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                        else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setTitle("Error");
                            builder.setMessage("Unable to load data.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            });
                            // Not cancelable, so OK is the only way out, and it finishes the
                            // activity rather than leaving a bare splash behind.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                });
            }
        }, splashDelay);
    }

    @Override
    protected void onDestroy()
    {
        // A splash left during the delay neither opens MainActivity nor shows the dialog.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
