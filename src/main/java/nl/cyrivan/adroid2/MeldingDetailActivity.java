package nl.cyrivan.adroid2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity representing a single Melding detail screen.
 */
public class MeldingDetailActivity extends FragmentActivity {
MyApp appl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appl = (MyApp) getApplication();
        appl.trackActivity(this);

        setContentView(R.layout.activity_melding_detail);

        // Show the Up button in the action bar.
        try {
            // getActionBar returns null when the theme has no action bar. The exception is
            // swallowed and no Up button is shown.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
            // Geen action bar beschikbaar.
        }
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.

        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The item id extra is passed to the fragment unchanged. It is null when the intent
            // lacks it.
            arguments.putString(MeldingDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(MeldingDetailFragment.ARG_ITEM_ID));
            MeldingDetailFragment fragment = new MeldingDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.melding_detail_container, fragment)
                    .commit();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up always goes to MeldingListActivity explicitly, whatever screen started this one.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, MeldingListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
