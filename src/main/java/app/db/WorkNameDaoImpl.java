package app.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class WorkNameDaoImpl implements WorkNameDao {

    private final androidx.room.h_2 database;

    private final z0.a_2<WorkName> insertionAdapter;

    public WorkNameDaoImpl(final androidx.room.h_2 database) {

        this.database = database;
        this.insertionAdapter = new z0.a_2<WorkName>(database) {

            @Override
            public String d() {
                // OR IGNORE silently skips a row that conflicts with an existing one. The stored
                // row is kept and no error is raised.
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void g(final c1.f_2 statement, final WorkName value) {
                if (value.name == null) {
                    statement.n(1);
                } else {
                    statement.f(1, value.name);
                }

                if (value.workSpecId == null) {
                    statement.n(2);
                } else {
                    statement.f(2, value.workSpecId);
                }
            }
        };
    }

    @Override
    public void insert(final WorkName workName) {

        this.database.b();
        this.database.c();
        try {
            // r() is reached only if the insert does not throw. g() runs in every case.
            this.insertionAdapter.h(workName);
            this.database.r();
        } finally {
            this.database.g();
        }
    }

    @Override
    public List<String> getNamesForWorkSpec(String workSpecId) {

        // SQLite table names are case-insensitive, so "workname" matches `WorkName`. A null id is
        // bound as NULL, which matches no row.
        final z0.c_2 _statement = z0.c_2.i("SELECT name FROM workname WHERE work_spec_id=?", 1);
        if (workSpecId == null) {
            _statement.n(1);
        } else {
            _statement.f(1, workSpecId);
        }
        this.database.b();
        final Cursor _cursor = b1.c_2.b(this.database, _statement, false, null);
        try {

            // Sized from the row count. No rows gives an empty list, never null.
            final List<String> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {

                final String _item;
                // A NULL name comes back as a null element in the list.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;

        } finally {
            // Closing and releasing happen even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }
}
