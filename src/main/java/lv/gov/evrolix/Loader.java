/*
 * Shows a plane sliding across the screen while "get_objects" is requested through Api. When the
 * response arrives, it is parsed into the shared MainActivity.mNodes list on a worker thread, and
 * the UI thread then either replaces this fragment with Dashboard or pops the back stack. The
 * static helpers are shared with other screens. getCache rebuilds mNodes from the saved "cache"
 * file or the bundled raw data. parseNodes fills the list and, for network data, records the
 * update time, prefetches images and rewrites the cache. loadPicture and imageCached read image
 * files named by a URL's hashCode.
 */
package lv.gov.evrolix;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shows a loading animation while the objects are fetched and parsed.
 */
public class Loader extends Fragment {

    /**
     * A process-wide guard so onResume starts only one request at a time. It is cleared in
     * onCreateView and again after parsing finishes.
     */
    public static boolean mIsLoading = false;
    /**
     * Holds milliseconds since the epoch, set on the UI thread once a network load has been
     * applied.
     */
    public static long LAST_REFRESH = 0;

    private View mParent;
    private View mPlane;
    private ProgressBar mOldLoader;
    /**
     * Written by the parsing thread and read by the animator listener, which stops re-launching
     * the plane once this is true.
     */
    private boolean mLoadingComplete = false;
    /**
     * Taken from the "toDash" argument. It decides between opening Dashboard and popping back once
     * loading ends.
     */
    private boolean dashAfterLoad = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resets the shared guard, so each newly created view can start a fresh request in
        // onResume even if an earlier one never finished.
        mIsLoading = false;

        Bundle args = getArguments();

        if (args != null)
            dashAfterLoad = args.getBoolean("toDash");

        mParent = inflater.inflate(R.layout.fragment_loader, container, false);
        mOldLoader = (ProgressBar)mParent.findViewById(R.id.oldLoader);

        mPlane = mParent.findViewById(R.id.plane);

        // Moves the plane left by one screen width over 5 s. Each time a pass ends before loading
        // completes, the plane jumps to x = its own width and repeats the pass. On a 1080-pixel
        // screen a pass ends at x = -1080. Exceptions here, e.g. from getResources after
        // detaching, are swallowed.
        mPlane.animate().setDuration(5000).translationX(-(float)getResources().getDisplayMetrics().widthPixels).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if(!mLoadingComplete) {
                        mPlane.setTranslationX(mPlane.getWidth());
                        mPlane.animate().setDuration(5000).translationX(-(float) getResources().getDisplayMetrics().widthPixels);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return mParent;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsLoading) {
            mIsLoading = true;

            // The listener receives the parsed response object. Everything after the request
            // happens inside that callback.
            new Api.Builder(getActivity()).addMethod("get_objects").setResponseListener(new Response() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        // Parsing runs on a new thread, so the list is rebuilt off the UI thread.
                        // The UI work afterwards is posted back to it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Passing true makes parseNodes also store the timestamp, start
                                // image prefetching and write the cache file.
                                parseNodes((MainActivity) getActivity(), response, true);

                                mLoadingComplete = true;
                                mIsLoading = false;

                                // Posting through a view of this fragment brings the fragment
                                // transaction back onto the UI thread.
                                mOldLoader.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            LAST_REFRESH = System.currentTimeMillis();

                                            if (dashAfterLoad) {
                                                // These four animation ids are exactly the cases
                                                // that onCreateAnimation in Dashboard-style
                                                // fragments such as Embassy and this one handle.
                                                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right).replace(R.id.content, new Dashboard()).commit();
                                            } else {
                                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).build();
        }
    }

    /**
     * Prefers the "cache" file that parseNodes writes after a network load and falls back to the
     * bundled raw resource. Lines are joined without separators, which is harmless for JSON.
     * Passing false keeps parseNodes from rewriting the cache or the timestamps.
     */
    public static void getCache(MainActivity activity) {
        try {

            InputStream inputStream;

            if (activity.getFileStreamPath("cache").exists())
                inputStream = activity.openFileInput("cache");
            else
                inputStream = activity.getResources().openRawResource(R.raw.data);

            if ( inputStream != null ) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder responseData = new StringBuilder();
                String line;

                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        responseData.append(line);
                    }
                    bufferedReader.close();

                    parseNodes(activity, new JSONObject(responseData.toString()), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears mNodes first, then adds one Node for each value in "data" whose template_name is
     * non-empty and not "file". The order follows the JSONObject's key iteration. A missing "data"
     * object throws inside the try, leaving the list empty.
     */
    public static void parseNodes(final MainActivity activity, JSONObject input, boolean isFromNet) {
        Log.e("D", "Parse nodes started");

        try {
            MainActivity.mNodes.clear();

            JSONObject data = input.optJSONObject("data");
            Iterator<String> keys = data.keys();

            while(keys.hasNext()) {
                String key = keys.next();

                JSONObject obj = data.optJSONObject(key);
                String templateName = obj.optString("template_name");

                if (templateName == null || templateName.length() == 0 || templateName.equals("file"))
                    continue;

                MainActivity.mNodes.add(new Node(obj));
            }

            if (isFromNet) {

                // Stored in seconds, unlike LAST_REFRESH, which is in milliseconds. commit()
                // writes the preference synchronously on the calling thread.
                activity.mPrefs.edit().putLong("last-update", System.currentTimeMillis()/1000).commit();
                MainActivity.LAST_UPDATE = System.currentTimeMillis() / 1000;

                // Prefetches the image links of nodes with templateId 4 into Glide's cache without
                // a target. It does this on its own thread, reading the same shared list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (Node node : MainActivity.mNodes) {
                                if (node.templateId == 4) {
                                    String imageLink = node.rawData.optString("image_link");
                                    if (imageLink != null && imageLink.length() != 0 && !imageLink.equals("null")) {
                                        Glide.get(activity).getRequestManagerRetriever().get(activity).downloadOnly().load(imageLink).submit();
                                        Log.e("D", "Pre loading :["+imageLink+"]");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                try {
                    // MODE_PRIVATE replaces any earlier file. The whole input is stored as
                    // received, so getCache can rebuild the same nodes on a later start.
                    FileOutputStream outputStream = activity.openFileOutput("cache", Context.MODE_PRIVATE);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    outputStreamWriter.write(input.toString());
                    outputStreamWriter.close();
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        Log.e("D", "Nodes parsed");
    }

    /**
     * Opens the file named imageString.hashCode() + ".jpg" (a hash of -12345 gives "-12345.jpg")
     * and decodes it through an ObjectInputStream. That means the file must begin with an
     * object-stream header. If it does not, the constructor throws, is stays null and decodeStream
     * receives null. A missing file returns null.
     */
    public static Bitmap loadPicture(String imageString, Activity context) {
        Bitmap bitmap = null;

        try {
            FileInputStream fis = context.openFileInput(imageString.hashCode()+".jpg");
            ObjectInputStream is;

            try {
                is = new ObjectInputStream(fis);
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
                is = null;
            } catch (IOException e) {
                e.printStackTrace();
                is = null;
            }

            bitmap = BitmapFactory.decodeStream(is);

            try {
                if (is != null)
                    is.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Checks existence only, using the same hashCode-based name that loadPicture opens.
     */
    public static boolean imageCached(String imageString, Activity context) {

        File file = context.getFileStreamPath(imageString.hashCode()+".jpg");
        if (file.exists())
            return true;
        return false;
    }

    /**
     * Works the same way as Embassy's version, except that the slide is skipped below API
     * ICE_CREAM_SANDWICH_MR1. In that case only the empty 500 ms animation is returned.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        if (mParent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            switch (nextAnim) {
                case R.anim.slide_in_left:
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
                case android.R.anim.slide_out_right:
                    mParent.setTranslationX(0);
                    mParent.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(500);
                    break;
                default:
                    return null;
            }
        }

        Animation a = new Animation() {};
        a.setDuration(500);
        return a;
    }
}
