package com.aldano.MobilityCard.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Interfaces.Repository;

/**
 * Content of WebViewActivity. Reads its extras from the activity's intent: ARG_TITLE for the
 * action bar, and either ARG_URL (a page to load) or ARG_RESOURCE (a repository resource key such
 * as "TermsOfUse", "Imprint" or "License", shown as HTML text).
 */
public class WebViewFragment extends Fragment {
    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_RESOURCE = "ARG_RESOURCE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WebView webView = new WebView(getActivity());
        // Links and redirects open inside the view, not in the browser
        webView.setWebViewClient(new WebViewClient());

        String url = getActivity().getIntent().getStringExtra(ARG_URL);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // The repository falls back to the bundled text, so the callback always has a resource
            RepositoryFactory.getRepository().loadResource(getActivity().getIntent().getStringExtra(ARG_RESOURCE), new Repository.ResourceReceivedCallback() {
                @Override
                public void resourceReceived(String resource, Error error) {
                    webView.loadDataWithBaseURL(null, resource, "text/html", "UTF-8", null);
                }
            });
        }

        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Up is handled by WebViewActivity
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getActivity().getIntent().getStringExtra(ARG_TITLE));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
