/*
 * Shows the consular help screen: a back button, a call action, an email action and two entries
 * that each open a List fragment with a title and a parentId argument. The last-refresh text is
 * filled in onResume, so it updates every time the screen returns. onCreateAnimation maps the
 * animation ids passed to setCustomAnimations onto property animations of the root view, and
 * returns a blank 500 ms Animation so the transition lasts as long as the slide.
 */
package lv.gov.evrolix;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConsularHelp extends Fragment {

    /**
     * Root view, kept for onResume and onCreateAnimation.
     */
    private View mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_consular_help, container, false);
        mParent.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mParent.findViewById(R.id.help_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it
                    // startActivity throws a SecurityException, which is caught and printed here.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + "0037126337711"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        mParent.findViewById(R.id.help_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // SENDTO with a mailto URI limits the chooser to email apps; failures are
                    // ignored without logging.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    Uri data = Uri.parse("mailto:" + "palidziba@mfa.gov.lv");
                    intent.setData(data);
                    startActivity(Intent.createChooser(intent, "Send email"));
                } catch (Exception e) {

                }
            }
        });

        TextView actionbarTitle = (TextView) mParent.findViewById(R.id.actionbar_title);
        actionbarTitle.setText(R.string.dash_consular_help);

        mParent.findViewById(R.id.consular_can_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // List resolves to this package's fragment class, not java.util.List, since no
                // import shadows it.
                List l = new List();
                Bundle b = new Bundle();
                b.putString("title", getString(R.string.consular_help));
                b.putInt("parentId", 14);
                l.setArguments(b);
                // The enter, exit, pop-enter and pop-exit ids passed here are the ones
                // onCreateAnimation switches on; adding to the back stack under "dash" makes Back
                // return to this screen.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right).addToBackStack("dash").replace(R.id.content, l).commit();
            }
        });

        mParent.findViewById(R.id.embassies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List l = new List();
                Bundle b = new Bundle();
                b.putString("title", getString(R.string.lv_embassies));
                b.putInt("parentId", 34);
                l.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right).addToBackStack("dash").replace(R.id.content, l).commit();
            }
        });

        View refreshView = mParent.findViewById(R.id.last_refresh);
        // On first launch the refresh row is hidden but keeps a 10 dp height, so it still leaves a
        // small gap in the layout.
        if (refreshView != null && MainActivity.FIRST_LAUNCH) {
            refreshView.setVisibility(View.INVISIBLE);
            refreshView.getLayoutParams().height = MainActivity.dp(10, getResources().getDisplayMetrics());
        }

        return mParent;
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView refreshView = (TextView) mParent.findViewById(R.id.last_refresh_text);
        refreshView.setText(MainActivity.getLastRefreshText(getActivity()));
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On older versions, or before the view exists, no slide runs and only the blank animation
        // below is returned.
        if (mParent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            switch (nextAnim) {
                case android.R.anim.slide_out_right:
                    mParent.setTranslationX(0);
                    mParent.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(500);
                    break;
                case R.anim.slide_in_left:
                    // Entering from the right: the view starts one screen width to the right and
                    // slides to 0 over 500 ms.
                    mParent.setTranslationX(getResources().getDisplayMetrics().widthPixels);
                    mParent.animate().translationX(0).setDuration(500);
                    break;
                case R.anim.slide_out_left:
                    mParent.setTranslationX(0);
                    mParent.animate().translationX(-getResources().getDisplayMetrics().widthPixels).setDuration(500);
                    break;
                case R.anim.slide_in_right:
                    mParent.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
                    mParent.animate().translationX(0).setDuration(500);
                    break;
                default:
                    // Any other id, including 0 for no animation, returns null so the default
                    // behaviour applies.
                    return null;
            }
        }

        // A blank Animation of 500 ms matches the slide length, so the fragment transition lasts
        // until the slide ends.
        Animation animation = new Animation() {
        };
        animation.setDuration(500);
        return animation;
    }
}
