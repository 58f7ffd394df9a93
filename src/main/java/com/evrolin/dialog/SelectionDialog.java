/*
 * Builds list dialogs with AlertDialog.Builder; the caller shows the returned dialog and acts on
 * the tapped index in its own listener.
 */
package com.evrolin.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class SelectionDialog {

    /**
     * A titled list of items, not yet shown and cancelable (Back or, when the caller allows it, a
     * touch outside). A tap on row i calls listener with this dialog and i, then closes the dialog.
     */
    public static Dialog onCreateDialog(String title, String[] items, Context context,
            DialogInterface.OnClickListener listener) {
        // No buttons are added, so tapping a row or cancelling are the only ways to close it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .create();
    }
}
