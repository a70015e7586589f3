package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The periodic work starts MsgScanner, whose timer fetches on its first due tick. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
    @Test
    public void periodicWorkStartsTheScannerWhichFetches() throws Exception {
        waitForRows(launch().get(), 3);
        Intent[] started = new Intent[1];
        waitFor("the service start", () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(MsgScanner.class.getName(), started[0].getComponent().getClassName());

        // what the launch stored goes, so only the scanner's own fetch can bring it back
        SettingsDB db = app().getDB();
        db.getWritableDatabase().delete("meldingen", null, null);
        db.set("highid", "0");
        ServiceController<MsgScanner> scanner = Robolectric.buildService(MsgScanner.class, started[0]).create();
        waitFor("the background fetch", () -> db.get("lastRefresh") != null && db.loadMessages().size() == 3);
        scanner.destroy();
    }
}
