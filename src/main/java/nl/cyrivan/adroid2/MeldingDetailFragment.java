/*
 * Shows one melding, loaded by its id from the settings database, as a detail screen. onCreate
 * reads the id argument and fetches the melding as a map of string fields. onCreateView then picks
 * the dark or light layout from the darktheme setting. It fills that layout with the text, a
 * service icon, a location line, region, capstring, an optional map and an optional road marker
 * board. Without an id argument melding stays null and the layout is returned unfilled.
 */
package nl.cyrivan.adroid2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;

/**
 * A fragment representing a single Melding detail screen.
 * This fragment is either contained in a {@link MeldingListActivity}
 * in two-pane mode (on tablets) or a {@link MeldingDetailActivity}
 * on handsets.
 */
public class MeldingDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The melding this fragment is presenting.
     */
    HashMap<String, String>   melding = null;
    String mItem;
    MyApp           myApp;
    SettingsDB      settings;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MeldingDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (MyApp)getActivity().getApplication();  // Initialize myApp, we need it lots!
        settings = myApp.getDB();
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = getArguments().getString(ARG_ITEM_ID);
            // onCreateView reads this map by the keys tekst, dienst, plaats, straat, regio,
            // capstring, lat, id and postcode.
            melding = settings.fetchMelding(mItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        if (settings.getBoolean("darktheme", false)) {
            rootView = inflater.inflate(R.layout.fragment_melding_detail_dark, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_melding_detail, container, false);
        }

        if (melding != null) {
            myApp.setText(rootView, R.id.melding_detail, melding.get("tekst"));

            ImageView imageview = (ImageView) rootView.findViewById(R.id.det_icon);
            String type = melding.get("dienst");
            // Trimming and lower-casing with a Dutch locale lets the checks below match by
            // substring regardless of case, so " Politie Utrecht" becomes "politie utrecht" and
            // gets the politie icon; the first matching branch wins.
            if (type != null) { type = type.trim().toLowerCase(new Locale("nl")); }

            if (type == null) {
                imageview.setImageResource(R.drawable.onbekend);
            } else if (type.contains("politie")) {
                imageview.setImageResource(R.drawable.politie);
            } else if (type.contains("ambulance")) {
                imageview.setImageResource(R.drawable.ambulance);
            } else if (type.contains("brandweer")) {
                imageview.setImageResource(R.drawable.brandweer);
            } else if (type.contains("lifeliner")) {
                imageview.setImageResource(R.drawable.lifeline);
            } else if (type.contains("knrm")) {
                imageview.setImageResource(R.drawable.knrm);
            } else {
                imageview.setImageResource(R.drawable.onbekend);
                // For an unrecognized service the detail text set above is overwritten with
                // "dienst: " plus the lower-cased service name.
                myApp.setText(rootView,R.id.melding_detail,"dienst: " + type);
            }

            String locatie = null;
            // Plaats "Utrecht" with straat "Oudegracht" gives "Utrecht, Oudegracht", and an empty
            // straat gives just "Utrecht"; without a plaats the street is dropped and Onbekende
            // locatie is shown.
            if (melding.get("plaats") != null) {
                locatie = melding.get("plaats");
                if ( (melding.get("straat") != null) && (!melding.get("straat").isEmpty() )) {
                    locatie = locatie + ", " + melding.get("straat");
                }
            } else {
                locatie = "Onbekende locatie";
            }

            myApp.setText(rootView, R.id.det_locatie, locatie);
            myApp.setText(rootView, R.id.det_regio, melding.get("regio"));
            myApp.setText(rootView,R.id.det_capstring,melding.get("capstring"));
            // A latitude of exactly 0 counts as no position and leaves the WebView unloaded;
            // otherwise a map page for this melding's id is loaded with JavaScript on.
            if (Double.parseDouble(melding.get("lat")) != 0) {   // als er latitude/longitude zijn
                WebView webview = (WebView) rootView.findViewById(R.id.det_webview);
                webview.getSettings().setJavaScriptEnabled(true);
                webview.loadUrl("https://beta.meldingen.example/showmap?id=" + melding.get("id"));
            }

            // Is het een autobahn hectopunt?
            RelativeLayout hectobord = (RelativeLayout) rootView.findViewById(R.id.hectobord);
            String postcode = melding.get("postcode");
            if (postcode == null) { postcode = ""; }
            // A postcode starting with A or N is read as a road position in the form
            // road:side:hectometre.
            if (postcode.startsWith("A") || postcode.startsWith("N") ) {
                hectobord.setVisibility(View.VISIBLE);

                try {
                    // With a limit of 3, any further colons stay inside the third part;
                    // "A12:L:34.5" shows road A12, side Li and marker 34,5, and a side other than
                    // L or R shows blank.
                    String[] wegpos = postcode.split(":", 3);
                    myApp.setText(hectobord, R.id.wegnummer, wegpos[0]);
                    if (wegpos[1].contentEquals("L")) {
                        myApp.setText(hectobord, R.id.wegdeel, "Li");
                    } else if (wegpos[1].contentEquals("R")) {
                        myApp.setText(hectobord, R.id.wegdeel, "Re");
                    } else {
                        myApp.setText(hectobord, R.id.wegdeel,"");
                    }
                    myApp.setText(hectobord, R.id.weghp, wegpos[2].replace(".", ","));
                }
                catch (Exception e) {
                    myApp.showDebug("hp problem: "+e.getMessage());
                }


            } else {
                hectobord.setVisibility(View.GONE);
            }

        }

        return rootView;
    }
}
