/*
 * Links names to work spec ids in the WorkName table through Room. insert adds one pair inside its
 * own transaction. getNamesForWorkSpec returns every name stored for one id as a list.
 */
package app.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class WorkNameDaoImpl implements WorkNameDao {

    private final androidx.room.RoomDatabase database;

    private final androidx.room.EntityInsertionAdapter<WorkName> insertionAdapter;

    public WorkNameDaoImpl(final androidx.room.RoomDatabase database) {

        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<WorkName>(database) {

            @Override
            public String createQuery() {
                // OR IGNORE skips, without an error, a row that breaks a unique constraint, so
                // inserting a conflicting pair leaves the stored row unchanged.
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final WorkName value) {
                if (value.name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.name);
                }

                if (value.workSpecId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.workSpecId);
                }
            }
        };
    }

    @Override
    public void insert(final WorkName workName) {

        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful() is reached only if the insert does not throw. endTransaction() runs in every case.
            this.insertionAdapter.insert(workName);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<String> getNamesForWorkSpec(String workSpecId) {

        // SQLite matches table names regardless of case, so workname here is the same WorkName
        // table that insert writes.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT name FROM workname WHERE work_spec_id=?", 1);
        // A null id is bound as NULL; work_spec_id=NULL is never true in SQL, so the result is an
        // empty list.
        if (workSpecId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, workSpecId);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
        try {

            // getCount sizes the list to the row count up front; with no rows the method returns
            // an empty list, never null.
            final List<String> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {

                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;

        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
