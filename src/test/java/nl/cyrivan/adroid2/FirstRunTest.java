/*
 * A first launch clears firstrun, opens the help screens, enqueues one serviceWorker and stores
 * the place of the last GPS position. A second launch opens no help and adds no work.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The first run looks up the location, enqueues the background work and shows the help. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Work is found by the worker's class name, which WorkManager adds as a tag to every request
     * built for that class.
     */
    private static List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosByTag(serviceWorker.class.getName()).get();
    }

    @Test
    public void firstRunOnlyOnce() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A last GPS position, which fetchLocation prefers over network.
        device().setLastKnownLocation(LocationManager.GPS_PROVIDER, position(LocationManager.GPS_PROVIDER, 52.0907, 5.1214));

        // WorkManager's instance outlives a test here: count what this run adds
        Robolectric.setupContentProvider(InitializationProvider.class, "nl.cyrivan.adroid2.androidx-startup");
        int before = work().size();

        MeldingListActivity a = launch().get();
        assertNotNull(started(a, HelpScreens.class));
        // firstrun is written as "0" during the first launch, and that keeps the second launch
        // below off the first-run path.
        assertEquals("0", app().getDB().get("firstrun"));
        assertEquals(before + 1, work().size());
        waitFor("the location", () -> "Utrecht".equals(app().getDB().get("loc_woonplaats")));
        assertEquals("3511AB", app().getDB().get("loc_postcode"));

        MeldingListActivity again = Robolectric.buildActivity(MeldingListActivity.class).setup().get();
        assertNull(started(again, HelpScreens.class));
        // Still only one more than before: the second launch enqueued nothing.
        assertEquals(before + 1, work().size());
    }
}
