package com.evvelin.peixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Starts the launcher activity that the manifest names, as the launcher would. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_exit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_loading).getVisibility());
        TextView agreement = activity.findViewById(R.id.agreeTextView);
        assertEquals("《服务协议》 和 《隐私政策》", agreement.getText().toString());
        assertEquals(activity.getColor(R.color.login0), activity.getWindow().getStatusBarColor());
    }
}
