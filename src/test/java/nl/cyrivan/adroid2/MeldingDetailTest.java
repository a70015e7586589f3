/*
 * Stores an extra melding before launch, taps the top row and checks the details. On a phone-size
 * screen, MeldingDetailActivity shows the text, place, capcode line, the road sign built from the
 * postcode field and a web view for the id. On a large screen the same details appear in a pane of
 * the list activity.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tapping a row shows the melding's details (stored ones sort above the fetched ones). */
@RunWith(RobolectricTestRunner.class)
public class MeldingDetailTest {

    @Test
    public void tapOpensDetailScreen() throws Exception {
        // Its postcode field holds the road parts A2:L:45.3, which the detail shows on the road
        // sign as A2, Li and 45,3.
        store(melding(5001, "Brandweer", "P 1 BRT-01 Wegvervoer A2 Li 45.3")
                .put("postcode", "A2:L:45.3").put("straat", "").put("plaats", "Vinkeveen").put("lat", 52.2));
        MeldingListActivity a = launch().get();
        // Four rows: the three fetched plus this stored one, which sorts first, so item 0 is this
        // melding.
        shadowOf(waitForRows(a, 4)).performItemClick(0);
        View root = Robolectric.buildActivity(MeldingDetailActivity.class, started(a, MeldingDetailActivity.class)).setup().get()
                .findViewById(R.id.melding_detail_container);
        assertEquals("Tekst van P 1 BRT-01 Wegvervoer A2 Li 45.3", text(root, R.id.melding_detail));
        assertEquals("Vinkeveen", text(root, R.id.det_locatie));
        assertEquals("0123456 Utrecht", text(root, R.id.det_capstring));
        assertEquals(View.VISIBLE, root.findViewById(R.id.hectobord).getVisibility());
        assertEquals("A2 Li 45,3", text(root, R.id.wegnummer) + " " + text(root, R.id.wegdeel) + " " + text(root, R.id.weghp));
        // The web view loads a page ending in id=5001, this melding's id.
        assertTrue(shadowOf((WebView) root.findViewById(R.id.det_webview)).getLastLoadedUrl().endsWith("id=5001"));
    }

    /**
     * The sw720dp qualifier gives the two-pane layout, so the detail container lies inside the
     * list activity.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void twoPaneShowsDetailBesideList() throws Exception {
        store(melding(5002, "Politie", "Inbraak woning"));
        MeldingListActivity a = launch().get();
        shadowOf(waitForRows(a, 4)).performItemClick(0);
        idle();
        View pane = a.findViewById(R.id.melding_detail_container);
        assertEquals("Tekst van Inbraak woning", text(pane, R.id.melding_detail));
        // With no road in the postcode, the location line joins plaats and straat, and the road
        // sign stays hidden.
        assertEquals("Utrecht, Neude", text(pane, R.id.det_locatie));
        assertEquals(View.GONE, pane.findViewById(R.id.hectobord).getVisibility());
    }
}
