/*
 * Shows a message dialog with an optional title, message and up to two buttons, all taken from the
 * fragment's arguments, and reports which button was tapped through a callback. getInstance stores
 * the arguments and callback. onCreateDialog reads the four strings and adds only the parts whose
 * value is present.
 */
package com.meldetec.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    //region -- definitions (public) --

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";

    public interface MessageDialogFragmentCallback {
        public void onClickPositiveButton(MessageDialogFragment dialog, DialogInterface dialogInterface, int id);
        public void onClickNegativeButton(MessageDialogFragment dialog, DialogInterface dialogInterface, int id);
    }
    //endregion

    //region -- definitions (private) --
    private static final String TAG = "MessageDialogFragment";

    /**
     * Set only by getInstance and not saved in the arguments, so a framework re-creation of the
     * fragment leaves it null and taps only close the dialog.
     */
    private MessageDialogFragmentCallback mCallback = null;
    //endregion

    public static MessageDialogFragment getInstance(Bundle bundle, MessageDialogFragmentCallback callback) {
        MessageDialogFragment fragment = new MessageDialogFragment();

        if (bundle != null) fragment.setArguments(bundle);

        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle bundleFrom = new Bundle();

        // Arguments take precedence over the saved-state bundle; with neither, all four strings
        // are null and the dialog is empty apart from its frame.
        if (this.getArguments() != null) {
            bundleFrom = this.getArguments();

        } else if (bundle != null) {
            bundleFrom = bundle;
        }

        String title = bundleFrom.getString(KEY_TITLE, null);
        String message = bundleFrom.getString(KEY_MESSAGE, null);
        String positiveBtn = bundleFrom.getString(KEY_POSITIVE_BTN, null);
        String negativeBtn = bundleFrom.getString(KEY_NEGATIVE_BTN, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);

        // Each button exists only when its label is given; the builder's buttons close the dialog
        // after the listener returns, so the callback needs no dismiss call.
        if (positiveBtn != null) {
            builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null)
                        mCallback.onClickPositiveButton(MessageDialogFragment.this, dialog, id);
                }
            });
        }

        if (negativeBtn != null) {
            builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null)
                        mCallback.onClickNegativeButton(MessageDialogFragment.this, dialog, id);
                }
            });
        }

        return builder.create();
    }
}
