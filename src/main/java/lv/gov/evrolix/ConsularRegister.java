/*
 * Hosts an online registration site in a WebView with a progress bar that hides when loading
 * reaches 100. Links with schemes other than http and https go to another app when one can handle
 * them. Certificate errors cancel the load and show a dialog, and the back button pops the
 * fragment.
 */
package lv.gov.evrolix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ConsularRegister extends Fragment implements View.OnClickListener {

    private ProgressBar progressBar;
    private WebView webView;

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // The bar is shown while loading and hidden once progress reaches 100.
            progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
        }
    };
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Schemes such as tel: or mailto: are passed to another app when one resolves; if none
            // does, the WebView tries the URL itself.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            }

            // Returning false lets the WebView load http and https URLs in place.
            return false;
        }

        // Stops loading on an invalid certificate and tells the user why
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling refuses the page instead of proceeding with the invalid certificate.
            handler.cancel();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_consular_register, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        webView = (WebView) rootView.findViewById(R.id.webView);
        // Scripts, automatic window opening, DOM storage and file access are all enabled before
        // the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl("https://kr.am.gov.lv");

        rootView.findViewById(R.id.actionbar_back).setOnClickListener(this);
        TextView actionbarTitle = (TextView) rootView.findViewById(R.id.actionbar_title);
        actionbarTitle.setText(R.string.dash_consular_register);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any load still in progress when the fragment is destroyed.
        webView.stopLoading();
    }

    @Override
    public void onClick(View v) {
        // The fragment listens only to the back button, so any click pops the back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
