/*
 * Test support shared by every test class: a static initializer starts one StubServer and sets the
 * zenridex.host property, and reset() must run before each test to stop the old Session's events
 * thread and empty the app's static singletons and account maps. Tests then drive the app through
 * it: addAccount or signOnAll create accounts, startSession and startedActivity take the next
 * service or activity intent the app queued and build it with Robolectric controllers, and idle or
 * idleUntil run the main looper. sSession and sDestroyPosted let idle destroy the Session after it
 * stops itself, and sControllers lets pause and resume reach activities built by startedActivity.
 */
package com.zenridex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;


import android.widget.Button;

import com.zenridex.accounts.AccountProvider;
import com.zenridex.accounts.AccountsActivity;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.service.NetworkMgr;
import com.zenridex.stub.StubServer;
import com.zenridex.service.Session;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host's part for the tests: runs the stub server that NetworkMgr is pointed at,
 * starts the Session service when the app has asked for it, runs the main looper while the
 * app's threads work, and clears what the app keeps in statics between tests.
 */
public final class Host {
    /**
     * One server for the whole JVM; tests only reset its state, they never start a second one.
     */
    public static final StubServer stub = new StubServer(new File("stubs/data"), 2000);

    static {
        try {
            // Whatever start returns is used as the port in the zenridex.host URL; because this
            // runs in the static initializer, the property is set as soon as any Host member is
            // first used.
            System.setProperty("zenridex.host", "http://127.0.0.1:" + stub.start(0) + "/");
        } catch (Exception e) {
            // Wrapping makes class initialization fail, so every test that touches Host fails
            // instead of running against no server.
            throw new IllegalStateException(e);
        }
    }

    private Host() {
    }

    /**
     * Robolectric's application for the current test; data() casts this same object to Data.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ends the last test's session and clears the statics; the terms count as accepted. */
    public static void reset() throws Exception {
        // The controllers are dropped first so idle() and pause/resume cannot touch the last
        // test's Session or activities.
        sSession = null;
        sControllers.clear();
        // The events thread is read before its field is cleared, so it can still be interrupted
        // and joined below.
        Session old = Session.getInstance();
        Thread loop = old == null ? null : (Thread) field(Session.class, "mEventsLoop").get(old);
        if (old != null) field(Session.class, "mEventsLoop").set(old, null);
        // The stub is reset before the thread is stopped, so requests it makes while ending hit an
        // empty stub.
        stub.reset();
        if (loop != null) {
            loop.interrupt();
            // Waits at most five seconds; if the thread is still alive then, join returns and
            // reset goes on regardless.
            loop.join(5000);
        }
        forgetAccounts();
        // A null target in Field.set means a static field, which is how each singleton is cleared
        // here.
        field(Session.class, "mInstance").set(null, null);
        field(Session.class, "mHandler").set(null, null);
        field(com.zenridex.buddylist.BuddyListActivity.class, "mInstance").set(null, null);
        field(com.zenridex.accounts.AccountsActivity.class, "mInstance").set(null, null);
        Buddy.clear();
        new BuddyListTree().clear();
        // commit writes at once, so the next launch already reads terms as accepted, a last-used
        // version of 31 and a last check time of now; tests that want the version check set
        // version_lastcheckedtime back to 0.
        context().getSharedPreferences("com.zenridex_preferences", 0).edit()
                .putLong("timestamp_when_terms_accepted", 1700000000L).putInt("version_last_used", 31)
                .putLong("version_lastcheckedtime", System.currentTimeMillis()).commit();
    }

    /** Empties the provider's account maps and counters, as a new process would have them. */
    public static void forgetAccounts() throws Exception {
        ((Map<?, ?>) field(AccountProvider.class, "mAccounts").get(null)).clear();
        ((Map<?, ?>) field(AccountProvider.class, "mAccountsById").get(null)).clear();
        // These static counters are what signOnAll and the counter tests read, so they must start
        // at zero.
        field(AccountProvider.class, "mZenridexAccount").set(null, null);
        // Field.set unboxes the Integer 0 when the field is a primitive int.
        field(AccountProvider.class, "mNumberConnected").set(null, 0);
        field(AccountProvider.class, "mNumberConnecting").set(null, 0);
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones, and throws
     * NoSuchFieldException for an unknown name.
     */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Adds an account through the provider, as the add screen does. */
    public static Uri addAccount(String network, String username, String password) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("network", network);
        values.put("password", password);
        // A null password sets remember_password to 0, because the provider refuses 1 without a
        // password; any other password sets 1.
        values.put("remember_password", password == null ? 0 : 1);
        values.put("meebochild", false);
        // The returned Uri is null when the provider refuses the row, for example a second
        // zenridex account.
        return context().getContentResolver().insert(AccountProvider.CONTENT_URI, values);
    }

    /**
     * Adds the accounts (network, username, password), presses Sign on on the accounts screen,
     * starts the Session and the buddy list it opens, and waits until every account is online.
     */
    public static BuddyListActivity signOnAll(String[]... accounts) throws Exception {
        // Each array needs at least three elements, read as network, username and password in that
        // order.
        for (String[] a : accounts) addAccount(a[0], a[1], a[2]);
        AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ((Button) screen.findViewById(R.id.accounts_signonoff_button)).performClick();
        // Must follow the click, because the click is what queues the startService intent that
        // startSession takes.
        startSession();
        // Throws unless the next queued activity intent is for BuddyListActivity.
        BuddyListActivity buddyList = startedActivity(BuddyListActivity.class);
        // Waits until the connected count reaches the number of accounts given; two accounts, for
        // example, wait for a count of at least 2, for at most ten seconds.
        idleUntil(() -> AccountProvider.getNumberConnected() >= accounts.length);
        return buddyList;
    }

    public static Data data() {
        // Throws ClassCastException unless the application object is a Data.
        return (Data) context();
    }

    /** Sends an IM as one of the app's accounts, the way ChatWindow sends it. */
    public static void send(String protocol, String sender, String receiver, String msg) {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        params.put("protocol", protocol);
        params.put("sender", sender);
        params.put("receiver", receiver);
        params.put("msg", msg);
        // Needs a running Session, since its session key and client id go with the command;
        // without one getInstance returns null here.
        NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "send", Session.getInstance().getSessionKey(),
                Session.getInstance().getClientId(), params);
    }

    /** Starts the Session service the app asked for with startService. */
    public static Session startSession() {
        // getNextStartedService removes the intent from the queue, so each started service is
        // taken only once.
        Intent intent = shadowOf((android.app.Application) context()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(Session.class.getName())) {
            throw new AssertionError("the app did not start the Session: " + intent);
        }
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        sSession = Robolectric.buildService(Session.class, intent).create().startCommand(0, 1);
        // Cleared for each new session so idle() watches this one's stopSelf, not the last one's.
        sDestroyPosted = false;
        return sSession.get();
    }

    /**
     * The running Session's controller; reset() sets it to null between tests.
     */
    private static ServiceController<Session> sSession;
    /**
     * True once a destroy has been posted for the current sSession, so it is posted only once.
     */
    private static boolean sDestroyPosted;

    /**
     * Runs what the main looper has queued, one message at a time; once the Session has called
     * stopSelf, its onDestroy follows the messages already queued, as the system would do it.
     */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time, not all at once, so the stopSelf check below happens after
        // every message.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (sSession != null && !sDestroyPosted && shadowOf(sSession.get()).isStoppedBySelf()) {
                sDestroyPosted = true;
                // Copied into a local so the posted destroy acts on this controller even if
                // sSession is replaced before it runs.
                final ServiceController<Session> stopped = sSession;
                // Posted rather than called, the destroy runs after the messages already queued,
                // and this loop runs it before returning.
                new Handler(Looper.getMainLooper()).post(() -> stopped.destroy());
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is run before each check, so a condition met by queued messages passes
            // without sleeping.
            idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so it still passes when it turns true
            // at the last moment; the message lists the stub's requests to show how far the app
            // got.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; the stub had " + stub.requests());
            // The pause gives the app's background threads time to queue more work for the looper.
            Thread.sleep(20);
        }
    }

    /** Pauses an activity that another one has covered, as the host would. */
    public static void pause(Activity activity) {
        // Only activities built by startedActivity are in the map; any other activity makes get
        // return null and this throws.
        sControllers.get(activity).pause();
    }

    /** Brings a paused activity back to the front. */
    public static void resume(Activity activity) {
        sControllers.get(activity).resume();
        // Idling after the resume lets what the activity queued while resuming run before the test
        // goes on.
        idle();
    }

    /** Presses a dialog button and lets the app handle it. */
    public static void press(android.app.AlertDialog dialog, int which) {
        // getButton returns null for a button the dialog does not have, which makes this throw.
        dialog.getButton(which).performClick();
        idle();
    }

    /** A context menu item as the host hands it to onContextItemSelected. */
    public static MenuItem contextItem(int id, final ContextMenu.ContextMenuInfo info) {
        // RoboMenuItem is subclassed only to return the given menu info, which
        // onContextItemSelected reads to find the row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** The activity the app last started, created and resumed as the host would. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        // Like startSession, this takes the intent off the queue, so a second call needs a second
        // started activity.
        Intent intent = shadowOf((android.app.Application) context()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " but the app started " + intent);
        }
        // setup() creates, starts and resumes the activity, so the test gets it in the resumed
        // state.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sControllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Cleared by reset(); without it, pause and resume could not find the controller of an
     * activity.
     */
    private static final Map<Activity, org.robolectric.android.controller.ActivityController<?>> sControllers =
            new java.util.HashMap<Activity, org.robolectric.android.controller.ActivityController<?>>();

    /** True once the stub has had a request whose path and body start with the given text. */
    public static boolean requested(String start) {
        // Scans in order and stops at the first match; a request recorded before stub.reset() is
        // not seen.
        for (String r : stub.requests()) {
            if (r.startsWith(start)) return true;
        }
        return false;
    }
}
