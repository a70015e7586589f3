/*
 * Shows one help page, inflating one of six layouts chosen by its page number. The constructor
 * stores the number in the arguments, and onCreateView reads it back from there. So an instance
 * recreated through the no-argument constructor still shows the page it had.
 */
package nl.cyrivan.adroid2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HelpPagerFragment extends Fragment {
    private int page = 1;

    /**
     * Used when the fragment is recreated; the page then comes from the arguments, with 1 only as
     * a fallback.
     */
    public HelpPagerFragment() {
        page = 1;
    }

    public HelpPagerFragment(int pageno) {
        page = pageno;
        // Kept in the arguments, so a fragment that the pager restores shows its own page again.
        Bundle arguments = new Bundle();
        arguments.putInt("page", pageno);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) page = getArguments().getInt("page", page);
        int resource = R.layout.helpslider1;
        // Pager positions start at 0 and layouts at helpslider1. Position 0 falls to default and
        // gives helpslider1, 1 gives helpslider2, and so on up to 5, which gives helpslider6.
        switch (page) {
            case 1:
                resource = R.layout.helpslider2;
                break;
            case 2:
                resource = R.layout.helpslider3;
                break;
            case 3:
                resource = R.layout.helpslider4;
                break;
            case 4:
                resource = R.layout.helpslider5;
                break;
            case 5:
                resource = R.layout.helpslider6;
                break;
            default:
                resource = R.layout.helpslider1;
        }

        // Not attached here, because the pager adds the view to its container itself.
        return inflater.inflate(resource, container, false);
    }

}
