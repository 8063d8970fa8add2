package app.db;

import androidx.room.RoomDatabase;

/** The caller's database: WorkManager's three tables, built by TestDb_Impl. */
public abstract class TestDb extends RoomDatabase {
}
