/*
 * Shows the help pages in an in-app WebView. Pages under the help address load in place. Any other
 * page the WebView starts to load is stopped and handed to an outside app through an ACTION_VIEW
 * intent.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.ListenerFragment;

/**
 * ヘルプ
 */
public class HelpFragment extends ListenerFragment {

    /** ヘルプ URL */
    static private final String HELP_URL = "http://www.manual.example/";



    /**
     * フラグメントの作成
     * @return フラグメント
     */
    static public HelpFragment newInstance() {
        // Unlike the analyzer screen, no arguments bundle is attached.
        return new HelpFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_help, container, false);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitleRes(R.string.text_help);
        setHomeButtonEnabled(true);

        WebView webView = (WebView)findViewByIdInRoot(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The check is a plain string prefix on the full URL, so any URL that does not
                // begin with exactly that text, including one with a different scheme, is sent out
                // of the app.
                if (url.startsWith(HELP_URL) == false) {
                    view.stopLoading();

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // With no app to open the link, the tap does nothing.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // do nothing
                    }
                }
            }
        });
        // The first load is the help address itself, so it passes the prefix check and stays in
        // the WebView.
        webView.loadUrl(HELP_URL);
    }

}
