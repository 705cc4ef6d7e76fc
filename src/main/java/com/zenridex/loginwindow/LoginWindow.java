/*
 * Runs the sign-on screen, or forwards straight to the Buddylist activity when an account is
 * already connected or connecting and the intent carries no extras. When the form is shown, it
 * restores the last username, password and protocol from shared preferences and keeps the sign-on
 * button enabled only while both text fields are non-empty. Pressing it saves the three values,
 * opens Buddylist, starts the Session service with them and finishes. An UpdateChecker built at
 * the end of onCreate calls back into mustUpgrade and gotChangeLog, and both show dialogs that
 * onCreateDialog builds.
 */
package com.zenridex.loginwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenridex.Account;
import com.zenridex.GenericNameIconSpinnerAdapter;
import com.zenridex.R;
import com.zenridex.buddylist.Buddylist;
import com.zenridex.preferences.Preferences;
import com.zenridex.service.Session;

public class LoginWindow extends Activity {
    /**
     * Once mustUpgrade sets this to false, nothing in this class sets it back, so neither onCreate
     * nor the text watcher can re-enable the sign-on button.
     */
    private boolean mAllowLogin = true;
    private Spinner mProtocolView;
    private TextView mUsernameView;
    private TextView mPasswordView;
    private Button mSignOnButton;
    /**
     * Written by gotChangeLog and read by onCreateDialog, so it must be set before the changelog
     * dialog is first created.
     */
    private String[] mChanges;

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog.
     */
    private static final int DIALOG_MUST_UPGRADE = 2;
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_SHOW_CHANGELOG = 3;

    /**
     * Menu item ids, offset from Menu.FIRST and matched in onMenuItemSelected.
     */
    private static final int MENU_ABOUT = Menu.FIRST;
    private static final int MENU_BUDDYLIST = Menu.FIRST+1;
    private static final int MENU_SETTINGS = Menu.FIRST+2;

    /*
     * Make sure you can't enter a tab character in the user or password input
     */
    private static class LoginInfoInputFilter implements InputFilter {
        /**
         * Returning source unchanged keeps the edit as typed. When it contains a tab, the tab-free
         * string replaces the whole inserted range, so a pasted "user\tname" becomes "username".
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(source.toString().contains("\t"))
                return source.toString().replace("\t", "");
            return source;
        }
    }

    /**
     * Appends to the view's current filters instead of replacing them, so any filters already on
     * the view keep working and this one runs last.
     */
    private static void addLoginInfoInputFilter(TextView view) {
        InputFilter[] oldFilters = view.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length+1];

        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = new LoginInfoInputFilter();

        view.setFilters(newFilters);
    }
    
    /**
     * Stores the entries first because onCreateDialog reads mChanges when it builds the changelog
     * list.
     */
    public void gotChangeLog(String[] changes) {
        mChanges = changes;
        showDialog(DIALOG_SHOW_CHANGELOG);
    }
    
    /**
     * Clearing mAllowLogin as well as disabling the button stops LoginInfoTextWatcher from
     * enabling it again on the next keystroke. mSignOnButton must already be assigned, which holds
     * because onCreate creates the UpdateChecker after the button lookup.
     */
    public void mustUpgrade() {
        mAllowLogin = false;
        mSignOnButton.setEnabled(false);
        showDialog(DIALOG_MUST_UPGRADE);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // && binds tighter than ||, so the form is shown either when nothing is connected or
        // connecting, or whenever the intent has any extras.
        if(Account.getNumberConnected() <= 0 && Account.getNumberConnecting() <= 0 || (getIntent().getExtras() != null)) {

            // The platform requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.login);

            // Setup background
            Resources res = getResources();
            int[] colors = new int[] {res.getColor(R.color.darkblue), res.getColor(R.color.lightblue)};
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // With useLevel on, a linear gradient is drawn in proportion to the level out of the
            // 10000 maximum. At 7000 the fade from dark to light blue ends 70% of the way down.
            background.setUseLevel(true);
            background.setLevel(7000);

            View view = findViewById(R.id.login);
            view.setBackgroundDrawable(background);

            // Setup image
            View logoLayout = findViewById(R.id.login_logolayout);
            // Only ROTATION_90 gets the landscape artwork and the full display height minus 25 px.
            // Other rotations get 90% of that, for example a height of 480 gives (int)(0.9*455) =
            // 409.
            if(getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) {
                logoLayout.setBackgroundResource(R.drawable.background_landscape);
                logoLayout.setMinimumHeight(getWindowManager().getDefaultDisplay().getHeight()-25);
            }
            else {
                logoLayout.setMinimumHeight((int)(0.9*(getWindowManager().getDefaultDisplay().getHeight()-25)));
            }

            // Mode 0 is private. The sign-on handler and UpdateChecker use the same preferences
            // file.
            final SharedPreferences settings = getSharedPreferences("com.zenridex_preferences", 0);

            // Set last used username, if any
            mUsernameView = (TextView) findViewById(R.id.login_username);
            // On first launch the default "" leaves the field empty, so the button is not enabled
            // below.
            mUsernameView.setText(settings.getString("loginwindow_username", ""));
            addLoginInfoInputFilter(mUsernameView);
            // Each watcher checks both fields, so an edit in either one re-evaluates the button.
            mUsernameView.addTextChangedListener(new LoginInfoTextWatcher());

            // Set last used password, if any
            mPasswordView = (TextView) findViewById(R.id.login_password);
            mPasswordView.setText(settings.getString("loginwindow_password", ""));
            addLoginInfoInputFilter(mPasswordView);
            mPasswordView.addTextChangedListener(new LoginInfoTextWatcher());

            // The restored password is selected on focus, so typing replaces it.
            mPasswordView.setSelectAllOnFocus(true);

            // Set up the chats adapter
            GenericNameIconSpinnerAdapter adapter = new GenericNameIconSpinnerAdapter(this);
            adapter.add("aim", "AIM", R.drawable.protocols_aimbig);
            adapter.add("gtalk", "Google Talk", R.drawable.protocols_gtalkbig);
            adapter.add("icq", "ICQ", R.drawable.protocols_icqbig);
            adapter.add("jabber", "Jabber", R.drawable.protocols_jabberbig);
            adapter.add("zenridex", "Zenridex", R.drawable.icon);
            adapter.add("msn", "MSN", R.drawable.protocols_msnbig);
            adapter.add("myspace", "MySpace", R.drawable.protocols_myspacebig);
            adapter.add("yahoo", "Yahoo", R.drawable.protocols_yahoobig);

            mProtocolView = (Spinner) findViewById(R.id.login_protocol);
            mProtocolView.setAdapter(adapter);

            // Set last used chat, if any
            int itemid = adapter.getItemId(settings.getString("loginwindow_protocol", ""));
            if(itemid >= 0)
                mProtocolView.setSelection(itemid);

            mSignOnButton = (Button) findViewById(R.id.login_signon_button);
            mSignOnButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {                    
                        CharSequence username = mUsernameView.getText();
                        CharSequence password = mPasswordView.getText();
                        // This string is saved under loginwindow_protocol and sent as PROTOCOL,
                        // and it is what getItemId has to match on the next launch.
                        String protocol = (String) mProtocolView.getSelectedItem();

                        // Store username, protocol and password for persistence
                        SharedPreferences settings = getSharedPreferences("com.zenridex_preferences", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("loginwindow_username", username.toString());
                        editor.putString("loginwindow_protocol", protocol);
                        editor.putString("loginwindow_password", password.toString());
                        // commit writes synchronously, so the values are stored before this
                        // activity finishes.
                        editor.commit();


                        // Then start the buddylist
                        Intent buddylistIntent = new Intent(LoginWindow.this, Buddylist.class);
                        startActivity(buddylistIntent);

                        // Then start the intent, passing credentials
                        Intent intent = new Intent(LoginWindow.this, Session.class);
                        // The Session service receives the credentials through these three string
                        // extras.
                        intent.putExtra("USERNAME", username.toString());
                        intent.putExtra("PASSWORD", password.toString());
                        intent.putExtra("PROTOCOL", protocol);
                 
                        // and start
                        startService(intent);

                        // finish activity
                        finish();
                    }
            });

            // Determine whether the sign on button should be initially enabled
            if((mPasswordView.getText().length() > 0) && (mUsernameView.getText().length() > 0) && (mAllowLogin))
                mSignOnButton.setEnabled(true);
            
            // Check for upgrades
            new UpdateChecker(this);
        } else {
            // If any connections are open, start Buddylist right away.
            Intent buddylistIntent = new Intent(LoginWindow.this, Buddylist.class);
            startActivity(buddylistIntent);
            finish();
        }
    }

    private class LoginInfoTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        /**
         * Acts only on transitions. An enabled button is disabled when either field becomes empty,
         * and a disabled one is enabled when both are non-empty and login is allowed. For example,
         * clearing the username disables it, and typing one character back enables it again.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mSignOnButton.isEnabled()) {
                if((mUsernameView.getText().length() == 0) || (mPasswordView.getText().length() == 0)) {
                    mSignOnButton.setEnabled(false);
                }
            }
            else {
                if((mPasswordView.getText().length() > 0) && (mUsernameView.getText().length() > 0) && (mAllowLogin)) {
                    mSignOnButton.setEnabled(true);
                }
            }
        }
    }
    
    /**
     * showDialog caches each dialog by id, so this runs once per id for an activity instance, and
     * the changelog list keeps the mChanges it had at that time.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;
        switch(id) {
            case DIALOG_ABOUT:
                builder.setTitle(R.string.About);
                builder.setMessage(R.string.about_text);
                builder.setPositiveButton(R.string.OK, null);
                dialog = builder.create();
                break;
            case DIALOG_MUST_UPGRADE:
                builder.setTitle(R.string.must_upgrade_title);
                builder.setMessage(R.string.must_upgrade_text);
                // Back cannot dismiss this dialog. Both buttons finish the activity, so sign-on is
                // impossible from here.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }                    
                });
                builder.setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // ActivityNotFoundException is raised when no installed app
                                // handles this URI. It is logged, and the activity still finishes.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zenridex")));
                            } catch (ActivityNotFoundException e) {
                                Log.e("zenridex login", "Couldn't view market://search?q=pname:com.zenridex");
                            }
                            finish();
                        } 
                    });
                dialog = builder.create();
                break;
            
            case DIALOG_SHOW_CHANGELOG:
                builder.setTitle(R.string.Whats_New);
                ListAdapter adapter = new ArrayAdapter<CharSequence>(this, R.layout.generic_textview, mChanges);
                // A null listener means tapping a changelog entry does nothing.
                builder.setAdapter(adapter, null);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // version_last_used is recorded only when OK is pressed.
                                // UpdateChecker then sees mLastUsed equal to mMine and stops
                                // requesting the changelog. If the dialog is dismissed any other
                                // way, the same changes are offered again later.
                                int myVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                SharedPreferences.Editor settings = getSharedPreferences("com.zenridex_preferences", 0).edit();
                                settings.putInt("version_last_used", myVersion);
                                settings.commit();
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("zenridex login", "Couldn't get my version from the package manager", e);
                            }
                        }
                    });
                dialog = builder.create();
                break;
           
            default:
                // Unknown ids fall back to the superclass, which returns null.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.About).setIcon(android.R.drawable.ic_menu_info_details); 
        // The Buddy list entry is added only while an account is connected or connecting, as
        // judged when the menu is built.
        if(Account.getNumberConnected() > 0 || Account.getNumberConnecting() > 0) {
            menu.add(Menu.NONE, MENU_BUDDYLIST, Menu.NONE, R.string.Buddy_list).setIcon(android.R.drawable.ic_menu_agenda); 
        }
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.Settings).setIcon(android.R.drawable.ic_menu_preferences); 
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuitem) {
        switch (menuitem.getItemId()) {
        case MENU_ABOUT:
            showDialog(DIALOG_ABOUT);
            return true;
        case MENU_BUDDYLIST:
            Intent buddylistIntent = new Intent(LoginWindow.this, Buddylist.class);
            // Opening the buddy list finishes this screen. Settings does not, so leaving
            // Preferences returns here.
            startActivity(buddylistIntent);
            finish();
            return true;
        case MENU_SETTINGS:
            Intent settingsIntent = new Intent(LoginWindow.this, Preferences.class);
            startActivity(settingsIntent);
            return true;
        }
        // Items not handled above go to the superclass.
        return super.onMenuItemSelected(featureId, menuitem);
    }   
}
