/*
 * An empty support-library DialogFragment subclass with no behaviour.
 */
package com.meldetec.gangpiaojia.ui.dialog;

import android.support.v4.app.DialogFragment;

public class PasswordDialogFragment extends DialogFragment {
}
