/*
 * Dialog that edits the search and content filters stored in SettingsDB. onCreate registers the
 * dialog for location changes and requests a location poll. onCreateView wires up two checkboxes
 * and six service icons, then setFromDB copies the stored values into the widgets. While the
 * dialog is open, clicks keep the two checkboxes opposite and toggle per-service flags held in
 * fields. On dismiss it unregisters, saveToDB writes every widget back as strings (flags as "1" or
 * "0"), and a message fetch starts behind a progress dialog.
 */
package nl.cyrivan.adroid2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

// Dialoog met tabjes voor de zoek- en inhoudfilters

public class FilterScreenDialog extends DialogFragment implements View.OnClickListener, SettingsDB.locationChangeHandler {
    /**
     * Every widget lookup goes through this view, so onCreateView must assign it before setFromDB,
     * enableSearchfields or saveToDB run.
     */
    private View dialogView;
    private SettingsDB settings;
    private MyApp myApp;
    CheckBox cbUseGps;
    CheckBox cbUseSpec;
    /**
     * Region ids in the same order as the filterRegioId array; saveToDB turns the spinner
     * selection back into an id through this list.
     */
    private List<String> regioids;

    /**
     * Per-service show flags; the true defaults are replaced by setFromDB, flipped by icon clicks
     * and written by saveToDB.
     */
    private Boolean enaAmbulance = true;
    private Boolean enaBrandweer = true;
    private Boolean enaDares = true;
    private Boolean enaKnrm = true;
    private Boolean enaLife = true;
    private Boolean enaPolitie = true;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistered first, so onLocationChanged is no longer called on this closing dialog.
        settings.setLocationChangeHandler(null);
        // Stored before fetchMessages is called, so the fetch starts only after the edited filters
        // are saved.
        saveToDB();
        myApp.showProgressDialog();
        settings.fetchMessages(true);
        super.onDismiss(dialog);
    }

    public void onCreate(Bundle savedInstanceState) {
        regioids = Arrays.asList(getResources().getStringArray(R.array.filterRegioId));
        super.onCreate(savedInstanceState);
        myApp = (MyApp) getActivity().getApplication();
        settings = myApp.getDB();
        // Registered before the poll is requested, so a location change that the poll produces can
        // be reported to this dialog.
        settings.setLocationChangeHandler(this);
        settings.pollLocation();
        myApp.track("filter dialoog");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dialogView = inflater.inflate(R.layout.tabbedfilter, container);
        getDialog().setTitle("Zoekfilter");

        cbUseGps = (CheckBox) dialogView.findViewById(R.id.chk_usegps);
        cbUseSpec = (CheckBox) dialogView.findViewById(R.id.chk_usespec);
        cbUseGps.setOnClickListener(this);
        cbUseSpec.setOnClickListener(this);

        ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_amb);
        ico.setOnClickListener(this);
        ico = (ImageView) dialogView.findViewById(R.id.ico_bra);
        ico.setOnClickListener(this);
        ico = (ImageView) dialogView.findViewById(R.id.ico_dar);
        ico.setOnClickListener(this);
        ico = (ImageView) dialogView.findViewById(R.id.ico_knr);
        ico.setOnClickListener(this);
        ico = (ImageView) dialogView.findViewById(R.id.ico_lif);
        ico.setOnClickListener(this);
        ico = (ImageView) dialogView.findViewById(R.id.ico_pol);
        ico.setOnClickListener(this);

        // Must follow the checkbox assignments above, since setFromDB sets their checked state.
        setFromDB();

        // "*" is the default for an unknown woonplaats; the label then keeps its layout text.
        String woonplaats = settings.get("loc_woonplaats","*");
        if (!woonplaats.equals("*")) {
            TextView lbl = (TextView) dialogView.findViewById(R.id.lbl_actuelelocatie);
            String buurt = settings.get("loc_postcode");
            // Shown as "<woonplaats> (<loc_postcode>)"; onLocationChanged later writes only the
            // woonplaats.
            lbl.setText(woonplaats + " ("+buurt+")");
        }
        // The first enable state follows the GPS checkbox as setFromDB loaded it.
        enableSearchfields(cbUseGps.isChecked());

        return dialogView;

    }

    /**
     * With ena true, the four radio buttons for match level are enabled and the manual fields are
     * disabled: capcode, postcode, woonplaats, gemeente and the region spinner. False does the
     * reverse, so only one group is editable at a time.
     */
    public void enableSearchfields(boolean ena) {
        RadioButton rbPc6 = (RadioButton) dialogView.findViewById(R.id.filt_pc6);
        rbPc6.setEnabled(ena);
        RadioButton rbBuurt = (RadioButton) dialogView.findViewById(R.id.filt_buurt);
        rbBuurt.setEnabled(ena);
        RadioButton rbPlaats = (RadioButton) dialogView.findViewById(R.id.filt_plaats);
        rbPlaats.setEnabled(ena);
        RadioButton rbGemeente = (RadioButton) dialogView.findViewById(R.id.filt_gemeente);
        rbGemeente.setEnabled(ena);

        EditText txt = (EditText) dialogView.findViewById(R.id.txtcapcode);
        txt.setEnabled(!ena);
        txt = (EditText) dialogView.findViewById(R.id.txtpostcode);
        txt.setEnabled(!ena);
        txt = (EditText) dialogView.findViewById(R.id.txtwoonplaats);
        txt.setEnabled(!ena);
        txt = (EditText) dialogView.findViewById(R.id.txtgemeente);
        txt.setEnabled(!ena);

        Spinner spin = (Spinner) dialogView.findViewById(R.id.txtregio);
        spin.setEnabled(!ena);
    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.chk_usegps:
                // The click has already toggled this checkbox; the other one is forced to the
                // opposite state, so exactly one stays checked. For example, unchecking GPS checks
                // cbUseSpec and enables the manual fields.
                if (cbUseGps.isChecked()) {
                    cbUseSpec.setChecked(false);
                    enableSearchfields(true);
                }
                else {
                    cbUseSpec.setChecked(true);
                    enableSearchfields(false);
                }
                break;

            case R.id.chk_usespec:
                if (cbUseSpec.isChecked()) {
                    cbUseGps.setChecked(false);
                    enableSearchfields(false);
                }
                else {
                    cbUseGps.setChecked(true);
                    enableSearchfields(true);
                }
                break;

            // Each icon click flips its flag, redraws only that icon (its number matches
            // setIconen) and shows a toast with the new state.
            case R.id.ico_amb:
                enaAmbulance = !enaAmbulance;
                setIconen(1);
                showDienstInfo(R.string.dns_ambulance, enaAmbulance);
                break;

            case R.id.ico_bra:
                enaBrandweer = !enaBrandweer;
                setIconen(2);
                showDienstInfo(R.string.dns_brandweer, enaBrandweer);
                break;

            case R.id.ico_dar:
                enaDares = !enaDares;
                setIconen(3);
                showDienstInfo(R.string.dns_dares, enaDares);
                break;

            case R.id.ico_knr:
                enaKnrm = !enaKnrm;
                setIconen(4);
                showDienstInfo(R.string.dns_knrm, enaKnrm);
                break;

            case R.id.ico_lif:
                enaLife = !enaLife;
                setIconen(5);
                showDienstInfo(R.string.dns_lifeline, enaLife);
                break;

            case R.id.ico_pol:
                enaPolitie = !enaPolitie;
                setIconen(6);
                showDienstInfo(R.string.dns_politie, enaPolitie);
                break;

        }
    }

    private void setFromDB() {
        // Laad de velden met de actuele waarden.
        int qval = Integer.parseInt(settings.get("usegps", "1"));
        // Any stored value other than 1, such as 0, selects the manual search.
        if (qval != 1) {
            cbUseGps.setChecked(false);
            cbUseSpec.setChecked(true);
        }
        else {
            cbUseGps.setChecked(true);
            cbUseSpec.setChecked(false);
        }
        int searchBy = Integer.parseInt(settings.get("locatie", "1"));
        int checked = 0;
        // Codes 1, 3, 4 and 5 map to pc6, buurt, plaats and gemeente; saveToDB writes the same
        // four codes.
        switch (searchBy) {
            case 1:
                checked = R.id.filt_pc6;
                break;

            case 3:
                checked = R.id.filt_buurt;
                break;

            case 4:
                checked = R.id.filt_plaats;
                break;

            case 5:
                checked = R.id.filt_gemeente;
                break;
        }
        RadioButton rb = (RadioButton)dialogView.findViewById(checked);
        rb.setChecked(true);

        EditText ed = (EditText)dialogView.findViewById(R.id.txtpostcode);
        ed.setText(settings.get("zoek_postcode", ""));
        ed = (EditText)dialogView.findViewById(R.id.txtwoonplaats);
        ed.setText(settings.get("zoek_plaats", ""));
        ed = (EditText)dialogView.findViewById(R.id.txtgemeente);
        ed.setText(settings.get("zoek_gemeente", ""));
        ed = (EditText)dialogView.findViewById(R.id.txtcapcode);
        ed.setText(settings.get("zoek_capcode", ""));
        String dbregio = settings.get("zoek_regio");
        // The region is stored as an id, not a position. indexOf maps it back to the spinner
        // position, and an id not in the array leaves the spinner's default selection.
        Integer i = Arrays.asList(getResources().getStringArray(R.array.filterRegioId)).indexOf(dbregio);
        if (i != -1) {
            Spinner spin = (Spinner)dialogView.findViewById(R.id.txtregio);
            spin.setSelection(i);
        }

        // Defaults when nothing is stored: every service is shown and prio1-only is off.
        enaAmbulance = settings.getBoolean("toon_ambulance", true);
        enaBrandweer = settings.getBoolean("toon_brandweer", true);
        enaDares = settings.getBoolean("toon_dares", true);
        enaKnrm = settings.getBoolean("toon_knrm", true);
        enaLife = settings.getBoolean("toon_lifeliner", true);
        enaPolitie = settings.getBoolean("toon_politie", true);
        CheckBox chk = (CheckBox) dialogView.findViewById(R.id.prio1only);
        chk.setChecked(settings.getBoolean("toon_prio1", false));

        // Argument 0 redraws all six icons from the flags just loaded.
        setIconen(0);
    }

    private void saveToDB() {
        // uit de velden en slaan op in de database.
        if (cbUseGps.isChecked()) settings.set("usegps", "1");
        else settings.set("usegps", "0");

        // The radio buttons are checked in order; if none is checked, "locatie" keeps its previous
        // stored value.
        RadioButton rb = (RadioButton)dialogView.findViewById(R.id.filt_pc6);
        if (rb.isChecked()) settings.set("locatie", "1");
        else {
            rb = (RadioButton) dialogView.findViewById(R.id.filt_buurt);
            if (rb.isChecked()) settings.set("locatie", "3");
            else {
                rb = (RadioButton) dialogView.findViewById(R.id.filt_plaats);
                if (rb.isChecked()) settings.set("locatie", "4");
                else {
                    rb = (RadioButton) dialogView.findViewById(R.id.filt_gemeente);
                    if (rb.isChecked()) settings.set("locatie", "5");
                }
            }
        }

        EditText ed = (EditText)dialogView.findViewById(R.id.txtpostcode);
        // Text fields are trimmed before storing, so surrounding spaces never reach the settings.
        settings.set("zoek_postcode", ed.getText().toString().trim());
        ed = (EditText)dialogView.findViewById(R.id.txtwoonplaats);
        settings.set("zoek_plaats", ed.getText().toString().trim());
        ed = (EditText)dialogView.findViewById(R.id.txtgemeente);
        settings.set("zoek_gemeente", ed.getText().toString().trim());
        ed = (EditText)dialogView.findViewById(R.id.txtcapcode);
        settings.set("zoek_capcode", ed.getText().toString().trim());
        Spinner spin = (Spinner) dialogView.findViewById(R.id.txtregio);
        // The selected item's id is used as the list index, which relies on id equalling position;
        // for example, the third entry gives id 2 and regioids.get(2).
        int i = (int) spin.getSelectedItemId();
        String regio = regioids.get(i);
        settings.set("zoek_regio", regio);
        // Flags are written as "1" or "0", the form setFromDB reads back with getBoolean.
        settings.set("toon_ambulance", enaAmbulance ? "1" : "0");
        settings.set("toon_brandweer", enaBrandweer ? "1" : "0");
        settings.set("toon_dares", enaDares ? "1" : "0");
        settings.set("toon_knrm", enaKnrm ? "1" : "0");
        settings.set("toon_lifeliner", enaLife ? "1" : "0");
        settings.set("toon_politie", enaPolitie ? "1" : "0");
        CheckBox chk = (CheckBox) dialogView.findViewById(R.id.prio1only);
        settings.set("toon_prio1", chk.isChecked() ? "1" : "0");
    }

    /**
     * 0 refreshes every icon; 1 to 6 refresh a single icon in the order ambulance, brandweer,
     * dares, knrm, lifeline, politie, the same numbers onClick passes. A set flag picks the normal
     * drawable, a cleared one the dis_ variant.
     */
    private void setIconen(int iconToAnimate) {

        if ((iconToAnimate == 0) || (iconToAnimate == 1)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_amb);
            ico.setImageResource(enaAmbulance ? R.drawable.ambulance : R.drawable.dis_ambulance);
        }
        if ((iconToAnimate == 0) || (iconToAnimate == 2)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_bra);
            ico.setImageResource(enaBrandweer ? R.drawable.brandweer : R.drawable.dis_brandweer);
        }
        if ((iconToAnimate == 0) || (iconToAnimate == 3)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_dar);
            ico.setImageResource(enaDares ? R.drawable.dares : R.drawable.dis_dares);
        }
        if ((iconToAnimate == 0) || (iconToAnimate == 4)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_knr);
            ico.setImageResource(enaKnrm ? R.drawable.knrm : R.drawable.dis_knrm);
        }
        if ((iconToAnimate == 0) || (iconToAnimate == 5)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_lif);
            ico.setImageResource(enaLife ? R.drawable.lifeline : R.drawable.dis_lifeline);
        }
        if ((iconToAnimate == 0) || (iconToAnimate == 6)) {
            ImageView ico = (ImageView) dialogView.findViewById(R.id.ico_pol);
            ico.setImageResource(enaPolitie ? R.drawable.politie : R.drawable.dis_politie);
        }
    }

    /**
     * The toast text is the service name followed by the dns_aan or dns_uit string, chosen by the
     * new flag.
     */
    private void showDienstInfo(int textId, Boolean ena) {
        Resources res = getResources();
        String dienstnm = res.getString(textId);
        String txt = dienstnm + " " + (ena ? res.getString(R.string.dns_aan) : res.getString(R.string.dns_uit));
        Toast.makeText(myApp, txt, Toast.LENGTH_LONG).show();
    }

    // Event handler voor locatiewijzigingen
    public void onLocationChanged() {
        // Called through the handler registered in onCreate. Unlike onCreateView it shows only the
        // woonplaats, with no postcode, and leaves the label alone while the value is "*".
        String woonplaats = settings.get("loc_woonplaats", "*");
        if (!"*".equals(woonplaats)) {
            TextView lbl = (TextView) dialogView.findViewById(R.id.lbl_actuelelocatie);
            lbl.setText(woonplaats);
        }
    }
}
