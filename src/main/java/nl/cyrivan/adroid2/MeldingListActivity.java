package nl.cyrivan.adroid2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * An activity representing a list of Items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link MeldingDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link MeldingListFragment} and the item details
 * (if present) is a {@link MeldingDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link MeldingListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MeldingListActivity extends FragmentActivity
        implements MeldingListFragment.Callbacks, MyApp.apiResultHandler {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    private MyApp                myApp;
    private Handler              handler = new Handler();
    private SettingsDB settings;

    /**
     * The handler was created on the main thread, so this fetch runs there too.
     */
    private Runnable fullRefresh = new Runnable() {
        public void run() {
            try {
                settings.fetchMessages(false, false);
            } catch (Exception e) { myApp.showDebug("EXC MeldingListActivity1: " + e.getMessage()); }
        }
    };

    private Runnable fullReload = new Runnable() {
        public void run() {
            try {
                settings.fetchMessages(true);
            } catch (Exception e) { myApp.showDebug("EXC MeldingListActivity1: " + e.getMessage()); }
        }
    };

    /**
     * Rebuilds the list from stored messages and closes the progress dialog that performRefresh or
     * performReload opened. If the list fragment is not there yet, the error is only logged.
     */
    private Runnable toonMeldingen = new Runnable() {
        public void run() {
            try {
                MeldingListFragment f = (MeldingListFragment) getSupportFragmentManager().findFragmentById(R.id.melding_list);
                f.refresh();
                myApp.dismissProgressDialog();
            } catch (Exception e) { myApp.showDebug("EXC MeldingListActivity2: " + e.getMessage()); }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Integer.parseInt(settings.get("autosync", "1"));
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Boolean firstrun = false;

        setTitle(getString(R.string.app_name));

        MyApp.setContext(getBaseContext());
        myApp = (MyApp) getApplication();  // Initialize myApp, we need it lots!
        myApp.setMain(this);
        myApp.setApiResultHandler(this);

        myApp.trackActivity(this);

        settings = myApp.getDB();
        // First-run setup runs once because the flag is cleared straight away. The periodic work
        // is enqueued only here, at the 15-minute minimum interval WorkManager allows.
        if (settings.get("firstrun", "0").contentEquals("1")) {
            firstrun = true;
            settings.fetchLocation();
            settings.set("firstrun", "0");
            PeriodicWorkRequest serviceRequest =
                    new PeriodicWorkRequest.Builder(serviceWorker.class, 15L, TimeUnit.MINUTES).build();
            WorkManager.getInstance().enqueue(serviceRequest);
        }

        // Opened from a notification: show the stored messages without fetching. The extra is
        // removed so a recreation with the same intent refreshes normally.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("fromNotification", false)) {
            getIntent().removeExtra("fromNotification");
            // Posted runnables run only after onCreate returns, so the list fragment exists by
            // then even though the layout is set below.
            handler.post(toonMeldingen);
        } else {
            performRefresh();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_melding_list);

        if (findViewById(R.id.melding_detail_container) != null) {
            // The detail container view is only present in the large-screen
            // layouts. If this view is present, then the activity should be
            // in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, listview can be activated.
            ((MeldingListFragment) getSupportFragmentManager().findFragmentById(R.id.melding_list)).setActivateOnItemClick(true);
        }

        // On first run the help screens come first and the location permission is not requested.
        // Later runs ask only when no rationale is due.
        if (firstrun) {
            Intent addIntent = new Intent(this, HelpScreens.class);
            startActivity(addIntent);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every resume redraws the list from stored data.
        handler.post(toonMeldingen);
    }
    @Override
    public boolean hasWindowFocus() {
        myApp.showDebug("in hasWindowFocus()");
        return super.hasWindowFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Closes the progress dialog so it does not outlive this activity's window.
        myApp.dismissProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.optionsmenu, menu);
        return true;
    }

    /**
     * Opens the help screens from the about dialog's positive button.
     */
    private class helpClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Intent addIntent = new Intent(MeldingListActivity.this, HelpScreens.class);
            startActivity(addIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Toon een about-dialoogje
            case R.id.mnu_about:
                LayoutInflater inflater = LayoutInflater.from(this);
                View aboutView = inflater.inflate (R.layout.about, null);
                AlertDialog.Builder okBox = new AlertDialog.Builder(this);
                okBox.setView(aboutView);

                helpClickListener okhelp = new helpClickListener();
                Resources res = getResources();

                okBox.setPositiveButton(res.getString(R.string.about_help), okhelp);

                // A missing timestamp view only leaves the about text out.
                try {
                    ((TextView) aboutView.findViewById(R.id.about_timestamp)).setText("Laatste refresh op: " + settings.get("lastRefresh", "(Nooit)"));
                } catch (Exception e) { }
                okBox.show();

                break;

            // Open settings-schermpje
            case R.id.mnu_settings:
                Intent addIntent = new Intent(this, SettingsActivity.class);
                startActivity(addIntent);

                break;

            // Forceer een update van alle messages
            case R.id.mnu_refresh:
                performRefresh();
                break;

            case R.id.mnu_zoekfilter:
                showFilterscreen();
                break;
        }

        // Handled items still pass through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Callback method from {@link MeldingListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(HashMap<String, String> melding) {
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // Only the id is passed on. The detail fragment loads the melding from the database
            // itself.
            arguments.putString(MeldingDetailFragment.ARG_ITEM_ID, melding.get("id"));
            MeldingDetailFragment fragment = new MeldingDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.melding_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, MeldingDetailActivity.class);
            detailIntent.putExtra(MeldingDetailFragment.ARG_ITEM_ID, melding.get("id"));
            startActivity(detailIntent);
        }
    }

    public void showFilterscreen() {
        FragmentManager fm = getSupportFragmentManager();
        new FilterScreenDialog().show(fm, "filterscreen_name");
    }

    @Override
    public void onResultsIn(Boolean fromService) {
        // A fetch from this screen redraws the list and closes its progress dialog; a background
        // fetch leaves it to the next resume.
        if (!fromService) {
            handler.post(toonMeldingen);
        }
    }

    public void performRefresh() {
        // The dialog is shown before posting, so it is up while the fetch runs. toonMeldingen
        // closes it.
        myApp.showProgressDialog();
        handler.post(fullRefresh);
    }
    public void performReload() {
        myApp.showProgressDialog();
        handler.post(fullReload);
    }
}
