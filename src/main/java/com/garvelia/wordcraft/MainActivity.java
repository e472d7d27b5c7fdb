/*
 * Builds the home screen, whose corner buttons depend on login state. The test and learn buttons
 * are set up for everyone. The four corner views button_1 to button_4 then take one of two roles:
 * profile, history, logout and configuration when isLoggedIn returns true, or help, sign up, log
 * in and forgot password otherwise. Each setter gives its button a font, label and top icon, and
 * routes clicks to a handler method this class inherits. In each onCreate only one role's four
 * fields are filled; the other role's fields stay null.
 */
package com.garvelia.wordcraft;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.elmargomez.typer.Typer;

public class MainActivity extends BasicActivity {
    private static final String TAG = "MainActivity";

    /**
     * The test and learn buttons are bound for every visitor, logged in or not.
     */
    private Button learnWordsButton;
    private Button takeTestButton;
    private Button profileButton;
    private Button historyButton;
    private Button logoutButton;
    private Button configurationButton;

    /**
     * Guest-role fields. They use the same four view ids as the user-role fields above and stay
     * null for a logged-in user.
     */
    private Button helpButton;
    private Button loginButton;
    private Button signupButton;
    private Button forgotPasswordButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set two common buttons to start testing or learning
        setCommonButtons();

        // Login state is read once here, so the corner buttons are not rebound if it changes while
        // this activity is alive.
        if (isLoggedIn()) {
            Log.i(TAG, "Logged-in user, setting the buttons");
            setButtonsForUser();
        }
        else {
            Log.i(TAG, "Guest user, setting the buttons");
            setButtonsForGuest();
        }
    }

    /**
     * Looks up the four corner views into the user-role fields, the same lookups that
     * setButtonsForUser makes itself.
     */
    private void getViews() {

        profileButton = (Button) findViewById(R.id.button_1);
        historyButton = (Button) findViewById(R.id.button_2);
        logoutButton = (Button) findViewById(R.id.button_3);
        configurationButton = (Button) findViewById(R.id.button_4);

    }

    // Set the Test button and the Learn button
    private void setCommonButtons() {

        takeTestButton = (Button) findViewById(R.id.take_test_btn);
        learnWordsButton = (Button) findViewById(R.id.learn_words_btn);


        setTestButton();
        setLearnButton();

    }

    // Set all four corner buttons for logged-in user
    private void setButtonsForUser() {
        // setButtonsForGuest uses these same four ids; which role they get depends only on the
        // branch in onCreate.
        profileButton = (Button) findViewById(R.id.button_1);
        historyButton = (Button) findViewById(R.id.button_2);
        logoutButton = (Button) findViewById(R.id.button_3);
        configurationButton = (Button) findViewById(R.id.button_4);


        setProfileButton();
        setHistoryButton();
        setLogoutButton();
        setConfigurationButton();

    }

    // Set all four corner buttons for guest user
    private void setButtonsForGuest() {
        // button_1 becomes help, button_2 sign up, button_3 log in and button_4 forgot password,
        // in the same slots a signed-in user sees as profile, history, logout and configuration.
        helpButton = (Button) findViewById(R.id.button_1);
        signupButton = (Button) findViewById(R.id.button_2);
        loginButton = (Button) findViewById(R.id.button_3);
        forgotPasswordButton = (Button) findViewById(R.id.button_4);


        setHelpButton();
        setSignupButton();
        setLoginButton();
        setForgotPasswordButton();
    }

    private void setTestButton() {
        // Only the font and the click handler are set here; unlike the corner buttons, the label
        // and icon come from the layout.
        takeTestButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));

        takeTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { takeTest(v); }
        });
    }

    private void setLearnButton() {
        learnWordsButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));

        learnWordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { learn(v); }
        });
    }

    private void setHelpButton() {
        helpButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        helpButton.setText(getString(R.string.help));
        // The arguments are the left, top, right and bottom drawable resource ids, where 0 means
        // none, so the icon sits above the text.
        helpButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.help,0,0);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { help(v); }
        });
    }

    private void setLoginButton() {
        loginButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        loginButton.setText(getString(R.string.log_in));
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.log_in,0,0);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { login(v); }
        });
    }

    private void setSignupButton() {
        signupButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        signupButton.setText(getString(R.string.sign_up));
        signupButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.sign_up,0,0);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { signup(v); }
        });
    }

    private void setProfileButton() {
        profileButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        profileButton.setText(getString(R.string.profile));
        profileButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.profile,0,0);

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile(v);
            }
        });
    }



    private void setHistoryButton() {
        historyButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        historyButton.setText(getString(R.string.history));
        historyButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.history,0,0);

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { viewHistory(v); }
        });
    }

    private void setLogoutButton() {
        logoutButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        logoutButton.setText(getString(R.string.log_out));
        // Pairs the log_out label with the sign_out drawable.
        logoutButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.sign_out,0,0);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { logout(v); }
        });
    }

    private void setConfigurationButton() {
        configurationButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        configurationButton.setText(getString(R.string.configuration));
        configurationButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.configuration,0,0);

        configurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goToConfiguration(v); }
        });
    }



    private void setForgotPasswordButton() {
        forgotPasswordButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        forgotPasswordButton.setText(getString(R.string.forgot_password));
        // Uses the sad drawable as the icon for the forgot-password action.
        forgotPasswordButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.sad,0,0);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { forgotPassword(v); }
        });
    }
}
