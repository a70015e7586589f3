/*
 * Launches the main activity and checks three things: the list fragment is attached, the four
 * options menu items are inflated, and the app's notification channel exists.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app opens its main list with its options menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsListAndMenu() {
        MeldingListActivity a = launch().get();
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.melding_list));
        // The activity fills a RoboMenu directly, so no action bar has to be shown.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int id : new int[] { R.id.mnu_about, R.id.mnu_settings, R.id.mnu_refresh, R.id.mnu_zoekfilter }) {
            assertNotNull(menu.findItem(id));
        }
        // The channel is already registered once launch() returns, so the startup provider or the
        // activity creates it.
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(app().CHANNEL_ID));
    }
}
