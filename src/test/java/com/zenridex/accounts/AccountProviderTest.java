/*
 * Exercises AccountProvider through the ContentResolver as another app would, after Host.reset has
 * emptied its static maps. The tests cover selection handling, the checks on insert, how names are
 * normalised per network, the single zenridex account and the children deleted with it, the
 * password-safe round trip driven by remember_password 2, and the connecting and connected
 * counters. Host.forgetAccounts with setupContentProvider stands in for a new process, showing
 * what was written to the database.
 */
package com.zenridex.accounts;

import static com.zenridex.Host.context;
import static com.zenridex.Host.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.zenridex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {
    /**
     * The URI of all accounts; an account's own URI from insert selects just that row.
     */
    private static final Uri ALL = AccountProvider.CONTENT_URI;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // Reset first so each test starts with no accounts, zeroed counters and no Session.
        Host.reset();
        mResolver = context().getContentResolver();
    }

    /**
     * The same full projection is used for every query, so a selection on any of these columns is
     * tried against the provider.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = mResolver.query(uri, new String[] { "_id", "username", "protocol", "network", "state",
                "icon_id", "remember_password", "password", "meebochild", "time_last_synced", "was_online" },
                selection, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void otherAppsQueryInsertUpdateAndDeleteAccounts() throws Exception {
        Uri alice = Host.addAccount("aim", "alice", "wonderland");
        Host.addAccount("gtalk", "carol", "singer");

        assertEquals(2, count(ALL, null));
        // The selection asks for Alice with a capital while the account was added in lowercase,
        // and it still matches one row.
        assertEquals(1, count(ALL, "username=? AND protocol=?", "Alice", "aim"));
        assertEquals(1, count(ALL, "network=?", "gtalk"));
        // The literal false in this selection matches both accounts, which addAccount created with
        // meebochild false.
        assertEquals(2, count(ALL, "meebochild=false"));
        // Neither new account has a state other than 2, so this count is zero.
        assertEquals(0, count(ALL, "state!=2"));
        assertEquals(0, count(ALL, "was_online=true"));
        assertEquals(1, count(alice, null));

        ContentValues values = new ContentValues();
        values.put("password", "looking-glass");
        // update on the account's own URI reports one row and the change shows through getAccount
        // straight away.
        assertEquals(1, mResolver.update(alice, values, null, null));
        assertEquals("looking-glass", AccountProvider.getAccount(context(), "alice", "aim").password);

        assertEquals(1, mResolver.delete(alice, null, null));
        assertEquals(0, count(alice, null));
        assertEquals(1, count(ALL, null));

        // Looked up by authority, the provider must declare a write permission, and that
        // permission must itself be defined, or getPermissionInfo throws.
        ProviderInfo info = context().getPackageManager().resolveContentProvider(
                "com.zenridex.accounts.accountprovider", 0);
        assertEquals("com.zenridex.permission.WRITE_ACCOUNTS", info.writePermission);
        assertNotNull(context().getPackageManager().getPermissionInfo(info.writePermission, 0));
    }

    @Test
    public void insertRefusesMissingValuesAndQueryAnUnknownSelection() {
        ContentValues values = new ContentValues();
        values.put("network", "aim");
        values.put("meebochild", false);
        values.put("remember_password", 1);
        values.put("username", "alice");
        try {
            mResolver.insert(ALL, values); // remember_password 1 needs a password
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With remember_password set to 0 no password is needed, so this insert fails only for the
        // missing username.
        values.put("remember_password", 0);
        values.remove("username");
        try {
            mResolver.insert(ALL, values);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A selection on username alone is refused, while username together with protocol is
            // accepted above.
            count(ALL, "username=?", "alice");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void namesAreNormalisedByNetwork() {
        // The leading and trailing spaces are dropped, since the account is then found by its name
        // without them.
        Host.addAccount("gtalk", " dan ", "x");
        Host.addAccount("jabber", "joe@example.org", "x");
        Host.addAccount("msn", "frank", "x");
        Host.addAccount("yahoo", "gina@yahoo.com", "x");
        // A gtalk account is looked up with the jabber protocol and the name with a domain and a
        // resource appended, and its network is still gtalk.
        assertEquals("gtalk", AccountProvider.getAccount(context(), "dan@gmail.com/Zenridex", "jabber").network.name);
        // A jabber name keeps its own domain and gets the resource appended.
        assertNotNull(AccountProvider.getAccount(context(), "joe@example.org/Zenridex", "jabber"));
        // An msn name gets a domain appended, while the yahoo lookup below drops the domain given
        // at insert.
        assertNotNull(AccountProvider.getAccount(context(), "frank@hotmail.com", "msn"));
        assertNotNull(AccountProvider.getAccount(context(), "gina", "yahoo"));
        // the key ignores case and spaces
        assertNotNull(AccountProvider.getAccount(context(), "Frank @hotmail.com", "msn"));
    }

    @Test
    public void onlyOneZenridexAccountAndItsChildrenGoWithIt() {
        Uri zed = Host.addAccount("zenridex", "zed", "zenpass");
        // A second zenridex account is refused, so insert returns null rather than throwing.
        assertNull(Host.addAccount("zenridex", "other", "x"));

        ContentValues child = new ContentValues();
        child.put("username", "zedaim");
        child.put("network", "aim");
        child.put("remember_password", 0);
        // meebochild true marks this account as a child of the zenridex account.
        child.put("meebochild", true);
        mResolver.insert(ALL, child);
        // Only the zenridex account is not a child, although two rows exist.
        assertEquals(1, count(ALL, "meebochild=false"));
        assertEquals(2, count(ALL, null));

        // Deleting the zenridex account also deletes its child, so two rows are reported.
        assertEquals(2, mResolver.delete(zed, null, null));
        assertEquals(0, count(ALL, null));
        // Once the first is gone, a zenridex account can be added again.
        assertNotNull(Host.addAccount("zenridex", "other", "x"));

        // deleting all takes every account, the zenridex one's children counted once
        mResolver.insert(ALL, child);
        Host.addAccount("aim", "alice", "wonderland");
        // Three rows are the new zenridex account, its re-inserted child and the aim account.
        assertEquals(3, mResolver.delete(ALL, null, null));
        assertEquals(0, count(ALL, null));
    }

    @Test
    public void passwordSafeKeepsThePasswordOfAnAccountThatAsksForIt() throws Exception {
        Uri alice = Host.addAccount("zenridex", "alice", "wonderland");
        ContentValues values = new ContentValues();
        // remember_password 2 keeps the password in an external password-safe app rather than in
        // the database.
        values.put("remember_password", 2);
        mResolver.update(alice, values, null, null);

        // The update itself started PasswordSafeActivity, which then asks the safe for a result.
        PasswordSafeActivity set = startedActivity(PasswordSafeActivity.class);
        Intent toSafe = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals("org.openintents.action.SET_PASSWORD", toSafe.getAction());
        // The package on the intent means only that app can receive it.
        assertEquals("org.openintents.safe", toSafe.getPackage()); // no other app gets it
        // The unique name sent to the safe is the username followed by the network in parentheses.
        assertEquals("alice (zenridex)", toSafe.getStringExtra("org.openintents.extra.UNIQUE_NAME"));
        assertEquals("wonderland", toSafe.getStringExtra("org.openintents.extra.PASSWORD"));
        shadowOf(set).receiveResult(toSafe, Activity.RESULT_OK, new Intent()); // the safe's answer has no extras
        // Reads the database directly: the row keeps the value 2 but no password, which lives only
        // in the safe.
        Cursor stored = AccountsDatabase.getAllAccounts(context(), new String[] { "remember_password", "password" });
        stored.moveToFirst();
        assertEquals(2, stored.getInt(0));
        assertNull(stored.getString(1));
        stored.close();

        // a new start asks the safe, and its answer becomes the account's password
        Host.forgetAccounts();
        Robolectric.setupContentProvider(AccountProvider.class);
        // Loading an account with value 2 and no stored password starts PasswordSafeActivity to
        // fetch it.
        PasswordSafeActivity get = startedActivity(PasswordSafeActivity.class);
        ShadowActivity.IntentForResult ask = shadowOf(get).getNextStartedActivityForResult();
        assertEquals("org.openintents.action.GET_PASSWORD", ask.intent.getAction());
        assertEquals("org.openintents.safe", ask.intent.getPackage());
        Intent answer = new Intent();
        // The answer names the same unique name the safe was given when the password was set.
        answer.putExtra("org.openintents.extra.USERNAME", "alice (zenridex)");
        answer.putExtra("org.openintents.extra.PASSWORD", "wonderland");
        shadowOf(get).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        Account loaded = AccountProvider.getAccount(context(), "alice", "zenridex");
        assertEquals("wonderland", loaded.password);

        // leaving 2 deletes it from the safe
        values.put("remember_password", 0);
        // The account's own URI is built from its loaded id, as no Uri from insert is at hand
        // after the reload.
        mResolver.update(Uri.withAppendedPath(ALL, Integer.toString(loaded.id)), values, null, null);
        PasswordSafeActivity delete = startedActivity(PasswordSafeActivity.class);
        Intent deleted = shadowOf(delete).getNextStartedActivityForResult().intent;
        assertEquals("org.openintents.action.SET_PASSWORD", deleted.getAction());
        // Leaving value 2 is sent as SET_PASSWORD with an empty password.
        assertEquals("", deleted.getStringExtra("org.openintents.extra.PASSWORD"));

        // an account with no password yet: the safe is only told to forget it
        values.put("remember_password", 2);
        // addAccount with a null password stores remember_password 0, so this update moves it to 2
        // with no password to send.
        mResolver.update(Host.addAccount("aim", "bob", null), values, null, null);
        // This reads the application's queue directly instead of building the activity, checking
        // only the extra on the intent.
        assertEquals("delete", shadowOf((android.app.Application) context()).getNextStartedActivity().getStringExtra("action"));
    }

    @Test
    public void theCountersFollowEachAccountWithoutASession() {
        Uri alice = Host.addAccount("aim", "alice", "wonderland");
        ContentValues connect = new ContentValues();
        connect.put("change_state", "connect");
        mResolver.update(alice, connect, null, null);
        mResolver.update(alice, connect, null, null); // asked again while it waits
        // However many times connect is asked while it waits, connecting stays at 1.
        assertEquals(1, AccountProvider.getNumberConnecting());
        ContentValues disconnect = new ContentValues();
        disconnect.put("change_state", "disconnect");
        mResolver.update(alice, disconnect, null, null);
        // Disconnect undoes the connecting count without ever counting the account as connected.
        assertEquals(0, AccountProvider.getNumberConnecting());
        assertEquals(0, AccountProvider.getNumberConnected());

        // a connected account asked to connect with no session waits, counted once
        ContentValues online = new ContentValues();
        online.put("status", "available");
        // A status of available reports the account online, which without a Session does not raise
        // the connected count.
        mResolver.update(alice, online, null, null);
        mResolver.update(alice, connect, null, null);
        assertEquals(0, AccountProvider.getNumberConnected());
        assertEquals(1, AccountProvider.getNumberConnecting());
        // Disconnect brings both counters back to zero before the next case.
        mResolver.update(alice, disconnect, null, null);

        // a jabber account on meebome is never counted as connected
        ContentValues me = new ContentValues();
        me.put("username", "me");
        me.put("protocol", "jabber");
        me.put("network", "meebome");
        me.put("password", "x");
        me.put("remember_password", 1);
        me.put("meebochild", false);
        // Unlike addAccount, this insert names the protocol as well as the network.
        Uri meebome = mResolver.insert(ALL, me);
        mResolver.update(meebome, online, null, null);
        mResolver.update(meebome, disconnect, null, null);
        // Going online and then disconnecting leaves both counters at zero for this account.
        assertEquals(0, AccountProvider.getNumberConnected());
        assertEquals(0, AccountProvider.getNumberConnecting());
    }
}
