package nl.cyrivan.adroid2;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preferences that SettingsActivity shows and, when it closes, copies into SettingsDB.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
