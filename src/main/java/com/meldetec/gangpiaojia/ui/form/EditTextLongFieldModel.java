/*
 * Variant of the text field that inflates the field_edittext_long layout and sets up no prefix
 * label, so txtPrefix stays null. getValue and the way text moves between the field and the edit
 * come from EditTextFieldModel.
 */
package com.meldetec.gangpiaojia.ui.form;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldetec.gangpiaojia.R;

public class EditTextLongFieldModel extends EditTextFieldModel {
    public EditTextLongFieldModel(String fieldName, String hint, String text) {
        super(fieldName, hint, text);
    }

    public EditTextLongFieldModel(String fieldName, String hint, String text, int inputType) {
        super(fieldName, hint, text, inputType);
    }

    @Override
    public View getView(ViewGroup parent) {
        if (this.view == null) {
            this.view = this.inflater.inflate(R.layout.field_edittext_long, parent, false);
            this.edit = (EditText)view.findViewById(R.id.edit);
            this.edit.setHint(this.hint);
            this.edit.setInputType(inputType);
        }
        // As in the parent, every call resets the edit to the stored text, dropping any typing not
        // yet read through getValue.
        edit.setText(text);
        return this.view;
    }
}
