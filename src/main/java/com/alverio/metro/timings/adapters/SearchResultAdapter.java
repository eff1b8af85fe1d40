/*
 * Lists either StationDistance or Place items in the item_places layout, one row per item. The
 * mode is fixed in the constructor from the first item's type. Station rows get a trimmed layout,
 * an icon chosen from the station's lines in DatabaseHelper, and a distance in kilometres. Place
 * rows get a circular asset image, category, nearest metro and distance. Rows are reused through
 * PlaceViewHolder.
 */
package com.alverio.metro.timings.adapters;

import android.content.Context;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Place;
import com.alverio.metro.timings.models.StationDistance;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public final class SearchResultAdapter extends BaseAdapter {

    Context context;

    LayoutInflater inflater;

    /**
     * An untyped list. Every element must be of the type the mode expects, since getView casts
     * each one.
     */
    public ArrayList items;

    boolean isStationList;

    int paddingPx;

    public SearchResultAdapter(final Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        // An empty list at construction selects place mode.
        if (items.size() > 0) {
            if (items.get(0) instanceof StationDistance) {
                isStationList = true;
            }
        }
    }

    /**
     * isStationList is not recomputed here, so a new list must hold the same element type as the
     * one given to the constructor.
     */
    public final void setItems(final ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(final int pos) {
        return items.get(pos);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup parent) {
        final Place place;
        final StationDistance stationDistance;

        // Only one of place and stationDistance is set, depending on the mode.
        if (isStationList) {
            stationDistance = (StationDistance) items.get(position);
            place = null;
        } else {
            place = (Place) items.get(position);
            stationDistance = null;
        }

        final PlaceViewHolder h;

        // Layout changes for station mode are made only when the row is first inflated. A reused
        // row keeps them, and the mode never changes for this adapter.
        if (view == null) {
            view = inflater.inflate(R.layout.item_places, null);
            h = new PlaceViewHolder();
            h.placeImage = (ImageView) view.findViewById(R.id.iv_place);
            h.stationIcon = (ImageView) view.findViewById(R.id.iv_stn);
            h.nameView = (TextView) view.findViewById(R.id.tv_place_name);
            h.categoryView = (TextView) view.findViewById(R.id.tv_category);
            h.nearestMetroView = (TextView) view.findViewById(R.id.tv_nearest_metro);
            h.distanceView = (TextView) view.findViewById(R.id.tv_distance);

            if (isStationList) {
                view.setPadding(0, 0, 0, 0);
                view.findViewById(R.id.relative_layout).setBackgroundResource(0);
                view.findViewById(R.id.relative_layout).setPadding(0, 0, 0, 0);

                final View linearLayout = view.findViewById(R.id.linear_layout);
                final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 10 dp converted to pixels. For example, at a density of 2.0 this gives 20 px.
                final int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                ((LinearLayout.LayoutParams) params).setMargins(marginPx, marginPx, marginPx, marginPx);
                linearLayout.setLayoutParams(params);

                h.stationIcon.setVisibility(View.VISIBLE);

                view.findViewById(R.id.nearest_metro_layout).setVisibility(View.GONE);
            }

            view.setTag(h);
        } else {
            h = (PlaceViewHolder) view.getTag();
        }

        if (isStationList) {
            // The line lookup runs on every bind.
            final ArrayList<String> stationLines = DatabaseHelper.getInstance(context).getLinesForStation(stationDistance.station.code);
            // Stations served by more than one line show the junction icon
            h.stationIcon.setImageResource(stationLines.size() > 1 ? R.drawable.ic_junction : CommonUtils.getTrainIcon(stationLines.get(0)));

            h.nameView.setText(stationDistance.station.name);

            // Rounds the distance to two decimals of a kilometre. For example, 1234 gives 1.234,
            // then 123.4 after multiplying by 100, rounds to 123, and shows "1.23 Kms".
            final String distance = Math.round(stationDistance.distance / 1000.0 * 100.0) / 100.0 + " Kms";
            h.distanceView.setText(distance);
        } else {
            // The image is loaded synchronously from the attractions assets using the place's
            // imageKey.
            final RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), ImageLoader.getInstance().loadImageSync("assets://attractions/" + place.imageKey + ".jpg"));
            bitmapDrawable.setCircular(true);
            h.placeImage.setImageDrawable(bitmapDrawable);

            h.nameView.setText(place.name);
            h.categoryView.setText(place.category);
            h.nearestMetroView.setText(place.nearestMetro);

            final String distance = Math.round(place.distance / 1000.0 * 100.0) / 100.0 + " Kms";
            h.distanceView.setText(distance);
        }
        return view;
    }

    /**
     * Holds the views of one row, stored in its tag, so reuse skips the findViewById lookups.
     */
    final class PlaceViewHolder {

        ImageView placeImage, stationIcon;

        TextView nameView, categoryView, nearestMetroView, distanceView;
    }
}
