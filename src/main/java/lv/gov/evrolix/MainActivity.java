package lv.gov.evrolix;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's start. Holds the nodes, the request queue and the stored state that the screens share,
 * and shows the Dashboard in R.id.content.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Time in seconds of the last stored network load, read from prefs "last-update".
     */
    public static long LAST_UPDATE = 0;
    /**
     * The server's update_timestamp from the last get_last_update answer.
     */
    public static long DATA_UPDATE_AVAILABLE_SINCE = 0;
    /**
     * True while no network load has ever been stored.
     */
    public static boolean FIRST_LAUNCH = true;
    public static RequestQueue mRequestQueue;
    public static ArrayList<Node> mNodes = new ArrayList<Node>();

    public SharedPreferences mPrefs;
    public boolean mCheckedForNews = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        LAST_UPDATE = mPrefs.getLong("last-update", 0);
        FIRST_LAUNCH = LAST_UPDATE == 0;

        // Built by hand: Volley.newRequestQueue also names the Apache HTTP client of old SDKs.
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }

        Loader.getCache(this);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content, new Dashboard()).commit();
    }

    public static int dp(int dp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static String getLastRefreshText(Context context) {
        return "Dati atjaunoti: " + Date.show(LAST_UPDATE, true, context);
    }

    /**
     * The last known location of the first enabled provider that has one, or null when there is none.
     */
    public Location getCurrentLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null)
                    return location;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }
}
