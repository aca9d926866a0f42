/*
 * Shows the site's app index in the inherited web view, unless a pending notification target
 * points at the same site, in which case that target is loaded instead. The target is read from a
 * static field and cleared after use, so it affects only one view creation.
 */
package com.evvelin.peixun.ui.home;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvelin.peixun.R;
import com.evvelin.peixun.util.LumiFragment;
import com.evvelin.peixun.util.NotificationUtil;

public class HomeFragment extends LumiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        homeUrl = "https://app.training.example/index.php?r=phoneapp/index";

        // A pending notification target on the site overrides the start page; relative paths are resolved against the site
        if (NotificationUtil.targetUrl != null) {
            String targetUrl;
            if (NotificationUtil.targetUrl.contains("http")) {
                targetUrl = NotificationUtil.targetUrl;
            } else {
                targetUrl = "https://app.training.example" + NotificationUtil.targetUrl;
            }
            if (isSiteUrl(targetUrl)) {
                homeUrl = targetUrl;
            }
            // Cleared whether or not the target was accepted, so a rejected target is dropped
            // rather than retried.
            NotificationUtil.targetUrl = null;
        }
        wvBookPlay.loadUrl(homeUrl);
        return root;
    }

    /**
     * True only for an http or https URL, in any letter case, whose host is exactly
     * app.training.example; a subdomain or a string with no scheme yields false.
     */
    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "app.training.example".equalsIgnoreCase(uri.getHost());
    }
}
