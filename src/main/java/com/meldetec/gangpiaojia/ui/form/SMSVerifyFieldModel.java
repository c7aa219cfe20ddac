/*
 * A form field that pairs a code text box with a button, which runs the given sendCodeRunnable.
 * getView inflates the layout once and wires up the button. getValue returns the trimmed text, or
 * the last value read when no view exists.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldetec.gangpiaojia.R;

/**
 * The SMS code typed by the user, beside a button that asks for the code to be sent.
 */
public class SMSVerifyFieldModel extends FieldModel {
    /**
     * May be null, in which case tapping the button does nothing.
     */
    protected Runnable mSendCodeRunnable;
    protected EditText edit = null;
    /**
     * Starts empty, and holds the last trimmed text that getValue read.
     */
    protected String code = "";

    public SMSVerifyFieldModel(String fieldName, Runnable sendCodeRunnable) {
        super(fieldName);
        mSendCodeRunnable = sendCodeRunnable;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.field_sms_verify, parent, false);
            edit = (EditText) view.findViewById(R.id.edit);
            // Fills the box with any code already held, which is empty at first.
            edit.setText(code);
            view.findViewById(R.id.txt_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSendCodeRunnable != null) {
                        mSendCodeRunnable.run();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public String getValue() {
        if (edit != null) {
            // Trims the text, so a code typed with spaces around it is returned without them.
            code = edit.getText().toString().trim();
        }
        return code;
    }
}
