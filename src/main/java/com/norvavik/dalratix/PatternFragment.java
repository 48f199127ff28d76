/*
 * Hosts the step editor for one pattern: a PatternSequencer view in a frame, a toolbar of play,
 * mixer, panning, grid, tempo, save and more buttons, and a side drawer whose list switches
 * between a pattern menu and a per-channel menu. Toolbar clicks go through onMenuClick, which runs
 * the action and then reload() to redraw, refresh the play icon and refresh the tempo text. As the
 * sequencer's Listener, the fragment reads and writes notes, channel state, volume and pan for
 * pattern mPid in the Track singleton. mSelected carries the channel picked by the last channel
 * click or channel menu into the drawer actions and the shift dialog.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.norvavik.dalratix.ui.PatternSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.dalratix.tiw.R;

public class PatternFragment extends BaseFragment implements Sequencer.Listener
{
    /**
     * Host activity, cast in onAttach; used for playback, the save screen, the sample list and the
     * pitch editor.
     */
    AppController mController;

    /**
     * Pattern index taken from the "index" argument; stays 0 when the fragment has no arguments.
     */
    int mPid;
    /**
     * Channel that drawer actions and the shift dialog apply to; -1 until a channel is picked, and
     * set back to -1 whenever the pattern menu is opened.
     */
    int mSelected = -1;

    PatternSequencer mSequencer;

    ImageButton mPlayback;
    
    Button mTempo;

    /**
     * One drawer list serves both menus: showOverflowMenu and onChannelMenu swap its adapter and
     * item listener together, so a clicked position always reaches the matching switch.
     */
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ArrayAdapter<String> mDrawerMoreAdapter;
    ArrayAdapter<String> mDrawerChanAdapter;
    
    View mMixer, mPan, mMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("-- PatternFragment creating...");
        
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_pattern, container, false);

        // shared menu
        layout.findViewById(R.id.grid).setOnClickListener(menuClickListener);
        layout.findViewById(R.id.tempo).setOnClickListener(menuClickListener);

        mMore = layout.findViewById(R.id.more);
        mMore.setOnClickListener(menuClickListener);

        mPlayback = (ImageButton)layout.findViewById(R.id.play);
        mPlayback.setOnClickListener(menuClickListener);
        // Returning true marks the long click as handled, so the button has no long-click
        // behaviour.
        mPlayback.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v)
            {
                // consume long clicks without action
                return true;
            }
        });

        mMixer = layout.findViewById(R.id.mixer);
        mMixer.setOnClickListener(menuClickListener);

        mPan = layout.findViewById(R.id.panning);
        mPan.setOnClickListener(menuClickListener);

        mTempo = (Button)layout.findViewById(R.id.tempo);

        layout.findViewById(R.id.save).setOnClickListener(menuClickListener);

        final Bundle args = getArguments();
        if (args != null) {
            mPid = args.getInt("index");
        }
        
        // Built after mPid is read so the view is bound to the right pattern.
        mSequencer = new PatternSequencer(getActivity(), mPid, R.string.empty);
        mSequencer.setListener(this);
        ((FrameLayout)layout.findViewById(R.id.content)).addView(mSequencer);
        
        // overflow menu
        mDrawerLayout = (DrawerLayout) layout.findViewById(R.id.drawer_layout);
        
        // more menu
        mDrawerMoreAdapter = new ArrayAdapter<String>(getActivity(),
            R.layout.navigation_item, getResources().getStringArray(R.array.pattern_more_menu));

        // channel menu
        mDrawerChanAdapter = new ArrayAdapter<String>(getActivity(),
            R.layout.navigation_item, getResources().getStringArray(R.array.pattern_chan_menu));

        // common params
        mDrawerList = (ListView) layout.findViewById(R.id.drawer);
        // The drawer starts on the pattern menu, paired with its listener.
        mDrawerList.setAdapter(mDrawerMoreAdapter);
        mDrawerList.setOnItemClickListener(mOnMoreClickListener);

        // Keeps this fragment instance across activity recreation, which is why onActivityCreated
        // closes dialogs left over from before.
        setRetainInstance(true);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // update views
        updatePlayback();
        // The play icon needs mController, which onAttach sets, so both labels are filled in at
        // this point.
        updateTempo();
        
        // close child dialogs
        PatternGridDialog grid = (PatternGridDialog) getFragmentManager()
            .findFragmentByTag("PatternGridDialog");
        // close() drops the dialog's dismiss listener before dismissing it, so the scroll reset
        // set up in showGrid does not run.
        if (grid != null) {
            grid.close();
        }
        
        BpmDialog tempo = (BpmDialog) getFragmentManager()
            .findFragmentByTag("bpm");
        if (tempo != null) {
            tempo.close();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // Any activity hosting this fragment must implement AppController; otherwise a
            // ClassCastException naming the activity is thrown.
            mController = (AppController)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }
    
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onMenuClick(v);
        }
    };

    /**
     * Dispatches by view id; an id not listed does nothing except the reload that follows.
     */
    protected void onMenuClick(View v)
    {
        switch (v.getId()) {
            case R.id.play:
                playTrack(v);
                break;
            case R.id.mixer:
                showMixer(v);
                break;
            case R.id.panning:
                showPanning(v);
                break;
            case R.id.grid:
                showGrid(v);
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
        }
        
        // Runs after every toolbar action, so the sequencer is redrawn and the tempo text
        // refreshed even when the action only opened a dialog.
        reload();
    }

    protected void playTrack(View v)
    {
        // Selects this pattern in Track before the controller toggles playback.
        Track.instance().playPattern(mPid);
        mController.togglePlayback();
    
        // update playback image after a short delay
        mPlayback.postDelayed(new Runnable() {
            // The icon is read again 50 ms later instead of only during this click.
            public void run()
            {
                updatePlayback();
            }
        }, 50);
    }

    protected void showMixer(View v)
    {
        // Flips mixer mode and the button's selected look together and clears the panning button,
        // so at most one of the two buttons shows as selected.
        final boolean state = mSequencer.getMixerMode();
        v.setSelected(!state);
        mPan.setSelected(false);
        mSequencer.setMixerMode(!state);
    }

    protected void showPanning(View v)
    {
        final boolean state = mSequencer.getPanningMode();
        v.setSelected(!state);
        mMixer.setSelected(false);
        mSequencer.setPanningMode(!state);
    }

    protected void showGrid(View v)
    {
        // On dismiss the view scrolls back to step 0 and redraws, since the grid dialog may have
        // written a new measure to Track.
        final PatternGridDialog dialog = PatternGridDialog.newInstance(mPid, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                // reset x-scrolling
                mSequencer.scrollToStep(0);
                mSequencer.invalidate();
            }
        });
        
        // This tag must match the one onActivityCreated looks up to close a leftover dialog.
        dialog.show(getFragmentManager(), "PatternGridDialog");
    }

    protected void showTempo(View v)
    {
        final BpmDialog dialog = BpmDialog.newInstance(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                updateTempo();
            }
        });

        // Same for the "bpm" tag; the dismiss listener refreshes the tempo button text.
        dialog.show(getFragmentManager(), "bpm");
    }

    protected void updateTempo()
    {
        // Any exception from Track is printed and the button keeps its old text.
        try {
            String tempo = Integer.toString(Track.instance().getTempo());
            mTempo.setText(tempo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveTrack(View v)
    {
        mController.openSaveScreen();
    }

    protected void showOverflowMenu(View v)
    {
        // reset channel index
        mSelected = -1;

        // Works as a toggle: pressing again closes the open drawer.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
        else {
            // update the drawer list first
            if (mDrawerList.getAdapter() != mDrawerMoreAdapter) {
                // Adapter and listener are swapped as a pair; checking the adapter first skips the
                // reset when the list already shows the pattern menu.
                mDrawerList.setAdapter(mDrawerMoreAdapter);
                mDrawerList.setOnItemClickListener(mOnMoreClickListener);
            }

            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    AdapterView.OnItemClickListener mOnMoreClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            mDrawerLayout.closeDrawer(mDrawerList);

            // Pattern menu: 0 copy, 1 paste, 2 clear, 3 shift, all using mSelected, which
            // showOverflowMenu set to -1; the drawer closes first and the sequencer redraws after
            // any item.
            switch (position) {
                case 0:
                    Track.instance().copy(mPid, mSelected);
                    break;
                case 1:
                    Track.instance().paste(mPid, mSelected);
                    break;
                case 2:
                    Track.instance().clear(mPid, mSelected);
                    break;
                case 3:
                    showShiftDialog();
                    break;
            }

            mSequencer.invalidate();
        }
    };

    @Override
    public void onChannelClick(int index)
    {
        // Remembers the channel before the controller opens the sample list for it.
        mSelected = index;
        mController.openSampleList(mPid, index);
    }

    @Override
    public void onChannelMenu(int index)
    {
        // Stores the channel first so the channel menu items act on it.
        mSelected = index;

        // Unlike showOverflowMenu this does not toggle: an open drawer is closed and then reopened
        // with the channel menu.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // update drawer list first
        if (mDrawerList.getAdapter() != mDrawerChanAdapter) {
            mDrawerList.setAdapter(mDrawerChanAdapter);
            mDrawerList.setOnItemClickListener(mOnChanClickListener);
        }

        mDrawerLayout.openDrawer(mDrawerList);
    }

    AdapterView.OnItemClickListener mOnChanClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            mDrawerLayout.closeDrawer(mDrawerList);

            // Positions here are one higher than in the pattern menu because item 0 opens the
            // pitch editor: 1 copy, 2 paste, 3 clear, 4 shift.
            switch (position) {
                case 0: // pitch editor
                    mController.openPitch(mPid, mSelected);
                    break;
                case 1:
                    Track.instance().copy(mPid, mSelected);
                    break;
                case 2:
                    Track.instance().paste(mPid, mSelected);
                    break;
                case 3:
                    Track.instance().clear(mPid, mSelected);
                    break;
                case 4:
                    showShiftDialog();
                    break;
            }

            mSequencer.invalidate();
        }
    };

    private void showShiftDialog()
    {
        // The dialog gets mSelected as it is now, so later channel picks don't change it; its
        // reload callback redraws the sequencer.
        final ShiftDialog dialog = ShiftDialog.newInstance(new ShiftDialog.OnShiftListener() {
            @Override
            public void onReload()
            {
                mSequencer.invalidate();
            }
        }, mPid, mSelected);
        dialog.show(getFragmentManager(), "shift");
    }

    @Override
    public int onStepClicked(int channel, int step)
    {
        // Clicks past the pattern's step count are ignored; inside it, the note at this channel
        // and step is flipped on or off.
        if (step < mSequencer.getStepCount()) {
            Track t = Track.instance();
            
            boolean state = t.getNote(mPid, channel, step);
            t.setNote(mPid, channel, step, !state);
        }

        return 0;
    }

    @Override
    public void onChannelSolo(int index)
    {
        Track t = Track.instance();
        
        // State 1 is solo and 2 mute, as in PitchFragment.updateState; a solo click on a soloed
        // channel gives 0, and from 0 or 2 it gives 1.
        int state = t.getChannelState(mPid, index);
        if (state == 1) {
            state = 0;
        }
        else {
            state = 1;
            
        }        // always disable mute
        t.setChannelState(mPid, index, state);
    }

    @Override
    public void onChannelMute(int index)
    {
        Track t = Track.instance();
        
        // Mirror of onChannelSolo: 2 becomes 0, and 0 or 1 becomes 2.
        int state = t.getChannelState(mPid, index);
        if (state == 2) {
            state = 0;
        }
        else {
            state = 2;
            
        }        // always disable solo
        t.setChannelState(mPid, index, state);
    }

    @Override
    public void onChannelVolume(int index, int volume)
    {
        Track.instance().setChannelVolume(mPid, index, volume);
    }

    @Override
    public void onChannelPan(int index, float value)
    {
        Track.instance().setChannelPan(mPid, index, value);
    }

    @Override
    public void onCursorChanged(int step)
    {
    }

    @Override
    public void onPageBegin()
    {
        mSequencer.scrollToStep(0);
    }

    @Override
    public void onPagePrev()
    {
        // Moves back one page, clamped at step 0: with first visible step 4 and 8 steps per page,
        // 4 - 8 = -4 becomes 0.
        int step = mSequencer.getFirstVisibleStep();
        step -= mSequencer.getStepsPerPage();
        if (step < 0) {
            step = 0;
        }
        mSequencer.scrollToStep(step);
    }

    @Override
    public void onPageNext()
    {
        int step = mSequencer.getFirstVisibleStep();
        // Scrolls only when the next page starts inside the pattern: first step 8, 8 per page and
        // 16 steps give 16, which is not below 16, so nothing moves.
        step += mSequencer.getStepsPerPage();
        if (step < mSequencer.getStepCount()) {
            mSequencer.scrollToStep(step);
        }
    }

    @Override
    public void onPageEnd()
    {
        // Scrolls so the last page ends at the final step: 16 steps and 8 per page give 8; when
        // the pattern fits in one page the result is 0 or less and no scroll happens.
        int step = mSequencer.getStepCount() - mSequencer.getStepsPerPage(); 
        if (step > 0) {
            mSequencer.scrollToStep(step);
        }
    }

    @Override
    public boolean allowBackPressed()
    {
        // Returns true only when the drawer is closed and the sequencer is in note mode.
        if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
            Log.d("-- PatternFragment.allowBackPressed");
            return (mSequencer.getMode() == Sequencer.Mode.NOTE);
        }
        
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Leaving mixer or panning mode comes before closing the drawer; both modes and both
        // buttons are reset together.
        if (mSequencer.getMode() != Sequencer.Mode.NOTE) {
            mSequencer.setMixerMode(false);
            mSequencer.setPanningMode(false);
            mMixer.setSelected(false);
            mPan.setSelected(false);
        }
        else if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void onMenuPressed()
    {
        // The menu key acts like the more button, including the toggle.
        showOverflowMenu(mMore);
    }

    @Override
    public void reload()
    {
        // The null check covers calls made before onCreateView has built the sequencer.
        if (mSequencer != null) {
            mSequencer.invalidate();
        }
        
        // The play icon is refreshed only while Track reports a non-zero play mode.
        if (Track.instance().getPlayMode() != 0) {
            updatePlayback();
        }
        
        updateTempo();
    }

    @Override
    public void redrawData()
    {
        if (mSequencer != null) {
            // postInvalidate queues the redraw on the UI thread, so it can be requested from other
            // threads.
            mSequencer.postInvalidate();
        }
    }

    @Override
    public void updatePlayback()
    {
        // Skipped until both the view and the controller exist; the icon shows pause while playing
        // and play otherwise.
        if (mPlayback != null && mController != null) {
            mPlayback.setImageResource(mController.isPlaying() ?
                    R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
            mPlayback.invalidate();
        }
    }
}
