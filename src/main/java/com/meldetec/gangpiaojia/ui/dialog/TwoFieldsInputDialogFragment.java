/*
 * Shows an AlertDialog with two text fields and reports what the user entered through a callback.
 * getInstance builds the fragment and stores hints, starting texts, input types, button labels and
 * the callback in instance fields. onCreateDialog reads those fields when the framework creates
 * the dialog. When the positive button is tapped, the callback gets both current texts. When the
 * negative button is tapped, it gets a plain notification. The fields must be set before the
 * dialog is created, because they are read only there.
 */
package com.meldetec.gangpiaojia.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;

public class TwoFieldsInputDialogFragment extends DialogFragment {

    private static final String TAG = "TwoFieldsInputDialogFragment";

    /**
     * When null, both buttons still close the dialog but report nothing.
     */
    protected TwoFieldsInputDialogFragmentCallback mCallback = null;
    protected String mHint1 = "";
    protected String mVal1 = "";
    protected int mEditType1 = InputType.TYPE_CLASS_TEXT;
    protected String mHint2 = "";
    protected String mVal2 = "";
    protected int mEditType2 = InputType.TYPE_CLASS_TEXT;
    /**
     * Default labels are read from string resources when each instance is constructed; getInstance
     * overwrites them only with non-null labels.
     */
    protected String mBtnPositive = Util.getString(R.string.msg_ok);
    protected String mBtnNegative = Util.getString(R.string.msg_cancel);

    /**
     * Null values or button labels keep the defaults, while hints and input types are copied as
     * given. For example, getInstance(null, "x", ...) leaves the first field empty and fills the
     * second with "x".
     */
    public static TwoFieldsInputDialogFragment getInstance(String val1, String val2,
                                                          String hint1, String hint2,
                                                          int editType1, int editType2,
                                                          String btnPositive, String btnNegative,
                                                          TwoFieldsInputDialogFragmentCallback callback) {
        TwoFieldsInputDialogFragment f = new TwoFieldsInputDialogFragment();

        f.mCallback = callback;
        f.mHint1 = hint1;
        f.mHint2 = hint2;
        f.mEditType1 = editType1;
        f.mEditType2 = editType2;
        if (val1 != null) {
            f.mVal1 = val1;
        }
        if (val2 != null) {
            f.mVal2 = val2;
        }
        if (btnPositive != null) {
            f.mBtnPositive = btnPositive;
        }
        if (btnNegative != null) {
            f.mBtnNegative = btnNegative;
        }
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inflater comes from the application context, and the layout is inflated without a
        // parent; setView below attaches it to the dialog.
        LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_two_fields_input, null, false);

        // Both are final so the button listeners can read their text at click time.
        final EditText edit1 = (EditText) view.findViewById(R.id.edit1);
        final EditText edit2 = (EditText) view.findViewById(R.id.edit2);

        edit1.setHint(mHint1);
        edit1.setText(mVal1);
        edit1.setInputType(mEditType1);

        edit2.setHint(mHint2);
        edit2.setText(mVal2);
        edit2.setInputType(mEditType2);

        builder.setView(view);
        // btn_ok
        builder.setPositiveButton(mBtnPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The texts are read when the button is tapped, so they include whatever the user
                // typed.
                if (mCallback != null) {
                    mCallback.onClickPositiveButton(
                            edit1.getText().toString(),
                            edit2.getText().toString());
                }
            }
        });
        // btn_cancel
        builder.setNegativeButton(mBtnNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mCallback != null) {
                    mCallback.onClickNegativeButton();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Implemented by the caller to receive either both field texts or a cancel.
     */
    public interface TwoFieldsInputDialogFragmentCallback {
        void onClickPositiveButton(String value1, String value2);
        void onClickNegativeButton();
    }
}
