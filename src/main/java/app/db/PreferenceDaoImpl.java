package app.db;

import android.database.Cursor;

public final class PreferenceDaoImpl implements PreferenceDao {

    private final androidx.room.h_2 database;

    private final z0.a_2<Preference> insertionAdapter;

    public PreferenceDaoImpl(final androidx.room.h_2 database) {

        this.database = database;
        this.insertionAdapter = new z0.a_2<Preference>(database) {

            @Override
            public String d() {
                // OR REPLACE means inserting an existing key overwrites its long_value, so each
                // key keeps one row.
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            }

            @Override
            public void g(final c1.f_2 statement, final Preference value) {
                // Null fields are bound as SQL NULL rather than skipped.
                if (value.key == null) {
                    statement.n(1);
                } else {
                    statement.f(1, value.key);
                }

                if (value.longValue == null) {
                    statement.n(2);
                } else {
                    statement.v(2, value.longValue);
                }
            }
        };
    }

    @Override
    public void insert(final Preference preference) {

        this.database.b();
        this.database.c();
        try {
            // r() is reached only if the insert does not throw. g() runs in every case.
            this.insertionAdapter.h(preference);
            this.database.r();
        } finally {
            this.database.g();
        }
    }

    @Override
    public Long getLongValue(String key) {

        final z0.c_2 _statement = z0.c_2.i("SELECT long_value FROM Preference where `key`=?", 1);
        // A null key is bound as NULL. In SQL, key=NULL is never true, so the lookup returns no
        // row.
        if (key == null) {
            _statement.n(1);
        } else {
            _statement.f(1, key);
        }
        this.database.b();
        final Cursor _cursor = b1.c_2.b(this.database, _statement, false, null);
        try {

            final Long _result;
            // Only the first row is read.
            if (_cursor.moveToFirst()) {

                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
                }
            } else {
                // A missing row and a stored NULL both give null, so callers cannot tell them
                // apart.
                _result = null;
            }
            return _result;

        } finally {
            // Closing and releasing happen even when reading throws.
            _cursor.close();
            _statement.release();
        }
    }
}
