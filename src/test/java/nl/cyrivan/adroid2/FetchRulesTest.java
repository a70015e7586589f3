/*
 * Each test writes settings into the app's SettingsDB and then either decodes the JSON that
 * SearchParams puts after find/ in the search URL, or feeds a raw answer to MyApp.setLastApiResult
 * and reads the tables back. Together they pin down which settings reach the request and which
 * answers get stored.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/** The rules a fetch rests on: the request SearchParams builds and what parsing the answer stores. */
@RunWith(RobolectricTestRunner.class)
public class FetchRulesTest {
    private final SettingsDB db = app().getDB();

    private JSONObject request() throws Exception {
        SearchParams params = new SearchParams();
        params.fillFromDB(db);
        String url = params.getSearchUrl();
        assertTrue(url, url.startsWith("https://www.service.example/api2/find/"));
        // The + 5 skips "find/" itself; what follows is URL-decoded as UTF-8 and parsed, so
        // "%7B%22limit%22%3A100%7D" becomes {"limit":100}.
        return new JSONObject(URLDecoder.decode(url.substring(url.indexOf("find/") + 5), "utf-8"));
    }

    @Test
    public void gpsOrOwnSearchFields() throws Exception {
        // usegps is not set here, so the location fields win: only loc_woonplaats is sent, and the
        // zoek_ fields count only once usegps is "0".
        db.set("locatie", "4");
        db.set("loc_woonplaats", "Zeist");
        db.set("zoek_postcode", "3511");
        db.set("zoek_plaats", "Utrecht");
        db.set("zoek_capcode", "0900101");
        assertEquals("{\"plaatsen\":[\"Zeist\"],\"limit\":100}", request().toString());
        db.set("usegps", "0");
        assertEquals("{\"postcode4\":[\"3511\"],\"capcodes\":[\"0900101\"],\"limit\":100}", request().toString());
    }

    @Test
    public void servicesOnlyWhenSomeButNotAll() throws Exception {
        // With every service shown no diensten key is sent. It appears only when some services are
        // off, and then it lists the ones still on.
        assertFalse(request().has("diensten"));
        db.set("toon_politie", "0");
        db.set("toon_knrm", "0");
        assertEquals("[\"3\",\"2\",\"7\",\"5\"]", request().getJSONArray("diensten").toString());
        for (String dienst : new String[] { "ambulance", "brandweer", "dares", "lifeliner" }) db.set("toon_" + dienst, "0");
        assertFalse(request().has("diensten"));
    }

    @Test
    public void minidOnlyWhileTheFilterIsUnchanged() throws Exception {
        request();
        // minid is taken from highid only while the filter matches the earlier request; changing
        // toon_prio1 drops it, so the fetch starts from scratch.
        db.set("highid", "1001");
        assertEquals(1001, request().getLong("minid"));
        db.set("toon_prio1", "1");
        assertFalse(request().has("minid"));
    }

    @Test
    public void meldingWithoutRequiredFieldIsSkipped() throws Exception {
        JSONObject broken = melding(11, "Politie", "zonder plaats");
        broken.remove("plaats");
        // Only the melding without plaats is dropped; the valid ones before and after it are still
        // stored.
        store(melding(10, "Politie", "eerste"), broken, melding(12, "Ambulance", "derde"));
        assertEquals(2, db.loadMessages().size());
        assertNull(db.fetchMelding("11"));
    }

    @Test
    public void emptyOrBrokenAnswerStoresNothing() {
        // An empty answer, a truncated JSON text and an answer without meldingen each leave the
        // table empty and highid unset.
        app().setLastApiResult("", false);
        app().setLastApiResult("{\"meldingen\":[{\"id\":5", false);
        app().setLastApiResult("{\"high_id\":\"9\"}", false);
        assertTrue(db.loadMessages().isEmpty());
        assertNull(db.get("highid"));
    }
}
