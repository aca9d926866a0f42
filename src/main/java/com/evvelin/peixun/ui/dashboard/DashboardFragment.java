/*
 * Shows the site's user-training page: inflates the dashboard layout, lets the superclass finish
 * setting up, then loads the fixed start URL into the inherited web view.
 */
package com.evvelin.peixun.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvelin.peixun.R;
import com.evvelin.peixun.util.LumiFragment;

public class DashboardFragment extends LumiFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the superclass call so that call runs with this layout already in root.
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        super.onCreateView(inflater, container, savedInstanceState);


        homeUrl = "https://app.training.example/index.php?r=phonelecture/usertraining";

        wvBookPlay.loadUrl(homeUrl);

        return root;
    }
}
