/*
 * Shows a list dialog, either single-choice or multi-choice, built from the fragment's arguments,
 * and reports the outcome through a callback. getInstance stores the arguments and callback.
 * onCreateDialog reads the items, selection flags, mode and button labels and sets up the matching
 * AlertDialog list. In single-choice mode a tap on an item is itself the answer, while in
 * multi-choice mode the checked states gather in an array that the positive button hands over.
 */
package com.meldetec.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ListDialogFragment extends DialogFragment {

    //region -- definitions (public) --

    public static final String KEY_TITLE = "title";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";

    public static final String KEY_IS_SINGLE_CHOICE = "is_single_choice";
    /**
     * Index of the item checked when a single-choice dialog opens; the default -1 leaves none
     * checked.
     */
    public static final String KEY_SINGLE_CHOICE_SELECTED = "single_choice_selected";

    public static final String KEY_ITEM_LIST = "item_list";
    /**
     * Boolean array parallel to the item list, one flag per item, giving the starting checks for a
     * multi-choice dialog.
     */
    public static final String KEY_SELECTION = "selection";

    public interface ListDialogFragmentCallback {
        /**
         * Also used for single-choice taps, where dialogInterface and selection are null and id is
         * the tapped item's index; for a real button press, id is the button id instead.
         */
        public void onClickPositiveButton(ListDialogFragment dialog, DialogInterface dialogInterface, boolean[] selection, int id);
        public void onClickNegativeButton(ListDialogFragment dialog, DialogInterface dialogInterface, int id);
    }
    //endregion

    //region -- definitions (private) --
    private static final String TAG = "ListDialogFragment";

    private ListDialogFragmentCallback mCallback = null;
    //endregion

    public static ListDialogFragment getInstance(Bundle bundle, ListDialogFragmentCallback callback) {
        ListDialogFragment fragment = new ListDialogFragment();

        if (bundle != null) fragment.setArguments(bundle);

        fragment.mCallback = callback;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle bundleFrom = new Bundle();

        if (this.getArguments() != null) {
            bundleFrom = this.getArguments();

        } else if (bundle != null){
            bundleFrom = bundle;
        }

        String title = bundleFrom.getString(KEY_TITLE, null);
        String[] itemList = bundleFrom.getStringArray(KEY_ITEM_LIST);
        final boolean[] selectionList = bundleFrom.getBooleanArray(KEY_SELECTION);
        String positiveBtn = bundleFrom.getString(KEY_POSITIVE_BTN, null);
        String negativeBtn = bundleFrom.getString(KEY_NEGATIVE_BTN, null);

        boolean isSingleChoice = bundleFrom.getBoolean(KEY_IS_SINGLE_CHOICE, false);
        int singleChoiceSelected = bundleFrom.getInt(KEY_SINGLE_CHOICE_SELECTED, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) builder.setTitle(title);

        if (itemList != null) {

            if (isSingleChoice) {
                builder.setSingleChoiceItems(itemList, singleChoiceSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mCallback != null) {
                            // Dismiss comes before the callback, so the dialog is already closing
                            // when the caller sees the choice; with no callback, a tap only moves
                            // the check mark.
                            dialogInterface.dismiss();
                            mCallback.onClickPositiveButton(ListDialogFragment.this, null, null, i);
                        }
                    }
                });
            } else {
                builder.setMultiChoiceItems(itemList, selectionList, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                        // Records each toggle in the same array the positive button later passes
                        // on, so the callback sees the final checks; for example, items A, B, C
                        // starting false, true, false become true, true, false after a tap on A.
                        selectionList[i] = isChecked;
                    }
                });
            }
        }

        if (positiveBtn != null) {
            builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) mCallback.onClickPositiveButton(ListDialogFragment.this, dialog, selectionList, id);
                }
            });
        }

        if (negativeBtn != null) {
            builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) mCallback.onClickNegativeButton(ListDialogFragment.this, dialog, id);
                }
            });
        }

        return builder.create();
    }
}
