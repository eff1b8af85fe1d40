/*
 * About screen with three tappable rows, all routed to the fragment's own onClick. Terms shows an
 * alert with the tnc_text string, mail opens a mailto URI with a preset subject, and website opens
 * a web URL in whatever app handles it.
 */
package com.alverio.metro.timings.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alverio.metro.timings.R;

public final class AboutFragment extends Fragment implements View.OnClickListener
{
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout root's own layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_about, null);

        View tv;

        tv = view.findViewById(R.id.tv_tnc);
        tv.setOnClickListener(this);

        tv = view.findViewById(R.id.tv_mail);
        tv.setOnClickListener(this);

        tv = view.findViewById(R.id.tv_visit_website);
        tv.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onClick(View view)
    {
        // Clicks from views other than these three ids fall through every case and do nothing.
        switch(view.getId())
        {
            case R.id.tv_tnc:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Terms & Conditions");
                builder.setMessage(getResources().getString(R.string.tnc_text));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;

            case R.id.tv_mail:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The subject travels as a query parameter of the mailto URI, leaving it to the
                // mail app to fill in the subject field.
                intent.setData(Uri.parse("mailto:feedback@transit-app.example?subject=Suggestion for Hyderabad " +
                        "Metro App"));
                startActivity(intent);
                break;

            case R.id.tv_visit_website:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.transit-app.example/")));
                break;
        }
    }
}
