/*
 * Runs GET requests against a fixed base URL plus an action name, parses each reply as JSON and
 * hands it to a Response callback, a RequestFuture, or both. Builder assembles the URL and
 * listener, and its six-argument Api constructor starts the request at once through run(). A
 * static list of in-flight instances lets run() cancel superseded requests first, and hideLoader()
 * removes finished ones. On a network error the request is retried silently for an SSL shutdown
 * failure, or one offline dialog at a time offers a retry or navigation away.
 */
package lv.gov.evrolix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * The base URL comes from the "api.url" system property, with a default otherwise;
     * Builder.addMethod appends the action name to it.
     */
    public static final String URL = System.getProperty("api.url", "http://travel-api.example/mobile-api/?action=");
    public static String APIKEY = "";
    public static String LAST_ADS_SECTION = null;
    public static final int LOADER_SMALL = 1;
    public static final int LOADER_LARGE = 2;
    public static final int LOADER_NONE = 3;
    public static final int LOADER_CUSTOM = 4;

    public static final int PRIORITY_READ = 0;
    public static final int PRIORITY_WRITE = 1;

    public static final int ERROR_EMPTY_RESPONSE = 0;
    public static final int ERROR_CANCELLED = 1;
    public static final int ERROR_NETWORK = 2;

    private int mLoaderType = LOADER_LARGE;
    /**
     * Priority decides how clearTasks treats this task: read tasks are cancelled by any later run,
     * while write tasks are cancelled only by a run with the same id.
     */
    private int mPriority = PRIORITY_READ;

    public StringRequest mRequest;

    /**
     * A one-shot static flag: the next run() consumes it, resets it to false and raises that
     * request to PRIORITY_WRITE.
     */
    public static boolean NEXT_WITH_PRIORITY = false;

    private View mLoader;
    private String mUrl;
    private Context mContext;
    private String mTaskId;
    private Response mResponse;
    private RequestFuture<JSONObject> mFuture;

    /**
     * Registry of in-flight requests shared by all instances; run() adds to it and hideLoader() or
     * clearTasks() remove from it.
     */
    private static ArrayList<Api> mTasks = new ArrayList<>();
    public static View mSmallLoader;
    public static View mLargeLoader;
    /**
     * Static, so at most one offline dialog is shown across all instances; either dialog button
     * resets it.
     */
    private static boolean mNetworkErrorShown = false;

    public Api(Context context, String url) {
        this.mContext = context;
        this.mUrl = url;
    }

    public Api(Context context, String url, View loader, Response response, Object tag, RequestFuture<JSONObject> future) {
        this.mContext = context;
        this.mUrl = url;
        this.mLoader = loader;
        this.mFuture = future;
        run(response);
    }

    public Api setLoaderType(int type) {
        this.mLoaderType = type;
        return this;
    }

    /**
     * A null loader is ignored, leaving both the loader and its type unchanged.
     */
    public Api setLoader(View loader) {
        if (loader != null) {
            mLoaderType = LOADER_CUSTOM;
            this.mLoader = loader;
        }
        return this;
    }

    public Api setPriority(int priority) {
        this.mPriority = priority;
        return this;
    }

    public Api setId(String id) {
        this.mTaskId = id;
        return this;
    }

    /**
     * Also removes this task from mTasks, so a finished request is no longer a target for
     * clearTasks.
     */
    public void hideLoader() {
        if (mLoader != null) {
            mLoader.setVisibility(View.GONE);
        }
        mTasks.remove(this);
    }

    public void showLoader() {
        if (mLoader != null) {
            mLoader.setVisibility(View.VISIBLE);
        }
    }

    // Cancels pending tasks with the same id and all pending read tasks
    public void clearTasks() {
        // After each removal the index steps back, so the element that shifted into slot i is
        // checked too; removing index 2 of 5 moves the old index 3 to 2, and i-- followed by i++
        // revisits 2.
        for (int i = 0; mTasks.size() != i; i++) {
            // A task matches if its id equals this task's non-null id, or if it has read priority
            // whatever its id.
            if ((mTaskId != null && mTasks.get(i).mTaskId.equals(mTaskId)) || mTasks.get(i).mPriority == PRIORITY_READ) {
                mTasks.get(i).mRequest.cancel();
                mTasks.remove(i);
                i--;
            }
        }
    }

    public void run(Response response) {
        try {
            // Clearing first lets this request supersede pending read requests, so only the latest
            // read's callbacks fire.
            clearTasks();
            showLoader();
            if (NEXT_WITH_PRIORITY) {
                NEXT_WITH_PRIORITY = false;
                setPriority(PRIORITY_WRITE);
            }

            mResponse = response;
            mRequest = new StringRequest(Request.Method.GET, mUrl, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // If the body is not valid JSON, neither callback runs, but the loader is
                        // still hidden and the fields are still cleared below.
                        JSONObject json = new JSONObject(response);
                        if (mResponse != null)
                            mResponse.onResponse(json);
                        if (mFuture != null)
                            mFuture.onResponse(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // After delivery the fields are dropped so the finished request keeps no
                    // reference to the context, loader, callback or request.
                    hideLoader();
                    mResponse = null;
                    mContext = null;
                    mTaskId = null;
                    mUrl = null;
                    mLoader = null;
                    mRequest = null;
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    hideLoader();
                    // The future receives the error, so a blocking get() in buildSynchronous ends
                    // with an ExecutionException.
                    if (mFuture != null)
                        mFuture.onErrorResponse(error);
                    try {
                        error.printStackTrace();
                        String errorMessage = error.getMessage();
                        // A failed SSL shutdown is retried silently
                        if (errorMessage != null && errorMessage.contains("SSL shutdown failed")) {
                            run(mResponse);
                        } else {
                            final Context context = mContext;
                            Log.e("D", "Network Error " + mNetworkErrorShown);
                            Loader.mIsLoading = false;
                            // The dialog appears only with a context and no other offline dialog
                            // showing; otherwise the error is just logged.
                            if (context != null && !mNetworkErrorShown) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                mNetworkErrorShown = true;
                                dialog.setTitle(R.string.offlineCaption);
                                dialog.setCancelable(false);
                                // Cancel leaves the failed screen: it pops the top back-stack
                                // entry, or replaces the content with Dashboard when the stack is
                                // empty; any failure, including a context that is not a
                                // MainActivity, is caught and printed.
                                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mNetworkErrorShown = false;
                                        try {
                                            MainActivity activity = (MainActivity) mContext;
                                            if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                                Log.e("D", "popBackStack");
                                                activity.getSupportFragmentManager().popBackStack();
                                            } else {
                                                Log.e("D", "dashboard error");
                                                activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new Dashboard()).commit();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                // OK retries the same request with the same callback.
                                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mNetworkErrorShown = false;
                                        run(mResponse);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mRequest.setShouldCache(true);
            // Registered before queueing so that any later run() can cancel it.
            mTasks.add(this);
            MainActivity.mRequestQueue.add(mRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits; BigInteger(1, ...) reads the bytes as a
     * positive number and %032x restores leading zeros, so a digest starting with byte 0x0f still
     * begins with "0f". The bytes come from the platform default charset.
     */
    public static String md5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(s.getBytes());
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    public interface MessageListener {
        public boolean onNewMessage(int count);
    }

    /**
     * Collects the context, action name, listener and loader, then starts the request through
     * build() or buildSynchronous().
     */
    public static final class Builder {

        private Context mContext;
        private String mUrl;
        private Response mListener;
        private Object mTag;
        private View mLoader;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder addMethod(String method) {
            // Replaces any earlier URL rather than appending to it, so only the last call counts.
            mUrl = URL + method;
            return this;
        }

        public Builder setResponseListener(Response listener) {
            this.mListener = listener;
            return this;
        }

        public Builder setLoader(View loader) {
            this.mLoader = loader;
            return this;
        }

        public Builder setTag(Object tag) {
            this.mTag = tag;
            return this;
        }


        private void buildRequest() {
        }

        /**
         * The returned Api is already running, because its constructor calls run().
         */
        public Api build() {
            buildRequest();
            return new Api(mContext, mUrl, mLoader, mListener, mTag, null);
        }

        /**
         * Blocks the calling thread for up to 10 seconds and returns the parsed JSON, or null on
         * timeout, interruption or a request error.
         */
        public JSONObject buildSynchronous() {
            buildRequest();
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            Api api = new Api(mContext, mUrl, mLoader, mListener, mTag, future);
            // Linking the request lets cancelling the future cancel the Volley request as well.
            future.setRequest(api.mRequest);
            try {
                return future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
