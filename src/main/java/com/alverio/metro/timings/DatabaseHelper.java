/*
 * Serves a prebuilt SQLite database shipped in the app's assets. The singleton constructor copies
 * the asset into the app's database path when no file is there, or when the version stored in
 * shared preferences differs from DATABASE_VERSION. It records that version only after a
 * successful copy. Each query method opens the database through the static instance, stores the
 * connection in mDb, runs one query against a fixed table and maps the rows into models or
 * strings. getInstance must run before any query method, because those methods read the static
 * instance field rather than this. onCreate builds no tables because the schema arrives with the
 * copied file.
 */
package com.alverio.metro.timings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alverio.metro.timings.models.CodeName;
import com.alverio.metro.timings.models.LineInfo;
import com.alverio.metro.timings.models.Place;
import com.alverio.metro.timings.models.TrainTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hyd_metro.sqlite";
    private static final int DATABASE_VERSION = 3;
    /**
     * Holds the connection opened by the most recent query method; StationRepository also assigns
     * it directly before its own query.
     */
    public SQLiteDatabase mDb;

    /**
     * Assigned only inside getInstance. The query methods call getWritableDatabase on this field,
     * not on the receiver.
     */
    public static DatabaseHelper instance;
    Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The static databasePath is null until the first getInstance call constructs the helper.
        databasePath = context.getDatabasePath(DATABASE_NAME).getPath();
        this.context = context;

        // Drop the copied database when its stored version differs, so it is copied again below
        if (databaseExists()) {
            // The stored version defaults to 1 when the key was never written, so an existing file
            // with no recorded version is treated as stale and deleted; if the delete fails, the
            // old file stays and the failure is only logged.
            if (DATABASE_VERSION != PreferenceManager.getDefaultSharedPreferences(this.context).getInt("sp_key_db_version", 1) && !this.context.getDatabasePath(DATABASE_NAME).delete()) {
                Log.i(getClass().getName(), "Unable to update database");
            }
        }
        // This is a separate check rather than an else, so a file deleted just above is copied
        // again during the same construction.
        if (!databaseExists()) {
            copyDatabaseFromAssets();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the context passed on
     * later calls is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    public static String databasePath;

    private boolean databaseExists() {

        File db = context.getDatabasePath(DATABASE_NAME);
        return db.exists();
    }

    /**
     * Streams the asset to the database path in 1 KB chunks. The version key is written only after
     * every byte has been written with no IOException, so a failed copy records no new version.
     */
    private void copyDatabaseFromAssets() {

        InputStream dbStream = null;
        OutputStream os = null;
        try {
            String parentPath = context.getDatabasePath(DATABASE_NAME).getParent();
            String path = context.getDatabasePath(DATABASE_NAME).getPath();
            File f = new File(parentPath);
            // mkdir creates only the last directory level; if it fails, the method returns before
            // opening any stream and nothing is recorded.
            if (!f.exists()) {
                if (!f.mkdir()) {
                    return;
                }
            }
            dbStream = context.getAssets().open(DATABASE_NAME);
            os = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and the > 0 test also ends the loop on a zero-byte
            // read.
            while ((length = dbStream.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("sp_key_db_version", DATABASE_VERSION);
            // commit writes synchronously, so the version is stored before the constructor
            // continues.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbStream != null) {
                try {
                    dbStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Runs when getWritableDatabase finds the file's schema version below DATABASE_VERSION, and
     * deletes the database file through the context.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Fare tables are matrices with one row per source station and one column per destination
     * code. isAirport selects AirportFare. The result is 0 when the source has no row.
     */
    public int getFare(String sourceCode, String destinationCode, boolean isAirport) {

        int fare = 0;
        mDb = instance.getWritableDatabase();
        Cursor fareCursor = mDb.query((isAirport) ? "AirportFare" : "Fare", null, "station_id=?",
                new String[]{sourceCode}, null, null, null);
        if (fareCursor.moveToFirst()) {
            // The destination code is used as a column name. For example, getFare("S1", "S5",
            // false) reads column S5 of the Fare row whose station_id is S1.
            fare = fareCursor.getInt(fareCursor.getColumnIndex(destinationCode));
        }
        fareCursor.close();
        return fare;
    }

    /**
     * Matches the concession band whose start_distance and end_distance bracket the distance,
     * inclusive at both ends, so 7.5 matches a band from 5 to 10. No match returns null, and so
     * does any exception. The distance goes into the SQL text directly, not as a bound argument.
     */
    public String getConcessionFare(float distance) {

        String fare = null;
        try {
            mDb = instance.getWritableDatabase();
            Cursor fareCursor = mDb.query("ConcessionFare", new String[]{"concession_fare"},
                    "start_distance <=" + distance + " AND end_distance >=" + distance, null, null, null, null);
            // If bands overlap, the first row the query returns wins.
            if (fareCursor.moveToFirst()) {
                fare = fareCursor.getString(0);
            }
            fareCursor.close();
        } catch (Exception e) {
            // ignored; null is returned
        }
        return fare;
    }

    /**
     * Reads every Attractions row into a Place. Because the list is returned after the catch, an
     * exception mid-scan returns the places read before it.
     */
    public ArrayList<Place> getAttractions() {

        ArrayList<Place> placeArrayList = new ArrayList<>();
        try {
            mDb = instance.getWritableDatabase();
            Cursor c = mDb.query("Attractions", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    Place place = new Place();
                    place.id = c.getString(c.getColumnIndex("_id"));
                    place.name = c.getString(c.getColumnIndex("name"));
                    place.imageKey = c.getString(c.getColumnIndex("imageFile"));
                    place.nearestMetro = c.getString(c.getColumnIndex("nearByStation"));
                    place.category = c.getString(c.getColumnIndex("categoryType"));
                    place.latitude = c.getDouble(c.getColumnIndex("lat"));
                    place.longitude = c.getDouble(c.getColumnIndex("long"));
                    place.info = c.getString(c.getColumnIndex("content"));
                    // Distance stays as the stored text and is not parsed into a number.
                    place.distanceKm = c.getString(c.getColumnIndex("distance"));
                    place.address = c.getString(c.getColumnIndex("Address"));
                    placeArrayList.add(place);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placeArrayList;
    }

    /**
     * A station can have several Stations_Lines rows, one per line id, so an interchange yields
     * more than one entry; an unknown id yields an empty list.
     */
    public ArrayList<String> getLinesForStation(String stationId) {

        ArrayList<String> lines = new ArrayList<>();
        mDb = instance.getWritableDatabase();
        Cursor interchangeCursor = mDb.query("Stations_Lines", null, "_id=?", new String[]{stationId}, null, null, null);
        if (interchangeCursor.moveToFirst()) {
            do {
                String line = interchangeCursor.getString(interchangeCursor.getColumnIndex("id_line"));
                lines.add(line);
            } while (interchangeCursor.moveToNext());
        }
        interchangeCursor.close();
        return lines;
    }


    /**
     * isFirst 0 or 1 filters on the isFirst column. Any other value, such as -1, returns every
     * timing for the station.
     */
    public ArrayList<TrainTime> getTrainTimings(String stationId, int isFirst) {

        mDb = instance.getWritableDatabase();
        ArrayList<TrainTime> availability = new ArrayList<>();
        String condition = "station_id=?";
        String args[] = null;
        // For example, isFirst 1 builds "station_id=? AND isFirst=?" with the args {stationId,
        // "1"}.
        if (isFirst == 0 || isFirst == 1) {
            condition += " AND isFirst=?";
            args = new String[]{stationId, Integer.toString(isFirst)};
        } else {
            args = new String[]{stationId};
        }
        Cursor fareCursor = mDb.query("TrainTimings", null, condition,
                args, null, null, null);
        if (fareCursor.moveToFirst()) {
            do {
                TrainTime trainTime = new TrainTime();
                trainTime.time = fareCursor.getString(fareCursor.getColumnIndex("time"));
                trainTime.terminalCode = fareCursor.getString(fareCursor.getColumnIndex("terminal_station"));
                availability.add(trainTime);
            } while (fareCursor.moveToNext());
        }
        fareCursor.close();
        return availability;
    }


    /**
     * Splits the comma-separated towards value of the first row matching both codes; "A,B,C" gives
     * three entries. The pieces are not trimmed, and no matching row gives an empty list.
     */
    public List<String> getConnections(String sourceCode, String connectionCode) {

        mDb = instance.getWritableDatabase();
        List<String> connectingStations = new ArrayList<>();
        Cursor fareCursor = mDb.query("Connections", null, "_id=? AND connection=?",
                new String[]{sourceCode, connectionCode}, null, null, null);
        if (fareCursor.moveToFirst()) {
            connectingStations.addAll(Arrays.asList(fareCursor.getString(fareCursor.getColumnIndex("towards")).split(",")));
        }
        fareCursor.close();
        return connectingStations;
    }

    /**
     * Uses the same layout as getFare, with one row per source and one column per destination
     * code. Returns the cell as text, or "0" when the source has no row.
     */
    public String getRunTime(String sourceCode, String destinationCode, boolean isAirport) {

        mDb = instance.getWritableDatabase();
        Cursor fareCursor = mDb.query((isAirport) ? "AirportRunTime" : "RunTime", null, "station_id=?",
                new String[]{sourceCode}, null, null, null);
        String runTime = "0";
        if (fareCursor.moveToFirst()) {
            runTime = fareCursor.getString(fareCursor.getColumnIndex(destinationCode));
        }
        fareCursor.close();
        return runTime;
    }

    /**
     * lines is pasted into the IN list as it is, so it must already be a valid SQL list such as
     * "1,2". The subquery keeps ids that appear in at least two Stations_Lines rows. A station on
     * two of the requested lines therefore appears twice, because there is no DISTINCT.
     */
    public ArrayList<String> getInterchangeStations(String lines) {

        ArrayList<String> interchanges = new ArrayList<>();
        mDb = instance.getWritableDatabase();
        String query = "select _id from Stations_Lines where id_line IN (" + lines
                + ") AND _id IN (select _id from Stations_Lines group by _id having count(_id) >= 2)";
        Cursor interchangeCursor = mDb.rawQuery(query, null);
        if (interchangeCursor.moveToFirst()) {
            do {
                String code = interchangeCursor.getString(interchangeCursor.getColumnIndex("_id"));
                interchanges.add(code);
            } while (interchangeCursor.moveToNext());
        }
        interchangeCursor.close();
        return interchanges;
    }

    /**
     * Returns the start point then the end point of the line, or an empty list when the line id
     * has no MetroLines row.
     */
    public ArrayList<String> getLineEndpoints(String line) {

        mDb = instance.getWritableDatabase();
        ArrayList<String> endStations = new ArrayList<>();
        Cursor endCursor = mDb.query("MetroLines", null, "_id=?", new String[]{line}, null, null, null);
        if (endCursor.moveToFirst()) {
            String sPoint = endCursor.getString(endCursor.getColumnIndex("SPOINT"));
            endStations.add(sPoint);
            String ePoint = endCursor.getString(endCursor.getColumnIndex("EPOINT"));
            endStations.add(ePoint);
        }
        endCursor.close();
        return endStations;
    }

    /**
     * Each gate becomes a CodeName, with the gate number as code and the towards text as name. An
     * exception is printed and the gates read before it are returned.
     */
    public ArrayList<CodeName> getGates(String stationId) {
        ArrayList<CodeName> gateInfoArrayList = new ArrayList<>();
        try {
            mDb = instance.getWritableDatabase();
            Cursor c = mDb.query("GatesInfo", null, "station_id=?", new String[]{stationId}, null, null, null);
            if (c.moveToFirst()) {
                do {
                    CodeName info = new CodeName();
                    info.code = c.getString(c.getColumnIndex("gate_no"));
                    info.name = c.getString(c.getColumnIndex("towards"));
                    gateInfoArrayList.add(info);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gateInfoArrayList;
    }

    /**
     * Maps route_no to code, from_addr to name and to_addr to destination, one LineInfo per
     * FeederBus row of the station.
     */
    public ArrayList<LineInfo> getFeederBuses(String stationId) {

        mDb = instance.getWritableDatabase();
        ArrayList<LineInfo> lineInfoList = new ArrayList<>();
        Cursor fareCursor = mDb.query("FeederBus", null, "station_id=?",
                new String[]{stationId}, null, null, null);
        if (fareCursor.moveToFirst()) {
            do {
                LineInfo lineInfo = new LineInfo();
                lineInfo.code = fareCursor.getString(fareCursor.getColumnIndex("route_no"));
                lineInfo.name = fareCursor.getString(fareCursor.getColumnIndex("from_addr"));
                lineInfo.destination = fareCursor.getString(fareCursor.getColumnIndex("to_addr"));
                lineInfoList.add(lineInfo);
            } while (fareCursor.moveToNext());
        }
        fareCursor.close();
        return lineInfoList;
    }
}
