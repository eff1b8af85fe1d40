package com.alverio.metro.timings.fragments;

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

/**
 * Route search screen. Picking a suggestion locks that input until its cancel button is pressed.
 * Swap is enabled only while both stations are chosen, so the swap branch of onClick never sees a
 * null station.
 */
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
    Station fromStation;
    Station toStation;
    SharedPreferences historyPrefs;
    ArrayList<StationPair> history;
    /**
     * The listeners are built here because onActivityCreated() attaches them to views that onCreateView creates.
     */
    public SearchFragment() {
        this.history = new ArrayList<StationPair>();
        this.fromItemClickListener = new OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // n is the position in the adapter's current, filtered list, so the station is
                // read from the adapter rather than from the full station list.
                SearchFragment.this.fromStation = SearchFragment.this.stationAdapter.getItem(n);
                SearchFragment.this.fromStationInput.setEnabled(false);
                SearchFragment.this.cancelFromButton.setVisibility(0);
                SearchFragment.this.fromLayout.setSelected(false);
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
                SearchFragment.this.cancelToButton.setVisibility(0);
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
                        final RelativeLayout access$2 = SearchFragment.this.fromLayout;
                        // The field is highlighted only while it has focus and no station is
                        // chosen yet.
                        final boolean b = selected && SearchFragment.this.fromStation == null;
                        access$2.setSelected(b);
                        break;
                    }
                    case R.id.auto_to_stn: {
                        final RelativeLayout access$3 = SearchFragment.this.toLayout;
                        selected = (selected && SearchFragment.this.toStation == null);
                        access$3.setSelected(selected);
                        break;
                    }
                }
            }
        };
        this.historyItemClickListener = new OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // history is filled newest first, in the same order as the list adapter, so n
                // indexes it directly.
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
        this.swapButton.setEnabled(false);
        return inflate;
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        this.stationRepo = StationRepository.getInstance(this.getActivity());
        this.cancelFromButton.setOnClickListener(this);
        this.cancelToButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        final ArrayList<Station> allStations = StationRepository.getInstance(this.getActivity()).stations;
        this.historyPrefs = this.getActivity().getSharedPreferences("history_pref", 0);
        this.stationAdapter = new ArrayAdapter<Station>(this.getActivity(), 17367043, allStations);
        // Suggestions appear after a single typed character.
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
                this.cancelFromButton.setVisibility(8);
                // Clearing either station disables swap, because swap needs both.
                this.swapButton.setEnabled(false);
                break;
            case R.id.btn_cancel_to:
                this.toStationInput.setText("");
                this.toStation = null;
                this.toStationInput.setEnabled(true);
                this.cancelToButton.setVisibility(8);
                this.swapButton.setEnabled(false);
                break;
            case R.id.btn_search:
                // Text alone is not enough: a station must have been picked from the suggestions,
                // so typed text with no pick is rejected.
                if (TextUtils.isEmpty(this.fromStationInput.getText().toString().trim()) || this.fromStation == null) {
                    this.fromStationInput.setError("Enter Source");
                    return;
                }
                if (TextUtils.isEmpty(this.toStationInput.getText().toString().trim()) || this.toStation == null) {
                    this.toStationInput.setError("Enter Destination");
                    return;
                }
                // Relies on Station.equals to detect that the same station was picked twice.
                if (this.fromStation.equals(this.toStation)) {
                    Toast.makeText(this.getActivity(), "Select different stations", 0).show();
                    return;
                }
                try {
                    // History is a JSON array of {source, dest} station codes, oldest first,
                    // capped at three entries.
                    final String string = this.historyPrefs.getString("history", null);
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("source", this.fromStation.code);
                    jsonObject.put("dest", this.toStation.code);
                    final SharedPreferences.Editor edit = this.historyPrefs.edit();
                    // Set when the route is already in the history; nothing is saved then
                    boolean b = false;
                    if (!TextUtils.isEmpty(string)) {
                        final JSONArray jsonArray = new JSONArray(string);
                        int i = 0;
                        while (true) {
                            if (i < jsonArray.length()) {
                                final JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                if (jsonObject2.optString("source").equals(this.fromStation.code) && jsonObject2.optString("dest").equals(this.toStation.code)) {
                                    b = true;
                                    break;
                                }
                                ++i;
                                continue;
                            }
                            break;
                        }
                        // A repeated route keeps its old position; it is not moved to the newest
                        // end.
                        if (!b) {
                            // Appends while the array holds at most two entries. Otherwise the
                            // oldest entry is dropped, e.g. [A,B,C] plus D becomes [B,C,D].
                            if (jsonArray.length() <= 2) {
                                jsonArray.put(jsonObject);
                                edit.putString("history", jsonArray.toString());
                            }
                            else {
                                // Keep only the newest entries: drop the oldest one
                                final JSONArray jsonArray2 = new JSONArray();
                                for (int j = 0; j < jsonArray.length(); ++j) {
                                    if (j > 0) {
                                        jsonArray2.put(jsonArray.getJSONObject(j));
                                    }
                                }
                                jsonArray2.put(jsonObject);
                                edit.putString("history", jsonArray2.toString());
                            }
                        }
                    }
                    else {
                        final JSONArray jsonArray3 = new JSONArray();
                        jsonArray3.put(jsonObject);
                        edit.putString("history", jsonArray3.toString());
                    }
                    if (!b) {
                        // commit writes synchronously, so onResume() reads the new entry the next time it
                        // runs.
                        edit.commit();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.openSearchResult(this.fromStation, this.toStation);
                break;
            case R.id.btn_swap:
                final Station fromStation = this.fromStation;
                this.fromStation = this.toStation;
                this.toStation = fromStation;
                this.toStationInput.setText(this.toStation.name);
                this.fromStationInput.setText(this.fromStation.name);
                // setText re-runs the suggestion filter, so the dropdowns are closed again after
                // the swap.
                this.fromStationInput.dismissDropDown();
                this.toStationInput.dismissDropDown();
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            final String string = this.historyPrefs.getString("history", null);
            if (!TextUtils.isEmpty(string)) {
                this.historyLayout.setVisibility(0);
                // Cleared first, so running this again does not duplicate entries.
                this.history.clear();
                final JSONArray jsonArray = new JSONArray(string);
                // Walks the array backwards so that the newest entry comes first.
                for (int i = jsonArray.length() - 1; i >= 0; --i) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String string2 = jsonObject.getString("source");
                    final String string3 = jsonObject.getString("dest");
                    final StationPair e = new StationPair();
                    e.from = this.stationRepo.getStation(string2);
                    e.to = this.stationRepo.getStation(string3);
                    this.history.add(e);
                    // The newest entry pre-fills the search fields
                    if (i == jsonArray.length() - 1) {
                        this.fromStation = this.stationRepo.getStation(string2);
                        this.toStation = this.stationRepo.getStation(string3);
                        this.fromStationInput.setText(this.fromStation.name);
                        this.toStationInput.setText(this.toStation.name);
                        this.fromStationInput.setEnabled(false);
                        this.toStationInput.setEnabled(false);
                        this.fromStationInput.dismissDropDown();
                        this.toStationInput.dismissDropDown();
                        this.cancelFromButton.setVisibility(0);
                        this.cancelToButton.setVisibility(0);
                        this.swapButton.setEnabled(true);
                    }
                }
                final HistoryAdapter adapter = new HistoryAdapter(this.getActivity(), this.history);
                this.historyList.setAdapter(adapter);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The extras hold whole Station objects, even though the keys end in "_id".
     */
    private void openSearchResult(final Station station, final Station station2) {
        final Intent intent = new Intent(this.getActivity(), SearchResultActivity.class);
        intent.putExtra("from_stn_id", station);
        intent.putExtra("to_stn_id", station2);
        this.startActivity(intent);
    }
}
