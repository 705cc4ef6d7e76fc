/*
 * Drives AccountsActivity and the screens it opens as a user would: the terms prompt and the
 * version check against the stub, adding, editing and removing accounts, the options menu and the
 * settings screen. Each test starts from Host.reset, then changes the shared preferences to pick
 * the case it needs, such as clearing them, setting version_last_used or version_oldest_working,
 * or setting the last check time to 0. Dialogs are read from the latest AlertDialog, and actions
 * that finish on the main looper are awaited with idleUntil.
 */
package com.zenridex.accounts;

import static com.zenridex.Host.context;
import static com.zenridex.Host.contextItem;
import static com.zenridex.Host.idleUntil;
import static com.zenridex.Host.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.view.Menu;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenridex.Host;
import com.zenridex.R;
import com.zenridex.preferences.Preferences;
import com.zenridex.service.StartSessionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The same preferences file Host.reset writes and the settings screen saves to.
        mPrefs = context().getSharedPreferences("com.zenridex_preferences", 0);
    }

    private static AccountsActivity launch() {
        // setup() takes the activity through create, start and resume, so any dialog it opens at
        // start is already showing.
        return Robolectric.buildActivity(AccountsActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // Null until some AlertDialog has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText() {
        // Used for dialogs whose text sits in this view of their own layout rather than in the
        // dialog message.
        return ((TextView) dialog().findViewById(R.id.findable_alert_dialog_text)).getText().toString();
    }

    @Test
    public void firstRunShowsTheTermsUntilAcceptedThenChecksTheVersion() throws Exception {
        // Clearing the file also drops the terms acceptance Host.reset stored, so this launch is a
        // first run.
        mPrefs.edit().clear().commit();
        launch();
        assertEquals(context().getString(R.string.must_accept_terms_text), dialogText());
        // The prompt cannot be dismissed with back; only its buttons close it.
        assertFalse(shadowOf(dialog()).isCancelable());
        // No version request is made while the terms are still unaccepted.
        assertFalse(Host.requested("android_versions.json"));

        Host.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting stores a timestamp, which any later launch sees as accepted terms.
        assertTrue(mPrefs.getLong("timestamp_when_terms_accepted", 0) > 0);

        // the next start asks the server for the versions; the first run records this one silently
        // once an app takes market: links (otherwise the server's newer version is offered)
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zenridex"));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        launch();
        // Waits for the version check to finish, which ends with version_last_used stored as 31.
        idleUntil(() -> mPrefs.getInt("version_last_used", -1) == 31);
        assertTrue(Host.requested("android_versions.json"));
        // The oldest working version, 20, comes from the stub's answer and is stored for later
        // launches.
        assertEquals(20, mPrefs.getInt("version_oldest_working", 0));
    }

    @Test
    public void aNewerVersionIsOfferedWhenNoMarketAppTakesIt() throws Exception {
        // A last check time of 0 makes this launch ask the server, unlike the time of now
        // Host.reset stores.
        mPrefs.edit().putLong("version_lastcheckedtime", 0).commit();
        launch();
        idleUntil(() -> Host.requested("android_versions.json") && dialog() != null && dialog().isShowing());
        assertEquals(context().getString(R.string.upgrade_available_text),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void whatsNewListsTheChangesSinceTheLastVersionUsed() throws Exception {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zenridex"));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        // With 29 stored as last used, the changes made after it are listed on this launch.
        mPrefs.edit().putInt("version_last_used", 29).commit();
        launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(context().getString(R.string.Whats_New), shadowOf(dialog()).getTitle().toString());
        ListView changes = dialog().getListView();
        // Four entries are listed between 29 and 31; the first and last are checked by their text.
        assertEquals(4, changes.getAdapter().getCount());
        assertEquals("Buddy icons in the buddy list", changes.getAdapter().getItem(0));
        assertEquals("Open a chat from an IM link", changes.getAdapter().getItem(3));

        Host.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Pressing OK records 31 as the last version used, so the list is not shown again.
        idleUntil(() -> mPrefs.getInt("version_last_used", 0) == 31);
    }

    @Test
    public void aVersionBelowTheOldestWorkingMustUpgrade() throws Exception {
        // 32 is above the app's own version, so this launch must demand an upgrade.
        mPrefs.edit().putInt("version_oldest_working", 32).commit();
        AccountsActivity activity = launch();
        assertEquals(context().getString(R.string.must_upgrade_text), shadowOf(dialog()).getMessage().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        Host.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button closes the app by finishing the activity.
        assertTrue(activity.isFinishing());
        // The forced upgrade is shown before any version request is made.
        assertFalse(Host.requested("android_versions.json"));
    }

    @Test
    public void addAnAccount() throws Exception {
        AccountsActivity accounts = launch();
        ((Button) accounts.findViewById(R.id.accounts_add_button)).performClick();
        // The add button's click queued this activity, which startedActivity builds and resumes.
        AddOrEditAccountActivity add = startedActivity(AddOrEditAccountActivity.class);

        Spinner networks = (Spinner) add.findViewById(R.id.addoreditaccount_network_spinner);
        int msn = -1, gtalk = -1;
        for (int i = 0; i < networks.getCount(); i++) {
            // meebome is never offered as a choice when adding an account.
            assertFalse("meebome".equals(networks.getItemAtPosition(i)));
            if ("msn".equals(networks.getItemAtPosition(i))) msn = i;
            if ("gtalk".equals(networks.getItemAtPosition(i))) gtalk = i;
        }
        TextView prompt = (TextView) add.findViewById(R.id.addoreditaccount_username_prompt);
        assertEquals("Login", prompt.getText().toString()); // aim comes first
        // the chosen network reads dark on the spinner's light grey
        int ink = ((TextView) ((android.view.ViewGroup) networks.getAdapter().getView(0, null, networks)).getChildAt(1))
                .getCurrentTextColor();
        // Luminance below 0.2 counts as dark; the colour in hex is the failure message.
        assertTrue(Integer.toHexString(ink), android.graphics.Color.luminance(ink) < 0.2f);
        // The aim-only expressions field shows while aim is selected and is gone once gtalk is
        // chosen.
        assertEquals(android.view.View.VISIBLE, add.findViewById(R.id.addoreditaccount_aim_expressions).getVisibility());
        networks.setSelection(msn);
        // The prompt changes only after the spinner's selection is delivered through the main
        // looper, hence the wait.
        idleUntil(() -> prompt.getText().toString().equals("E-mail"));
        networks.setSelection(gtalk);
        idleUntil(() -> prompt.getText().toString().equals("Login"));
        assertEquals(android.view.View.GONE, add.findViewById(R.id.addoreditaccount_aim_expressions).getVisibility());

        Button addButton = (Button) add.findViewById(R.id.addoreditaccount_addorsave_button);
        // The add button stays disabled until both username and password have text.
        assertFalse(addButton.isEnabled());
        ((TextView) add.findViewById(R.id.addoreditaccount_username)).setText("carol");
        ((TextView) add.findViewById(R.id.addoreditaccount_password)).setText("singer");
        assertTrue(addButton.isEnabled());
        addButton.performClick();
        assertTrue(add.isFinishing());

        // The gtalk account is found by its jabber name with a domain and resource appended, yet
        // its network is gtalk.
        Account carol = AccountProvider.getAccount(add, "carol@gmail.com/Zenridex", "jabber");
        assertEquals("gtalk", carol.network.name);
        ListView list = accounts.getListView();
        // The accounts list updates through the looper, so the test waits for its single row.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("carol@gmail.com/Zenridex", ((TextView) row.findViewById(R.id.accounts_row_name)).getText().toString());
        assertEquals("Offline", ((TextView) row.findViewById(R.id.accounts_row_info)).getText().toString());

        // the account is in the database: a provider started anew loads it
        Host.forgetAccounts();
        Robolectric.setupContentProvider(AccountProvider.class);
        Account loaded = AccountProvider.getAccount(add, "carol@gmail.com/Zenridex", "jabber");
        // The reloaded account keeps the password and remember_password 1, showing both were
        // written to the database.
        assertEquals("singer", loaded.password);
        assertEquals(1, loaded.rememberPassword);

        // zenridex is offered only while there is no zenridex account
        Host.addAccount("zenridex", "zed", "zenpass");
        ((Button) accounts.findViewById(R.id.accounts_add_button)).performClick();
        Spinner again = (Spinner) startedActivity(AddOrEditAccountActivity.class)
                .findViewById(R.id.addoreditaccount_network_spinner);
        // With a zenridex account present, the spinner has exactly one entry fewer.
        assertEquals(networks.getCount() - 1, again.getCount());
        for (int i = 0; i < again.getCount(); i++) assertFalse("zenridex".equals(again.getItemAtPosition(i)));
    }

    @Test
    public void theMenuOffersTheBuddyListOnlyWhileSignedOnAndTheAbout() throws Exception {
        AccountsActivity accounts = launch();
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(accounts);
        // The menu is built on a RoboMenu and prepared as the host would before showing it.
        accounts.onCreateOptionsMenu(menu);
        accounts.onPrepareOptionsMenu(menu);
        // With no account signed on, the buddy list item is hidden.
        assertFalse(menu.findItem(R.id.accounts_menuitem_buddylist).isVisible());
        shadowOf(accounts).clickMenuItem(R.id.accounts_menuitem_about);
        // The about title shows the version number 31.
        assertEquals("About Zenridex v31", shadowOf(dialog()).getTitle().toString());
        assertEquals(context().getString(R.string.about_text), dialogText());
    }

    @Test
    public void editAnAccount() throws Exception {
        Host.addAccount("aim", "alice", "wonderland");
        AccountsActivity accounts = launch();
        // Menu.FIRST with position 0 asks to edit the first account in the list.
        accounts.onContextItemSelected(contextItem(Menu.FIRST, new AdapterContextMenuInfo(null, 0, 0)));
        AddOrEditAccountActivity edit = startedActivity(AddOrEditAccountActivity.class);
        TextView username = (TextView) edit.findViewById(R.id.addoreditaccount_username);
        assertEquals("alice", username.getText().toString());
        // The username cannot be changed while editing an account.
        assertFalse(username.isEnabled());
        CheckBox remember = (CheckBox) edit.findViewById(R.id.remember_password_check_box);
        // The box is checked because addAccount stored remember_password 1 for an account with a
        // password.
        assertTrue(remember.isChecked());

        ((TextView) edit.findViewById(R.id.addoreditaccount_password)).setText("looking-glass");
        remember.setChecked(false);
        ((Button) edit.findViewById(R.id.addoreditaccount_addorsave_button)).performClick();

        Account alice = AccountProvider.getAccount(edit, "alice", "aim");
        assertEquals("looking-glass", alice.password);
        // Unchecking remember sets remember_password 0 while the loaded account keeps the new
        // password.
        assertEquals(0, alice.rememberPassword);
        Cursor stored = AccountsDatabase.getAllAccounts(edit, new String[] { "remember_password", "password" });
        assertTrue(stored.moveToFirst());
        assertEquals(0, stored.getInt(0));
        assertNull(stored.getString(1)); // kept only while remember is on
        stored.close();
    }

    @Test
    public void removeAnAccount() throws Exception {
        Host.addAccount("aim", "alice", "wonderland");
        AccountsActivity accounts = launch();
        // Menu.FIRST plus 1 asks to remove the first account, which first shows a confirmation.
        accounts.onContextItemSelected(contextItem(Menu.FIRST + 1, new AdapterContextMenuInfo(null, 0, 0)));
        assertEquals(context().getString(R.string.remove_confirmation_prompt, "alice"),
                shadowOf(dialog()).getMessage().toString());
        Host.press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // After confirming, the account is gone from the provider at once, while the list empties
        // through the looper.
        assertNull(AccountProvider.getAccount(accounts, "alice", "aim"));
        idleUntil(() -> accounts.getListView().getAdapter().getCount() == 0);
        Cursor stored = AccountsDatabase.getAllAccounts(accounts, new String[] { "username" });
        // The database holds no row either, so the removal is not only in memory.
        assertEquals(0, stored.getCount());
        stored.close();
    }

    @Test
    public void settingsAreSavedUnderTheKeysTheAppReads() throws Exception {
        AccountsActivity accounts = launch();
        shadowOf(accounts).clickMenuItem(R.id.accounts_menuitem_settings);
        Preferences settings = startedActivity(Preferences.class);
        assertNotNull(settings.findPreference("notification_sound"));
        // Vibrate and blink start checked, so one click each turns them off.
        click(settings, settings.findPreference("notification_vibrate"));
        click(settings, settings.findPreference("notification_blink"));
        // This click unchecks start at boot, which disables the boot receiver; the second click
        // enables it again.
        click(settings, settings.findPreference("start_at_boot"));

        assertFalse(mPrefs.getBoolean("notification_vibrate", true));
        assertFalse(mPrefs.getBoolean("notification_blink", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), StartSessionReceiver.class)));
        click(settings, settings.findPreference("start_at_boot"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), StartSessionReceiver.class)));
    }

    private static void click(Preferences settings, Preference preference) {
        ListView list = settings.getListView();
        // Matches by identity, so it finds the very Preference object shown in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is enough for the list to hand the click to the preference at that
                // position.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when the preference is not in the list's adapter.
        throw new AssertionError(preference.getKey() + " is not shown");
    }
}
