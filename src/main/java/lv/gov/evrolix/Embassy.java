/*
 * Shows one embassy's details, taken from the first entry in MainActivity.mNodes whose id matches
 * the "id" argument or, when no id is given, whose parentId matches "parentId". The fields of that
 * node's rawData JSON fill the inflated layout: image, name and title, address, a map button, call
 * and e-mail buttons, optional ambassador and other-info blocks, and up to four contact rows built
 * at runtime. The fixed help buttons are wired whether or not a node matched. onCreateAnimation
 * slides the stored root view itself and hands the fragment manager an empty animation of the same
 * length.
 */
package lv.gov.evrolix;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Show a Embassy's information
 */
public class Embassy extends Fragment {
    /**
     * The inflated layout, kept so onCreateAnimation can move it; it stays null until onCreateView
     * has run.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.embassy, container, false);
        root = v;

        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, so with no "id" argument the id test below
        // compares against 0. For example, id 12 leaves only node.id == 12 able to match, while id
        // 0 and parentId 5 match the first node with parentId 5.
        int parentId = args.getInt("parentId"), id = args.getInt("id");

        // A given id takes over from parentId, which is set to -1, a parent no node has, before the
        // match below.
        if (id > 0) parentId = -1;

        v.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The loop fills the views from the first matching node and then leaves through the break
        // at its end. If nothing matches, the layout keeps its inflated contents.
        for (final Node node : MainActivity.mNodes) {
            if (node.id == id || node.parentId == parentId) {

                ImageView image = (ImageView)v.findViewById(R.id.image);

                // The image comes from the first source that works: the file Loader caches under
                // the link's hash, then a bundled asset, then a Glide download into the view. A
                // missing, empty or literal "null" link hides the image.
                if (node.rawData.has("image_link")) {

                    final String imageLink = node.rawData.optString("image_link");
                    if (imageLink == null || imageLink.length() == 0 || imageLink.equals("null")) {
                        image.setVisibility(View.GONE);
                    } else {
                        String url = imageLink.replace("http://cdn.example/files/", "");
                        Bitmap bmp = getBitmapFromAsset(getActivity(), url);
                        // imageCached only checks that a file named after imageLink.hashCode()
                        // exists. Running out of memory while decoding it hides the view rather
                        // than crashing.
                        if (Loader.imageCached(imageLink, getActivity())) {
                            try {
                                image.setImageBitmap(Loader.loadPicture(imageLink, getActivity()));
                            } catch (OutOfMemoryError e) {
                                image.setVisibility(View.GONE);
                            }
                        } else if (bmp != null) {
                            image.setImageBitmap(bmp);
                        } else {
                            Glide.with(getActivity()).load(imageLink).into(image);
                        }
                    }
                } else
                    image.setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.embassyName)).setText(node.rawData.optString("name"));
                // An "embassyTitle" argument overrides the action bar title. Without one, the
                // title repeats the node's name.
                if (args.containsKey("embassyTitle"))
                    ((TextView) v.findViewById(R.id.actionbar_title)).setText(args.getString("embassyTitle"));
                else
                    ((TextView) v.findViewById(R.id.actionbar_title)).setText(node.rawData.optString("name"));

                ((TextView) v.findViewById(R.id.address)).setText(node.rawData.optString("adrese"));

                TextView mapButton = (TextView) v.findViewById(R.id.showMap);

                final JSONObject mapPoint = node.rawData.optJSONObject("mapPoint");

                if (mapPoint != null) {

                    // The node travels on the view tag and the listener reads it back from the
                    // button. mapPoint is captured directly by the closure.
                    mapButton.setTag(node);

                    mapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {

                            try {

                                Node n = (Node) button.getTag();

                                // With lat 1.5, lng 2.25 and name "X" this builds
                                // "geo:0,0?q=1.5,2.25 (X)". A missing lat or lng gives optDouble's
                                // NaN. Any exception, such as having no app for the intent, is
                                // swallowed, so the tap does nothing.
                                String uri = "geo:0,0?q=" + mapPoint.optDouble("lat") + "," + mapPoint.optDouble("lng") + " (" + n.rawData.optString("name") + ")";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);

                            } catch (Exception e) {
                            }
                        }
                    });
                } else
                    mapButton.setVisibility(View.GONE);

                final View.OnClickListener callListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {

                        try {

                            Node n = (Node) button.getTag();

                            // ACTION_CALL places the call directly and needs the CALL_PHONE
                            // permission. Without it startActivity throws a SecurityException,
                            // which the empty catch absorbs.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + n.rawData.optString("phone")));
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                };

                v.findViewById(R.id.help_call_emb).setTag(node);
                v.findViewById(R.id.help_call_emb).setOnClickListener(callListener);

                final View.OnClickListener writeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {

                        try {
                            Node n = (Node) button.getTag();

                            // A missing "email" gives optString's empty string, so the chooser
                            // opens for a bare "mailto:".
                            String uriText = "mailto:" + n.rawData.optString("email");
                            Uri uri = Uri.parse(uriText);

                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                            sendIntent.setData(uri);
                            startActivity(Intent.createChooser(sendIntent, "Send email"));

                        } catch (Exception e) {
                        }
                    }
                };

                v.findViewById(R.id.help_write_emb).setTag(node);
                v.findViewById(R.id.help_write_emb).setOnClickListener(writeListener);

                View embassadorLabel = v.findViewById(R.id.embassadorLabel);
                TextView embassadorView = (TextView)v.findViewById(R.id.embassador);
                embassadorView.setText(node.rawData.optString("ambassador"));
                // optString returns "" for a missing key, so an absent ambassador hides both the
                // label and the value.
                if (node.rawData.optString("ambassador").length() == 0) {
                    embassadorLabel.setVisibility(View.GONE);
                    embassadorView.setVisibility(View.GONE);
                }

                View otherInfoLabel = v.findViewById(R.id.otherInfoLabel);
                TextView otherInfoView = (TextView)v.findViewById(R.id.otherInfo);
                otherInfoView.setText(node.rawData.optString("other_info"));
                // Follows the same rule: empty or missing "other_info" hides both views.
                if (node.rawData.optString("other_info").length() == 0) {
                    otherInfoView.setVisibility(View.GONE);
                    otherInfoLabel.setVisibility(View.GONE);
                }

                JSONObject links = node.rawData.optJSONObject("saites");
                TextView contactInfoLabelView = (TextView)v.findViewById(R.id.contactInfoLabel);
                LinearLayout contacts = (LinearLayout)v.findViewById(R.id.contacts);

                // Without a "saites" object, both the contacts heading and the container are
                // hidden. A "saites" object with no usable entries keeps the heading visible over
                // an empty container.
                if (links != null) {

                    // Clears whatever children the layout XML put in the container before the
                    // generated rows are added.
                    contacts.removeAllViewsInLayout();

                    boolean first = true;

                    // Only the keys "0" to "3" are read. Other keys are ignored, and a missing
                    // index is simply skipped.
                    for (int i = 0; i < 4; i++) {
                        JSONObject contact = links.optJSONObject(String.valueOf(i));
                        if (contact != null) {

                            String text = contact.optString("saiteName");

                            TextView view = new TextView(getActivity());
                            view.setText(text);
                            view.setTextSize(14);
                            view.setGravity(Gravity.CENTER_VERTICAL);
                            view.setCompoundDrawablePadding(MainActivity.dp(3, getResources().getDisplayMetrics()));
                            view.setTypeface(null, Typeface.BOLD);
                            view.setFocusable(false);
                            // The tag carries the "saite" value, which the click handlers below
                            // turn into a tel: or mailto: URI.
                            view.setTag(contact.optString("saite"));

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The row type is chosen from the label text. Text starting with "Tel"
                            // gets a call icon and a call handler, and text starting with "Fakss"
                            // gets the call icon but no handler. Text containing "@" gets the
                            // write icon and a mailto handler. Any other row hits continue before
                            // it is added and before first changes, so skipped entries never take
                            // the no-margin slot.
                            if (text.startsWith("Tel")) {
                                view.setTextColor(0xff231f20);
                                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.embassy_call, 0, 0, 0);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View row) {

                                        try {
                                            Intent intent = new Intent(Intent.ACTION_CALL);
                                            intent.setData(Uri.parse("tel:" + (String)row.getTag()));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } else if (text.startsWith("Fakss")) {
                                view.setTextColor(0xff231f20);
                                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.embassy_call, 0, 0, 0);
                            } else if (text.contains("@")) {
                                view.setTextColor(0xffd29e00);
                                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.embassy_write, 0, 0, 0);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View row) {
                                        try {

                                            String uriText = "mailto:" + (String)row.getTag();
                                            Uri uri = Uri.parse(uriText);

                                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                            sendIntent.setData(uri);
                                            startActivity(Intent.createChooser(sendIntent, "Send email"));

                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } else
                                continue;

                            // Only the first row added gets no top margin, and every later row
                            // gets 5dp. For example, if entry 0 is skipped, entry 1 is "Tel…" and
                            // entry 2 contains "@", then row 1 has margin 0 and row 2 has 5dp.
                            if (!first) {
                                params.topMargin = MainActivity.dp(5, getResources().getDisplayMetrics());
                            } else {
                                first = false;
                            }

                            contacts.addView(view, params);
                        }
                    }
                } else {
                    contactInfoLabelView.setVisibility(View.GONE);
                    contacts.setVisibility(View.GONE);
                }

                break;
            }
        }

        // These fixed help actions use constant targets, independent of any node, and are set up
        // even when no node matched.
        v.findViewById(R.id.help_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:0037100000000"));
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        v.findViewById(R.id.help_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                try {
                    String uriText = "mailto:" + "assistance@consulate.example";
                    Uri uri = Uri.parse(uriText);

                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setData(uri);
                    startActivity(Intent.createChooser(sendIntent, "Send email"));

                } catch (Exception e) {
                }
            }
        });

        return v;
    }

    /**
     * Opens assets/embassies/<strName> and decodes it. A missing asset throws an IOException,
     * which becomes a null return. BitmapFactory also returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("embassies/" + strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }

    /**
     * nextAnim is the resource id passed to setCustomAnimations, e.g. by Loader's transaction to
     * Dashboard. For the four known ids, the view is placed at its start offset and a
     * ViewPropertyAnimator moves it over 500 ms. With a screen width of 1080, slide_in_left starts
     * at x = 1080 and ends at 0.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        if (root != null) {
            switch (nextAnim) {
                case R.anim.slide_in_left:
                    root.setTranslationX(getResources().getDisplayMetrics().widthPixels);
                    root.animate().translationX(0).setDuration(500);
                    break;
                case R.anim.slide_out_left:
                    root.setTranslationX(0);
                    root.animate().translationX(-getResources().getDisplayMetrics().widthPixels).setDuration(500);
                    break;
                case R.anim.slide_in_right:
                    root.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
                    root.animate().translationX(0).setDuration(500);
                    break;
                case android.R.anim.slide_out_right:
                    root.setTranslationX(0);
                    root.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(500);
                    break;
                // Any other id returns null, so the fragment manager applies no animation of its
                // own.
                default:
                    return null;
            }
        }

        // This animation has no visual effect. It gives the transaction a 500 ms animation,
        // matching the slide driven on the view above.
        Animation a = new Animation() {};
        a.setDuration(500);
        return a;
    }
}
