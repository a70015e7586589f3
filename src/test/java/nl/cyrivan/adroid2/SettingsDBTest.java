/*
 * Checks the app's settings store through the app's own database: default values and the fallbacks
 * of the string and boolean getters, that adding a record with an existing id is refused, and how
 * stored meldingen come back ordered with their subitems.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/** The store's rules that the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDBTest {
    @Test
    public void settingsDefaults() {
        SettingsDB db = app().getDB();
        assertEquals("1", db.get("firstrun"));
        assertEquals("1", db.get("interval"));
        assertEquals("1", db.get("autorefresh"));
        assertNull(db.get("nothing"));
        // A missing key yields null from the one-argument get and the given fallback from the
        // two-argument get.
        assertEquals("x", db.get("nothing", "x"));
        assertTrue(db.getBoolean("nothing", true));
        db.set("flag", "0");
        // A stored "0" reads as false even when the fallback is true, so the stored value wins
        // over the default.
        assertFalse(db.getBoolean("flag", true));
        db.set("flag", "1");
        assertTrue(db.getBoolean("flag", false));
    }

    @Test
    public void addRecordIsTrueOnlyForANewId() {
        SettingsDB db = app().getDB();
        assertTrue(db.addRecord(0, 7L, "7.999", "m", "Politie", "r", "p", "1234AB", "s", "d", "t", 0, 0, " ", "", 0, "", 0L, 0, "", ""));
        // Same id 7 with a different melding text, so false means the id alone decides that the
        // row already exists.
        assertFalse(db.addRecord(0, 7L, "7.999", "m2", "Politie", "r", "p", "1234AB", "s", "d", "t", 0, 0, " ", "", 0, "", 0L, 0, "", ""));
        // Fetching by the string "7" still returns "m", so the refused second add left the first
        // row unchanged.
        assertEquals("m", db.fetchMelding("7").get("melding"));
    }

    @Test
    public void newestGroupFirstWithSubitemsUnderTheirParent() throws Exception {
        // ids 0xff and 0x100: hex sort orders of different length
        store(melding(0xff, "Politie", "old"),
                melding(0x20, "Brandweer", "parent").put("subitems", new JSONArray()
                        .put(melding(0x21, "Brandweer", "sub1")).put(melding(0x100, "Ambulance", "sub2"))),
                melding(0x30, "Ambulance", "middle"));
        ArrayList<HashMap<String, String>> rows = app().getDB().loadMessages();
        StringBuilder order = new StringBuilder();
        // Each row adds its melding text and then its issub flag, so one string checks both the
        // order and which rows are subitems.
        for (HashMap<String, String> row : rows) order.append(row.get("melding")).append(row.get("issub")).append(' ');
        // sub1 and sub2 come right after parent with issub 1, even though sub2's id 0x100 is
        // larger than every top-level id.
        assertEquals("parent0 sub11 sub21 old0 middle0 ", order.toString());
    }
}
