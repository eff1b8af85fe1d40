package com.alverio.metro.timings.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.adapters.ResultsAdapter;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;
import com.alverio.metro.timings.models.TrainTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Search results activity for routes between 2 metro stations in Hyderabad metro Rail.
 */
public class SearchResultActivity extends ReferralActivity implements PopupMenu.OnMenuItemClickListener {
    ProgressBar progressBar;
    /**
     * 12-hour time with a marker in the default locale. The markers below are replaced in
     * onCreate.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    String amMarker = "AM";
    String pmMarker = "PM";
    ArrayList<StationLine> results;
    ScheduledExecutorService scheduler;
    LinearLayout liveTimeLayout;
    TextView nextTrainText;
    TextView nextTrainTimeText;

    /**
     * Repository for looking up stations.
     */
    StationRepository stationRepository;

    /**
     * Database for retriving results.
     */
    DatabaseHelper routeDatabase;
    Station fromStation;
    Station toStation;
    ArrayList<String> fromLines;
    ArrayList<String> toLines;
    HashSet<String> visitedLines;
    /**
     * Line id mapped to the lines still queued for exploration from it.
     */
    HashMap<String, ArrayList<String>> transferMap;
    /**
     * Sequences of line ids, each from an origin line to a destination line.
     */
    ArrayList<ArrayList<String>> paths;
    ResultsAdapter adapter;
    ListView routesList;

    /**
     * Converts the given time to seconds of the day
     *
     * @param time time in HH:MM:SS format.
     * @return seconds of the day
     */
    private static int toSeconds(String time) {
        // For example, "01:02:03" gives 3723 s. "05:30" is read as hours and minutes, giving 19800
        // s. Parts beyond the third are ignored, and non-numeric text throws
        // NumberFormatException.
        String[] components = time.split(":");

        int seconds = 0;
        for (int i = 0; i < components.length; i++) {
            switch (i) {
                case 0:
                    seconds = seconds + 3600 * Integer.parseInt(components[0]);
                    break;
                case 1:
                    seconds = seconds + 60 * Integer.parseInt(components[1]);
                    break;
                case 2:
                    seconds = seconds + Integer.parseInt(components[2]);
                    break;
            }
        }

        return seconds;
    }

    /**
     * Returns the index of the first transfer station that lies at or after the given index of the path.
     *
     * @param upStations   stations of the path.
     * @param downStations list of transfer stations.
     * @param index        index in the path from which to look.
     * @return index in the transfer station list, -1 if none
     */
    private static int indexOfFirstReachable(ArrayList<Station> upStations, ArrayList<Station> downStations, int index) {
        int firstReachable = -1;
        for (int i = 0; i < downStations.size(); i++) {
            // indexOf gives -1 for a station not on the path, so such a transfer never matches
            // when index is 0 or more. For example, path [A, B, C, D] with transfers [B, D] and
            // index 2 returns 1, the index of D.
            if (index <= upStations.indexOf(downStations.get(i))) {
                firstReachable = i;
                break;
            }
        }

        return firstReachable;
    }

    /**
     * Gives a rough estimate of the total travel time in seconds between the legs split at
     * the transfer stations
     *
     * @param downStations list of transfer stations
     * @param hasTwoLegs   flag set when the route uses line 14
     * @param isPurple     flag set when the route starts on line 14
     * @return rough estimate of the total travel time in seconds
     */
    private int estimateTravelTime(ArrayList<Station> downStations, boolean hasTwoLegs, boolean isPurple) {
        int totalTime = 0;

        // There is one leg more than transfers. Leg i runs from the previous transfer (or
        // fromStation) to the next one (or toStation); for example, 2 transfers give 3 legs.
        for (int i = 0; i <= downStations.size(); i++) {
            String upStation = i == 0 ? fromStation.code : downStations.get(i - 1).code;
            String downStation = i == downStations.size() ? toStation.code : downStations.get(i).code;
            // The line "14" flag is set only for the first leg when the route starts on it, or for
            // the last leg when it does not.
            boolean purple = ((i == 0) && hasTwoLegs && isPurple) || ((i == downStations.size()) && hasTwoLegs && !isPurple);
            int travelTime = toSeconds(routeDatabase.getRunTime(upStation, downStation, purple));
            totalTime = totalTime + travelTime;
        }

        return totalTime;
    }

    /**
     * Builds a StationLine object from the path details.
     *
     * @param upStations   stations of the path
     * @param downStations list of transfer stations
     * @param lines        list of Metro Lines traversed
     * @param usesAirportLine flag set when line 14 is part of the route
     * @return StationLine object containing all elements of the path result, or null when it cannot be built.
     */
    private StationLine buildRouteResult(ArrayList<Station> upStations, ArrayList<Station> downStations, ArrayList<String> lines, boolean usesAirportLine) {
        StationLine result = new StationLine();

        try {
            // Each transfer starts with 3 minutes, so 2 transfers give 360 s before any running
            // time is added.
            int totalTime = downStations.size() * 3 * 60;

            if (usesAirportLine) {
                if (downStations.size() == 0) {
                    result.fare = routeDatabase.getFare(fromStation.code, toStation.code, true) + "";
                    // There are no transfers, so the base is 0 and it is replaced by the direct
                    // time.
                    totalTime = toSeconds(routeDatabase.getRunTime(fromStation.code, toStation.code, true));
                } else {
                    ArrayList<Station> airportInterchanges = filterTransferStations(downStations);
                    int fare = 0;
                    // With both listed stations on the route, the fare is three parts: the origin
                    // to the first one, the stretch between them on "14", and the second one to
                    // the destination.
                    if (airportInterchanges.size() == 2) {
                        for (Station t : downStations) {
                            if (airportInterchanges.get(0).equals(t)) {
                                fare += routeDatabase.getFare(fromStation.code, t.code, false)
                                        + routeDatabase.getFare(airportInterchanges.get(0).code, airportInterchanges.get(1).code, true)
                                        + routeDatabase.getFare(airportInterchanges.get(1).code, toStation.code, false);
                                totalTime = totalTime + toSeconds(routeDatabase.getRunTime(fromStation.code, t.code, false))
                                        + toSeconds(routeDatabase.getRunTime(airportInterchanges.get(0).code, airportInterchanges.get(1).code, true))
                                        + toSeconds(routeDatabase.getRunTime(airportInterchanges.get(1).code, toStation.code, false));
                            }
                        }

                    } else {
                        // With one listed station, the "14" fare applies to whichever side of it
                        // lies on "14", judged by whether the origin is on that line.
                        boolean isPurple = fromLines.contains("14");
                        fare += routeDatabase.getFare(fromStation.code, airportInterchanges.get(0).code, isPurple)
                                + routeDatabase.getFare(airportInterchanges.get(0).code, toStation.code, !isPurple);
                        totalTime = totalTime + estimateTravelTime(downStations, true, isPurple);
                    }

                    // The fare is kept as integer text, which sortResults parses back for the
                    // fare order.
                    result.fare = String.valueOf(fare);
                }

            } else {
                result.fare = routeDatabase.getFare(fromStation.code, toStation.code, false) + "";
                totalTime = totalTime + estimateTravelTime(downStations, false, false);
            }

            // runTime carries the total time in seconds, and the run-time sort and filterResults
            // use it.
            result.runTime = totalTime;

            ArrayList<String> upDirections = new ArrayList<>();
            if (downStations.size() == 0) {
                // The direction comes from the last hop, so the path needs at least two stations.
                // With fewer, get throws and the catch returns null.
                List<String> directions = routeDatabase.getConnections(upStations.get(upStations.size() - 2).code, upStations.get(upStations.size() - 1).code);
                result.directionCodes = directions;
                String nextStation = "";
                for (int j = 0; j < directions.size(); j++) {
                    if (j == 0) {
                        // Several directions are joined, for example "Towards X or Y".
                        nextStation = "Towards " + stationRepository.getStation(directions.get(j)).name;
                    } else {
                        nextStation = nextStation + " or " + stationRepository.getStation(directions.get(j)).name;
                    }
                }
                upDirections.add(nextStation);
            } else {
                result.directionCodes = new ArrayList<>();

                // One direction text per leg, taken from the hop into each transfer and the final
                // hop, which gives downStations.size() + 1 entries.
                for (int i = 0; i <= downStations.size(); i++) {
                    String station1;
                    String station2;

                    if (i == downStations.size()) {
                        station1 = upStations.get(upStations.size() - 2).code;
                        station2 = upStations.get(upStations.size() - 1).code;
                    } else {
                        station1 = upStations.get(upStations.indexOf(downStations.get(i)) - 1).code;
                        station2 = downStations.get(i).code;
                    }

                    List<String> directions = routeDatabase.getConnections(station1, station2);
                    result.directionCodes.addAll(directions);
                    String nextStation = "";
                    for (int j = 0; j < directions.size(); j++) {
                        if (j == 0) {
                            nextStation = "Towards " + stationRepository.getStation(directions.get(j)).name;
                        } else {
                            nextStation = nextStation + " or " + stationRepository.getStation(directions.get(j)).name;
                        }
                    }
                    upDirections.add(nextStation);
                }
            }

            result.distance = totalDistance(upStations);
            String fareNumber = routeDatabase.getConcessionFare(result.distance);
            // Falls back to the fare text when no fare is stored for the distance.
            result.concessionFare = (fareNumber == null) ? result.fare : fareNumber;
            result.upStations = upStations;
            result.downStations = downStations;
            result.directions = upDirections;
            result.lines = lines;
            result.uniqueLines = uniqueRoutes(lines);
            result.usesAirportLine = usesAirportLine;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Checks if provided stations lie on the same Metro line.
     *
     * @param station1 first station from which a possible common line is to be found.
     * @param station2 second station to which a possible common line is to be found.
     * @return a common line between 2 stations, null otherwise
     */
    private String findCommonLine(String station1, String station2) {
        // The first line of station1, in database order, that station2 also has. Null when there
        // is none.
        String metroLine = null;

        ArrayList<String> firstLines = routeDatabase.getLinesForStation(station1);
        ArrayList<String> secondLines = routeDatabase.getLinesForStation(station2);

        for (String line : firstLines) {
            if (secondLines.contains(line)) {
                metroLine = line;
                break;
            }
        }
        return metroLine;
    }

    /**
     * Finds out the connected station of a station nearest to another in the log on the same line.
     *
     * @param upStations        stations of the path.
     * @param nearStations      list of connected stations of a station.
     * @param previousStationId id of the previous station.
     * @param nearStationId     id of the station to which the distance is measured
     * @param metroLine         metro line in which log has to be extended
     * @param lastIndex         index of the previous station
     * @return a station connected nearest to the given station in the given line.
     */
    private String findNearestConnection(ArrayList<Station> upStations,
                                         ArrayList<String> nearStations, String previousStationId, String nearStationId, String metroLine, int lastIndex) {

        double dist = 0;
        String newStationId = null;
        double newDist;

        for (String sId : nearStations) {
            ArrayList<String> newStationLines = routeDatabase.getLinesForStation(sId);

            // A candidate must be on metroLine, must not be the station just left, and must not
            // already sit at lastIndex - 1 or later in the path. Stations not on the path give -1
            // and pass.
            if (newStationLines.contains(metroLine) && !previousStationId.equals(sId) && (upStations.lastIndexOf(stationRepository.getStation(sId)) < lastIndex - 1)) {
                routeDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();
                // The Distance table has one column per station code, and the brackets let a code
                // be used as a column name.
                String distanceColumn = "[" + nearStationId + "]";
                Cursor cursor = routeDatabase.mDb.query("Distance", new String[]{distanceColumn},
                        "station_id=?", new String[]{sId}, null, null, null);

                newDist = 0;
                if (cursor.moveToFirst()) {
                    newDist = cursor.getDouble(0);
                }
                cursor.close();

                // A distance of 0, including a missing row, counts as no best yet, so any later
                // candidate replaces it. Returns null when no candidate qualifies.
                if (dist == 0) {
                    dist = newDist;
                    newStationId = sId;
                } else if (newDist < dist) {
                    dist = newDist;
                    newStationId = sId;
                }
            }
        }

        return newStationId;
    }

    /**
     * Truncates the log to a particular index specified.
     *
     * @param upStations stations of the path
     * @param index      starting index of the truncated log
     * @return the truncated log
     */
    private static ArrayList truncatePath(ArrayList upStations, int index) {
        // Removes everything from index to the end in place. The same list comes back, unchanged
        // when index is not below its size.
        while (upStations.size() > index) {
            upStations.remove(index);
        }
        return upStations;
    }

    /**
     * Extends the log such that it connects the source station with the destination station.
     *
     * @param upStations        stations of the path
     * @param deadLockStation   station to which currently no line connection found.
     * @param previousStationId id of the previous station to check for cycles.
     * @param metroLine         metro line in which log has to be extended
     * @param lastIndex         index of the previous station
     * @return the extended log
     */
    private ArrayList<Station> extendPath(ArrayList<Station> upStations, Station deadLockStation, String previousStationId, String metroLine, int lastIndex) {
        Station source;
        ArrayList<String> nearbyStations;

        try {
            // Greedy walk along metroLine from the last station toward deadLockStation. The passed
            // list is changed in place.
            source = upStations.get(upStations.size() - 1);
            nearbyStations = new ArrayList<>();

            routeDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();
            Cursor cursor = routeDatabase.mDb.query("Connections", null, "_id=?",
                    new String[]{source.code}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    nearbyStations.add(cursor.getString(cursor.getColumnIndex("connection")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The walk stops once the target is on the path or is a direct connection, in which
            // case it is appended.
            boolean reached = upStations.contains(deadLockStation);
            if (nearbyStations.contains(deadLockStation.code)) {
                upStations.add(deadLockStation);
                reached = true;
            }

            if (!reached) {
                String nearestStationId = findNearestConnection(upStations, nearbyStations, previousStationId, deadLockStation.code, metroLine, lastIndex);

                // Dead end: the walk steps back to lastIndex and retries with that station
                // excluded.
                if (nearestStationId == null) {
                    String previousStation = upStations.get(lastIndex).code;
                    upStations = truncatePath(upStations, lastIndex);
                    upStations = extendPath(upStations, deadLockStation, previousStation, metroLine, lastIndex);
                } else {
                    upStations.add(stationRepository.getStation(nearestStationId));
                    upStations = extendPath(upStations, deadLockStation, "", metroLine, lastIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields an empty path.
            upStations = new ArrayList<>();
        }

        return upStations;
    }

    /**
     * Resets the visited list back to the initial state of traversal.
     *
     * @param lines lines to be marked as visited
     */
    private void resetVisited(ArrayList<String> lines) {
        visitedLines.clear();
        visitedLines.addAll(lines);
    }

    /**
     * Recursive method to traverse the graph of Metro Rail to find all possible routes.
     *
     * @param stations list of stations to be explored on a Metro line.
     * @param path     sequence of Metro lines up to the current traversal.
     */
    private void explorePaths(ArrayList<String> stations, ArrayList<String> path) {
        try {
            ArrayList<String> adjacentStations = new ArrayList<>();

            //Collect the lines crossing the stations of this line that are not visited yet.
            for (String sId : stations) {
                ArrayList<String> newStationLines = routeDatabase.getLinesForStation(sId);

                for (String vStation : visitedLines) {
                    newStationLines.remove(vStation);
                }

                adjacentStations.addAll(newStationLines);
            }

            //Remove the current line from the candidates.
            String station = path.get(path.size() - 1);
            // ArrayList.remove(Object) drops only the first match. The current line can be
            // collected once per station it crosses, so every copy must go.
            while (adjacentStations.contains(station)) {
                adjacentStations.remove(station);
            }

            //Record each candidate line as a transfer from the current line.
            boolean transferFlag = false;
            // transferMap keeps, for each line, the candidate lines still to be explored from it.
            // A line crossing several stations of the current line is queued once per crossing,
            // and backtrack removes one entry per visit.
            for (String s : adjacentStations) {
                ArrayList<String> nearStations = transferMap.containsKey(station) ? transferMap.get(station) : new ArrayList<String>();
                nearStations.add(s);
                transferMap.put(station, nearStations);
                transferFlag = true;
            }

            if (!transferFlag) {
                backtrack(path);
            }

            //Explore all the candidate lines recursively.
            for (int i = 0; i < adjacentStations.size(); i++) {
                String adjacentStationId = adjacentStations.get(i);
                // Before the first candidate, visited is reset to the lines on the current path.
                // Lines marked in sibling branches therefore do not block this one.
                if (i == 0) {
                    resetVisited(path);
                }

                //Check whether a destination line is reached.
                if (toLines.contains(adjacentStationId)) {
                    // A destination line is recorded only when stepping off a non-destination
                    // line. Paths that have already reached a destination line are not extended
                    // further.
                    if (!toLines.contains(station)) {
                        path.add(adjacentStationId);

                        //Add current path to final results and backtrack up the recursion tree.
                        ArrayList<String> newPath = (ArrayList<String>) path.clone();
                        paths.add(newPath);
                        path = backtrack(path);
                        resetVisited(path);
                    }
                } else {
                    path.add(adjacentStationId);
                    explorePaths(routeDatabase.getInterchangeStations(adjacentStationId), path);
                }

                //Remove current line from transfer map if all transfers are exhausted.
                if (transferMap.containsKey(station) && transferMap.get(station).size() == 0) {
                    transferMap.remove(station);
                }

                //Unmark the candidate lines once all of them are explored.
                if (i == adjacentStations.size() - 1) {
                    // Candidates are unmarked only after the last one, so they stay excluded while
                    // their siblings are explored.
                    visitedLines.removeAll(adjacentStations);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if selected line lies on a diversion of another Metro line.
     *
     * @param stationLineId1 first Metro line id.
     * @param stationLineId2 second Metro line id.
     * @param recursionCount flag to determine whether recursion for all combinations has been done.
     * @return true if selected line lies on a diversion of another Metro line, false otherwise.
     */
    private boolean isOnDiversion(String stationLineId1, String stationLineId2, int recursionCount) {
        ArrayList<String> diversionList = new ArrayList<>();

        routeDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();

        Cursor cursor = routeDatabase.mDb.query("MetroLines",
                null, "_id=?", new String[]{stationLineId1}, null, null, null);

        if (cursor.moveToFirst()) {
            // diversions is a comma-separated list of line ids, compared as split, so entries must
            // have no spaces. For example "3,5" gives ["3", "5"], and empty or null gives none.
            String divList = cursor.getString(cursor.getColumnIndex("diversions"));

            if (!TextUtils.isEmpty(divList)) {
                diversionList.addAll(Arrays.asList(divList.split(",")));
            }
        }
        cursor.close();

        if (diversionList.contains(stationLineId2)) {
            return true;
        } else if (recursionCount == 0) {
            // Tries the reverse pair once. recursionCount 1 stops a second swap.
            return isOnDiversion(stationLineId2, stationLineId1, 1);
        } else {
            return false;
        }
    }

    /**
     * Calculates the interval in seconds for the next train.
     *
     * @param upTime    time of the up train.
     * @param downTime  time of the down train.
     * @return interval in seconds
     */
    private long secondsUntilTrain(String upTime, String downTime) {
        // Returns 0 when any string fails to parse. The countdown tasks treat 0 as the train
        // having arrived, so they hide the layout and stop.
        long seconds = 0;

        try {
            String currentTime = timeFormat.format(Calendar.getInstance(TimeZone.getDefault()).getTime());

            // The times passed in use the English markers. They are rewritten only when neither
            // locale marker is the English one, so that timeFormat, which uses the default locale,
            // can parse them.
            if (!amMarker.equalsIgnoreCase("AM") && !pmMarker.equalsIgnoreCase("PM")) {
                upTime = upTime.replace("AM", amMarker);
                downTime = downTime.replace("PM", pmMarker);
            }

            // timeFormat has no date fields, so all three strings parse to times on the same day
            // and each difference stays within one day.
            long val1 = timeFormat.parse(currentTime).getTime() - timeFormat.parse(upTime).getTime();
            long val2 = timeFormat.parse(currentTime).getTime() - timeFormat.parse(downTime).getTime();

            if (val1 > 0) {
                if (val2 < 0) {
                    // 480000 ms is 8 minutes. Between upTime and downTime the wait is the time
                    // left to the next 8-minute step counted from upTime. For example, 1,000,000
                    // ms after upTime gives 1,000,000 % 480,000 = 40,000, so the wait is (480,000
                    // - 40,000) / 1000 = 440 s.
                    seconds = ((480000 - (val1 % 480000)) / 1000);
                } else {
                    // The current time is also past downTime, so the wait runs until upTime comes
                    // round the next day. For example, 3600 s after upTime gives 86400 - 3600 =
                    // 82800 s.
                    seconds = 86400 - (val1 / 1000);
                }
            } else {
                // The current time is not yet past upTime, so the wait is simply the gap to it.
                // For example, val1 = -90,000 ms gives 90 s.
                seconds = Math.abs(val1 / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return seconds;
    }

    /**
     * Backtracks up the recursion tree while all children of the current parent node
     * have been explored.
     *
     * @param path sequence of Metro lines up to the current traversal.
     * @return list of lines up to the current level.
     */
    private ArrayList<String> backtrack(ArrayList<String> path) {
        String station;
        String nearStation;

        // Pops lines while their parent has no pending transfers left. It stops at the first
        // parent that still has some.
        while (path.size() > 1) {
            station = path.get(path.size() - 2);
            nearStation = path.remove(path.size() - 1);
            transferMap.get(station).remove(nearStation);

            if (transferMap.get(station).size() != 0) {
                return path;
            }
        }

        // Every level is exhausted, so the origin line and its map entry are dropped too, which
        // leaves path empty.
        String firstStation = path.remove(0);
        transferMap.remove(firstStation);

        return path;
    }

    /**
     * Removes all duplicates of the given lines from list of paths.
     *
     * @param lines      path whose duplicates are removed.
     * @param firstIndex index of the copy that is kept.
     */
    private void removeDuplicatePaths(ArrayList<String> lines, int firstIndex) {
        for (int i = 0; i < paths.size(); i++) {
            ArrayList<String> path = paths.get(i);
            // Uses ArrayList.equals, which compares element by element. i is stepped back after a
            // removal so the next entry is not skipped.
            if (i != firstIndex && path.equals(lines)) {
                paths.remove(i);
                i--;
            }
        }
    }

    /**
     * Calculates the total distance between path of multiple stations
     *
     * @param upStations list of stations
     * @return total distance between the consecutive stations of the path
     */
    private float totalDistance(ArrayList<Station> upStations) {
        float totalDistance = 0;

        // Sums the stored distance of each consecutive hop, and a hop with no row adds 0. Fewer
        // than two stations give 0.
        for (int i = 0; i < upStations.size() - 1; i++) {
            Station s1 = upStations.get(i);
            Station s2 = upStations.get(i + 1);

            routeDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();

            Cursor cursor = routeDatabase.mDb.query("Connections", null,
                    "_id=? AND connection=?", new String[]{s1.code, s2.code}, null, null, null);

            float distance = 0;

            if (cursor.moveToFirst()) {
                distance = cursor.getFloat(cursor.getColumnIndex("distance"));
            }
            cursor.close();

            totalDistance = totalDistance + distance;
        }

        return totalDistance;
    }

    /**
     * Sorts the search results by a sort parameter specified.
     *
     * @param sortParameter the sort parameter to be used for sorting : 0 run time, 1 fare, 2 stops, 3 switches
     */
    private void sortResults(final int sortParameter) {
        // Ascending on the chosen key. Collections.sort is stable, so equal routes keep their
        // order.
        Collections.sort(results, new Comparator<StationLine>() {
            @Override
            public int compare(StationLine lhs, StationLine rhs) {
                switch (sortParameter) {
                    case 0:
                        if (lhs.runTime >= rhs.runTime) {
                            return lhs.runTime == rhs.runTime ? 0 : 1;
                        }
                        break;
                    case 1:
                        // fare must be integer text, as set by buildRouteResult.
                        if (Integer.parseInt(lhs.fare) >= Integer.parseInt(rhs.fare)) {
                            return Integer.parseInt(lhs.fare) == Integer.parseInt(rhs.fare) ? 0 : 1;
                        }
                        break;
                    case 2:
                        if (lhs.upStations.size() >= rhs.upStations.size()) {
                            return lhs.upStations.size() == rhs.upStations.size() ? 0 : 1;
                        }
                        break;
                    case 3:
                        if (lhs.downStations.size() >= rhs.downStations.size()) {
                            return lhs.downStations.size() == rhs.downStations.size() ? 0 : 1;
                        }
                        break;
                }

                return -1;
            }
        });
    }

    /**
     * Finds the first repeating station in the log.
     *
     * @param upStations list of stations.
     * @return repeating station id
     */
    private static String findRepeatedStation(ArrayList<Station> upStations) {
        // Returns the first station, in list order, that occurs more than once by equals, or null.
        for (Station s : upStations) {
            if (Collections.frequency(upStations, s) > 1) {
                return s.code;
            }
        }

        return null;
    }

    /**
     * Extracts the stations with code 49 or 121 from the given stations.
     *
     * @param upStations list of stations
     * @return list of matching stations
     */
    private static ArrayList<Station> filterTransferStations(ArrayList<Station> upStations) {
        ArrayList<Station> transferStations = new ArrayList<>();

        for (Station s : upStations) {
            // Keeps order, so get(0) is whichever of the two the route meets first.
            if (s.code.equals("49") || s.code.equals("121")) {
                transferStations.add(s);
            }
        }

        return transferStations;
    }

    /**
     * Eliminates the lines lying on a diversion of an already listed line.
     *
     * @param allRoutes list of Metro lines traversed in a path
     * @return list of unique Metro lines traversed
     */
    private ArrayList<String> uniqueRoutes(ArrayList<String> allRoutes) {
        ArrayList<String> uniqueRoutes = new ArrayList<>();

        for (String r : allRoutes) {
            boolean found = false;
            for (String u : uniqueRoutes) {
                // Keeps the first line of each group linked by a diversion, in order. For example,
                // [A, B] where B is a diversion of A gives [A].
                if (isOnDiversion(r, u, 0)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                uniqueRoutes.add(r);
            }
        }

        return uniqueRoutes;
    }

    /**
     * Filters the Metro Route results by Run Time, Stations and transfers compared to the first route without line 14.
     */
    private void filterResults() {
        // After sortResults(0) this is the fastest route with usesAirportLine false, that is one
        // without line "14".
        StationLine zeroRoute = null;

        for (StationLine route : results) {
            if (!route.usesAirportLine) {
                zeroRoute = route;
                break;
            }
        }

        if (zeroRoute != null) {
            Iterator<StationLine> iterator = results.iterator();

            while (iterator.hasNext()) {
                StationLine route = iterator.next();
                // Drops routes over twice the baseline time, over 10 stations longer, or with over
                // 2 more transfers. For a baseline of 1200 s, 15 stations and 1 transfer, the
                // limits are 2400 s, 25 stations and 3 transfers. With no such baseline, nothing
                // is filtered.
                if (route.runTime > 2 * zeroRoute.runTime || route.upStations.size() > zeroRoute.upStations.size() + 10 || route.downStations.size() > zeroRoute.downStations.size() + 2) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Builds all possible routes between 2 stations from the traversal results.
     */
    private void buildPaths() {
        nextPath:
        for (int i = 0; i < paths.size(); i++) {
            ArrayList<String> stationLines = paths.get(i);
            ArrayList<Station> upStations = new ArrayList<>();
            ArrayList<Station> downStations = new ArrayList<>();

            for (int j = 0; j < stationLines.size() - 1; j++) {
                String line1 = stationLines.get(j);
                String line2 = stationLines.get(j + 1);

                if (j == 0) {
                    upStations.add(stationRepository.getStation(fromStation.code));
                }

                //Station shared by both lines.
                routeDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();
                // The first station listed on both consecutive lines is taken as the transfer
                // between them. If there is none, the whole line sequence is dropped.
                Cursor cursor = routeDatabase.mDb.query("Stations_Lines", new String[]{"_id"},
                        "id_line IN (" + line1 + "," + line2 + ") group by _id having count(_id) >= 2", null, null, null, null);
                String transferStationId = null;
                if (cursor.moveToFirst()) {
                    transferStationId = cursor.getString(cursor.getColumnIndex("_id"));
                }
                cursor.close();

                Station currentStation1 = stationRepository.getStation(transferStationId);
                if (currentStation1 == null) {
                    paths.remove(i);
                    i--;
                    continue nextPath;
                }

                // The transfer station is already on the path, so line1 adds nothing. It is
                // removed and the build restarts from the first pair (j = -1 becomes 0).
                if (upStations.contains(currentStation1)) {
                    stationLines.remove(line1);
                    // When an equal sequence appears earlier in paths, this one is dropped.
                    // Otherwise the later copies are removed and this one is kept.
                    if (Collections.frequency(paths, stationLines) > 1) {
                        if (paths.indexOf(stationLines) < i) {
                            paths.remove(i);
                            i--;
                            continue nextPath;
                        }

                        removeDuplicatePaths(stationLines, i);
                    }

                    upStations.clear();
                    downStations.clear();
                    j = -1;
                    continue;
                }

                // A terminal station shared by a line and its diversion is not counted as a
                // transfer.
                if (!currentStation1.isTerminal || !isOnDiversion(line1, line2, 0)) {
                    downStations.add(currentStation1);
                }

                // lastIndex is the current path size, so extendPath never truncates below stations
                // already placed for earlier lines.
                upStations = extendPath(upStations, currentStation1, "", stationLines.get(j), upStations.size());

                String stationInLoop = findRepeatedStation(upStations);
                boolean destinationInLoop = upStations.contains(toStation);

                String loopStation = null;
                if (stationInLoop != null) {
                    loopStation = stationInLoop;
                } else if (destinationInLoop) {
                    loopStation = toStation.code;
                }

                // A repeated station, or reaching the destination early, means the path loops. The
                // lines between the first transfer at or after the loop point and the current line
                // are cut, and the build restarts.
                if (loopStation != null) {
                    int firstStationIndex = indexOfFirstReachable(upStations, downStations, upStations.indexOf(stationRepository.getStation(loopStation)));
                    if (firstStationIndex != -1) {
                        if (destinationInLoop) {
                            // Once the destination is on the path, every later line is redundant,
                            // so j is pushed past the end.
                            j = stationLines.size();
                        }

                        // There are no lines between the loop point and the current line to cut,
                        // so the sequence cannot be shortened and is dropped.
                        if (j == firstStationIndex + 1) {
                            paths.remove(i);
                            i--;
                            continue nextPath;
                        } else {
                            while (j > (firstStationIndex + 1)) {
                                stationLines.remove(firstStationIndex + 1);
                                j--;
                            }
                        }

                        if (Collections.frequency(paths, stationLines) > 1) {
                            if (paths.indexOf(stationLines) < i) {
                                paths.remove(i);
                                i--;
                                continue nextPath;
                            }

                            removeDuplicatePaths(stationLines, i);
                        }

                        upStations.clear();
                        downStations.clear();
                        j = -1;
                        continue;
                    }
                }

                // On the last pair, the path is also walked along the final line to the
                // destination and checked again for loops.
                if (j == stationLines.size() - 2) {
                    upStations = extendPath(upStations, toStation, "", stationLines.get(j + 1), upStations.size());
                    stationInLoop = findRepeatedStation(upStations);

                    if (stationInLoop != null) {
                        int firstStationIndex = indexOfFirstReachable(upStations, downStations, upStations.indexOf(stationRepository.getStation(stationInLoop)));

                        if (firstStationIndex != -1) {
                            if (j == (firstStationIndex + 1)) {
                                paths.remove(i);
                                i--;
                                continue nextPath;
                            } else {
                                while (j > (firstStationIndex + 1)) {
                                    stationLines.remove(firstStationIndex + 1);
                                    j--;
                                }
                            }

                            if (Collections.frequency(paths, stationLines) > 1) {
                                if (paths.indexOf(stationLines) < i) {
                                    paths.remove(i);
                                    i--;
                                    continue nextPath;
                                }

                                removeDuplicatePaths(stationLines, i);
                            }

                            upStations.clear();
                            downStations.clear();
                            j = -1;
                            continue;
                        }
                    }
                }
            }

            // A sequence reduced to one line has no transfer left and is discarded.
            if (stationLines.size() == 1) {
                paths.remove(i);
                i--;
            } else {
                if (Collections.frequency(paths, stationLines) > 1) {
                    removeDuplicatePaths(stationLines, i);
                }

                StationLine result = buildRouteResult(upStations, downStations, stationLines, stationLines.contains("14"));
                if (result != null) results.add(result);
            }
        }
    }

    /**
     * Called on click of any sort menu item in the toolbar sort menu.
     *
     * @param item MenuItem object of the selected menu.
     * @return true if onClick action was performed successfully
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isSuccess = true;

        switch (item.getItemId()) {
            case R.id.action_run_time:
                sortResults(0);
                // results is re-sorted in place, and notifyDataSetChanged redraws the list.
                adapter.notifyDataSetChanged();
                break;
            case R.id.action_fare:
                sortResults(1);
                adapter.notifyDataSetChanged();
                break;


            case R.id.action_stops:
                sortResults(2);
                adapter.notifyDataSetChanged();
                break;
            case R.id.action_switches:
                sortResults(3);
                adapter.notifyDataSetChanged();
                break;
            default:
                isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("All Routes");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        routesList = (ListView) findViewById(R.id.routes_info);
        liveTimeLayout = (LinearLayout) findViewById(R.id.live_time_layout);
        nextTrainText = (TextView) findViewById(R.id.tv_next_train);
        nextTrainTimeText = (TextView) findViewById(R.id.tv_next_train_time);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        Intent intent = getIntent();
        fromStation = (Station) intent.getSerializableExtra("from_stn_id");
        toStation = (Station) intent.getSerializableExtra("to_stn_id");
        TextView fromStationTextView = (TextView) findViewById(R.id.tv_from_stn);
        fromStationTextView.setText(fromStation.name);

        TextView toStationTextView = (TextView) findViewById(R.id.tv_to_stn);
        toStationTextView.setText(toStation.name);

        stationRepository = StationRepository.getInstance(this);
        routeDatabase = DatabaseHelper.getInstance(this);

        results = new ArrayList<>();
        scheduler = Executors.newScheduledThreadPool(1);

        String currentTime = timeFormat.format(Calendar.getInstance(TimeZone.getDefault()).getTime());
        // The locale's marker is the text after the last space of the formatted time, for example
        // "PM" in "03:15:00 PM".
        amMarker = currentTime.substring(currentTime.lastIndexOf(" ") + 1, currentTime.length());
        pmMarker = amMarker;

        // One marker comes from the current time and the other is made by swapping its lower-case
        // a/p letter, for example "pm" gives an am marker of "am".
        if (amMarker.contains("p") || amMarker.contains("P")) {
            amMarker = amMarker.replace("p", "a");
        } else {
            pmMarker = pmMarker.replace("a", "p");
        }

        new RouteLoader().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.btn_sort:
                PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.btn_sort));
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.getMenuInflater().inflate(R.menu.route_sort_menu, popupMenu.getMenu());
                popupMenu.show();
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onPause() {
        try {
            if (scheduler != null && !scheduler.isShutdown()) {
                // Stops the per-second countdown while the activity is not in front.
                scheduler.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Restarts the countdown only after onPause shut it down and results are already
            // shown. The first resume finds the scheduler from onCreate still running.
            if (scheduler != null && scheduler.isShutdown() && liveTimeLayout.getVisibility() == View.VISIBLE) {
                scheduler = Executors.newScheduledThreadPool(1);
                scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown uses the first result, which after sorting is the fastest.
                        StationLine route = results.get(0);
                        ArrayList<TrainTime> upTimes = routeDatabase.getTrainTimings(fromStation.code, 1);
                        ArrayList<TrainTime> downTimes = routeDatabase.getTrainTimings(fromStation.code, 0);
                        TrainTime downTrainTime = null;
                        TrainTime upTrainTime = null;

                        // The inner break leaves only the inner loop, so the time for the last
                        // direction code that matches wins. Both directions must match for any
                        // update.
                        for (String code : route.directionCodes) {
                            for (TrainTime t : downTimes) {
                                if (t.terminalCode.equals(code)) {
                                    downTrainTime = t;
                                    break;
                                }
                            }
                        }

                        for (String code : route.directionCodes) {
                            for (TrainTime t : upTimes) {
                                if (t.terminalCode.equals(code)) {
                                    upTrainTime = t;
                                    break;
                                }
                            }
                        }

                        if (upTrainTime != null && downTrainTime != null) {
                            final long timeDiff = secondsUntilTrain(upTrainTime.time, downTrainTime.time);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nextTrainText.setText("Next metro for " + toStation.name + " will come in :");
                                    // Seconds shown as HH:MM:SS, for example 3725 becomes
                                    // "01:02:05".
                                    nextTrainTimeText.setText(String.format("%02d:%02d:%02d", (int) timeDiff / 3600, (int) (timeDiff % 3600) / 60, (int) timeDiff % 60));

                                    // At 0 the countdown is hidden and stopped.
                                    if (timeDiff == 0) {
                                        liveTimeLayout.setVisibility(View.GONE);
                                        scheduler.shutdownNow();
                                    } else if (timeDiff == 1) {
                                        // At 1 the task stops and 00:00:00 is shown one second
                                        // later instead.
                                        scheduler.shutdownNow();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                nextTrainText.setText("Next metro for " + toStation.name + " will come in :");
                                                nextTrainTimeText.setText("00:00:00");
                                            }
                                        }, 1000);
                                    }
                                }
                            });
                        }

                    }
                }, 0, 1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    final class RouteLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                ArrayList<Station> stationPath = new ArrayList<>();
                stationPath.add(fromStation);
                fromLines = routeDatabase.getLinesForStation(fromStation.code);
                toLines = routeDatabase.getLinesForStation(toStation.code);

                String commonLine = findCommonLine(fromStation.code, toStation.code);
                // Both stations are on exactly one line, the same one, so the route is a single
                // walk with no transfers.
                if (commonLine != null && fromLines.size() == 1 && toLines.size() == 1) {
                    ArrayList<Station> routeStations = extendPath(stationPath, toStation, "", commonLine, stationPath.size());
                    ArrayList<String> routes = new ArrayList<>();
                    routes.add(commonLine);

                    StationLine result = buildRouteResult(routeStations, new ArrayList<Station>(), routes, commonLine.equals("14"));
                    if (result != null) results.add(result);
                } else {
                    transferMap = new HashMap<>();
                    paths = new ArrayList<>();
                    visitedLines = new HashSet<>();
                    for (String l1 : fromLines) {
                        for (String l2 : toLines) {
                            if (l2.equals(l1)) {
                                stationPath = extendPath(stationPath, toStation, "", commonLine, stationPath.size());
                                ArrayList<String> routes = new ArrayList<>();
                                routes.add(commonLine);

                                StationLine result = buildRouteResult(stationPath, new ArrayList<Station>(), routes, commonLine.equals("14"));
                                if (result != null) results.add(result);
                            } else {
                                // Visited lines and pending transfers are cleared for each start
                                // line so that earlier searches do not prune this one.
                                visitedLines.clear();
                                transferMap.clear();
                                // All origin lines start out visited, so the search never hops
                                // onto another line through the origin station.
                                visitedLines.addAll(fromLines);
                                ArrayList<String> firstLineStations = routeDatabase.getInterchangeStations(l1);
                                ArrayList<String> routeLines = new ArrayList<>();
                                routeLines.add(l1);

                                explorePaths(firstLineStations, routeLines);
                            }
                        }

                        Log.i("SearchActivity", "Route Traversed");
                    }

                    buildPaths();
                    Log.i("SearchActivity", "Results found");
                    // Sorting by run time must come before filtering, because filterResults takes
                    // the first non-"14" route as its baseline.
                    sortResults(0);
                    filterResults();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
            progressBar.setVisibility(View.GONE);
            adapter = new ResultsAdapter(SearchResultActivity.this, results);
            routesList.setAdapter(adapter);
            routesList.setOnItemClickListener(itemClickListener);

            if (results.size() > 1) {
                // Sorting is offered only when there is more than one route.
                menu.findItem(R.id.btn_sort).setVisible(true);
            }

            // The countdown follows the first route, so it is shown only when there is one.
            liveTimeLayout.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
            try {
                if (scheduler != null && !results.isEmpty()) {
                    // Runs at once and then every second on the scheduler created in onCreate.
                    scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            StationLine route = results.get(0);
                            ArrayList<TrainTime> upTimes = routeDatabase.getTrainTimings(fromStation.code, 1);
                            ArrayList<TrainTime> downTimes = routeDatabase.getTrainTimings(fromStation.code, 0);
                            TrainTime downTrainTime = null;
                            TrainTime upTrainTime = null;

                            for (String code : route.directionCodes) {
                                for (TrainTime t : downTimes) {
                                    if (t.terminalCode.equals(code)) {
                                        downTrainTime = t;
                                        break;
                                    }
                                }
                            }

                            for (String code : route.directionCodes) {
                                for (TrainTime t : upTimes) {
                                    if (t.terminalCode.equals(code)) {
                                        upTrainTime = t;
                                        break;
                                    }
                                }
                            }

                            if (upTrainTime != null && downTrainTime != null) {
                                final long timeDiff = secondsUntilTrain(upTrainTime.time, downTrainTime.time);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextTrainText.setText("Next metro for " + toStation.name + " will come in :");
                                        nextTrainTimeText.setText(String.format("%02d:%02d:%02d", (int) timeDiff / 3600, (int) (timeDiff % 3600) / 60, (int) timeDiff % 60));

                                        if (timeDiff == 0) {
                                            liveTimeLayout.setVisibility(View.GONE);
                                            scheduler.shutdownNow();
                                        } else if (timeDiff == 1) {
                                            scheduler.shutdownNow();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    nextTrainText.setText("Next metro for " + toStation.name + " will come in :");
                                                    nextTrainTimeText.setText("00:00:00");
                                                }
                                            }, 1000);
                                        }
                                    }
                                });
                            }

                        }
                    }, 0, 1, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(getApplicationContext(), RouteDetailActivity.class);
            // position indexes results directly, so the list shows results in the same order.
            intent.putExtra("result", results.get(position));
            startActivity(intent);
        }
    };

}
