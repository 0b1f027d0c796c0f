package lv.gov.evrolix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stub API server on the
 * bundled data, launches MainActivity from the manifest's launcher intent under Robolectric and
 * prints the texts of the screen it shows. On a first launch the server's data is newer, so OldInfo
 * shows: its button is tapped, as a user would, and the Dashboard is printed once loaded.
 */
public class StartApp extends AppCase {

    @Test
    public void launch() throws Exception {
        serve(BUNDLED);
        start();
        await(() -> MainActivity.DATA_UPDATE_AVAILABLE_SINCE > 0);
        print("Launch");
        if (screen() instanceof OldInfo) {
            tap(R.id.refresh);
            await(() -> screen() instanceof Dashboard);
            print("After the refresh");
        }
    }

    void print(String when) {
        StringBuilder out = new StringBuilder(when + ": " + screen().getClass().getSimpleName() + "\n");
        texts(screen().getView(), out);
        System.out.println(out);
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
