/*
 * Dialog that edits the measure of one pattern with plus and minus buttons for beats and steps.
 * init() loads the current measure from Track into the two counters. Each button press changes a
 * counter, clamps it and writes the measure back to Track at once, so there is no separate confirm
 * step. The dismiss listener passed to newInstance runs after the dialog goes away, unless close()
 * cleared it first.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.dalratix.tiw.R;

public class PatternGridDialog extends DialogFragment
{
    /**
     * The 4 and 4 defaults stay in place if init() fails to read the measure.
     */
    int mPid = -1, mBeat = 4, mStep = 4;
    TextView mTextBeat, mTextStep;

    DialogInterface.OnDismissListener mOnDismissListener;

    public static PatternGridDialog newInstance(int pid, DialogInterface.OnDismissListener onDismissListener) {
        PatternGridDialog d = new PatternGridDialog();
        d.mOnDismissListener = onDismissListener;
        d.mPid = pid;
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflate and set the layout for the dialog
        final View view = getActivity().getLayoutInflater().inflate(R.layout.grid_dialog, null);
        builder.setView(view);

        // init button reactions
        view.findViewById(R.id.beat_dec).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.beat_inc).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.step_dec).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.step_inc).setOnClickListener(mOnClickListener);

        // get text references
        mTextBeat = (TextView)view.findViewById(R.id.beats);
        // The text views must be set before init() fills them in.
        mTextStep = (TextView)view.findViewById(R.id.steps);

        // set current params
        init();

        // create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // A null listener, as after close(), is skipped.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.beat_dec: mBeat--; break;
                case R.id.beat_inc: mBeat++; break;
                case R.id.step_dec: mStep--; break;
                case R.id.step_inc: mStep++; break;
            }

            // Every press goes through updateMeasure, which clamps and saves.
            updateMeasure();
        }
    };

    void updateMeasure()
    {
        // Beats are kept in 1..16 and steps in 2..16: pressing step minus at 2 gives 1, which is
        // raised back to 2 and saved unchanged.
        if (mBeat < 1) {
            mBeat = 1;
        }
        if (mBeat > 16) {
            mBeat = 16;
        }

        if (mStep < 2) {
            mStep = 2;
        }
        if (mStep > 16) {
            mStep = 16;
        }

        // apply measure
        Track.instance().setPatternMeasure(mPid, mBeat, mStep);
        
        // update ui
        mTextBeat.setText(Integer.toString(mBeat));
        mTextStep.setText(Integer.toString(mStep));
    }

    void init()
    {
        try {
            final int[] measure = new int[2];

            // Track fills measure[0] with beats and measure[1] with steps; an exception leaves the
            // counters and text as they were.
            Track.instance().getPatternMeasure(mPid, measure);
            mBeat = measure[0];
            mStep = measure[1];

            mTextBeat.setText(Integer.toString(mBeat));
            mTextStep.setText(Integer.toString(mStep));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by PatternFragment when it is recreated; the host's dismiss callback does not run.
     */
    public void close()
    {
        // clean-up before close
        mOnDismissListener = null;
        dismiss();
    }

}
