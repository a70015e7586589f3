/*
 * Drives the filter dialog from the list's menu. Switching from GPS to own search fields, turning
 * a service off and limiting to priority 1 are saved to SettingsDB and fetched by once the dialog
 * is dismissed. The second test feeds a device position and waits for the looked-up place to show
 * in the dialog and in the settings.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The search filter dialog, and the location it shows. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * Clicks the menu item, idles so that the dialog fragment gets added, then finds it by its
     * tag; a null result means the dialog never opened.
     */
    private static FilterScreenDialog openFilter(MeldingListActivity a) {
        shadowOf(a).clickMenuItem(R.id.mnu_zoekfilter);
        idle();
        return (FilterScreenDialog) a.getSupportFragmentManager().findFragmentByTag("filterscreen_name");
    }

    @Test
    public void ownSearchFieldsAndServicesAreSavedAndFetched() throws Exception {
        MeldingListActivity a = launch().get();
        waitForRows(a, 3);
        FilterScreenDialog filter = openFilter(a);
        View v = filter.getView();
        // usegps is on by default, so the own place field starts disabled.
        assertTrue(((CheckBox) v.findViewById(R.id.chk_usegps)).isChecked());
        assertFalse(v.findViewById(R.id.txtwoonplaats).isEnabled());

        // Choosing own search fields unchecks usegps and enables the place field, so the two
        // choices exclude each other.
        v.findViewById(R.id.chk_usespec).performClick();
        assertFalse(((CheckBox) v.findViewById(R.id.chk_usegps)).isChecked());
        assertTrue(v.findViewById(R.id.txtwoonplaats).isEnabled());
        ((EditText) v.findViewById(R.id.txtwoonplaats)).setText(" Utrecht ");
        // Tapping a service icon turns it off and reports that in a toast.
        v.findViewById(R.id.ico_pol).performClick();
        assertEquals("Politie uit", ShadowToast.getTextOfLatestToast());
        ((CheckBox) v.findViewById(R.id.prio1only)).setChecked(true);
        filter.dismiss();

        // Utrecht, prio 1, no politie: one brandweer melding
        ListView list = waitForRows(a, 1);
        // The spaces around the typed place are trimmed before it is saved.
        assertEquals("Utrecht", app().getDB().get("zoek_plaats"));
        assertEquals("0", app().getDB().get("toon_politie"));
        // 1007 is the only melding that meets all three conditions at once.
        assertEquals("1007", ((Map<?, ?>) list.getItemAtPosition(0)).get("id"));
    }

    @Test
    public void devicePositionIsLookedUpAndShown() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With firstrun off, the first-run location lookup stays out of the way, so only the
        // position simulated below can fill the label.
        app().getDB().set("firstrun", "0");
        MeldingListActivity a = launch().get();
        FilterScreenDialog filter = openFilter(a);

        // A network fix at 52.09, 5.23; the lookup answers with Zeist and postcode 3701AA.
        device().simulateLocation(position(LocationManager.NETWORK_PROVIDER, 52.09, 5.23));
        TextView label = filter.getView().findViewById(R.id.lbl_actuelelocatie);
        waitFor("the location label", () -> label.getText().toString().equals("Zeist"));
        assertEquals("3701AA", app().getDB().get("loc_postcode"));
        assertEquals("Zeist", app().getDB().get("loc_gemeente"));
    }
}
