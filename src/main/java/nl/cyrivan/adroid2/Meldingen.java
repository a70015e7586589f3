/*
 * Wraps the message list loaded from SettingsDB; the constructor loads it, populate reloads it,
 * and getList returns the current list.
 */
package nl.cyrivan.adroid2;

import java.util.ArrayList;
import java.util.HashMap;

public class Meldingen {
    private SettingsDB settings;
    private ArrayList<HashMap<String, String>> list;

    public Meldingen(SettingsDB iSettings) {
        settings = iSettings;
        populate();
    }

    public void populate() {
        list = settings.loadMessages();
    }

    public ArrayList<HashMap<String, String>> getList() {
        return list;
    }


}
