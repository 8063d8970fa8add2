/*
 * Stores per-user location samples, daily summaries, monthly summaries and accounts in an SQLite
 * file through Android's SQLiteOpenHelper. onCreate and onUpgrade build the schema by reading one
 * asset script, splitting it on semicolons and running each piece. The public methods turn model
 * objects into ContentValues, or build WHERE clauses with ? placeholders, and then insert, update,
 * delete or query. Each public method asks the helper for its own database handle, and many close
 * it before returning. saveMonthlyLog first reads matching rows through getMonthlyLogs to choose
 * between inserting and updating. The two location queries share queryLocations, which turns
 * cursor rows into LocationPoint objects.
 */
package app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.locationhistory.Account;
import app.locationhistory.DayEntry;
import app.locationhistory.Entity;
import app.locationhistory.LocationPoint;
import app.locationhistory.MonthlyLog;

import util.Logger;

public class LocationHistoryDatabase<T extends Entity> extends SQLiteOpenHelper {

  /**
   * Held only so readAssetScript can open the app's assets.
   */
  private final Context context;

  public LocationHistoryDatabase(Context context) {
    // Version 2 is compared with the version stored in the file on the first getReadableDatabase
    // or getWritableDatabase call. A missing file triggers onCreate, and a lower stored version
    // triggers onUpgrade.
    super(context, "LocationHistory.db", null, 2);
    Logger.d(LocationHistoryDatabase.class.getSimpleName() + " cTor() ");
    this.context = context;
  }

  // Reads the schema script from the assets; the argument is not used.
  private String readAssetScript(String scriptName) {
    // The asset path is fixed. try-with-resources closes the reader and the stream on both the
    // normal path and the exception path.
    try (InputStream sqlStream = context.getAssets().open("db/LocationHistory.db");
         BufferedReader reader = new BufferedReader(new InputStreamReader(sqlStream))) {
      StringBuilder buf = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // readLine drops line terminators and nothing is put back, so adjacent lines are joined
        // directly: the lines "CREATE TABLE a" and "(id INTEGER)" become "CREATE TABLE a(id
        // INTEGER)". Statements split across lines must therefore still read correctly once
        // joined.
        buf.append(line);
      }
      return buf.toString();
    } catch (IOException e) {
      Logger.e("", e);
    }
    // Reached only after an IOException has been logged. createTables and onUpgrade call split on
    // this result without checking it.
    return null;
  }

  private void insertMonthlyLog(SQLiteDatabase db, MonthlyLog monthlyLog) {
    // One timestamp is taken so that create_time and updateTime are equal on a newly inserted row.
    final long time = new Date().getTime();
    ContentValues values = new ContentValues();
    values.put("homeTime", monthlyLog.getHomeTime());
    values.put("workTime", monthlyLog.getWorkTime());
    values.put("otherTime", monthlyLog.getOtherTime());
    values.put("distance", monthlyLog.getDistance());
    values.put("locationPoints", monthlyLog.getLocationPoints());
    // The flag is stored as 1 or 0, and getMonthlyLogs reads any nonzero value back as true.
    values.put("synced", monthlyLog.isValid() ? 1 : 0);
    values.put("startMonth", monthlyLog.getStartMonth());
    values.put("endMonth", monthlyLog.getEndMonth());
    values.put("create_time", time);
    values.put("rel_user_id", monthlyLog.getUserId());
    values.put("homeLatitude", monthlyLog.getHomeLatitude());
    values.put("homeLongitude", monthlyLog.getHomeLongitude());
    values.put("workLatitude", monthlyLog.getWorkLatitude());
    values.put("workLongitude", monthlyLog.getWorkLongitude());
    values.put("homeAddress", monthlyLog.getHomeAddress());
    values.put("workAddress", monthlyLog.getWorkAddress());
    values.put("amountDays", monthlyLog.getDayCount());
    values.put("updateTime", time);

    // SQLiteDatabase.insert returns the new row id, or -1 on failure instead of throwing, so a
    // failed insert shows up only in this log line.
    final long opId = db.insert("monthly_logs", null, values);
    Logger.d("saveLogData() transaction result = " + opId);
  }

  /**
   * Writes one point with no transaction of its own. saveLocations wraps a batch of these calls in
   * a single transaction on the same handle.
   */
  private void insertLocation(SQLiteDatabase db, LocationPoint entity) {
    ContentValues values = new ContentValues();
    values.put("latitude", entity.getLatitude());
    values.put("longitude", entity.getLongitude());
    values.put("address", entity.getAddress());
    values.put("sample_time", entity.getTimestamp());
    values.put("start_day_time", entity.getStartDayTime());
    values.put("end_day_time", entity.getEndDayTime());
    values.put("create_time", new Date().getTime());
    values.put("rel_user_id", entity.getUserId());

    db.insert("location", null, values);
  }

  /**
   * Overwrites every stored column except create_time and rel_user_id. updateTime is refreshed on
   * each call, and the row is found by the log's id.
   */
  private void updateMonthlyLogRow(SQLiteDatabase db, MonthlyLog monthlyLog) {
    ContentValues values = new ContentValues();
    values.put("id", monthlyLog.getId());
    values.put("homeTime", monthlyLog.getHomeTime());
    values.put("workTime", monthlyLog.getWorkTime());
    values.put("otherTime", monthlyLog.getOtherTime());
    values.put("distance", monthlyLog.getDistance());
    values.put("locationPoints", monthlyLog.getLocationPoints());
    values.put("synced", monthlyLog.isValid() ? 1 : 0);
    values.put("startMonth", monthlyLog.getStartMonth());
    values.put("endMonth", monthlyLog.getEndMonth());
    values.put("homeLatitude", monthlyLog.getHomeLatitude());
    values.put("homeLongitude", monthlyLog.getHomeLongitude());
    values.put("workLatitude", monthlyLog.getWorkLatitude());
    values.put("workLongitude", monthlyLog.getWorkLongitude());
    values.put("homeAddress", monthlyLog.getHomeAddress());
    values.put("workAddress", monthlyLog.getWorkAddress());
    values.put("updateTime", System.currentTimeMillis());
    values.put("amountDays", monthlyLog.getDayCount());
    // The id goes into LIKE as plain decimal text with no wildcard, so it acts as equality: id 7
    // becomes '7' and matches only the row whose id is 7. The return value is the number of rows
    // changed, which is 0 if no row has that id.
    final int opId = db.update(
        "monthly_logs",
        values,
        "id LIKE ? ",
        new String[]{String.valueOf(monthlyLog.getId())});
    Logger.d("updateLogData() transaction result = " + opId);
  }

  private void createTables(SQLiteDatabase db) {
    String scriptName = "v2/";
    String script = readAssetScript(scriptName);
    Logger.d(LocationHistoryDatabase.class.getSimpleName() + " onCreate() ");
    // Statements run in the order they appear in the script, so a table must be created before any
    // statement that refers to it.
    for (String statement : script.split(";")) {
      Logger.d(LocationHistoryDatabase.class.getSimpleName() + " " + statement);
      db.execSQL(statement);
    }
  }

  /**
   * Callers supply the whole WHERE clause, its arguments and the ordering. This method only runs
   * the query on the location table and converts each row.
   */
  private List<LocationPoint> queryLocations(long begin, long end, String selection,
                                             String[] selectionArgs, String orderBy) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(
        "location",
        new String[]{
            "latitude",
            "longitude",
            "address",
            "sample_time",
            "start_day_time",
            "end_day_time",
            "rel_user_id"},
        selection,
        selectionArgs,
        null, null, orderBy);

    List<LocationPoint> data = new ArrayList<>();
    Logger.log(getClass(), " getLocationListData() size = " + cursor.getCount());
    while (cursor.moveToNext()) {
      double latitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("latitude"));
      double longitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("longitude"));
      cursor.getString(
          cursor.getColumnIndexOrThrow("address"));
      long sampleTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("sample_time"));
      long startDayTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("start_day_time"));
      long endDayTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("end_day_time"));
      String userId = cursor.getString(
          cursor.getColumnIndexOrThrow("rel_user_id"));

      // Points are built from coordinates, sample time, day window and user id, in the order the
      // cursor returns them.
      data.add(new LocationPoint(latitude, longitude, sampleTime, startDayTime, endDayTime, userId));
    }
    cursor.close();
    // Closes the helper's handle after the cursor is done. The next getReadableDatabase or
    // getWritableDatabase call reopens it.
    db.close();
    return data;
  }

  /**
   * Returns logs whose whole period lies inside [startDay, endDay], inclusive at both ends. With
   * startDay 100 and endDay 200, a row spanning 100..200 matches, and a row spanning 90..200 does
   * not.
   */
  public List<MonthlyLog> getMonthlyLogs(long startDay, long endDay, String userId) {
    List<MonthlyLog> res = new ArrayList<>();

    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(
        "monthly_logs",
        new String[]{
            "id",
            "homeTime",
            "workTime",
            "otherTime",
            "distance",
            "locationPoints",
            "synced",
            "startMonth",
            "endMonth",
            "rel_user_id",
            "homeLatitude",
            "homeLongitude",
            "workLatitude",
            "workLongitude",
            "updateTime",
            "homeAddress",
            "workAddress",
            "amountDays"},
        "startMonth>=? AND endMonth<=? AND rel_user_id=?",
        new String[]{String.valueOf(startDay), String.valueOf(endDay), String.valueOf(userId)},
        null, null, null);

    Logger.log(getClass(), " getLogData() size = " + cursor.getCount());

    while (cursor.moveToNext()) {
      int id = cursor.getInt(
          cursor.getColumnIndexOrThrow("id"));
      long homeTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("homeTime"));
      long workTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("workTime"));
      long otherTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("otherTime"));
      float distance = cursor.getFloat(
          cursor.getColumnIndexOrThrow("distance"));
      int locationPoints = cursor.getInt(
          cursor.getColumnIndexOrThrow("locationPoints"));
      boolean synced = cursor.getInt(
          cursor.getColumnIndexOrThrow("synced")) != 0;
      long startMonth = cursor.getLong(
          cursor.getColumnIndexOrThrow("startMonth"));
      long endMonth = cursor.getLong(
          cursor.getColumnIndexOrThrow("endMonth"));
      double homeLatitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("homeLatitude"));
      double homeLongitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("homeLongitude"));
      double workLatitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("workLatitude"));
      double workLongitude = cursor.getDouble(
          cursor.getColumnIndexOrThrow("workLongitude"));
      String homeAddress = cursor.getString(
          cursor.getColumnIndexOrThrow("homeAddress"));
      String workAddress = cursor.getString(
          cursor.getColumnIndexOrThrow("workAddress"));
      int amountDays = cursor.getInt(
          cursor.getColumnIndexOrThrow("amountDays"));
      // The userId argument is passed here instead of the rel_user_id column; the WHERE clause
      // makes the two equal.
      final MonthlyLog monthlyLog = new MonthlyLog(
          id,
          homeTime,
          workTime,
          otherTime,
          distance,
          synced,
          userId,
          locationPoints,
          startMonth,
          endMonth,
          homeLatitude,
          homeLongitude,
          workLatitude,
          workLongitude,
          homeAddress,
          workAddress,
          amountDays
      );
      res.add(monthlyLog);
    }
    cursor.close();
    // Only the cursor is closed; the database handle stays open. saveMonthlyLog calls this method
    // while still holding the handle it opened for writing.
    return res;
  }

  public Account getUser(String userId) {
    Account res = null;
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(
        "user",
        new String[]{
            "id",
            "name",
            "email",
            "photo_path",
            "cover_path"},
        "id =?",
        new String[]{String.valueOf(userId)},
        null,
        null,
        null);

    // When no row matches, the cursor is closed, the database stays open and null is returned.
    if (cursor != null && cursor.moveToFirst()) {
      String id = cursor.getString(
          cursor.getColumnIndexOrThrow("id"));
      String name = cursor.getString(
          cursor.getColumnIndexOrThrow("name"));
      String photoPath = cursor.getString(
          cursor.getColumnIndexOrThrow("photo_path"));
      String coverPath = cursor.getString(
          cursor.getColumnIndexOrThrow("cover_path"));
      cursor.close();
      db.close();
      // The account is built from id, name and the two image paths.
      res = new Account(id, name, photoPath, coverPath);
      Logger.d("getUserData() " + res.toString());
    } else if (cursor != null) {
      cursor.close();
    }
    return res;
  }

  /**
   * Reads every row of the user table with no ORDER BY, so the list follows SQLite's scan order.
   * It returns an empty list when there are no rows or the cursor is null.
   */
  public List<Account> getUsers() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(
        "user",
        new String[]{
            "id",
            "name",
            "email",
            "photo_path",
            "cover_path"},
        null,
        null,
        null,
        null,
        null);
    List<Account> users = new ArrayList<>();
    if (cursor != null) {
      Logger.log(getClass(), " getLocationListData() size = " + cursor.getCount());

      while (cursor.moveToNext()) {
        String id = cursor.getString(
            cursor.getColumnIndexOrThrow("id"));
        String name = cursor.getString(
            cursor.getColumnIndexOrThrow("name"));
        String photoPath = cursor.getString(
            cursor.getColumnIndexOrThrow("photo_path"));
        String coverPath = cursor.getString(
            cursor.getColumnIndexOrThrow("cover_path"));
        users.add(new Account(id, name, photoPath, coverPath));
      }
      cursor.close();
    }
    return users;
  }

  public void saveLocations(List<LocationPoint> locations) {
    SQLiteDatabase db = getWritableDatabase();
    // The inserts run in one transaction, so they are committed together and faster than separate
    // commits. An empty list commits nothing.
    db.beginTransaction();
    for (LocationPoint entity : locations) {
      insertLocation(db, entity);
    }
    // This must come before endTransaction; without it, endTransaction rolls back every insert in
    // the batch.
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
    Logger.d("saveLocationDataList() ");
  }

  /**
   * Stores one daily summary. getDate is saved as sample_time, the column that deleteLocationLogs
   * and getLocationLogsInRange match on.
   */
  public void saveLocationLog(DayEntry entity) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("distance", entity.getDistance());
    values.put("location_points", entity.getLocationPoints());
    values.put("total_time", entity.getTotalTime());
    values.put("sample_time", entity.getDate());
    values.put("rel_user_id", entity.getUserId());
    values.put("create_time", new Date().getTime());

    final long opId = db.insert("location_logs", null, values);
    db.close();
    Logger.d("saveLocationLogsData() transaction result = " + opId);
  }

  // Inserts the log, or updates the stored row of the same period and user.
  public void saveMonthlyLog(MonthlyLog monthlyLog) {
    SQLiteDatabase db = getWritableDatabase();
    // The lookup uses the containment rule of getMonthlyLogs, so any stored row for this user
    // whose period lies inside the new log's range counts as a match. With a new log spanning
    // 100..200, a stored row spanning 120..180 matches, and that row is the one overwritten.
    List<MonthlyLog> check = getMonthlyLogs(monthlyLog.getStartMonth(), monthlyLog.getEndMonth(),
        monthlyLog.getUserId());
    if (check.isEmpty()) {
      insertMonthlyLog(db, monthlyLog);
    } else {
      // When several rows match, only the first one's id is used to pick the row to overwrite.
      updateMonthlyLogRow(db, new MonthlyLog(monthlyLog, check.get(0).getId()));
    }
    db.close();
  }

  public void saveUser(Account user) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("id", user.getId());
    values.put("name", user.getName());
    // The email column is always written as an empty string; nothing from the account is stored
    // there.
    values.put("email", "");
    values.put("photo_path", user.getPhotoPath());
    values.put("cover_path", user.getCoverPath());
    values.put("create_time", new Date().getTime());

    final long opId = db.insert("user", null, values);
    db.close();
    Logger.d("saveUserData() transaction result = " + opId);
  }

  /**
   * The log's own id picks the row, so its id must already belong to a stored row or nothing
   * changes.
   */
  public void updateMonthlyLog(MonthlyLog monthlyLog) {
    SQLiteDatabase db = getReadableDatabase();
    updateMonthlyLogRow(db, monthlyLog);
  }

  /**
   * Each log is updated on its own with no surrounding transaction. Rows updated before an error
   * stay updated.
   */
  public void updateMonthlyLogs(List<MonthlyLog> logs) {
    SQLiteDatabase db = getReadableDatabase();
    for (MonthlyLog monthlyLog : logs) {
      updateMonthlyLogRow(db, monthlyLog);
    }
  }

  /**
   * Changes only name and the two image paths. id, email and create_time keep their stored values.
   */
  public void updateUser(Account user) {
    Logger.d("updateUserData() " + user);
    SQLiteDatabase db = getReadableDatabase();
    ContentValues values = new ContentValues();
    values.put("name", user.getName());
    values.put("photo_path", user.getPhotoPath());
    values.put("cover_path", user.getCoverPath());

    final int opId = db.update(
        "user",
        values,
        "id LIKE ?",
        new String[]{String.valueOf(user.getId())});
    Logger.d("updateUserData() transaction result = " + opId);
  }

  /**
   * Deletes only the points whose start_day_time equals time exactly for this user, not points
   * that merely fall within a range.
   */
  public void deleteLocations(long time, String userId) {
    Logger.log(getClass(), "deleteLocationData() for userId =  " + userId);
    SQLiteDatabase db = getWritableDatabase();

    long opId = db.delete(
        "location",
        "start_day_time=? AND rel_user_id=?",
        new String[]{String.valueOf(time), String.valueOf(userId)});
    Logger.log(getClass(), "deleteLocationData() operationId =  " + opId);
  }

  /**
   * Deletes the daily summaries whose sample_time equals time exactly for this user.
   */
  public void deleteLocationLogs(long time, String userId) {
    SQLiteDatabase db = getWritableDatabase();
    long opId = db.delete(
        "location_logs",
        "sample_time=? AND rel_user_id=?",
        new String[]{String.valueOf(time), String.valueOf(userId)});
    Logger.log(getClass(), "deleteLocationLogsData() operationId =  " + opId);
    db.close();
  }

  public void deleteUser(String id) {
    SQLiteDatabase db = getWritableDatabase();
    // The raw id is used as a LIKE pattern, so a % or _ in it acts as a wildcard and can match
    // more than one user.
    long opId = db.delete("user", "id LIKE ?", new String[]{id});
    Logger.log(getClass(), "deleteUserData() operationId =  " + opId);
  }

  /**
   * Both day bounds must match exactly, unlike getLocationsInRange, which accepts any window lying
   * inside the range. Results are sorted by start_day_time, ascending.
   */
  public List<LocationPoint> getLocationsExact(long begin, long end, String userId) {
    return queryLocations(
        begin,
        end,
        "start_day_time=? AND end_day_time=? AND rel_user_id=?",
        new String[]{String.valueOf(begin), String.valueOf(end), String.valueOf(userId)},
        "start_day_time ASC");
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The framework calls this once, when the database file does not exist yet.
    createTables(db);
  }

  // Runs the schema script again, whatever the versions.
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    String scriptName = "v2/";
    String[] sqlScript = readAssetScript(scriptName).split(";");
    for (String statement : sqlScript) {
      Logger.d(LocationHistoryDatabase.class.getSimpleName() + " " + statement);
      db.execSQL(statement);
    }
  }

  /**
   * Returns points whose day window lies inside [startDayTime, endDayTime], inclusive at both ends
   * and oldest first. With bounds 0 and 1000, a point with window 0..500 is included, and a point
   * with window 0..1500 is not.
   */
  public List<LocationPoint> getLocationsInRange(long startDayTime, long endDayTime, String userId) {
    return queryLocations(
        startDayTime,
        endDayTime,
        "start_day_time>=? AND end_day_time<=? AND rel_user_id=?",
        new String[]{
            String.valueOf(startDayTime),
            String.valueOf(endDayTime),
            String.valueOf(userId)},
        "start_day_time ASC");
  }

  /**
   * The range is inclusive on sample_time: with begin 100 and end 200, summaries stamped 100 and
   * 200 are both returned, in ascending order.
   */
  public List<DayEntry> getLocationLogsInRange(long begin, long end, String userId) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.query(
        "location_logs",
        new String[]{
            "distance",
            "location_points",
            "total_time",
            "sample_time",
            "rel_user_id"},
        "sample_time>=? AND sample_time<=? AND rel_user_id=?",
        new String[]{String.valueOf(begin), String.valueOf(end), String.valueOf(userId)},
        null, null, "sample_time ASC");

    List<DayEntry> data = new ArrayList<>();
    Logger.log(getClass(), " getLocationListData() size = " + cursor.getCount());
    while (cursor.moveToNext()) {
      float distance = cursor.getFloat(
          cursor.getColumnIndexOrThrow("distance"));
      int locationPoints = cursor.getInt(
          cursor.getColumnIndexOrThrow("location_points"));
      long totalTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("total_time"));
      long sampleTime = cursor.getLong(
          cursor.getColumnIndexOrThrow("sample_time"));
      String user = cursor.getString(
          cursor.getColumnIndexOrThrow("rel_user_id"));

      // Each row becomes a DayEntry built from its distance, point count, total time, sample time
      // and stored user id.
      data.add(new DayEntry(distance, locationPoints, totalTime, sampleTime, user));
    }
    cursor.close();
    db.close();
    return data;
  }
}
