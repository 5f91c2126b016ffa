/*
 * Stores location records in one SQLite table through a single cached writable handle and
 * implements every LocationDAO operation on it. Each public method first calls openDatabase and
 * returns a neutral value (empty list, false, null, -1 or nothing) when no handle could be had,
 * then does its work inside synchronized(db), so calls that share the handle run one at a time.
 * Rows come in from a TSLocation (toContentValues) or a JSON object (jsonToContentValues), always
 * with a flag column set to 0, and each successful insert is followed by trimRecords when the
 * configured maximum is not negative. allWithLocking and first set that flag to 1 on the rows they
 * return, and the three unlock methods set it back to 0.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {

    private static final String tableName = StringDecryptor.decrypt(EncodedStrings.resolve(""));
    /**
     * Cached handle shared by all methods; stays null if opening failed, and openDatabase replaces
     * it once it has been closed.
     */
    private SQLiteDatabase database;

    private Context context;

    public SQLiteLocationDAO(Context context) {
        this.context = context;

        // Opens eagerly, but a failure here is not fatal: database stays null and every later call
        // tries again through openDatabase.
        openDatabase();
    }

    /**
     * Builds the four column values for a TSLocation: its JSON rendered with the current TSConfig,
     * its UUID, its timestamp and the flag at 0. IOException or JSONException from renderJson
     * propagates to persist(TSLocation), which catches it and returns false.
     */
    private ContentValues toContentValues(TSLocation location) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), location.renderJson(TSConfig.getInstance(context)).toString());
        values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), location.getUUID());
        values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), location.getTimestamp());
        values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 0);
        return values;
    }

    /**
     * Builds the row for a raw JSON object: the whole object as text, one field read from it, and
     * the flag at 0. If that field is absent, getString throws, the error is logged and the partly
     * filled values are still returned, so the insert goes ahead without that column.
     */
    private ContentValues jsonToContentValues(JSONObject data) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), data.toString());
            values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), data.getString(StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            values.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    private SQLiteDatabase openDatabase() {
        // Reopens both when nothing was ever opened and after close(), so close() does not end the
        // DAO's use. Only SQLiteCantOpenDatabaseException is caught here; any other exception
        // reaches the caller.
        if ((database == null) || (!database.isOpen())) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Reads four columns by name from the cursor's current row, so the cursor must already be
     * positioned on a row. Passing this DAO lets the model call back into it.
     */
    private LocationModel readLocation(Cursor cursor) {
        return new LocationModel(this,
                cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(EncodedStrings.resolve("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(EncodedStrings.resolve("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(EncodedStrings.resolve("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(EncodedStrings.resolve(""))))
        );
    }

    /**
     * Deletes in a transaction with a where clause built from maxRecords placed between two fixed
     * fragments. Because maxRecords is an int, only digits and a possible minus sign enter the SQL
     * text. Both persist methods call this only after a successful insert, so the new row already
     * counts toward the limit.
     */
    public void trimRecords(int maxRecords) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        synchronized(db) {
            db.beginTransaction();

            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(EncodedStrings.resolve("")) + maxRecords));
            String whereClause = StringDecryptor.decrypt(EncodedStrings.resolve(""))
                    + maxRecords
                    + StringDecryptor.decrypt(EncodedStrings.resolve(""));

            db.delete(StringDecryptor.decrypt(EncodedStrings.resolve("")), whereClause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public List<LocationModel> all() {
        // Returns an empty list, not null, when the database is unavailable, so callers can always
        // iterate.
        List<LocationModel> records = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) { return records; }

        Cursor cursor = null;

        synchronized(db) {
            try {
                // Reads the whole table with no selection; the sort column is fixed and the
                // direction string comes from TSConfig, so the order of the result can change with
                // configuration.
                cursor = db.query(false,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")),
                        null,
                        null,
                        null,
                        null, null,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        null);
                while (cursor.moveToNext()) {
                    records.add(readLocation(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even if readLocation throws partway
                // through the loop.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * {@link LocationDAO} implementation
     * @return {@link List<LocationModel>}
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        // Returns the selected rows and, in the same synchronized block, sets their flag to 1, so
        // another caller holding the lock cannot read the same rows before they are marked.
        List<LocationModel> records = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        if (db == null) { return records; }

        Cursor cursor = null;
        String limitStr = null;
        // A limit of zero or below passes a null limit string, meaning no limit. The Integer is
        // unboxed here, so a null limit throws.
        if (limit > 0) {
            limitStr = limit.toString();
        }
        synchronized (db) {
            try {
                cursor = db.query(false,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")),
                        null,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")),
                        null,
                        null, null,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        limitStr);

                // Column 0 is the first column of the table, since the query passes a null
                // projection; these values identify the rows to mark.
                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                    records.add(readLocation(cursor));
                }

                ContentValues cv = new ContentValues();
                cv.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 1);
                // Marks only the rows just read by joining their ids into one list, e.g. ids 3, 7
                // and 9 become one joined string between two fixed fragments. The update also runs
                // when nothing was read, with an empty joined list.
                int rowsAffected = db.update(StringDecryptor.decrypt(EncodedStrings.resolve("")), cv, StringDecryptor.decrypt(EncodedStrings.resolve("")) + TextUtils.join(StringDecryptor.decrypt(EncodedStrings.resolve("")), ids) + StringDecryptor.decrypt(EncodedStrings.resolve("")), null);
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + rowsAffected + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public boolean clear() {
        // Deletes every row and returns true once the delete has run, whatever the number of rows
        // removed.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        synchronized(db) {
            db.beginTransaction();
            db.delete(StringDecryptor.decrypt(EncodedStrings.resolve("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }
    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public void close() {
        // Checks isOpen first so a second close is a no-op; the next DAO call reopens the handle
        // through openDatabase.
        if (database != null && database.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            database.close();
        }
    }
    /**
     * {@link LocationDAO} implementation
     * @return count of records in DB, or -1 when the database could not be opened
     */
    @Override
    public int count() {
        // Returns -1 only when no handle is available; otherwise the first column of the first row
        // of a fixed raw query.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return -1; }

        String strSQL = StringDecryptor.decrypt(EncodedStrings.resolve(""));

        Cursor cursor = null;

        synchronized(db) {
            try {
                cursor = db.rawQuery(strSQL, null);
                // The value is read after moveToFirst without checking its result, so the query is
                // expected to return one row.
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * {@link LocationDAO} implementation
     * @return true when exactly one row was deleted
     */
    @Override
    public boolean destroy(LocationModel record) {
        // Deletes by a bound id argument, so the id is passed as a parameter and not concatenated
        // into the SQL.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        boolean success = false;

        synchronized(db) {
            db.beginTransaction();

            int affectedRows = db.delete(StringDecryptor.decrypt(EncodedStrings.resolve("")), StringDecryptor.decrypt(EncodedStrings.resolve("")), new String[]{ record.id.toString() });
            // Success means exactly one row went; the transaction is marked successful in both
            // branches, so only the return value and the log differ.
            if (affectedRows == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + record.getUUID()));
                success = true;
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + record.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return success;
    }

    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public void destroyAll(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        List<Integer> ids = new ArrayList<>();
        // Ids are gathered before taking the lock so the synchronized block covers only the
        // delete.
        for (LocationModel record : records) { ids.add(record.id); }

        synchronized(db) {
            db.beginTransaction();

            int affectedRows = db.delete(StringDecryptor.decrypt(EncodedStrings.resolve("")), StringDecryptor.decrypt(EncodedStrings.resolve("")) + TextUtils.join(StringDecryptor.decrypt(EncodedStrings.resolve("")), ids) + StringDecryptor.decrypt(EncodedStrings.resolve("")), null);
            // Records are flagged destroyed only when the deleted count equals the list size.
            // Duplicates break this: two records with id 5 delete one row, 1 differs from 2, and
            // none are flagged. An empty list gives 0 equal to 0 and is logged as success.
            if (affectedRows == records.size()) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + affectedRows + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
                for (LocationModel record : records) { record.destroyed = true; }
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + affectedRows + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * {@link LocationDAO} implementation
     * @return the first matching {@link LocationModel}, or null when there is none
     */
    @Override
    public LocationModel first() {
        // Returns null when the table has no matching row or no handle is available.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }

        Cursor cursor = null;

        synchronized(db) {
            try {
                // The limit argument is a fixed string, and the same selection, sort column and
                // configured direction are used as in allWithLocking.
                cursor = db.query(false,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")),
                        null,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")),
                        null,
                        null, null,
                        StringDecryptor.decrypt(EncodedStrings.resolve("")) + TSConfig.getInstance(context).getLocationsOrderDirection(),
                        StringDecryptor.decrypt(EncodedStrings.resolve("")));

                LocationModel record = null;
                if (cursor.moveToFirst()) {
                    record = readLocation(cursor);


                    ContentValues cv = new ContentValues();
                    cv.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 1);
                    // Marks just the returned row, appending its id to a fixed where fragment,
                    // while the lock is still held.
                    int rowsAffected = db.update(StringDecryptor.decrypt(EncodedStrings.resolve("")), cv, StringDecryptor.decrypt(EncodedStrings.resolve("")) + record.id, null);
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + rowsAffected + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
                }
                // Returning inside try still runs the finally block, so the cursor is closed on
                // both the found and the empty path.
                return record;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * {@link LocationDAO} implementation
     * @param data
     * @return uuid of the stored record, or null on failure
     */
    @Override
    public String persist(JSONObject data) {
        // Returns null both when no handle exists and when the insert fails; otherwise the
        // record's UUID.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }

        String uuid = String.valueOf(UUID.randomUUID());
        try {
            // Gives the caller's JSON object a fresh random UUID only when it has none, changing
            // that object in place; an existing value is kept and returned instead.
            if (!data.has(StringDecryptor.decrypt(EncodedStrings.resolve("")))) {
                data.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), uuid);
            } else {
                uuid = data.getString(StringDecryptor.decrypt(EncodedStrings.resolve("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            return null;
        }

        ContentValues values = jsonToContentValues(data);
        long rowId;
        synchronized(db) {
            db.beginTransaction();
            rowId = db.insert(StringDecryptor.decrypt(EncodedStrings.resolve("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more counts as
        // stored.
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + uuid));
        } else {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + rowId));
            return null;
        }

        int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
        // A negative maximum turns trimming off; zero still calls trimRecords.
        if (maxRecords >= 0) {
            trimRecords(maxRecords);
        }

        return uuid;
    }

    /**
     * {@link LocationDAO} implementation
     * @param location
     * @return true on success; false on failure
     */
    @Override
    public boolean persist(TSLocation location) {
        // Returns false for no handle, for a failed insert and for any exception thrown while
        // building or writing the row.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        try {
            ContentValues values = toContentValues(location);
            long rowId;
            synchronized(db) {
                db.beginTransaction();
                rowId = db.insert(StringDecryptor.decrypt(EncodedStrings.resolve("")), null, values);
                // This log is written before rowId is checked, so it appears for failed inserts as
                // well.
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + location.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            if (rowId > -1) {
                int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (maxRecords >= 0) {
                    trimRecords(maxRecords);
                }
                return true;
            }
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + rowId));
            return false;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public void prune(int maxDays) {
        // Deletes, in one transaction, the rows matched by a clause built from maxDays between two
        // fixed fragments; as an int, maxDays adds only digits and a possible sign to the SQL.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        synchronized(db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(EncodedStrings.resolve("")) + maxDays + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            String whereClause = StringDecryptor.decrypt(EncodedStrings.resolve("")) + maxDays + StringDecryptor.decrypt(EncodedStrings.resolve(""));
            db.delete(StringDecryptor.decrypt(EncodedStrings.resolve("")), whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public boolean unlock() {
        // Resets the flag on every row. update returns a count of zero or more when it returns
        // normally, so the method returns true whenever a handle exists.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        int rowsAffected = 0;
        synchronized(db) {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 0);

            rowsAffected = db.update(StringDecryptor.decrypt(EncodedStrings.resolve("")), cv, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return (rowsAffected >= 0);
    }
    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public boolean unlock(LocationModel record) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        synchronized(db) {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 0);

            // The id is bound as an argument; only a single updated row counts as success, while
            // the debug log is written either way.
            int rowsAffected = db.update(StringDecryptor.decrypt(EncodedStrings.resolve("")), cv, StringDecryptor.decrypt(EncodedStrings.resolve("")), new String[] { record.id.toString() });
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + record.getUUID()));

            return (rowsAffected == 1);
        }
    }

    /**
     * {@link LocationDAO} implementation
     */
    @Override
    public boolean unlock(List<LocationModel> records) {
        // Same joined-id pattern as destroyAll, but it resets the flag. Success requires the
        // updated count to equal the list size, so duplicate records or ids no longer in the table
        // give false.
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : records) { ids.add(record.id); }

        ContentValues cv = new ContentValues();
        cv.put(StringDecryptor.decrypt(EncodedStrings.resolve("")), 0);

        boolean success;
        synchronized(db) {
            db.beginTransaction();

            int affectedRows = db.update(StringDecryptor.decrypt(EncodedStrings.resolve("")), cv, StringDecryptor.decrypt(EncodedStrings.resolve("")) + TextUtils.join(StringDecryptor.decrypt(EncodedStrings.resolve("")), ids) + StringDecryptor.decrypt(EncodedStrings.resolve("")), null);
            success = affectedRows == records.size();
            if (success) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(EncodedStrings.resolve("")) + affectedRows + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(EncodedStrings.resolve("")) + affectedRows + StringDecryptor.decrypt(EncodedStrings.resolve(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return success;
    }
}
