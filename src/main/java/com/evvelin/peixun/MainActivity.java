/*
 * Main screen with bottom navigation over a NavHostFragment that has three top-level destinations.
 * On create it sends a logged-out user to LoginActivity, and copies any targetUrl extra from a
 * notification into NotificationUtil.targetUrl. The Back key and the action bar's Up button go
 * first to the visible LumiFragment, which can consume them.
 */
package com.evvelin.peixun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.evvelin.peixun.util.LumiFragment;
import com.evvelin.peixun.util.NotificationUtil;

import java.util.List;

public class MainActivity extends AppCompatActivity
{
	protected ActionBar mActionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = this.getSharedPreferences("evvelin", MODE_PRIVATE);
        if(!settings.getBoolean("isLogin", false))
        {
        	this.GoLogin();
        }

        // This is overwritten on every create, so a launch without the extra resets it to null.
        NotificationUtil.targetUrl = getIntent().getStringExtra("targetUrl");
        if(NotificationUtil.targetUrl != null){
            Log.i("666",NotificationUtil.targetUrl);
        }

        this.setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        
        //使用自定义标题栏
        this.mActionbar = this.getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM is the only display option set, so the custom view replaces the
        // default title and Up arrow.
        if(this.mActionbar != null)
        {
            this.mActionbar.setDisplayOptions(ActionBar. DISPLAY_SHOW_CUSTOM );
            this.mActionbar.setCustomView(R.layout.login_actionbar);
        }
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }

    private void GoLogin()
    {
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
   	 
    	// Up is consumed when the fragment reports it handled it; otherwise the default handling
    	// runs.
    	if(item.getItemId() == android.R.id.home) 
    	{
    		Fragment fragment = this.getFragment();
    		if(fragment != null)
    		{
    			// The cast requires every page shown in the nav host to be a LumiFragment.
    			LumiFragment myfragment = (LumiFragment) fragment;
    			if(myfragment.onKeyDownBack() == true)
    			{
    				return true;
    			}
    		}
        }
    	
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// As with Up, Back goes to the fragment first, and only a false result lets the activity's
    	// default Back run.
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		Fragment fragment = this.getFragment();
    		if(fragment != null)
    		{
    			LumiFragment myfragment = (LumiFragment) fragment;
    			if(myfragment.onKeyDownBack() == true)
    			{
    				return true;
    			}
    		}
    	}
		return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Treats the activity's first fragment as the NavHostFragment and returns the first child of
     * its child manager. Returns null when either list is empty.
     */
    public Fragment getFragment()
    {
    	List<Fragment> fragmentList = this.getSupportFragmentManager().getFragments();
    	
    	if(fragmentList == null || fragmentList.size() == 0)
    	{
    		return null;
    	}
    	
    	// This assumes the nav host is the first fragment attached to the activity.
    	NavHostFragment navHostFragment = (NavHostFragment)fragmentList.get(0);
    	
    	List<Fragment> fragmentList2 = navHostFragment.getChildFragmentManager().getFragments();

    	if(fragmentList2 == null || fragmentList2.size() == 0)
    	{
    		return null;
    	}
    	else if(fragmentList2.size() > 0)
    	{
    		return fragmentList2.get(0);  //返回显示页
    	}
    	return null;
    }

}
