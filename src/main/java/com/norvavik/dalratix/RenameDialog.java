/*
 * Dialog for renaming one pattern. It shows the current name from Track in an edit field; the
 * apply button writes the field text back as the pattern name, dismisses the dialog and then calls
 * the listener given to newInstance.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalratix.tiw.R;

public class RenameDialog extends RetainedDialogFragment {
    int mPid;
    EditText mEdit;

    /**
     * Called after apply; set only through newInstance.
     */
    OnRenameListener mOnRenameListener;

    /**
     * Callback invoked after the pattern has been renamed.
     */
    interface OnRenameListener
    {
        void onRenameDone();
    }

    public static RenameDialog newInstance(int pid, OnRenameListener onRenameListener) {
        RenameDialog d = new RenameDialog();
        d.mOnRenameListener = onRenameListener;
        d.mPid = pid;
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflate and set the layout for the dialog
        final View view = getActivity().getLayoutInflater().inflate(R.layout.rename, null);
        builder.setView(view);

        // get edittext and set current name
        mEdit = (EditText)view.findViewById(R.id.name);
        String name = Track.instance().getPatternName(mPid);
        // The name is filled in only when the layout has the edit field.
        if (mEdit != null) {
            mEdit.setText(name);
        }

        // init "apply" button handler
        final Button apply = (Button)view.findViewById(R.id.apply);
        apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is saved as typed, empty text included, before the dialog closes and
                // the listener is told.
                String value = mEdit.getText().toString();
                Track.instance().setPatternName(mPid, value);
                dismiss();
                mOnRenameListener.onRenameDone();
            }
        });

        // create the AlertDialog object and return it
        return builder.create();
    }
}
