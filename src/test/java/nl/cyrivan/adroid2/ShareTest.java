/*
 * Stores one melding, opens the list and long-presses its first row, then checks that the share
 * text is handed to the system as a send action wrapped in a chooser.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on a row shares the melding. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void longPressSharesMelding() throws Exception {
        store(melding(5003, "Ambulance", "A1 Utrecht Neude"));
        MeldingListActivity a = launch().get();
        ListView list = waitForRows(a, 4);
        // True means the listener handled the long press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        Intent chooser;
        // Other started screens are skipped until the chooser comes up.
        do { chooser = shadowOf(a).getNextStartedActivity(); } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // "10:03" comes from the helper's tijd, "10:0" plus 5003 % 10.
        assertEquals("10:03 A1 Utrecht Neude http://www.meldingen.example/toonmelding/5003 #P2000",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
