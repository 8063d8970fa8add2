/*
 * Keeps one progress blob per work spec id in the WorkProgress table through Room. insert turns
 * the progress Data into bytes. Two shared delete statements remove either one id's rows or every
 * row. Each write runs in its own transaction.
 */
package app.db;

public final class WorkProgressDaoImpl implements WorkProgressDao {

    private final androidx.room.EntityInsertionAdapter<WorkProgress> insertionAdapter;

    private final androidx.room.SharedSQLiteStatement deleteByIdStatement;

    private final androidx.room.SharedSQLiteStatement deleteAllStatement;

    private final androidx.room.RoomDatabase database;

    public WorkProgressDaoImpl(final androidx.room.RoomDatabase database) {

        this.database = database;
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<WorkProgress>(database) {

            @Override
            public String createQuery() {
                // OR REPLACE makes a newer progress replace the stored row on a unique-constraint
                // conflict instead of failing.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final WorkProgress value) {
                if (value.workSpecId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.workSpecId);
                }

                final byte[] _tmp;
                // The progress Data is turned into bytes by the work library; if that gives null,
                // column 2 is bound as NULL.
                _tmp = androidx.work.Data.toByteArrayInternal(value.progress);
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, _tmp);
                }
            }
        };
        // SharedSQLiteStatement keeps one compiled statement for reuse, so each acquire must be
        // paired with a release, as both delete methods do in their finally blocks.
        this.deleteByIdStatement = new androidx.room.SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // There is no WHERE clause, so every progress row is removed whatever its work
                // spec id.
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override
    public void insert(final WorkProgress progress) {

        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(progress);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {

        this.database.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins; a null id binds NULL,
        // which matches no row, so nothing is deleted.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteByIdStatement.acquire();
        if (workSpecId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, workSpecId);
        }
        this.database.beginTransaction();
        try {
            // The deleted-row count that executeUpdateDelete returns is not used.
            _stmt.executeUpdateDelete();
            // setTransactionSuccessful() is reached only if the delete does not throw.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Released after endTransaction, so the shared statement goes back for reuse even when
            // the delete throws.
            this.deleteByIdStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {

        this.database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }
}
