/*
 * Pages through six help screens, with previous and next actions in the options menu. A ViewPager
 * with a state pager adapter creates a HelpPagerFragment for each position. Each page change
 * invalidates the menu, so onCreateOptionsMenu rebuilds it for the current page. On creation the
 * activity may ask for fine location permission, and once it is granted the settings store polls
 * the location. The up button and the next action on the last page both return to
 * MeldingListActivity.
 */
package nl.cyrivan.adroid2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpScreens extends FragmentActivity
{
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Used both as the adapter's page count and as the bound that decides when the next action
     * leaves the help.
     */
    private static int numPages = 6;

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.helplayout);
        MyApp app = (MyApp)getApplication();
        app.trackActivity(this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The menu labels depend on the current page, so the menu is rebuilt on every page
                // change.
                HelpScreens.this.invalidateOptionsMenu();
            }
        });

        /**
         * Vraag Android om de locatie te mogen gebruiken...
         */

        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
            (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))) {
                // Requested only while the permission is missing and no rationale is due;
                // otherwise nothing is asked here. The answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MYPERMLOCATION);
            }

        // NB: zie onRequestPermissionsResult.
    }

    /**
     * Reageer op permissie-requests - in dit geval alleen locatie.
     */

    private static final int MYPERMLOCATION = 1235;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (!(requestCode == MYPERMLOCATION)) return;

        // An empty grantResults, as on a cancelled request, is treated as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MyApp app = (MyApp) getApplication();
            // The location is polled only after a grant; a denial does nothing.
            app.getDB().pollLocation();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        // The helpmenu resource supplies action_previous; action_next is added in code on each
        // rebuild so its label can change.
        mi.inflate(R.menu.helpmenu, menu);

        // Legenda: alleen vorige-knop als niet op eerste pagina, "volgende" of "EINDE" vanaf laatste pagina.

        menu.findItem(R.id.action_previous).setEnabled(viewPager.getCurrentItem() > 0);

        // For example, on position 5 of 6 pages, 5 == 6 - 1, so the label is help_einde; every
        // earlier page gets help_volgende.
        MenuItem menuItem = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
                (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) ? R.string.help_einde : R.string.help_volgende);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MeldingListActivity.class));
                return true;

            case R.id.action_previous:
                // Previous is disabled on page 0, so this menu action never asks for position -1.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                return true;

            case R.id.action_next:
                // From position 4 it moves to 5. From position 5, 6 is not below 6, so it returns
                // to the list.
                if (viewPager.getCurrentItem() + 1 < numPages)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                else {
                    // Druk op (EINDE) quit de help.
                    NavUtils.navigateUpTo(this, new Intent(this, MeldingListActivity.class));
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // The position is passed as-is; HelpPagerFragment maps it to its layout.
            return new HelpPagerFragment(position);
        }

        @Override
        public int getCount()
        {
            return numPages;
        }
    }
}
