/*
 * Shows one Place passed in the launching intent: its name in the toolbar, a circular image loaded
 * from assets, its info text, and three label-and-value lines for nearest metro, distance and
 * address built as HTML.
 */
package com.alverio.metro.timings.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Place;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaceDetailActivity extends ReferralActivity {

    Place place;

    ImageView placeImage;

    TextView nameView, infoView, nearestMetroView, distanceView, addressView;

    @Override
    protected void onCreate(final Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_place_detail);

        // The intent must carry a Place under "place". Its fields are read below with no null
        // check.
        place = (Place) getIntent().getSerializableExtra("place");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(place.name);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        placeImage = (ImageView) findViewById(R.id.iv_place);
        nameView = (TextView) findViewById(R.id.tv_place_name);
        infoView = (TextView) findViewById(R.id.tv_place_info);
        nearestMetroView = (TextView) findViewById(R.id.tv_nearest_metro);
        distanceView = (TextView) findViewById(R.id.tv_distance_nearest_metro);
        addressView = (TextView) findViewById(R.id.tv_address);

        final RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), ImageLoader.getInstance().loadImageSync("assets://attractions/" + place.imageKey + ".jpg"));
        bitmapDrawable.setCircular(true);
        placeImage.setImageDrawable(bitmapDrawable);

        nameView.setText(place.name);
        infoView.setText(place.info);

        // parseColor returns an ARGB int. It is inserted into the font tag below as a signed
        // decimal number.
        final int textColor = Color.parseColor("#ff63696b");

        // Each line is a bold label followed by the value in textColor. distanceKm has " Km"
        // appended.
        nearestMetroView.setText(Html.fromHtml("<b><font color=-16777216>Nearest Metro Station : </front></b><font color=" + textColor + ">"
                + place.nearestMetro + "</font>"));
        distanceView.setText(Html.fromHtml("<b><font color=-16777216>Distance from Nearest Metro : </front></b><font color=" + textColor + ">"
                + place.distanceKm + " Km</font>"));
        addressView.setText(Html.fromHtml("<b><font color=-16777216>Address : </front></b><font color=" + textColor + ">"
                + place.address + "</font>"));
    }
}
