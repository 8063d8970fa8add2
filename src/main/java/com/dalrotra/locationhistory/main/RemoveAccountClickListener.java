/*
 * Handles the remove option of the manage-account dialog by logging the choice, closing the manage
 * dialog and opening the activity's remove-account dialog.
 */
package com.dalrotra.locationhistory.main;

import android.app.AlertDialog;
import android.view.View;

class RemoveAccountClickListener implements View.OnClickListener {
    final ManageAccountMenuListener listener;
    final AlertDialog dialog;

    RemoveAccountClickListener(ManageAccountMenuListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        listener.activity.logEvent("MultiUser", "remove");
        dialog.dismiss();
        listener.activity.showRemoveAccountDialog();
    }
}
