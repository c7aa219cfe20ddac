/*
 * Form field for free text in an EditText, with an optional prefix label beside it. The text field
 * carries the value between calls: getView writes it into the edit on every call, and getValue
 * copies the edit's current contents back into it. Call getValue before asking for the view again,
 * or typed text is replaced by the older stored text.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.gangpiaojia.R;

public class EditTextFieldModel extends FieldModel {
    public String hint;
    public String text;
    public String prefix;
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public Integer height = null;
    protected EditText edit = null;
    protected TextView txtPrefix = null;

    public EditTextFieldModel(String fieldName, String hint, String text) {
        super(fieldName);
        this.hint = hint;
        this.text = text;
    }

    public EditTextFieldModel(String fieldName, String hint, String text, int inputType) {
        super(fieldName);
        this.hint = hint;
        this.text = text;
        this.inputType = inputType;
    }

    public EditTextFieldModel(String fieldName, String hint, String text, String prefix, int inputType) {
        super(fieldName);
        this.hint = hint;
        this.text = text;
        this.inputType = inputType;
        this.prefix = prefix;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_edittext, parent, false);
            this.edit = (EditText)view.findViewById(R.id.edit);
            this.edit.setHint(this.hint);
            this.edit.setInputType(inputType);

            txtPrefix = (TextView)view.findViewById(R.id.prefix);
            // A null prefix clears the label instead of leaving whatever text the layout defines.
            if (prefix != null)
                txtPrefix.setText(prefix);
            else
                txtPrefix.setText("");
        }
        edit.setText(text);
        return this.view;
    }

    public String getValue() {
        // Before the first getView there is no edit, so this returns an empty string even when
        // text was passed to the constructor.
        if (this.edit == null) return "";
        this.text = this.edit.getText().toString();
        return this.text;
    }
}
