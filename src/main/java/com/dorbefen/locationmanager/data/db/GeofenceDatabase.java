/*
 * Stores geofences in an SQLite table behind a process-wide singleton, turning each TSGeofence
 * into a row and back through toContentValues and buildGeofence. Along with the coordinates, every
 * row keeps the sine and cosine of its latitude and longitude, so query can test distance in SQL
 * using four constants computed once from the search point. Each public operation fetches the
 * database through openDatabase, which reopens it when needed, and then locks on that database
 * object. Mutating calls reset the shared errors list, which getErrors then exposes.
 */
package com.dorbefen.locationmanager.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.data.StringCipher;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class GeofenceDatabase {
    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully constructed object
     * published by createInstance.
     */
    private static volatile GeofenceDatabase instance;

    private SQLiteDatabase database;
    private Context context;

    /**
     * Messages from the latest insert, insertAll, remove, removeAll or getAll. Those methods clear
     * it on entry, while query, count and find leave it as it is.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Dividing a distance in kilometres by this radius gives the angle at the Earth's centre, in
     * radians.
     */
    private static long EARTH_RADIUS_KM = 6371;

    /**
     * Degrees to radians, e.g. 180 gives PI and 90 gives PI/2.
     */
    private static double toRadians(double deg) {
        return deg * PI / 180;
    }

    /**
     * Opens the database at once, so the first getInstance call pays the cost of opening it.
     */
    private GeofenceDatabase(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Reads one row at the cursor's current position. It throws TSGeofence.Exception when build
     * rejects the values, and every caller catches that per row.
     */
    private TSGeofence buildGeofence(Cursor cursor) throws TSGeofence.Exception {
        // The three notify flags are stored as integers. Only a value of 1 means true, so 0 or any
        // other number reads as false.
        boolean notifyOnEntry = cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))) == 1;
        boolean notifyOnExit = cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))) == 1;
        boolean notifyOnDwell = cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))) == 1;

        return new TSGeofence.Builder()
                .setIdentifier(cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .setRadius(cursor.getFloat(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .setLatitude(cursor.getDouble(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .setLongitude(cursor.getDouble(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .setExtras(cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decryptString("")))))
                .build();
    }

    /**
     * Builds the row written by insert and insertAll, holding the coordinates plus their sines and
     * cosines. Storing these precomputed terms is what allows query to avoid trigonometry inside
     * SQL.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        JSONObject extras = geofence.getExtras();

        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getIdentifier());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getRadius());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getLatitude());
        // For latitude 30°: sin is 0.5 and cos is about 0.866. Longitude gets the same pair of
        // terms so that query can rebuild cos of the longitude difference without calling trig
        // functions.
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), sin(toRadians(geofence.getLatitude())));
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), cos(toRadians(geofence.getLatitude())));
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getLongitude());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), sin(toRadians(geofence.getLongitude())));
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), cos(toRadians(geofence.getLongitude())));

        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getNotifyOnEntry());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getNotifyOnExit());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getNotifyOnDwell());
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), geofence.getLoiteringDelay());
        // Extras are saved as JSON text, or as SQL NULL when the geofence has none.
        values.put(StringDecryptor.decrypt(StringCipher.decryptString("")), (extras != null) ? extras.toString() : null);

        return values;
    }

    /**
     * The second null check runs under the class lock, so two threads racing past getInstance's
     * check still end up sharing one object.
     */
    private static synchronized GeofenceDatabase createInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's context, because the
            // singleton lives for the whole process.
            instance = new GeofenceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Takes the fast path without locking once the instance exists. Only the first calls go
     * through the synchronized createInstance.
     */
    public static GeofenceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Looks up a row by identifier and answers yes when the cursor holds at least one row. The
     * cursor is closed before returning.
     */
    private boolean exists(String identifier) {
        SQLiteDatabase db = openDatabase();

        String[] columns = { StringDecryptor.decrypt(StringCipher.decryptString("")) };
        String whereClause = StringDecryptor.decrypt(StringCipher.decryptString(""));
        String[] whereArgs = new String[] { identifier };
        String limit = StringDecryptor.decrypt(StringCipher.decryptString(""));
        String groupBy = null;
        String orderBy = null;
        String having = null;
        String table = StringDecryptor.decrypt(StringCipher.decryptString(""));

        Cursor cursor = db.query(table,columns,whereClause,whereArgs,groupBy,having,orderBy,limit);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    private void clearErrors() { this.errors.clear(); }

    /**
     * Reuses the open handle and only asks the helper for a writable database when the field is
     * null or has been closed.
     */
    private SQLiteDatabase openDatabase() {
        if ((database == null) || (!database.isOpen())) {
            try {
                LocationDatabaseHelper helper = LocationDatabaseHelper.getInstance(context);
                database = helper.getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decryptString(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                // When opening fails, the error is logged and the old field value is returned,
                // which may be null or closed.
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decryptString(""))), e);
            }
        }
        return database;
    }
    /**
     * Writes every geofence inside one transaction and returns how many failed, so 0 means all
     * were stored.
     */
    public int insertAll(List<TSGeofence> geofences) {
        clearErrors();
        int failed = 0;

        SQLiteDatabase database = this.openDatabase();

        // The lock is reentrant, so the nested exists and remove calls can take the same database
        // lock again without blocking.
        synchronized(database) {
            database.beginTransaction();

            for (TSGeofence g : geofences) {
                try {
                    ContentValues values = this.toContentValues(g);
                    String identifier = g.getIdentifier();

                    if (this.exists(identifier)) {
                        // remove clears errors on entry. The messages gathered so far in this
                        // batch are copied first and put back at the front afterwards.
                        List<String> batchErrors = new ArrayList<String>(errors);
                        this.remove(identifier);
                        errors.addAll(0, batchErrors);
                    }

                    long result = database.insertOrThrow(StringDecryptor.decrypt(StringCipher.decryptString("")), null, values);
                    // A row id of 0 or less counts as a failure even though no exception was
                    // thrown.
                    if (result > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                    } else {
                        failed++;
                    }
                } catch (SQLiteException e) {
                    failed++;
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // The transaction is marked successful even when some items failed, so every row that
            // did insert is committed.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return failed;
    }

    /**
     * Returns the live list, not a copy, so a later call that clears it also empties what the
     * caller is holding.
     */
    public List<String> getErrors() { return errors; }

    /**
     * Returns at most maxRows geofences. A row that build rejects is logged and skipped, so the
     * list can be shorter than the number of rows that matched.
     */
    public List<TSGeofence> query(double lat, double lng, double distance, int maxRows) {
        List<TSGeofence> geofences = new ArrayList<>();

        SQLiteDatabase db = this.openDatabase();
        double sourceLatSin = sin(toRadians(lat));
        double sourceLatCos = cos(toRadians(lat));
        double sourceLngSin = sin(toRadians(lng));
        double sourceLngCos = cos(toRadians(lng));
        // Treats distance as metres. For example, 500 gives 0.5 km / 6371 ≈ 7.85e-5 rad, and its
        // cosine is about 0.999999997.
        double distanceRadians = distance / 1000 / EARTH_RADIUS_KM;
        // On the spherical law of cosines, cos of the central angle equals sinA·sinB +
        // cosA·cosB·(cosλA·cosλB + sinλA·sinλB). Between 0 and PI, a larger cosine means a nearer
        // point.
        double distanceCos = cos(distanceRadians);

        // The source terms and the limit are written straight into the statement as numbers, with
        // no bound arguments.
        String sql = StringDecryptor.decrypt(StringCipher.decryptString("")) +
                sourceLatSin +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                sourceLatCos +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                sourceLngCos +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                sourceLngSin +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                distanceCos +
                StringDecryptor.decrypt(StringCipher.decryptString("")) +
                maxRows;

        synchronized(db) {
            Cursor cursor = null;
            try {
                cursor= db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    try {
                        geofences.add(buildGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return geofences;
    }

    /**
     * Replaces any existing geofence with the same identifier, then inserts it. Returns true only
     * when the insert yields a positive row id.
     */
    public boolean insert(TSGeofence geofence) {
        clearErrors();
        SQLiteDatabase database = this.openDatabase();

        synchronized(database){
            try {
                ContentValues values = this.toContentValues(geofence);
                // Reads the identifier back out of the values just built, so it is the same one
                // that will be written.
                String identifier = values.get(StringDecryptor.decrypt(StringCipher.decryptString(""))).toString();

                if (this.exists(identifier)) {
                    this.remove(identifier);
                }

                long result = database.insertOrThrow(StringDecryptor.decrypt(StringCipher.decryptString("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringCipher.decryptString("")) + identifier));
                return (result > 0);

            } catch (SQLiteException e) {
                // When a database exception occurs, its message is recorded and the method falls
                // through to return false.
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        return false;
    }

    /**
     * Returns true only when exactly one row was deleted.
     */
    public boolean remove(String identifier) {
        clearErrors();
        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            String table = StringDecryptor.decrypt(StringCipher.decryptString(""));
            String whereClause = StringDecryptor.decrypt(StringCipher.decryptString(""));
            String[] whereArgs = new String[]{identifier};

            int deleted = db.delete(table,whereClause,whereArgs);

            if (deleted == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (deleted == 0) {
                // No row had this identifier. This is recorded and logged as a warning.
                errors.add(StringDecryptor.decrypt(StringCipher.decryptString(""))
                        + identifier + StringDecryptor.decrypt(StringCipher.decryptString("")));
                TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(StringCipher.decryptString("")) + identifier));
            } else {
                // More than one row matched. Those rows are already deleted, yet the call still
                // records an error and returns false.
                errors.add(StringDecryptor.decrypt(StringCipher.decryptString(""))
                        + identifier + StringDecryptor.decrypt(StringCipher.decryptString("")));
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decryptString("")) + identifier));
            }
            return (deleted == 1);
        }
    }

    /**
     * Reads the first column of the result's first row as the count.
     */
    public int count() {
        int count = 0;

        SQLiteDatabase db = this.openDatabase();
        String sql = StringDecryptor.decrypt(StringCipher.decryptString(""));

        synchronized(db) {
            Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the matching geofence, or null when nothing matches or when build rejects the row.
     */
    public TSGeofence find(String identifier) {
        SQLiteDatabase db = this.openDatabase();

        synchronized(db) {
            Cursor cursor = db.query(
                    StringDecryptor.decrypt(StringCipher.decryptString("")),
                    null,
                    StringDecryptor.decrypt(StringCipher.decryptString("")),
                    new String[] { identifier },
                    null,
                    null,
                    null,
                    StringDecryptor.decrypt(StringCipher.decryptString(""))
            );

            try {
                if (cursor.moveToFirst()) {
                    try {
                        return buildGeofence(cursor);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                // The finally block still closes the cursor when the return inside the try has
                // already chosen a geofence.
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    /**
     * Deleting with a null where-clause removes every row and returns the number of rows deleted.
     */
    public boolean removeAll() {
        clearErrors();
        SQLiteDatabase db = this.openDatabase();
        synchronized(db) {
            int deleted = db.delete(StringDecryptor.decrypt(StringCipher.decryptString("")), null, null);
            // Any non-negative count counts as success, so an empty table also returns true.
            if (deleted >= 0) {
                TSLog.logger.info(StringDecryptor.decrypt(StringCipher.decryptString("")));
            } else {
                errors.add(StringDecryptor.decrypt(StringCipher.decryptString("")));
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decryptString(""))));
            }
            return (deleted >= 0);
        }
    }

    /**
     * No ordering is requested, so the rows come back in whatever order SQLite returns them.
     */
    public List<TSGeofence> getAll() {
        clearErrors();
        List<TSGeofence> geofences = new ArrayList<>();

        SQLiteDatabase db = this.openDatabase();
        synchronized(db) {
            Cursor cursor = db.query(
                    false, StringDecryptor.decrypt(StringCipher.decryptString("")),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            try {
                while (cursor.moveToNext()) {
                    try {
                        geofences.add(buildGeofence(cursor));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return geofences;
    }
}
