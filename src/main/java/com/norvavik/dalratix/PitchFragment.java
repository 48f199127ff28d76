/*
 * Shows the pitch editor for one channel of one pattern: a PitchSequencer in the content frame
 * plus play, tempo, save, more, mute and solo buttons. Pattern and channel come from the "pid" and
 * "cid" arguments. A step click in the sequencer writes the clicked note as that step's pitch in
 * Track; the other sequencer callbacks are empty. Every toolbar click goes through
 * mOnMenuClickListener, which runs the action and then reload() to redraw, refresh the play icon
 * during playback and refresh the tempo text.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.ui.PitchSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.dalratix.tiw.R;

public class PitchFragment extends BaseFragment
{
    /**
     * Host activity, cast in onAttach.
     */
    AppController mController;

    PitchSequencer mSequencer;

    ImageButton mPlayback;
    
    Button mTempo;
    Button mSolo;
    Button mMute;
    
    View mMore;
    
    /**
     * Pattern and channel indices; both stay 0 when no arguments are given.
     */
    int mPattern;
    int mChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View layout = inflater.inflate(R.layout.frag_pitch, container, false);

        layout.findViewById(R.id.save).setOnClickListener(mOnMenuClickListener);

        mMore = layout.findViewById(R.id.more);
        mMore.setOnClickListener(mOnMenuClickListener);

        mPlayback = (ImageButton) layout.findViewById(R.id.playback);
        mPlayback.setOnClickListener(mOnMenuClickListener);
        
        mTempo = (Button)layout.findViewById(R.id.tempo);
        mTempo.setOnClickListener(mOnMenuClickListener);
        
        mMute = (Button)layout.findViewById(R.id.mute);
        mMute.setOnClickListener(mOnMenuClickListener);

        mSolo = (Button)layout.findViewById(R.id.solo);
        mSolo.setOnClickListener(mOnMenuClickListener);

        // initialize pattern and channel
        final Bundle args = getArguments();
        // Keys here are "pid" and "cid", not the "index" key PatternFragment reads.
        if (args != null) {
            mPattern = args.getInt("pid");
            mChannel = args.getInt("cid");
        }
        
        // create sequencer for the given channel
        mSequencer = new PitchSequencer(getActivity(), mPattern, mChannel);
        mSequencer.setListener(new Sequencer.Listener() {
            @Override
            public int onStepClicked(int note, int step)
            {
                Log.d("-- onStepClicked: " + note, "  step: " + step);
                
                // Steps past the step count are ignored; otherwise the clicked note becomes the
                // pitch of that step and the view redraws at once.
                if (step < mSequencer.getStepCount()) {
                    Track t = Track.instance();
                    t.setPitch(mPattern, mChannel, step, note);
                    mSequencer.invalidate();
                }

                return 0;
            }
            
            // Paging, cursor and channel callbacks have no effect in this view.
            @Override
            public void onCursorChanged(int step)
            {
            }
            
            @Override
            public void onPagePrev()
            {
            }
            
            @Override
            public void onPageNext()
            {
            }
            
            @Override
            public void onPageEnd()
            {
            }
            
            @Override
            public void onPageBegin()
            {
            }
            
            @Override
            public void onChannelVolume(int index, int volume)
            {
            }
            
            @Override
            public void onChannelSolo(int index)
            {
            }
            
            @Override
            public void onChannelPan(int index, float value)
            {
            }
            
            @Override
            public void onChannelMute(int index)
            {
            }
            
            @Override
            public void onChannelMenu(int index)
            {
            }
            
            @Override
            public void onChannelClick(int index)
            {
            }
        });
        
        ((FrameLayout)layout.findViewById(R.id.content)).addView(mSequencer);

        Log.d("-- ", mPattern, " ", mChannel);
        
        return layout;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            // Any host activity must implement AppController, or a ClassCastException naming it is
            // thrown.
            mController = (AppController)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void reload()
    {
        if (mSequencer != null) {
            mSequencer.invalidate();
        }
        
        // The icon is refreshed only while Track's play mode is non-zero.
        if (Track.instance().getPlayMode() != 0) {
            updatePlayback();
        }
        
        updateTempo();
    }

    @Override
    public void redrawData()
    {
        // postInvalidate lets the redraw be requested off the UI thread.
        if (mSequencer != null) {
            mSequencer.postInvalidate();
        }
    }

    @Override
    public void updatePlayback()
    {
        // Needs both the view and the controller; shows pause while playing, play otherwise.
        if (mPlayback != null && mController != null) {
            mPlayback.setImageResource(mController.isPlaying() ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play);
            mPlayback.invalidate();
        }
    }
    
    View.OnClickListener mOnMenuClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Tempo here goes through the controller instead of a BpmDialog as in PatternFragment.
            switch (v.getId()) {
                case R.id.tempo:
                    mController.openTempo();
                    break;
                    
                case R.id.save:
                    mController.openSaveScreen();
                    break;
                case R.id.more:
                    showOverflowMenu();
                    break;
                case R.id.playback:
                    togglePlayback();
                    break;
                // Mute passes state 2 and solo passes state 1 to updateState.
                case R.id.mute:
                    updateState(2);
                    break;
                case R.id.solo:
                    updateState(1);
                    break;
            }
            
            // Runs after every button, so the sequencer and tempo text are refreshed after each
            // action.
            reload();
        }
    };
    
    protected void togglePlayback()
    {
        // The pattern is set in Track before the controller toggles playback; the icon is read
        // again 50 ms later.
        Track.instance().playPattern(mPattern);
        mController.togglePlayback();
    
        // update playback image after a short delay
        mPlayback.postDelayed(new Runnable() {
            public void run()
            {
                updatePlayback();
            }
        }, 50);
    }

    protected void updateTempo()
    {
        // Exceptions from Track are printed and the text is left as it was.
        try {
            String tempo = Integer.toString(Track.instance().getTempo());
            mTempo.setText(tempo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showOverflowMenu()
    {
        
    }
    
    /**
     * Toggles the channel between the given state and 0: with the channel muted (2), mute gives 0
     * and solo gives 1, so mute and solo are never both set. Both buttons are then set from the
     * new state.
     */
    protected void updateState(int state)
    {
        Track t = Track.instance();
        
        // get current channel state
        int currentState = t.getChannelState(mPattern, mChannel);
    
        // toggle state
        if (currentState == state) {
            state = 0;
        }
        
        // update channel state
        t.setChannelState(mPattern, mChannel, state);
        
        // update buttons
        mMute.setSelected(state == 2);
        mSolo.setSelected(state == 1);
    }

}
