/*
 * Inflates the welcome layout, loads two font files from the app's assets onto its loading and
 * app-name text views, and appends the installed version to the app-name text. The reload method
 * does nothing here.
 */
package com.norvavik.dalratix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratix.tiw.R;

public class WelcomeFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.frag_welcome, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        TextView tv = (TextView) view.findViewById(R.id.loading);
        tv.setTypeface(font);
        
        font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
        tv = (TextView) view.findViewById(R.id.app);
        tv.setTypeface(font);
        String version = Utils.getVersion(getActivity());
    	// The version from Utils.getVersion is appended after a space, so a lookup failure shows
    	// "???".
    	tv.setText(tv.getText() + " " + version);
    
		return view;       
	}
	
    /**
     * Force update of fragment - not used here
     */
    @Override
    public void reload() {
    	// no op
    }
}
