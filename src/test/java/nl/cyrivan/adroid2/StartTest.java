package nl.cyrivan.adroid2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.view.Menu;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsListAndMenu() {
        Robolectric.setupContentProvider(InitializationProvider.class, "nl.cyrivan.adroid2.androidx-startup");
        MeldingListActivity a = Robolectric.buildActivity(MeldingListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.melding_list));
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("AlarmeringDroid"));
    }
}
