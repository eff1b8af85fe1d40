/*
 * Builds a process-wide list of stations from MasterTable in the database managed by
 * DatabaseHelper. The list is loaded in the constructor and kept in memory for lookups by code.
 * loadStations queries only while the list is empty, so later calls just report success.
 * getStation does a linear, case-insensitive search over the cached list.
 */
package com.alverio.metro.timings;

import android.content.Context;
import android.database.Cursor;

import com.alverio.metro.timings.listeners.BooleanListener;
import com.alverio.metro.timings.models.Station;

import java.util.ArrayList;

public final class StationRepository {

    private static StationRepository instance;

    Context context;
    BooleanListener listener;
    public ArrayList<Station> stations;

    private StationRepository(Context context) {
        this.context = context;
        this.stations = new ArrayList<>();
        loadStations(null);
    }

    public static StationRepository getInstance(Context context) {

        // Only the first call's context is used, and that call also loads the stations.
        return (instance == null) ? instance = new StationRepository(context) : instance;
    }

    public void loadStations(BooleanListener l) {

        listener = l;
        boolean success = false;
        // An empty or failed load leaves the list empty, so the next call queries again. An
        // exception partway through leaves some rows, after which later calls skip the query and
        // report true.
        if (stations.size() <= 0) {
            Cursor stationCursor = null;
            try {
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                // Reuses the shared mDb field through the static instance, which the getInstance
                // call just above guarantees exists.
                db.mDb = DatabaseHelper.instance.getWritableDatabase();
                stationCursor = db.mDb.query("MasterTable", null, null, null, null, null, null);
                if (stationCursor.moveToFirst()) {
                    do {
                        Station station = new Station();
                        // Codes are trimmed here so that getStation compares against values
                        // without surrounding whitespace.
                        station.code = stationCursor.getString(stationCursor.getColumnIndex("_id")).trim();
                        station.name = stationCursor.getString(stationCursor.getColumnIndex("STATION"));
                        // isJunction holds one code: "1" marks an interchange and "2" a terminal,
                        // so no station is flagged as both.
                        station.isInterchange = stationCursor.getString(stationCursor.getColumnIndex("isJunction")).equals("1");
                        station.isTerminal = stationCursor.getString(stationCursor.getColumnIndex("isJunction")).equals("2");
                        station.latitude = stationCursor.getDouble(stationCursor.getColumnIndex("Lat"));
                        station.longitude = stationCursor.getDouble(stationCursor.getColumnIndex("Long"));
                        station.hasParking = stationCursor.getInt(stationCursor.getColumnIndex("isParking")) == 1;
                        station.mobileNumber = stationCursor.getString(stationCursor.getColumnIndex("MobileNumber"));
                        station.landlineNumber = stationCursor.getString(stationCursor.getColumnIndex("LandlineNo"));
                        stations.add(station);
                    } while (stationCursor.moveToNext());
                    // Success is set only after at least one row was read, so an empty table
                    // reports false.
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stationCursor != null) stationCursor.close();
            }
        } else {
            success = true;
        }
        // The listener is cleared after one notification so the singleton does not keep holding
        // it.
        if (listener != null) {
            listener.onFlag(success);
            listener = null;
        }
    }

    public Station getStation(String code) {

        for (Station station : stations) {
            if (station.code.equalsIgnoreCase(code)) {
                return station;
            }
        }
        // Returns null when no code matches, including when loading failed and the list is empty.
        return null;
    }
}
