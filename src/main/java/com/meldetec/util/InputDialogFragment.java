/*
 * Shows a one-line text input dialog built from the fragment's arguments, and reports button taps
 * through a callback that receives the EditText itself. getInstance stores the arguments and
 * callback. onCreateDialog reads the title, initial text, hint, input type and button labels,
 * wraps the EditText in a padded container and attaches a listener to each labelled button. The
 * caller reads the entered text from the EditText passed to it, since the fragment keeps no copy.
 */
package com.meldetec.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InputDialogFragment extends DialogFragment {

    //region -- definitions (public) --

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_HINT = "message_hint";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";

    public interface InputDialogFragmentCallback {
        /**
         * editText is the dialog's own input view, and id is the button id the framework passes to
         * the click listener.
         */
        public void onClickPositiveButton(InputDialogFragment dialog, DialogInterface dialogInterface, EditText editText, int id);
        public void onClickNegativeButton(InputDialogFragment dialog, DialogInterface dialogInterface, EditText editText, int id);
    }
    //endregion

    //region -- definitions (private) --
    private static final String TAG = "InputDialogFragment";

    /**
     * Held only here, not in the arguments, so a copy re-created by the framework has no callback
     * and button taps do nothing.
     */
    private InputDialogFragmentCallback mCallback = null;
    //endregion

    public static InputDialogFragment getInstance(Bundle bundle, InputDialogFragmentCallback callback) {
        InputDialogFragment fragment = new InputDialogFragment();

        if (bundle != null) fragment.setArguments(bundle);

        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle bundleFrom = new Bundle();

        // Arguments take precedence over the saved-state bundle; with neither, an empty bundle
        // leaves every value at its default.
        if (this.getArguments() != null) {
            bundleFrom = this.getArguments();

        } else if (bundle != null){
            bundleFrom = bundle;
        }

        String title = bundleFrom.getString(KEY_TITLE, null);
        String message = bundleFrom.getString(KEY_MESSAGE, null);
        String messageHint = bundleFrom.getString(KEY_MESSAGE_HINT, "");
        String positiveBtn = bundleFrom.getString(KEY_POSITIVE_BTN, null);
        String negativeBtn = bundleFrom.getString(KEY_NEGATIVE_BTN, null);
        // The value is an InputType flag set; without it, plain text input is used.
        int messageType = bundleFrom.getInt(KEY_MESSAGE_TYPE, InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) builder.setTitle(title);

        // Final so both button listeners can hand the same view to the callback.
        final EditText editText = new EditText(builder.getContext());
        editText.setMaxLines(1);
        editText.setInputType(messageType);

        if ( message != null || messageHint != null ) {

            Resources r = getResources();

            if ( message == null ) message = "";
            editText.setText( message );
            if ( messageHint == null ) messageHint = "";
            editText.setHint( messageHint );

            // applyDimension multiplies dp by the screen density and the cast truncates; at
            // density 1.5, for example, 60dp gives 90px of minimum height and 10dp gives 15px of
            // padding.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
            editText.setMinHeight( px );

            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

            LinearLayout container = new LinearLayout(builder.getContext());
            container.setOrientation( LinearLayout.VERTICAL );
            container.setPadding( margin, margin, margin, margin );
            container.addView( editText, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT
                                                                      , LinearLayout.LayoutParams.WRAP_CONTENT ) );
            builder.setView( container );
        }

        // A button appears only when its label is given; with neither label the dialog has no
        // buttons and the callback is never called.
        if (positiveBtn != null) {
            builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) mCallback.onClickPositiveButton(InputDialogFragment.this, dialog, editText, id);
                }
            });
        }

        if (negativeBtn != null) {
            builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) mCallback.onClickNegativeButton(InputDialogFragment.this, dialog, editText, id);
                }
            });
        }

        return builder.create();
    }
}
