/*
 * Starts the app with a local ReferralServer and prints what its main screen shows. The server
 * starts first and its url goes into the system property "referral.server.url", so the property is
 * set before TestApp.launchMain runs the splash and then MainActivity. Once launched, it prints
 * the toolbar title, each drawer item's title, and the text and hint of the two station fields and
 * the search button.
 */
package com.alverio.metro.timings;


import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.alverio.metro.timings.activities.MainActivity;
import com.cyveria.server.ReferralServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows:
 * mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ReferralServer server = new ReferralServer().start(0);
        System.setProperty("referral.server.url", server.url());
        try {
            MainActivity main = TestApp.launchMain().get();

            System.out.println("Screen: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < drawer.size(); i++) {
                System.out.println("Drawer item: " + drawer.getItem(i).getTitle());
            }
            // getResourceEntryName turns each id back into its resource name, so a line reads like
            // Field: btn_search "..." followed by a hint only when the view has one.
            for (int id : new int[] {R.id.auto_from_stn, R.id.auto_to_stn, R.id.btn_search}) {
                TextView field = main.findViewById(id);
                System.out.println("Field: " + main.getResources().getResourceEntryName(id) + " \"" + field.getText() + "\""
                        + (field.getHint() != null ? " hint \"" + field.getHint() + "\"" : ""));
            }
        } finally {
            // In finally, so the server stops even when the launch or a lookup throws.
            server.stop();
        }
    }
}
