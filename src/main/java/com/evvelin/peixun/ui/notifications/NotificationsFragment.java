/*
 * Shows the site's phoneapp/indexme page: reuses the dashboard layout, lets the superclass finish
 * setting up, then loads the fixed URL into the inherited web view.
 */
package com.evvelin.peixun.ui.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvelin.peixun.R;
import com.evvelin.peixun.util.LumiFragment;

public class NotificationsFragment extends LumiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        homeUrl = "https://app.training.example/index.php?r=phoneapp/indexme";


        wvBookPlay.loadUrl(homeUrl);
        return root;
    }
}
