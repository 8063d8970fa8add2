package app.db;

public final class WorkProgressDaoImpl implements WorkProgressDao {

    private final z0.a_2<WorkProgress> insertionAdapter;

    private final z0.d_2 deleteByIdStatement;

    private final z0.d_2 deleteAllStatement;

    private final androidx.room.h_2 database;

    public WorkProgressDaoImpl(final androidx.room.h_2 database) {

        this.database = database;
        this.insertionAdapter = new z0.a_2<WorkProgress>(database) {

            @Override
            public String d() {
                // OR REPLACE keeps one progress row per work_spec_id. A new insert overwrites the
                // old value.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void g(final c1.f_2 statement, final WorkProgress value) {
                if (value.workSpecId == null) {
                    statement.n(1);
                } else {
                    statement.f(1, value.workSpecId);
                }

                final byte[] _tmp;
                // progress is converted before binding. A null result is stored as SQL NULL.
                _tmp = androidx.work.e_2.k(value.progress);
                if (_tmp == null) {
                    statement.n(2);
                } else {
                    statement.y(2, _tmp);
                }
            }
        };
        this.deleteByIdStatement = new z0.d_2(database) {

            @Override
            public String d() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
        this.deleteAllStatement = new z0.d_2(database) {

            @Override
            public String d() {
                return "DELETE FROM WorkProgress";
            }
        };
    }

    @Override
    public void insert(final WorkProgress progress) {

        this.database.b();
        this.database.c();
        try {
            this.insertionAdapter.h(progress);
            this.database.r();
        } finally {
            this.database.g();
        }
    }

    @Override
    public void deleteByWorkSpecId(String workSpecId) {

        this.database.b();
        // The statement is obtained before the try, and f(_stmt) in the finally hands it back
        // after every run, including a failed one.
        final c1.f_2 _stmt = this.deleteByIdStatement.a();
        // A null id is bound as NULL. work_spec_id=NULL matches nothing, so no rows are deleted.
        if (workSpecId == null) {
            _stmt.n(1);
        } else {
            _stmt.f(1, workSpecId);
        }
        this.database.c();
        try {
            _stmt.j();
            // r() is reached only if the delete does not throw.
            this.database.r();
        } finally {
            this.database.g();
            this.deleteByIdStatement.f(_stmt);
        }
    }

    @Override
    public void deleteAll() {

        this.database.b();
        final c1.f_2 _stmt = this.deleteAllStatement.a();
        this.database.c();
        try {
            // Removes every row in the table. It takes no argument and has no filter.
            _stmt.j();
            this.database.r();
        } finally {
            this.database.g();
            this.deleteAllStatement.f(_stmt);
        }
    }
}
