package com.evvelin.peixun.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.evvelin.peixun.R;

/**
 * A tab that shows one page of the site in its WebView. Subclasses inflate root before calling
 * onCreateView, then load homeUrl into wvBookPlay.
 */
public class LumiFragment extends Fragment {
    protected View root;
    protected WebView wvBookPlay;
    protected String homeUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wvBookPlay = root.findViewById(R.id.web_view);
        wvBookPlay.getSettings().setJavaScriptEnabled(true);
        // Links open inside the tab instead of a browser.
        wvBookPlay.setWebViewClient(new WebViewClient());
        wvBookPlay.addJavascriptInterface(new KzjJavascriptInterface(getContext()), "android");
        return root;
    }

    /** Goes back in the WebView's history when it can; says whether it did. */
    public boolean onKeyDownBack() {
        if (wvBookPlay != null && wvBookPlay.canGoBack()) {
            wvBookPlay.goBack();
            return true;
        }
        return false;
    }
}
