/*
 * An abstract fragment that shows a help page in a WebView, with each subclass supplying the URL
 * through getHelpUrl. onCreateView inflates the layout and sets up the WebView with caching off,
 * onResume loads the URL again and shows the view, and onPause hides it. Both lifecycle methods
 * use helpWebView, so they rely on onCreateView having run first.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.zone10.R;

/**
 * A generic web help fragment
 * Uses external URL to display help information
 */

public abstract class WebHelpFragment extends Fragment {
    private static final String logTag = WebHelpFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView; onPause and onResume dereference it without a check.
     */
    private WebView helpWebView;

    /**
     *
     * @return the help page url
     */
    protected abstract String getHelpUrl();

    public WebHelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        helpWebView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, getHelpUrl());
        // Loaded on every resume, so returning to the fragment fetches the page again.
        helpWebView.loadUrl(getHelpUrl());
        helpWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_help, container, false);
        helpWebView = (WebView) rootView.findViewById(R.id.help_webview);
        // With a WebViewClient set, links open inside this WebView instead of being passed to
        // another app.
        helpWebView.setWebViewClient(new WebViewClient());
        helpWebView.getSettings().setAppCacheEnabled(false);
        // With caching off, each load comes from the network instead of a stored copy.
        helpWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        return rootView;
    }
}
