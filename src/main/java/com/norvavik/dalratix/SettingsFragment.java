/*
 * Shows the app options screen. Three checkboxes write straight into static fields of Options as
 * they are clicked, three link rows open web pages in a browser, and a text view shows the version
 * from Utils. reload copies the Options values back into the checkboxes, so it must run after
 * onCreateView has assigned them.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.api.Options;
import com.dalratix.tiw.R;

public class SettingsFragment extends BaseFragment {
	
	AppController mController;
	
    CheckBox mCheckLoadTrack;
    CheckBox mCheckScreenWake;
    CheckBox mCheckStopPlaying;
	
    /**
     * One listener serves every row and dispatches by view id; each checkbox stores its new
     * checked state at once, with no separate save step here.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            
            case R.id.opt_screen_wake:
            	Options.screenWakeLock = ((CheckBox)v).isChecked();
            	break;
            	
            case R.id.opt_stop_playing:
            	Options.stopPlaying = ((CheckBox)v).isChecked();
            	break;
            	
            case R.id.opt_load_track:
            	Options.loadLastTrack = ((CheckBox)v).isChecked();
            	break;     	
            
            case R.id.opt_help:
            case R.id.opt_samples:
            case R.id.opt_blog:
            	openLink(v);
                break;

            default:
                break;
            }
        }
    };
	
	public SettingsFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_settings, 
                container, false);
		
		layout.findViewById(R.id.opt_help).setOnClickListener(onClickListener);
		layout.findViewById(R.id.opt_samples).setOnClickListener(onClickListener);
		layout.findViewById(R.id.opt_blog).setOnClickListener(onClickListener);
		
		// The version string comes from Utils.getVersion for the attached activity.
		String version = Utils.getVersion(getActivity());
		
		TextView tv = (TextView)layout.findViewById(R.id.opt_version); 
		tv.setText(version);
		
		// The checkboxes are kept as fields so reload can set them from Options later.
		mCheckLoadTrack = (CheckBox)layout.findViewById(R.id.opt_load_track);
	    mCheckScreenWake = (CheckBox)layout.findViewById(R.id.opt_screen_wake);
	    mCheckStopPlaying = (CheckBox)layout.findViewById(R.id.opt_stop_playing);
	    
	    mCheckLoadTrack.setOnClickListener(onClickListener);
	    mCheckScreenWake.setOnClickListener(onClickListener);
	    mCheckStopPlaying.setOnClickListener(onClickListener);
		
		return layout;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mController = (AppController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public void reload() {
		
		// Skips the update until onAttach has set the controller; the checkboxes themselves are
		// only assigned in onCreateView.
		if (mController != null) {
		    mCheckLoadTrack.setChecked(Options.loadLastTrack);
		    mCheckScreenWake.setChecked(Options.screenWakeLock);
		    mCheckStopPlaying.setChecked(Options.stopPlaying);
		}
	}
	
	/**
	 * Maps each link row's id to its page and opens it with an ACTION_VIEW intent; any other id
	 * returns without starting anything.
	 */
	public void openLink(View v) {
        Uri uri;
        
        switch (v.getId()) {
        case R.id.opt_help: 
        	uri = Uri.parse("http://music-app.example/tutorials/");
        	break;
        	
        case R.id.opt_samples:
        	uri = Uri.parse("http://music-app.example/samples/");
        	break;
        	
        case R.id.opt_blog:
        	uri = Uri.parse("http://blog.music-app.example/");
        	break;
        	
        default:
        	return;
        }
        
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
	}
}
