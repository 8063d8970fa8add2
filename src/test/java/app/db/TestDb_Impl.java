/*
 * Supplies TestDb's open helper and invalidation tracker by hand. It creates three tables at
 * schema version 1: Preference keyed by key, WorkName keyed by name and work spec id together, and
 * WorkProgress keyed by work spec id. These primary keys are what makes a second insert with the
 * same key collide in the DAO tests.
 */
package app.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** What Room's compiler would generate for TestDb: the tables and the open helper. */
public final class TestDb_Impl extends TestDb {

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        db.execSQL("CREATE TABLE `Preference` (`key` TEXT NOT NULL, `long_value` INTEGER, PRIMARY KEY(`key`))");
                        db.execSQL("CREATE TABLE `WorkName` (`name` TEXT NOT NULL, `work_spec_id` TEXT NOT NULL, PRIMARY KEY(`name`, `work_spec_id`))");
                        db.execSQL("CREATE TABLE `WorkProgress` (`work_spec_id` TEXT NOT NULL, `progress` BLOB NOT NULL, PRIMARY KEY(`work_spec_id`))");
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The names here must match the tables created above, so that change tracking covers all
        // three.
        return new InvalidationTracker(this, "Preference", "WorkName", "WorkProgress");
    }

    @Override
    public void clearAllTables() {
    }
}
