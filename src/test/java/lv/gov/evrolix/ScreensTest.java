/*
 * Checks the consular register's WebView and the last refresh text. The WebView tests cover the
 * page it loads, which links stay in the WebView and which go to another app, and its SSL error
 * handling. The refresh text tests compare a start after a stored refresh with a first launch
 * whose server data is no newer than the bundled file.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The consular register and the last refresh text. */
public class ScreensTest extends AppCase {

    @Test
    public void consularRegisterLoadsTheRegisterAndHandsOtherLinksOn() throws Exception {
        startRefreshed();
        tap(R.id.dash_consular_register);
        WebView web = view(R.id.webView);
        assertEquals("https://kr.am.gov.lv", shadowOf(web).getLastLoadedUrl());
        // The register page needs JavaScript enabled in the WebView.
        assertTrue(web.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages of the register's own site stay in the WebView, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://kr.am.gov.lv/registracija"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // A mail app is registered for the mailto intent so that it resolves; the client then
        // returns true and starts a VIEW intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:kr@mfa.gov.lv")), mailApp);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:kr@mfa.gov.lv"));
        assertStarted(Intent.ACTION_VIEW, "mailto:kr@mfa.gov.lv");

        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("kr.am.gov.lv", "CA", new java.util.Date(0), new java.util.Date(0));
        // An expired certificate makes the client cancel the load and show an alert with the
        // invalid-certificate message.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://kr.am.gov.lv"));
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(R.string.notification_error_ssl_cert_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lastRefreshTextShowsAfterARefreshAndHidesOnTheFirstLaunch() throws Exception {
        startRefreshed();
        tap(R.id.dash_consular_help);
        // startRefreshed stored the current time as last-update, so the text is the prefix, the
        // word for today and that time as HH:mm.
        String text = "Dati atjaunoti: " + activity.getString(R.string.today) + " "
                + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(MainActivity.LAST_UPDATE * 1000));
        assertEquals(text, text(R.id.last_refresh_text));
        assertEquals(View.VISIBLE, view(R.id.last_refresh).getVisibility());
        back();
        tap(R.id.dash_risks);
        assertEquals(text, text(R.id.last_refresh_text));

        // first launch, the server's data no newer than the bundled: the Dashboard stays
        prefs().edit().clear().commit();
        File old = StartTest.dataFile("{\"data\":{}}");
        // A modification time of 0 makes the server report update_timestamp 0, so its data is no
        // newer than the bundled copy and the Dashboard is shown instead of OldInfo.
        old.setLastModified(0);
        serve(old);
        start();
        // On a first launch the refresh row is hidden but still takes its space, on the Dashboard
        // as well as on the screens tapped next.
        assertEquals(View.INVISIBLE, view(R.id.last_refresh).getVisibility());
        tap(R.id.dash_consular_help);
        assertEquals(View.INVISIBLE, view(R.id.last_refresh).getVisibility());
        tap(R.id.embassies);
        assertEquals(View.INVISIBLE, view(R.id.last_refresh_text).getVisibility());
    }
}
