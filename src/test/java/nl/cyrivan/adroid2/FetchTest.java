/*
 * Launches the list and checks the rows of the first fetch: texts, priority mark, background, and
 * layout for a melding versus its subitems, plus the highid saved after the fetch. A refresh then
 * shows that later fetches ask only above highid. A second test covers the dark theme and the
 * hidden simple text.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The list fetches meldingen from the API (its stand-in) by the current filter. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    @Test
    public void launchFetchesAndShowsRows() throws Exception {
        MeldingListActivity a = launch().get();
        // the default filter asks for postcode 1000AA: one melding with two subitems
        ListView list = waitForRows(a, 3);
        // Row 0 is the parent melding and row 1 its first subitem, by the newest-group-first order
        // of loadMessages.
        View parent = list.getAdapter().getView(0, null, list);
        View sub = list.getAdapter().getView(1, null, list);
        assertEquals("P 1 BRT-01 Brand woning Damrak Amsterdam", text(parent, R.id.list_melding));
        assertEquals("!", text(parent, R.id.list_prio1));
        assertEquals("Brand in een woning aan het Damrak", text(parent, R.id.list_meldingtxt));
        assertEquals(Color.WHITE, ((ColorDrawable) parent.getBackground()).getColor());
        // The latest dialog is closed by the time the rows are shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, parent.findViewById(R.id.list_details).getVisibility());
        // A parent shows details and no left spacer; a subitem is indented by the spacer and hides
        // details.
        assertEquals(View.GONE, parent.findViewById(R.id.list_spacerleft).getVisibility());
        assertEquals(View.VISIBLE, sub.findViewById(R.id.list_spacerleft).getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.list_details).getVisibility());
        assertEquals(R.drawable.ambulance, shadowOf(((ImageView) sub.findViewById(R.id.list_icon)).getDrawable()).getCreatedFromResId());
        // After this fetch highid is 1001, and the refresh below sends it as the lower bound.
        assertEquals("1001", app().getDB().get("highid"));

        // a refresh asks only for what is newer than 1001: a row dropped here is not fetched again
        app().getDB().getWritableDatabase().delete("meldingen", "id = ?", new String[] { "1003" });
        shadowOf(a).clickMenuItem(R.id.mnu_refresh);
        // Two rows, not three: 1003 lies above 1001, so only a request that ignored minid would
        // store it again.
        waitForRows(a, 2);
    }

    @Test
    public void darkRowsWithoutSimpleText() throws Exception {
        app().getDB().set("darktheme", "1");
        app().getDB().set("showsimple", "0");
        ListView list = waitForRows(launch().get(), 3);
        View row = list.getAdapter().getView(0, null, list);
        // The dark row background, where the light theme in the other test uses Color.WHITE.
        assertEquals(0xFF121212, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.GONE, row.findViewById(R.id.list_meldingtxt).getVisibility());
    }
}
