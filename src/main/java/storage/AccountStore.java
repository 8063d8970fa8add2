/*
 * Adds, reads, updates and removes the stored accounts; each of its five methods hands straight to
 * one call of its own LocationHistoryDatabase instance.
 */
package storage;

import android.content.Context;

import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.Account;

/**
 * The signed-in accounts kept in the database.
 */
public class AccountStore {

    private final LocationHistoryDatabase<Account> database;

    public AccountStore(Context context) {
        this.database = new LocationHistoryDatabase<>(context);
    }

    public List<Account> getAccounts() {
        return database.getUsers();
    }

    /** Null when no account has this id. */
    public Account getAccount(String id) {
        return database.getUser(id);
    }

    public void add(Account account) {
        // Stores a new account; changes to an existing one go through updateAccount.
        database.saveUser(account);
    }

    public void updateAccount(Account account) {
        database.updateUser(account);
    }

    public void removeAccount(String id) {
        database.deleteUser(id);
    }
}
