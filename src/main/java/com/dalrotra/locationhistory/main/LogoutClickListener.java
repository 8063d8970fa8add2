/*
 * Handles the logout option of the manage-account dialog by logging the choice, closing the manage
 * dialog and opening the activity's logout dialog.
 */
package com.dalrotra.locationhistory.main;

import android.app.AlertDialog;
import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final ManageAccountMenuListener listener;
    final AlertDialog dialog;

    LogoutClickListener(ManageAccountMenuListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        listener.activity.logEvent("MultiUser", "logout");
        dialog.dismiss();
        listener.activity.showLogoutDialog();
    }
}
