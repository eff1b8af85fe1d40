/*
 * Shows one invite button that shares a plain-text message and subject through the system's
 * ACTION_SEND handling.
 */
package com.alverio.metro.timings.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alverio.metro.timings.R;

/**
 * A simple {@link Fragment} subclass.
 */
public final class ShareAppFragment extends Fragment {

    View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The link ends with the app's own package name, read from the host activity when the
            // button is clicked, so the message follows whichever package is installed.
            String message = "Hey, Hyderabad Metro app is very helpful, " +
                    "install it using the link: https://play.google.com/store/apps/details?id=" +
                    getActivity().getPackageName();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Hyderabad Metro App");
            sendIntent.setType("text/plain");
            // Without a chooser, the system decides where the text/plain send goes and shows its
            // own picker when several apps can handle it.
            startActivity(sendIntent);
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_app, null);
        view.findViewById(R.id.btn_invite_friends).setOnClickListener(inviteListener);
        return view;
    }

}
