package nl.cyrivan.adroid2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.HashMap;
import java.util.Locale;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link MeldingDetailFragment}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class MeldingListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private SettingsDB settings;
    private MyApp myApp;

    /**
     * The {@link Callbacks} interface that must be implemented by activities
     * containing this fragment.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(HashMap<String, String> melding);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Ignores selections made while no activity is attached.
        @Override
        public void onItemSelected(HashMap<String, String> melding) {
        }
    };

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The individual messages.
     */
    private Meldingen meldingen;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MeldingListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp)getActivity().getApplication();  // Initialize myApp, we need it lots!
        settings = myApp.getDB();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only from here on, so the long-click listener is attached now.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(meldingen.getList().get((int) id));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the previously activated row rather than checking a new
            // one.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    public void refresh() {
        int listrow;            // Layout listrow

        // Each refresh reloads all stored messages and builds a new adapter around them.
        meldingen = new Meldingen(settings);        // Fetch the latest batch

        if (settings.getBoolean("darktheme", false)) {
            listrow = R.layout.melding_list_item_dark;
        } else {
            listrow = R.layout.melding_list_item;
        }

        // The key and view-id arrays pair up by index, e.g. "dienst" to list_icon and "issub" to
        // list_spacerleft. Reordering one without the other mixes up the fields.
        SimpleAdapter mAdapter = new SimpleAdapter(MyApp.getContext(), meldingen.getList() , listrow,
                new String[] { "melding", "dienst", "regio", "datum", "tijd", "issub", "details", "prio1", "plaats", "tekst"} ,
                new int[] { R.id.list_melding, R.id.list_icon, R.id.list_regio, R.id.list_datum, R.id.list_tijd, R.id.list_spacerleft, R.id.list_details, R.id.list_prio1, R.id.list_plaats, R.id.list_meldingtxt} );

        mAdapter.setViewBinder(new MeldingListFragment.MyViewBinder());

        setListAdapter(mAdapter);
    }

    /* ========  MyViewBinder =================================================================== */
    private class MyViewBinder implements SimpleAdapter.ViewBinder {
        // Zet het dienst-icoon, de zichtbaarheid van rij-onderdelen en de marge van
        // submeldingen. Geeft true terug als de view hier volledig is afgehandeld.

        public boolean setViewValue(View view, Object data, String textRepresentation) {

            boolean viewSpecial = false;

            // Returning true marks the view as fully handled. Returning false lets SimpleAdapter
            // apply its default binding, such as setting the text.
            if (view.getId() == R.id.list_icon) {

                ImageView image = (ImageView) view;

                // data must be a non-null String here. Matching follows the detail screen's order,
                // plus "dares".
                String text = ((String) data).toLowerCase(new Locale("nl")).trim();

                if (text.contains("politie")) {
                    image.setImageResource(R.drawable.politie);
                } else if (text.contains("ambulance")) {
                    image.setImageResource(R.drawable.ambulance);
                } else if (text.contains("brandweer")) {
                    image.setImageResource(R.drawable.brandweer);
                } else if (text.contains("lifeliner")) {
                    image.setImageResource(R.drawable.lifeline);
                } else if (text.contains("knrm")) {
                    image.setImageResource(R.drawable.knrm);
                } else if (text.contains("dares")) {
                    image.setImageResource(R.drawable.dares);
                } else {
                    image.setImageResource(R.drawable.onbekend);
                }
                viewSpecial = true;

            } else if (view.getId() == R.id.list_spacerleft) {
                // Submeldingen krijgen een spacer, andere meldingen extra ruimte erboven
                long spacer = Long.parseLong((String) data);
                View parent = (View) view.getParent();

                if (spacer == 0) {
                    view.setVisibility(View.GONE);
                    parent.setPadding(2, 15, 2, 2); // Left, Top, Right, Bottom
                } else {
                    view.setVisibility(View.VISIBLE);
                    parent.setPadding(2, 2, 2, 2); // Left, Top, Right, Bottom
                }
                viewSpecial = true;

            } else if (view.getId() == R.id.list_meldingtxt) {

                boolean showSimple = settings.getBoolean("showsimple", true);
                // When shown, the view returns false so the adapter still fills in the text. When
                // hidden, binding is skipped.
                if (showSimple) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                    viewSpecial = true;
                }

            } else if (view.getId() == R.id.list_details) {     // Toon rij met details

                String text = (String) data;
                if (text == null) { text = ""; }

                // The row is visible only with non-empty details. Returning false still lets the
                // adapter set the text.
                if ( (!text.isEmpty())  ) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            return viewSpecial;
        }
    }

    /* ========  onLongClick handler ================================================================ */
    public boolean onItemLongClick(AdapterView<?> arg0, View row, int position, long id) {
        SimpleAdapter adapter = (SimpleAdapter)getListAdapter();
        // The row map comes from the adapter at the clicked position, so it matches what is on
        // screen.
        HashMap<String, String> item = (HashMap<String, String>)adapter.getItem(position);

        String mailtext = item.get("tijd") + " " + item.get("melding");

        try {
            mailtext += " http://www.meldingen.example/toonmelding/" + item.get("id");
            mailtext += " #P2000";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "P2000 Melding");
            sendIntent.putExtra(Intent.EXTRA_TEXT, mailtext);
            sendIntent.setType("text/plain");
            // If no app can handle the share, the composed text is only logged.
            startActivity(Intent.createChooser(sendIntent, "Email/SMS/Tweet?"));
        } catch (Exception e) {
            myApp.showDebug("TW: " + mailtext);
        }

        // Returning true consumes the long press, so no normal item click follows.
        return true;
    }
}
