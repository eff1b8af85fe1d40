/*
 * Shows one of two fixed social pages in a WebView, with two selectable layouts acting as tabs.
 * onActivityCreated selects the first tab, records its id in lastSelectedId and loads its page.
 * onClick ignores the tab that is already selected; otherwise it loads the other page and swaps
 * the selected states. SocialWebViewClient keeps every link inside the WebView and shows the
 * progress bar while a page loads.
 */
package com.alverio.metro.timings.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alverio.metro.timings.R;

public final class SocialFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    WebView webView;
    ProgressBar progressBar;
    RelativeLayout facebookLayout, twitterLayout;
    /**
     * Holds the view id of the selected tab, set first in onActivityCreated, so clicking that tab
     * again does not reload its page.
     */
    int lastSelectedId;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_metro_news, null);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        facebookLayout = (RelativeLayout) rootView.findViewById(R.id.layout_facebook);
        twitterLayout = (RelativeLayout) rootView.findViewById(R.id.layout_twitter);

        rootView.findViewById(R.id.layout_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.layout_twitter).setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        facebookLayout.setSelected(true);
        lastSelectedId = R.id.layout_facebook;

        WebSettings webSettings = webView.getSettings();
        // The pages are loaded with JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new SocialWebViewClient());
        webView.loadUrl("https://www.facebook.com/hmrlgov/");
    }

    @Override
    public final void onClick(View v)
    {
        if (v.getId() == lastSelectedId)
            return;

        switch (v.getId())
        {
            case R.id.layout_facebook:
                webView.loadUrl("https://www.facebook.com/hmrlgov/");
                facebookLayout.setSelected(true);
                twitterLayout.setSelected(false);
                break;

            case R.id.layout_twitter:
                webView.loadUrl("https://twitter.com/hmrgov");
                facebookLayout.setSelected(false);
                twitterLayout.setSelected(true);
                break;
        }

        // Recorded after the switch, so an id matching neither case still becomes the last
        // selected.
        lastSelectedId = v.getId();
    }

    public final class SocialWebViewClient extends WebViewClient
    {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loads each link in the same WebView and returns true, so navigation stays in the
            // fragment and does not go to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Shown at the start of every page load, including links followed inside the WebView.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Hidden when each page finishes loading.
            progressBar.setVisibility(View.GONE);
        }
    }
}
