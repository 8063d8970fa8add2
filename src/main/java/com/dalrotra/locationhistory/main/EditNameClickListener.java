/*
 * Handles the edit-name option of the manage-account dialog by opening the edit dialog for the
 * account held by the owning ManageAccountMenuListener, closing the manage dialog and logging the
 * choice.
 */
package com.dalrotra.locationhistory.main;

import android.app.AlertDialog;
import android.view.View;

class EditNameClickListener implements View.OnClickListener {
    final ManageAccountMenuListener listener;
    final AlertDialog dialog;

    EditNameClickListener(ManageAccountMenuListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        listener.activity.showEditAccountDialog(listener.accountStore, listener.accountId);
        dialog.dismiss();
        listener.activity.logEvent("MultiUser", "edit_name");
    }
}
