/*
 * Shows a start screen whose continue button stays disabled through a five-second countdown,
 * alongside buttons that open a store page and a social profile. A Runnable posted on the continue
 * button ticks once per second, lowering the shared counter and rewriting the button label until
 * the count reaches zero and the button is enabled. Back navigation is refused until that happens,
 * and the pending tick is cancelled when the view is destroyed. Each create and button press is
 * also reported to Google Analytics.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvavik.dalratix.api.SampleController;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalratix.tiw.R;

/**
 * This class shows the splash screen with purchase, follow and
 * continue buttons; continue is enabled after a countdown.
 */
public class SplashFragment extends BaseFragment {

	SampleController mController;
	
	/**
	 * Called when a fragment is first attached to its activity.
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// The host activity has to implement SampleController; if it does not, attaching fails
        	// at once with a ClassCastException carrying the activity's description.
        	mController = (SampleController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }
    
    Button mContinue;
    String mContinueText;
	/**
	 * Seconds left in the countdown, shared by enableContinue and updateCountinueText.
	 */
	int counter = 5;
	
	/**
	 * Each tick decrements the counter and either reposts itself one second later or enables the
	 * button. Starting from 5, ticks at about 1 s to 4 s show (4) to (1), and the fifth tick at
	 * about 5 s reaches 0, enables the button and leaves the plain label.
	 */
	Runnable enableContinue = new Runnable() {		
		@Override
		public void run() {
			counter--;
			if( counter > 0 ) {
				mContinue.postDelayed(enableContinue, 1000);
			} else {
				mContinue.setEnabled(true);
			}
			updateCountinueText();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.frag_splash, container, false);

		view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase();
			}
		});

		mContinueText = getString(R.string.continue_demo);
		mContinue = (Button) view.findViewById(R.id.skip);
		mContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		view.findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				follow();
			}	
		});
		
		// The label is set right away, so the button reads with (5) before the first tick runs.
		mContinue.postDelayed(enableContinue, 1000);
		updateCountinueText();		
		
		// send Google Analytics event:
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.send(MapBuilder.createEvent("ui_action", "fragment_create", "splash", null).build());
		return view;
	}
	
	
    @Override
    public void reload() {
    	
    }
    
    @Override
    public boolean allowBackPressed() {
    	// Back is blocked for as long as the countdown runs, and is allowed again once continue is
    	// enabled.
    	return mContinue.isEnabled();
    }
    
    @Override
    public void onBackPressed() {   
    	// no-op
    }
    
	@Override
	public void onDestroyView(){
		// Removing the pending tick keeps the Runnable from touching the button or rescheduling
		// itself after the view is gone.
		mContinue.removeCallbacks(enableContinue);
		super.onDestroyView();
	}
    
    protected void purchase() {
    	// Google Analytics:
    	EasyTracker tracker = EasyTracker.getInstance(getActivity());
    	tracker.send(MapBuilder.createEvent("ui_action", "button_press", "purchase.splash", null).build());
		// The market: scheme opens the store app; if no activity can handle it, the same listing
		// is opened as an https page instead.
		try {
			String link = "market://details?id=com.dalratix.tiw";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	    } catch (ActivityNotFoundException anfe) {
	    	String link = "https://play.google.com/store/apps/details?id=com.dalratix.tiw";
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	    }
	}

    protected void follow() {
    	// The profile link is chosen by whether the welcome_html string resource equals "default",
    	// and the analytics label sent follows the same choice.
    	boolean useFacebook = getString(R.string.welcome_html).equals("default");
    	String link; 
    	if( useFacebook ) {
			link = "http://facebook.com/examplestudio";
		} else {
			link = "http://vk.com/exampleapp";
		}
		
    	EasyTracker tracker = EasyTracker.getInstance(getActivity());
		tracker.send(MapBuilder.createEvent("ui_action", "button_press",
				useFacebook ? "follow.facebook" : "follow.vk", null).build());
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	    } catch( Exception e) {}
	}

	/**
	 * The count is appended only while it is positive, e.g. "<text> (3)"; at zero the bare label
	 * is shown.
	 */
	void updateCountinueText() {
		String text = mContinueText;
		if( counter > 0 ) {
			text += " (" + counter + ")";
		}
		mContinue.setText(text);
	}    

}
