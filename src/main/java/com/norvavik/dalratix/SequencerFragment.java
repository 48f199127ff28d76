/*
 * Hosts the song sequencer screen: it builds a SongSequencer view inside the inflated layout,
 * sends every toolbar button through one click listener, and turns sequencer callbacks into edits
 * on the shared Track singleton followed by a redraw. One side drawer ListView serves two menus by
 * swapping its adapter and item listener: the general menu from the more button, and a per-channel
 * menu opened from a channel. The per-channel menu's actions act on the channel index stored in
 * selected. Navigation, saving, settings and playback go through the host activity cast to
 * AppController in onAttach, so onAttach must run before any of these handlers.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.SongSequencer;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalratix.tiw.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SequencerFragment extends BaseFragment implements Sequencer.Listener {
	
	/**
	 * Direction values passed to Track.movePattern by the first two channel menu entries.
	 */
	private final int UP = - 1, DOWN = 1;

	AppController mController;
	SongSequencer mSequencer;
	
	ImageButton mPlayback;
	Button mTempo;
	View mMore;
	DrawerLayout mDrawerLayout;
	ArrayAdapter<String> mDrawerMoreAdapter;
	ArrayAdapter<String> mDrawerChanAdapter;
	ListView mDrawerList;
	
	/**
	 * Channel index last passed to onChannelMenu; the channel menu actions act on it, and it stays
	 * -1 until a channel menu has been opened.
	 */
	int selected = -1;
	/**
	 * Set back to -1 when a long press on play stops the track.
	 */
	int mCurrentStep  = -1;

	
	View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	onMenuClick(v);
        }
    };
    
    /**
     * Item positions follow the order of the sequencer_more_menu string array: 0 new track, 1
     * share, 2 settings, 3 purchase. The drawer is closed first so the chosen action's screen or
     * dialog is not covered.
     */
    AdapterView.OnItemClickListener mOnMoreClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			
			switch (position) {
			case 0:
				createTrack();
				break;
			
			case 1:
				mController.shareApp();
				break;
				
			case 2:
				mController.openSettings();
				break;

			case 3:
				purchase();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Positions follow sequencer_chan_menu: move up, move down, clone, rename, remove, each
	 * applied to the channel stored in selected by onChannelMenu.
	 */
	AdapterView.OnItemClickListener mOnChanClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);
			
			switch (position) {
			case 0:
				movePattern(selected, UP);
				break;
			
			case 1:
				movePattern(selected, DOWN);
				break;
				
			case 2:
				clonePattern(selected);
				break;
			
			case 3:
				showRenameDialog();
				break;
				
			case 4:
				removePattern(selected);
				break;
				
			default:
				break;
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	Log.d("-- SequencerFragment creating...");
		
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sequencer, 
				container, false);
		
		// All toolbar buttons share one listener that dispatches on view id in onMenuClick.
		layout.findViewById(R.id.play).setOnClickListener(onMenuClickListener);
		layout.findViewById(R.id.mixer).setOnClickListener(onMenuClickListener);
		layout.findViewById(R.id.add).setOnClickListener(onMenuClickListener);
		layout.findViewById(R.id.tempo).setOnClickListener(onMenuClickListener);
		layout.findViewById(R.id.load).setOnClickListener(onMenuClickListener);
		layout.findViewById(R.id.save).setOnClickListener(onMenuClickListener);
		// A long press on play stops playback, rewinds the order position to 0 via stopTrack, and
		// redraws so the cursor returns to the start; returning true keeps the press from also
		// firing the normal play toggle.
		layout.findViewById(R.id.play).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				stopTrack(v);
				mCurrentStep = -1;
				mSequencer.invalidate();
				return true;
			}
		});
		
		mMore = layout.findViewById(R.id.more);
		mMore.setOnClickListener(onMenuClickListener);
		
		mTempo = (Button) layout.findViewById(R.id.tempo);
		mPlayback = (ImageButton) layout.findViewById(R.id.play);
		// updateTempo writes into mTempo, so it runs only after the button has been looked up.
		updateTempo();
		
		// The sequencer view is created in code and fills the content frame; registering this
		// fragment as its listener routes channel, step and cursor events to the callbacks below.
		mSequencer = new SongSequencer(getActivity().getBaseContext());
		mSequencer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.MATCH_PARENT));
		mSequencer.setListener(this);

		FrameLayout content = (FrameLayout) layout.findViewById(R.id.content);
		content.addView(mSequencer);
		
		// Sets the play button icon to match the current playback state, e.g. pause if audio was
		// already playing when the view is recreated.
		updatePlayback();
		
		mDrawerLayout = (DrawerLayout) layout.findViewById(R.id.drawer_layout);
		
		String[] more = getResources().getStringArray(R.array.sequencer_more_menu);
		String[] moreMenu;
		
		// Copies the menu into an ArrayList because the fixed-size list from Arrays.asList cannot
		// remove items; e.g. four entries leave three. On an empty array the remove at index -1
		// throws, and the catch keeps the full array.
		try {
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(more));
			list.remove(list.size()-1); // drop the last menu entry
			moreMenu = list.toArray(new String[list.size()]);

		} catch (Exception e) {
			// fall back to the full menu
			moreMenu = getResources().getStringArray(R.array.sequencer_more_menu);
		}
		
		// The drawer starts with the general menu; showOverflowMenu and onChannelMenu swap between
		// the two adapters.
		mDrawerMoreAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.navigation_item, moreMenu);
		
		mDrawerChanAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.navigation_item, getResources().getStringArray(R.array.sequencer_chan_menu));
		
		mDrawerList = (ListView)layout.findViewById(R.id.drawer);
		mDrawerList.setAdapter(mDrawerMoreAdapter);
		mDrawerList.setOnItemClickListener(mOnMoreClickListener);
		// Keeps this fragment instance across configuration changes, so its fields survive
		// activity recreation while onAttach rebinds mController to the new activity.
		setRetainInstance(true);
		
		return layout;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with a ClassCastException naming the activity when the host does not
		// implement AppController.
		try {
			mController = (AppController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	Log.d("-- SequencerFragment onActivityCreated: ", savedInstanceState);
    	getView().requestLayout();
	}
	
	/**
	 * Dispatches the shared toolbar listener by view id; ids without a case are ignored.
	 */
	protected void onMenuClick(View v) {
		switch(v.getId()) {
		case R.id.play:
			playTrack(v);
			break;
			
		case R.id.mixer:
			showMixer(v);
			break;
			
		case R.id.tempo:
			showTempo(v);
			break;
			
		case R.id.save:
			saveTrack(v);
			break;
			
		case R.id.more:
			showOverflowMenu(v);
			break;
			
		case R.id.add:
			addPattern();
			break;
			
		case R.id.load:
			openTrackList();
			break;
			
		default:
			break;
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Protected methods
	
	protected void addPattern() {
		// Adds a pattern to the shared track, then redraws the sequencer so the new channel row
		// appears.
		Track.instance().createPattern();
		mSequencer.invalidate();
	}
	
	/**
	 * When the track has unsaved changes, creating a new one waits for the user to confirm through
	 * UnsaveDialogFragment; choosing no just cancels the dialog.
	 */
	protected void createTrack() {
		boolean notSaved = Track.instance().isModified();
		
		if (notSaved == false) {
			mController.createTrack();
		} else {
			UnsaveDialogFragment.newInstance(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mController.createTrack();
				}
			}).show(getFragmentManager(), "unsaved");
		}
	}
	
	/**
	 * Same unsaved-changes guard as createTrack, applied before switching to the track list.
	 */
	protected void openTrackList() {
		boolean notSaved = Track.instance().isModified();
		
		if (notSaved == false) {
			mController.openTrackList();
		} else {
			UnsaveDialogFragment.newInstance(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mController.openTrackList();
				}
			}).show(getFragmentManager(), "unsaved");
		}
	}
	
	/**
	 * togglePlayback returns the new state. On start, Track.playList runs before the icon flips to
	 * pause; on stop, only the icon changes back to play.
	 */
	protected void playTrack(View v) {
		boolean isPlay = mController.togglePlayback();
		if (isPlay) {
			Track.instance().playList();
		}
		ImageButton play = (ImageButton) v;
		play.setImageResource(isPlay ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
	}
	
	/**
	 * The icon and audio are touched only while playing, but the order position is always rewound
	 * to 0 so the next start begins at the first step.
	 */
	protected void stopTrack(View v) {
		if (mController.isPlaying()) {
			((ImageButton) v).setImageResource(R.drawable.ic_menu_play);
			mController.stopAudio();
		}
		Track.instance().setOrderPos(0);
	}
	
	/**
	 * Acts as a toggle, so a second press closes the drawer; before opening, the general menu is
	 * restored if the channel menu was shown last.
	 */
	protected void showOverflowMenu(View v) {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			if (mDrawerList.getAdapter() != mDrawerMoreAdapter) {
				mDrawerList.setAdapter(mDrawerMoreAdapter);
				mDrawerList.setOnItemClickListener(mOnMoreClickListener);
			}
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}
	
	/**
	 * The tempo label is refreshed from the track in the dialog's dismiss callback.
	 */
	protected void showTempo(View v) {
		BpmDialog dialog = BpmDialog.newInstance(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					updateTempo();
				}
		});
		dialog.show(getFragmentManager(), "bpm");
	}
	
	protected void showRenameDialog() {
		// Renames the channel stored in selected; once the rename completes, reload redraws the
		// sequencer and refreshes the playback icon and tempo.
		RenameDialog dialog = RenameDialog.newInstance(selected, new RenameDialog.OnRenameListener() {
			@Override
			public void onRenameDone() {
				reload();
			}
		});
		dialog.show(getFragmentManager(), "rename");
	}
	
	/**
	 * Flips mixer mode and mirrors the new state in the button's selected look so the two stay in
	 * step; onBackPressed clears both together.
	 */
	protected void showMixer(View v) {
		ImageButton mixer = (ImageButton) v;
		boolean state = mSequencer.getMixerMode();
		mixer.setSelected(!state);
		mSequencer.setMixerMode(!state);
	}

	protected void saveTrack(View v) {
		mController.openSaveScreen();
	}

	// ---------------------------------------------------------------------------------
	// Sequencer.Listener callbacks
	
	@Override
	public void onChannelClick(int index) {
		Log.d("-- click: ", index);
		mController.openPattern(index);
	}
	
	/**
	 * Records the channel for the drawer actions, closes any open drawer, swaps in the channel
	 * menu when needed and then reopens the drawer.
	 */
	@Override
	public void onChannelMenu(int index) {
		selected = index;
		
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		
		if (mDrawerList.getAdapter() != mDrawerChanAdapter) {
			mDrawerList.setAdapter(mDrawerChanAdapter);
			mDrawerList.setOnItemClickListener(mOnChanClickListener);
		}
		mDrawerLayout.openDrawer(mDrawerList);
	}
	
	protected void clonePattern(int i) {
		Track.instance().clonePattern(i);
		mSequencer.invalidate();
	}
	
	protected void removePattern(int i) {
		// Refuses to remove the last remaining channel, so this path never empties the track; e.g.
		// with 1 channel nothing happens, while with 3 channels index i is removed and the view
		// redrawn.
		if (mSequencer.getChannelCount() != 1) {
			Track.instance().removePattern(i);
			mSequencer.invalidate();
		}
	}
	
	protected void movePattern(int pid, int direction) {
		Track.instance().movePattern(pid, direction);
		mSequencer.invalidate();
	}

	@Override
	public void onChannelVolume(int index, int volume) {
		// Writes the volume to the track without redrawing the sequencer.
		Track.instance().setPatternVolume(index, volume);
	}
	
	@Override
	public void onChannelPan(int index, float pan) {
	}
	
	@Override
	public void onChannelSolo(int index) {
		// Any state other than 1, including the value 2 that mute sets, becomes 1.
		Track t = Track.instance();
		int state = t.getPatternState(index);
		
		// toggle between state 1 and 0
		if (state == 1) {
			state = 0;
		} else {
			state = 1;
		}
		
		t.setPatternState(index, state);
	}
	
	@Override
	public void onChannelMute(int index) {
		// Any state other than 2, including the 1 that solo sets, becomes 2, so solo and mute
		// replace each other rather than combine.
		Track t = Track.instance();
		int state = t.getPatternState(index);
		
		// toggle between state 2 and 0
		if (state == 2) {
			state = 0;
		} else {
			state = 2;
		}
		
		t.setPatternState(index, state);
	}
	
	@Override
	public void onCursorChanged(int step) {
		// Moving the sequencer cursor sets the track's play position to that step.
		Track.instance().setOrderPos(step);
	}
	

	/**
	 * Flips whether this channel's pattern plays at this step of the order, then reloads the whole
	 * view; the return value here is always 0.
	 */
	@Override
	public int onStepClicked(int channel, int step) {
		Track t = Track.instance();
		boolean enabled = t.getOrder(channel, step);
		t.setOrder(channel, step, !enabled);
		reload();
		
		return 0;
	}

	
	// ---------------------------------------------------------------------------------
	// Protected methods
	
	protected void updateTempo() {
		// Any exception while reading or showing the tempo is printed and ignored, for example if
		// this runs before onCreateView has set mTempo.
		try {
			String tempo = Integer.toString(Track.instance().getTempo()); 
			mTempo.setText(tempo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void purchase() {
		// Records an analytics event for the purchase press before opening the store listing.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		
		easyTracker.send(MapBuilder.createEvent("ui_action", // Event category (required)
		"button_press", // Event action (required)
		"purchase", // Event label
		null) // Event value
		.build());
		
		// Tries the store app's URI scheme first and falls back to the web listing when no
		// activity handles it.
		try {
			String link = "market://details?id=com.dalratix.tiw";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (ActivityNotFoundException exception) {
			String link = "https://play.google.com/store/apps/details?id=com.dalratix.tiw";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}
	
	
	// ---------------------------------------------------------------------------------
	// Public methods
	
	@Override
	public void reload() {
		// mSequencer is null before onCreateView, so the redraw is skipped then; updatePlayback
		// and updateTempo guard themselves with try/catch.
		if (mSequencer != null) {
			mSequencer.invalidate();
		}
		updatePlayback();
		updateTempo();
	}
	
	@Override
	public void redrawData() {
		// postInvalidate queues the redraw on the UI thread, so this may be called from other
		// threads.
		if (mSequencer != null) {
			mSequencer.postInvalidate();
		}
	}
	
	@Override
	public boolean allowBackPressed() {
		// Back is left to the host only when the drawer is closed and mixer mode is off; otherwise
		// onBackPressed handles the press by closing one of them.
		boolean result = false;
		if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
			Log.d("-- SequencerFragment.allowBackPressed");
			result = !mSequencer.getMixerMode();
		}
		return result;
    }
	
	@Override
	public void onBackPressed() {
		// Undoes one layer per press: the drawer first, then mixer mode together with the mixer
		// button's selected look.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else if (mSequencer.getMixerMode()) {
			mSequencer.setMixerMode(false);
			getView().findViewById(R.id.mixer).setSelected(false);
		} 
	}
	
	@Override
	public void onMenuPressed() {
		Log.d("-- SequencerFragment.onMenuPressed");
    	// The hardware menu key opens the same general drawer as the more button.
    	showOverflowMenu(mMore);
	}

	@Override
	public void updatePlayback() {
		try {
			boolean isPlaying = mController.isPlaying();
			mPlayback.setImageResource(isPlaying ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Inner classes
	
	public static class UnsaveDialogFragment extends RetainedDialogFragment {
		/**
		 * Runs on the positive button; the negative button only cancels the dialog.
		 */
		DialogInterface.OnClickListener mListener = null;
		
		static public UnsaveDialogFragment newInstance(DialogInterface.OnClickListener listener) {
			UnsaveDialogFragment df = new UnsaveDialogFragment();
			df.mListener = listener;
			return df;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.unsave_title);
			b.setMessage(R.string.quit_message);
			b.setPositiveButton(android.R.string.yes, mListener);
			b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			return b.create();
		}
	}

	@Override
	public void onPageBegin() {
		mSequencer.scrollToStep(0);
	}

	@Override
	public void onPagePrev() {
		// Scrolls back one page width, clamped at step 0; e.g. first visible step 10 with 16 steps
		// per page gives -6, so it scrolls to 0.
		int step = mSequencer.getFirstVisibleStep();
		step -= mSequencer.getStepsPerPage();
		if (step < 0) {
			step = 0;
		}
		mSequencer.scrollToStep(step);
	}

	@Override
	public void onPageNext() {
		// Advances one page width from the first visible step; e.g. 16 with 16 steps per page
		// scrolls to 32.
		int step = mSequencer.getFirstVisibleStep();
		step += mSequencer.getStepsPerPage();
		mSequencer.scrollToStep(step);
	}

	@Override
	public void onPageEnd() {
		// Shows the last page by starting it one page width before getMaxOrder. When the track
		// fits in one page the value is 0 or less and no scroll happens; e.g. max 12 with 16 per
		// page gives -4.
		int step = Track.instance().getMaxOrder() - mSequencer.getStepsPerPage();
		if (step > 0) {
			mSequencer.scrollToStep(step);
		}
	}
	
}
