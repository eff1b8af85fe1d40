/*
 * Lets the user pick a source and a destination station, saves the pair to a short search history,
 * and opens the results screen. Both text fields autocomplete from one ArrayAdapter over all
 * repository stations. Picking a suggestion stores the Station in fromStation or toStation, locks
 * the field and shows its cancel button; cancelling clears both the text and the Station. The
 * history is a JSON array kept in the "history_pref" SharedPreferences. onClick appends to it, and
 * onResume reads it back newest first into the list and pre-fills the fields with the newest pair.
 * Views are found in onCreateView and wired in onActivityCreated, and onResume expects both of
 * those to have run.
 */
package com.alverio.metro.timings.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.activities.SearchResultActivity;
import com.alverio.metro.timings.adapters.HistoryAdapter;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationPair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchFragment extends Fragment implements OnClickListener {
    AutoCompleteTextView fromStationInput;
    ImageButton cancelFromButton;
    RelativeLayout fromLayout;
    AutoCompleteTextView toStationInput;
    ImageButton cancelToButton;
    RelativeLayout toLayout;
    ImageButton swapButton;
    Button searchButton;
    LinearLayout historyLayout;
    ListView historyList;
    ArrayAdapter<Station> stationAdapter;
    StationRepository stationRepo;
    /**
     * Each of these is non-null only after a suggestion has been picked or the history has
     * pre-filled it. Search and swap rely on these fields rather than on the typed text.
     */
    Station fromStation;
    Station toStation;
    SharedPreferences historyPrefs;
    /**
     * Holds the saved routes newest first and is filled by onResume. The position of a clicked
     * history row is used directly as an index into this list.
     */
    ArrayList<StationPair> history;
    /**
     * The listeners are built here because onActivityCreated() attaches them to views that onCreateView creates.
     */
    public SearchFragment() {
        this.history = new ArrayList<StationPair>();
        this.fromItemClickListener = new OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // getItem reads the adapter's current filtered list, so n is the position among
                // the suggestions shown, not among all stations.
                SearchFragment.this.fromStation = SearchFragment.this.stationAdapter.getItem(n);
                // The field stays disabled so that its text keeps matching the chosen Station
                // until the cancel button enables it again.
                SearchFragment.this.fromStationInput.setEnabled(false);
                SearchFragment.this.cancelFromButton.setVisibility(View.VISIBLE);
                SearchFragment.this.fromLayout.setSelected(false);
                // Swap is enabled only when both stations are chosen, because the swap case uses
                // both of them.
                if (SearchFragment.this.toStation != null) {
                    SearchFragment.this.swapButton.setEnabled(true);
                }
            }
        };
        this.toItemClickListener = new OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                SearchFragment.this.toStation = SearchFragment.this.stationAdapter.getItem(n);
                SearchFragment.this.toStationInput.setEnabled(false);
                SearchFragment.this.cancelToButton.setVisibility(View.VISIBLE);
                SearchFragment.this.toLayout.setSelected(false);
                if (SearchFragment.this.fromStation != null) {
                    SearchFragment.this.swapButton.setEnabled(true);
                }
            }
        };
        this.focusChangeListener = new OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, boolean selected) {
                switch (view.getId()) {
                    case R.id.auto_from_stn: {
                        // The field's layout shows as selected only while the field has focus and
                        // no station has been picked for it.
                        SearchFragment.this.fromLayout.setSelected(selected && SearchFragment.this.fromStation == null);
                        break;
                    }
                    case R.id.auto_to_stn: {
                        SearchFragment.this.toLayout.setSelected(selected && SearchFragment.this.toStation == null);
                        break;
                    }
                }
            }
        };
        this.historyItemClickListener = new OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // Opens a saved route directly, without touching the input fields or the history.
                SearchFragment.this.openSearchResult(SearchFragment.this.history.get(n).from, SearchFragment.this.history.get(n).to);
            }
        };
    }

    OnItemClickListener fromItemClickListener;
    OnItemClickListener toItemClickListener;
    OnFocusChangeListener focusChangeListener;
    OnItemClickListener historyItemClickListener;

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_search_route, null);
        this.fromLayout = (RelativeLayout) inflate.findViewById(R.id.from_stn_layout);
        this.toLayout = (RelativeLayout) inflate.findViewById(R.id.to_layout);
        this.fromStationInput = (AutoCompleteTextView) inflate.findViewById(R.id.auto_from_stn);
        this.toStationInput = (AutoCompleteTextView) inflate.findViewById(R.id.auto_to_stn);
        this.cancelFromButton = (ImageButton) inflate.findViewById(R.id.btn_cancel_from);
        this.cancelToButton = (ImageButton) inflate.findViewById(R.id.btn_cancel_to);
        (this.swapButton = (ImageButton) inflate.findViewById(R.id.btn_swap)).setOnClickListener(this);
        this.searchButton = (Button) inflate.findViewById(R.id.btn_search);
        this.historyLayout = (LinearLayout) inflate.findViewById(R.id.history_layout);
        this.historyList = (ListView) inflate.findViewById(R.id.lv_history);
        // Swap stays disabled until both stations are known; the item listeners and onResume turn
        // it on.
        this.swapButton.setEnabled(false);
        return inflate;
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // onResume needs the repository to turn saved station codes back into Stations.
        this.stationRepo = StationRepository.getInstance(this.getActivity());
        this.cancelFromButton.setOnClickListener(this);
        this.cancelToButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        final ArrayList<Station> allStations = StationRepository.getInstance(this.getActivity()).stations;
        this.historyPrefs = this.getActivity().getSharedPreferences("history_pref", Context.MODE_PRIVATE);
        // One adapter serves both fields, so typing in either one refilters the same list that
        // both item listeners read from.
        this.stationAdapter = new ArrayAdapter<Station>(this.getActivity(), android.R.layout.simple_list_item_1, allStations);
        // A threshold of 1 shows suggestions from the first typed character.
        this.fromStationInput.setThreshold(1);
        this.toStationInput.setThreshold(1);
        this.fromStationInput.setAdapter(this.stationAdapter);
        this.toStationInput.setAdapter(this.stationAdapter);
        this.fromStationInput.setOnItemClickListener(this.fromItemClickListener);
        this.toStationInput.setOnItemClickListener(this.toItemClickListener);
        this.fromStationInput.setOnFocusChangeListener(this.focusChangeListener);
        this.toStationInput.setOnFocusChangeListener(this.focusChangeListener);
        this.historyList.setOnItemClickListener(this.historyItemClickListener);
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_cancel_from:
                this.fromStationInput.setText("");
                this.fromStation = null;
                this.fromStationInput.setEnabled(true);
                this.cancelFromButton.setVisibility(View.GONE);
                // Losing either station disables swap, which keeps swap tied to the rule that both
                // stations are chosen.
                this.swapButton.setEnabled(false);
                break;
            case R.id.btn_cancel_to:
                this.toStationInput.setText("");
                this.toStation = null;
                this.toStationInput.setEnabled(true);
                this.cancelToButton.setVisibility(View.GONE);
                this.swapButton.setEnabled(false);
                break;
            case R.id.btn_search:
                // A field passes only if it has non-blank text and a picked Station. Text typed
                // without choosing a suggestion fails here.
                if (TextUtils.isEmpty(this.fromStationInput.getText().toString().trim()) || this.fromStation == null) {
                    this.fromStationInput.setError("Enter Source");
                    return;
                }
                if (TextUtils.isEmpty(this.toStationInput.getText().toString().trim()) || this.toStation == null) {
                    this.toStationInput.setError("Enter Destination");
                    return;
                }
                // This test uses Station.equals, so what counts as the same station depends on how
                // Station defines equality.
                if (this.fromStation.equals(this.toStation)) {
                    Toast.makeText(this.getActivity(), "Select different stations", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The stored value is a JSON array of {"source", "dest"} objects holding
                    // station codes, oldest first. A null or empty value means there is no history
                    // yet.
                    final String savedHistory = this.historyPrefs.getString("history", null);
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("source", this.fromStation.code);
                    jsonObject.put("dest", this.toStation.code);
                    final SharedPreferences.Editor edit = this.historyPrefs.edit();
                    // Set when the route is already in the history; nothing is saved then
                    boolean alreadySaved = false;
                    if (!TextUtils.isEmpty(savedHistory)) {
                        final JSONArray jsonArray = new JSONArray(savedHistory);
                        int i = 0;
                        while (true) {
                            if (i < jsonArray.length()) {
                                final JSONObject entry = jsonArray.getJSONObject(i);
                                // Routes match on both codes and on direction, so A to B and B to
                                // A are stored as separate entries.
                                if (entry.optString("source").equals(this.fromStation.code) && entry.optString("dest").equals(this.toStation.code)) {
                                    alreadySaved = true;
                                    break;
                                }
                                ++i;
                                continue;
                            }
                            break;
                        }
                        if (!alreadySaved) {
                            // Example: with 2 saved entries, the new one is appended to make 3.
                            // With 3 saved entries, the branch below drops index 0 and then
                            // appends, which leaves 3. Once the list reaches three entries, it
                            // stays at three.
                            if (jsonArray.length() <= 2) {
                                jsonArray.put(jsonObject);
                                edit.putString("history", jsonArray.toString());
                            }
                            else {
                                // Keep only the newest entries: drop the oldest one
                                final JSONArray trimmedArray = new JSONArray();
                                for (int j = 0; j < jsonArray.length(); ++j) {
                                    if (j > 0) {
                                        trimmedArray.put(jsonArray.getJSONObject(j));
                                    }
                                }
                                trimmedArray.put(jsonObject);
                                edit.putString("history", trimmedArray.toString());
                            }
                        }
                    }
                    else {
                        final JSONArray newArray = new JSONArray();
                        newArray.put(jsonObject);
                        edit.putString("history", newArray.toString());
                    }
                    if (!alreadySaved) {
                        // commit writes synchronously, so onResume() reads the new entry the next time it
                        // runs.
                        edit.commit();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // An exception while saving is only logged, so the result screen still opens. A
                // route that is already saved opens here too.
                this.openSearchResult(this.fromStation, this.toStation);
                break;
            case R.id.btn_swap:
                // This needs both stations to be non-null, which keeping swap disabled otherwise
                // ensures.
                final Station fromStation = this.fromStation;
                this.fromStation = this.toStation;
                this.toStation = fromStation;
                this.toStationInput.setText(this.toStation.name);
                this.fromStationInput.setText(this.fromStation.name);
                // Calling setText on an AutoCompleteTextView can start filtering and pop up
                // suggestions, so both drop-downs are closed right after.
                this.fromStationInput.dismissDropDown();
                this.toStationInput.dismissDropDown();
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            final String savedHistory = this.historyPrefs.getString("history", null);
            // With no saved history, the history layout's visibility and the fields are left
            // unchanged.
            if (!TextUtils.isEmpty(savedHistory)) {
                this.historyLayout.setVisibility(View.VISIBLE);
                // Clearing first stops repeated onResume calls from adding the same entries again.
                this.history.clear();
                final JSONArray jsonArray = new JSONArray(savedHistory);
                // Walking the array backwards puts the newest entry first in history.
                for (int i = jsonArray.length() - 1; i >= 0; --i) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String source = jsonObject.getString("source");
                    final String dest = jsonObject.getString("dest");
                    final StationPair e = new StationPair();
                    // Each saved code must resolve to a Station, because the newest pair's names
                    // are read below.
                    e.from = this.stationRepo.getStation(source);
                    e.to = this.stationRepo.getStation(dest);
                    this.history.add(e);
                    // The newest entry pre-fills the search fields
                    if (i == jsonArray.length() - 1) {
                        this.fromStation = this.stationRepo.getStation(source);
                        this.toStation = this.stationRepo.getStation(dest);
                        this.fromStationInput.setText(this.fromStation.name);
                        this.toStationInput.setText(this.toStation.name);
                        // Pre-filling puts the fields in the same locked, cancellable state as
                        // picking both suggestions, so search and swap work at once. It also
                        // replaces anything typed before the fragment resumed.
                        this.fromStationInput.setEnabled(false);
                        this.toStationInput.setEnabled(false);
                        this.fromStationInput.dismissDropDown();
                        this.toStationInput.dismissDropDown();
                        this.cancelFromButton.setVisibility(View.VISIBLE);
                        this.cancelToButton.setVisibility(View.VISIBLE);
                        this.swapButton.setEnabled(true);
                    }
                }
                final HistoryAdapter adapter = new HistoryAdapter(this.getActivity(), this.history);
                this.historyList.setAdapter(adapter);
            }
        }
        catch (Exception ex) {
            // A malformed saved value is only logged. Entries read before the failure stay in
            // history, but the list adapter is not replaced.
            ex.printStackTrace();
        }
    }

    /**
     * Puts the two Station objects themselves into the intent and starts the results screen.
     */
    private void openSearchResult(final Station station, final Station station2) {
        final Intent intent = new Intent(this.getActivity(), SearchResultActivity.class);
        intent.putExtra("from_stn_id", station);
        intent.putExtra("to_stn_id", station2);
        this.startActivity(intent);
    }
}
