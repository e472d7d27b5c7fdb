/*
 * Shows the account screen: it reads the email and the account type from shared preferences and
 * offers two links that open UserActivity with an ITEM_ID extra. A non-empty "MESSAGE" argument is
 * shown when the view is created, and the password link is clickable only for non-Facebook
 * accounts.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;

public class ProfileFragment extends BaseFragment {
    private static final String TAG = "ProfileFragment";
    private TextView mEmail;
    private TextView mEmailLabel;
    private TextView mChangePasswordLink;
    private TextView mChangeLevelLink;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        // Setting an empty Bundle means getArguments() in onCreateView is never null for instances
        // made here; a missing or empty MESSAGE shows nothing.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public ProfileFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        setHelp(view);
        setMessage(view);
        mEmail = (TextView) view.findViewById(R.id.email);
        mEmail.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
        // If the PREF_EMAIL key is missing, the email view shows an empty string.
        mEmail.setText(sharedPreferences.getString("PREF_EMAIL", ""));

        mEmailLabel = (TextView) view.findViewById(R.id.email_label);
        mEmailLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        mChangePasswordLink = (TextView) view.findViewById(R.id.change_password_link);
        mChangePasswordLink.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        mChangeLevelLink = (TextView) view.findViewById(R.id.change_level_link);
        mChangeLevelLink.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        // getArguments() is used without a null check, so the fragment relies on arguments having
        // been set, as newInstance does.
        String message = getArguments().getString("MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
        }

        // The default is true, so when the preference was never written the account is treated as
        // a Facebook account and no password link is offered.
        boolean isFacebookAccount = sharedPreferences.getBoolean("IS_FACEBOOK_ACCOUNT", true);
        if (isFacebookAccount) {
            // For Facebook accounts the link text becomes a notice, with no underline and no click
            // listener.
            mChangePasswordLink.setText(R.string.logged_in_with_facebook);
        } else {
            // OR-ing the flag keeps the existing paint flags and only adds the underline.
            mChangePasswordLink.setPaintFlags(mChangePasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mChangePasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserActivity.class);
                    // The password link sends ITEM_ID 42, while the level link below sends 43.
                    intent.putExtra("ITEM_ID", 42);
                    startActivity(intent);
                }
            });
        }

        mChangeLevelLink.setPaintFlags(mChangeLevelLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Unlike the password link, the level link is active for every account type.
        mChangeLevelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserActivity.class);
                intent.putExtra("ITEM_ID", 43);
                startActivity(intent);
            }
        });

        return view;
    }
}
