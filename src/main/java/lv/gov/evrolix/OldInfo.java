/*
 * Shows a single refresh button; a tap swaps the content area over to a Loader fragment whose
 * "toDash" argument is true, with slide animations for entering and for a later pop.
 */
package lv.gov.evrolix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shown instead of the Dashboard when the server has newer data. Its button downloads it through
 * Loader, which then returns to the Dashboard.
 */
public class OldInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_old_info, container, false);

        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Loader loader = new Loader();
                Bundle args = new Bundle();
                args.putBoolean("toDash", true);
                loader.setArguments(args);
                // A replace with no addToBackStack call, so OldInfo's view leaves R.id.content and
                // the back button does not bring this screen back.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right)
                        .replace(R.id.content, loader)
                        .commit();
            }
        });

        return view;
    }
}
