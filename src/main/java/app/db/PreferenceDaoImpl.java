/*
 * Stores and reads single long values keyed by string in the Preference table through Room. insert
 * runs the insertion adapter inside its own transaction. getLongValue runs a one-row query and
 * turns both a missing row and a NULL column into a null result.
 */
package app.db;

import android.database.Cursor;

public final class PreferenceDaoImpl implements PreferenceDao {

    private final androidx.room.RoomDatabase database;

    private final androidx.room.EntityInsertionAdapter<Preference> insertionAdapter;

    public PreferenceDaoImpl(final androidx.room.RoomDatabase database) {

        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<Preference>(database) {

            @Override
            public String createQuery() {
                // When the new row conflicts with a unique constraint, OR REPLACE deletes the
                // existing row and writes the new one, so a repeated insert overwrites instead of
                // failing.
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final Preference value) {
                if (value.key == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.key);
                }

                if (value.longValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.longValue);
                }
            }
        };
    }

    @Override
    public void insert(final Preference preference) {

        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful() is reached only if the insert does not throw. endTransaction() runs in every case.
            this.insertionAdapter.insert(preference);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Long getLongValue(String key) {

        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        // A null key is bound as NULL, and `key`=NULL is never true in SQL, so the query finds no
        // row and the method returns null.
        if (key == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, key);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
        try {

            final Long _result;
            if (_cursor.moveToFirst()) {

                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
                }
            } else {
                _result = null;
            }
            return _result;

        } finally {
            // The cursor is closed and the query object released even when reading throws; release
            // hands the query back to Room's pool for later acquire calls.
            _cursor.close();
            _statement.release();
        }
    }
}
