/*
 * Exercises the Preference, WorkName and WorkProgress DAO implementations against an in-memory
 * TestDb. The tests check how each DAO handles a repeated key and how rows are removed. JUnit
 * builds a new test instance for each method, so each test gets its own empty database through the
 * field initialiser.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import androidx.room.Room;
import androidx.work.Data;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkDaoTest {

    /**
     * Room rejects queries on the main thread unless this is allowed, and these tests call the
     * DAOs directly on the test thread.
     */
    private final TestDb db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TestDb.class)
            .allowMainThreadQueries().build();

    @Test
    public void preferencesReplaceTheirValue() {
        PreferenceDao dao = new PreferenceDaoImpl(db);
        dao.insert(new Preference("last", 1L));
        dao.insert(new Preference("last", 2L));
        // The second insert for "last" replaced the first value. A key that was never stored gives
        // null rather than zero.
        assertEquals(Long.valueOf(2L), dao.getLongValue("last"));
        assertNull(dao.getLongValue("missing"));
    }

    @Test
    public void workNamesIgnoreARepeat() {
        WorkNameDao dao = new WorkNameDaoImpl(db);
        dao.insert(new WorkName("sync", "w1"));
        // The exact repeat adds nothing, while the same spec under a new name adds a row, so w1
        // ends with two names, not three.
        dao.insert(new WorkName("sync", "w1"));
        dao.insert(new WorkName("upload", "w1"));
        assertEquals(Arrays.asList("sync", "upload"), dao.getNamesForWorkSpec("w1"));
    }

    @Test
    public void progressIsReplacedAndDeleted() {
        WorkProgressDao dao = new WorkProgressDaoImpl(db);
        dao.insert(new WorkProgress("w1", new Data.Builder().putInt("done", 1).build()));
        dao.insert(new WorkProgress("w1", new Data.Builder().putInt("done", 5).build()));
        dao.insert(new WorkProgress("w2", Data.EMPTY));
        // Reads the stored blob with raw SQL and decodes it with Data.fromByteArray, checking the
        // bytes that were written rather than going through the DAO.
        try (Cursor cursor = db.query("SELECT progress FROM WorkProgress WHERE work_spec_id='w1'", null)) {
            cursor.moveToFirst();
            assertEquals(5, Data.fromByteArray(cursor.getBlob(0)).getInt("done", 0));
            // Exactly one row remains for w1, which shows that the second insert replaced the
            // first instead of adding to it.
            assertEquals(1, cursor.getCount());
        }
        // Deleting by id removes only w1's row and leaves w2's; deleteAll then empties the table.
        dao.deleteByWorkSpecId("w1");
        assertEquals(1, count());
        dao.deleteAll();
        assertEquals(0, count());
    }

    /**
     * Counts WorkProgress rows straight from SQL, independently of the DAO under test.
     */
    private int count() {
        try (Cursor cursor = db.query("SELECT * FROM WorkProgress", null)) {
            return cursor.getCount();
        }
    }
}
