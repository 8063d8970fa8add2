/*
 * Reacts to a tap on the manage-account menu item. It closes the drawer, builds the dialog from an
 * inflated layout and shows it. It then gives each of the three options its own click listener.
 * Each listener gets this object, through which it reaches the activity, store and account id, and
 * the dialog so it can dismiss it.
 */
package com.dalrotra.locationhistory.main;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalrotra.locationhistory.R;

import storage.AccountStore;

/**
 * OnMenuItemClickListener that shows the manage account dialog (edit name, logout, remove)
 */
class ManageAccountMenuListener implements MenuItem.OnMenuItemClickListener {
    final LocationHistoryMapActivity activity;
    final AccountStore accountStore;
    final String accountId;

    /**
     * The store and the account id go to the edit-name dialog when that option is chosen.
     */
    ManageAccountMenuListener(LocationHistoryMapActivity activity, AccountStore accountStore, String accountId) {
        this.activity = activity;
        this.accountStore = accountStore;
        this.accountId = accountId;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.closeDrawer();
        activity.setMenuVisibility(true);

        LayoutInflater inflater = activity.getLayoutInflater();
        // The parent is null because the AlertDialog supplies its own container through setView.
        View view = inflater.inflate(R.layout.manage_account_layout, null);
        TextView editName = view.findViewById(R.id.edit_name);

        TextView editLogout = view.findViewById(R.id.logout);
        TextView editRemove = view.findViewById(R.id.remove_account);

        AlertDialog.Builder authInfoDialogBuilder = new AlertDialog.Builder(activity);
        authInfoDialogBuilder.setTitle(R.string.manage_account).setView(view);

        AlertDialog authInfoDialog = authInfoDialogBuilder.create();
        authInfoDialog.show();

        // Attaching listeners after show is fine, since clicks are handled later on the same UI
        // thread.
        editName.setOnClickListener(new EditNameClickListener(this, authInfoDialog));
        editLogout.setOnClickListener(new LogoutClickListener(this, authInfoDialog));
        editRemove.setOnClickListener(new RemoveAccountClickListener(this, authInfoDialog));
        // Returning true marks the menu click as consumed.
        return true;
    }
}
