/*
 * Shows a form for adding or editing an account, chosen by the launching Intent's extras. An "id"
 * extra loads that account's username, network, remember_password and password from
 * AccountProvider for editing; a "network" extra fixes the network for a new account; with
 * neither, the user picks a network from a spinner. The network lives either in mNetwork or in the
 * spinner, and getSelectedNetworkName reads whichever is set, so the login prompt and the AIM
 * links follow it. Add or Save sends the form to the content resolver as an insert or an update on
 * mAccountUri, may follow it with a connect request, then finishes.
 */
package com.zenridex.accounts;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenridex.GenericNameIconSpinnerAdapter;
import com.zenridex.R;
import com.zenridex.TextUtil;
import com.zenridex.service.Session;

/**
 * Add (or edit) a new account via the {@link AccountProvider}.
 */
public class AddOrEditAccountActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // By default this is null (add new account).  If there is an ID in
        // the passed in extras, this is for editing an existing account.
        mAccountUri = null;

        // Stays null for a new account; later code treats account != null as edit mode.
        Cursor account = null;
        String networkString = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When both extras are present, "id" wins and "network" is ignored.
            if (extras.containsKey("id")) {
                // The id of the account to edit is passed in via the
                // extras of the Intent used to launch this Activity.
                int id = extras.getInt("id");
                // Example: id 42 gives CONTENT_URI with "42" appended as a path segment.
                mAccountUri = Uri.withAppendedPath(
                        AccountProvider.CONTENT_URI, Integer.toString(id));
                // The projection order fixes the indices read below: 0 username, 1 network, 2
                // remember_password, 3 password.
                account = managedQuery(
                    mAccountUri,
                    new String[]{ "username",
                                  "network",
                                  "remember_password",
                                  "password" },
                    null, null, null);
                if (account == null) {
                    Log.e(getClass().getName(),
                          "Unknown account id " + id);
                    finish();
                    return;
                }
                // Anything but exactly one row, such as zero rows for an id that no longer exists,
                // ends the activity.
                if (account.getCount() != 1) {
                    Log.e(getClass().getName(),
                        "Expected 1 row for account id " + id
                      + " but received " + account.getCount());
                    finish();
                    return;
                }
                // Positions the cursor on its only row so the getString and getInt calls below can
                // read it.
                account.moveToFirst();
            } else if (extras.containsKey("network")) {
                // TODO: validate network?
                networkString = extras.getString("network");
            }
        }

        // The title depends on whether this adds a new account or edits an
        // existing one.
        setTitle(getString(R.string.app_name)
                 + " - " + 
                 (account != null ? getString(R.string.Edit_Account) : 
                  				    getString(R.string.Add_Account)));

        // Must come before any findViewById call, or the lookups find nothing.
        setContentView(R.layout.addoreditaccount);

        // If there is no network string or account to edit, we allow the user
        // to select a network from a spinner.  If there is a network we will
        // not give the user the option to select the network as it makes no
        // sense to select a new network in an "edit existing account" scenario,
        // and is unnecessary when creating a new account from an already
        // signed in network.
        if (account != null || networkString != null) {
            // We already have a network, don't change it -- it's just for
            // display to the user.
            mNetwork = Network.getNetwork(account != null ?
                account.getString(1) /* network */ : networkString);

            // TODO: Convert this EditText into a TextView?
            EditText networkDisabled =
                (EditText)findViewById(R.id.addoreditaccount_network_disabled);
            // The layout holds both the fixed-network field and the spinner; only one is made
            // visible.
            networkDisabled.setVisibility(View.VISIBLE);
            // Builds the network's icon as a span, followed by its display name.
            SpannableStringBuilder dsb = TextUtil.getDrawableAsSpannable(
                    this, mNetwork.iconId);
            dsb.append(" ");
            dsb.append(getString(mNetwork.alias));
            networkDisabled.setText(dsb);
        } else {
            // Use a Spinner based on a GenericNameIconSpinnerAdapter, built
            // from the networks we know.
            mNetworkView =
                (Spinner)findViewById(R.id.addoreditaccount_network_spinner);
            // Only on this path is mNetworkView set; mNetwork stays null, which is how
            // getSelectedNetworkName knows to read the spinner.
            mNetworkView.setVisibility(View.VISIBLE);
            GenericNameIconSpinnerAdapter adapter =
                new GenericNameIconSpinnerAdapter(this);
            // For each network we know about add a row to the Spinner dropdown.
            for (Network n : Network.getNetworks()) {
                // MEEBOME is never offered, and ZENRIDEX only when there is
                // no zenridex account yet.
                if (n.name.equals("meebome"))
                    continue;
                // The zenridex network is offered only while no zenridex account exists yet.
                if (account == null && n.name.equals("zenridex") &&
                    AccountProvider.hasZenridexAccount(this)) continue;
                // The network name is the entry's key, and getSelectedNetworkName reads the
                // selected item back as that name.
                adapter.add(n.name,
                            getString(n.alias) /* display name */,
                            n.iconId);
            }
            mNetworkView.setAdapter(adapter);
            // Keeps the login prompt and the AIM links in step with whatever network the user
            // picks.
            mNetworkView.setOnItemSelectedListener(
                    new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                            setLoginPromptTextBasedOnProtocol();
                            showOrHideAimLinksBasedOnProtocol();
                        }             
    
                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });
        }
        // Called directly for the initial state, since the fixed-network path has no listener to
        // trigger it.
        setLoginPromptTextBasedOnProtocol();

        showOrHideAimLinksBasedOnProtocol();


        mUsernameView = (TextView)findViewById(
                                    R.id.addoreditaccount_username);
        // Appended to the filters already set on the view, so tabs are stripped from typed or
        // pasted input.
        addLoginInfoInputFilter(mUsernameView);
        if(account != null) {
            mUsernameView.setText(account.getString(0));
            // The username is set before the text watcher is added, so the watcher does not fire
            // for it; the update in addButtonClicked never sends a username, so it stays
            // unchanged.
            mUsernameView.setEnabled(false);
        }
        mUsernameView.addTextChangedListener(new LoginInfoTextWatcher());

        mPasswordView = (TextView)findViewById(R.id.addoreditaccount_password);
        addLoginInfoInputFilter(mPasswordView);
        if(account != null) {
            mPasswordView.setText(account.getString(3));
        }
        // Focusing the password field selects it all, so retyping replaces the old value.
        mPasswordView.setSelectAllOnFocus(true);

        mRememberPasswordCheckbox =
            (CheckBox)findViewById(R.id.remember_password_check_box);
        if (account != null) {
            int rememberPassword = account.getInt(2);
            mRememberPasswordCheckbox.setChecked(rememberPassword == 1);
        } else {
            // New accounts default to remembering the password.
            mRememberPasswordCheckbox.setChecked(true);
        }
    
        TextView aimExpressionsTextView =
            (TextView)findViewById(R.id.addoreditaccount_aim_expressions);
        TextView aimMobileSettingsTextView =
            (TextView)findViewById(R.id.addoreditaccount_aim_mobile_settings);
        // LinkMovementMethod makes the links in these texts clickable.
        aimExpressionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aimMobileSettingsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button cancelButton =
            (Button)findViewById(R.id.addoreditaccount_cancel_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        mAddOrSaveButton =
                (Button)findViewById(R.id.addoreditaccount_addorsave_button);
        if (account != null) {
            mAddOrSaveButton.setText(R.string.Save);
        } else {
            mAddOrSaveButton.setText(R.string.Add);
        }
        mAddOrSaveButton.setOnClickListener(new Button.OnClickListener() {
               @Override
               public void onClick(View v) {
                   addButtonClicked();
               }
        });

        if (account != null) {
            // The watcher was attached after the username was filled in, so the Save button's
            // enabled state for edit mode is set here instead.
            if (mUsernameView.getText().length() > 0)
                mAddOrSaveButton.setEnabled(true);
            // Close the Cursor; the values have already been read. It is taken from the
            // activity's care first, which would otherwise requery it on a restart.
            stopManagingCursor(account);
            account.close();
        }
    }

    private void setLoginPromptTextBasedOnProtocol() {
        String networkName = getSelectedNetworkName();
        Network network = Network.getNetwork(networkName);
        TextView usernamePrompt =
            (TextView)findViewById(R.id.addoreditaccount_username_prompt);
        // Networks whose users log in with an email address get the email prompt; all others get
        // the login prompt.
        usernamePrompt.setText(network.usernameIsEmail
                               ? R.string.email
                               : R.string.login);
    }

    private void showOrHideAimLinksBasedOnProtocol() {
        View aimExpressionsTextView =
            findViewById(R.id.addoreditaccount_aim_expressions);
        View aimMobileSettingsTextView =
            findViewById(R.id.addoreditaccount_aim_mobile_settings);
        // The links are shown only for the "aim" network and hidden for all others.
        int visibility = getSelectedNetworkName().equals("aim")
                         ? View.VISIBLE : View.GONE;
        aimExpressionsTextView.setVisibility(visibility);
        aimMobileSettingsTextView.setVisibility(visibility);
    }

    private static class LoginInfoInputFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart,
                                                       int dend) {
            // Example: pasting "a\tb" inserts "ab"; input without tabs is returned unchanged and
            // accepted.
            if(source.toString().contains("\t")) // Discard tabs
                return source.toString().replace("\t", "");
            return source;
        }
    }

    private static void addLoginInfoInputFilter(TextView t) {
        // Have to add the filter in a roundabout way because
        // setFilters() overrides the current filters entirely.
        InputFilter[] currentfilters = t.getFilters();
        // Copies the existing filters, such as any set by the layout, into a longer array so the
        // new one is added rather than replacing them.
        InputFilter[] newFilters = new InputFilter[currentfilters.length + 1];
        System.arraycopy(currentfilters, 0, newFilters,
                                0, currentfilters.length);
        newFilters[currentfilters.length] = new LoginInfoInputFilter();
        t.setFilters(newFilters);
    }

    private class LoginInfoTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start,
                                   int count, int after) {}
        public void onTextChanged(CharSequence s, int start,
                                    int before, int count) {
            // Add or Save is enabled exactly while the username is non-empty.
            mAddOrSaveButton.setEnabled(mUsernameView.getText().length()>0);
        }
    }

    private String getSelectedNetworkName() {
        // Exactly one source of the network is set: mNetwork when it is fixed, otherwise the
        // spinner's selection.
        return mNetwork != null
            ? mNetwork.name : (String)mNetworkView.getSelectedItem();
    }

    private void addButtonClicked() {
        // User hit the "Add" button in the "add account" view after filling
        // in information like username, password, etc.
        boolean rememberPassword = mRememberPasswordCheckbox.isChecked();
        // Create a new account and add it to AccountProvider.
        ContentValues values = new ContentValues();
        // The checkbox is stored as 1 or 0, matching the remember_password values read back in
        // onCreate.
        values.put("remember_password",
                   rememberPassword ? 1 : 0);
        // The password is sent in both the add and the edit case, whatever the checkbox says.
        values.put("password", mPasswordView.getText().toString());
        if (mAccountUri == null) {
            // "Add new account" scenario.
            values.put("username",
                       mUsernameView.getText().toString());
            values.put("network",
                       getSelectedNetworkName());
            // Accounts created here always have meebochild set to false.
            values.put("meebochild",
                       /* set children as FALSE */
                       Boolean.valueOf(false));
            // insert returns the new account's URI, which is kept so the connect request below
            // targets the new row.
            mAccountUri = getContentResolver().insert(
                    AccountProvider.CONTENT_URI, values);
        } else {
            getContentResolver().update(mAccountUri, values, null, null /* where args */);
        }
        Session s = Session.getInstance();
        // A missing Session skips the connect request; the activity still finishes.
        if (s != null && s.getState() == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("change_state", "connect");
            getContentResolver().update(mAccountUri, contentValues, null /* where */, null /* where args */);    
          }
        finish();
    }

    // Instance variables.

    private Button mAddOrSaveButton;
    /**
     * Username input; its length drives whether Add or Save is enabled.
     */
    private TextView mUsernameView;
    private TextView mPasswordView;
    private CheckBox mRememberPasswordCheckbox;
    /**
     * Set only when the network is fixed by an id or a network extra.
     */
    private Network mNetwork;
    /**
     * Set only when the user picks the network; otherwise it stays null.
     */
    private Spinner mNetworkView;
    /**
     * Null means add mode until insert stores the new account's URI.
     */
    private Uri mAccountUri;
}
