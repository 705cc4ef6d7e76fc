package com.zenridex.handleintents;

import static com.zenridex.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zenridex.Host;
import com.zenridex.accounts.AddOrEditAccountActivity;
import com.zenridex.chatwindow.ChatWindow;
import com.zenridex.service.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HandleIntentActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Starts the activity for the link; as on a device, one that finished in onCreate is not resumed. */
    private static HandleIntentActivity open(Intent link) {
        ActivityController<HandleIntentActivity> controller = Robolectric.buildActivity(HandleIntentActivity.class, link).create();
        if (!controller.get().isFinishing()) controller.start().resume();
        return controller.get();
    }

    private static Intent im(String buddy, String category) {
        // The buddy is the scheme-specific part and the network is a category; for example,
        // im("bob", "com.android.im.category.AIM") gives im:bob with the AIM category, which the
        // dialog text then names.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("im:" + buddy));
        link.addCategory(category);
        return link;
    }

    private static AlertDialog dialog() {
        // Robolectric's latest AlertDialog, so every check reads the dialog raised by the most
        // recent open call.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anImLinkOffersToAddOrSignOnAnAccountFirst() throws Exception {
        // With no AIM account the handler offers to add one, and Yes opens
        // AddOrEditAccountActivity with the network extra in lower case, aim, though the category
        // says AIM.
        HandleIntentActivity handler = open(im("bob", "com.android.im.category.AIM"));
        assertEquals("No AIM account", shadowOf(dialog()).getTitle().toString());
        assertEquals("To send an IM to bob you need a AIM account. Add one now?", shadowOf(dialog()).getMessage().toString());
        Host.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent add = shadowOf(handler).getNextStartedActivity();
        assertEquals(AddOrEditAccountActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("aim", add.getStringExtra("network"));

        // Once an AIM account exists but is not signed on, the same link asks to sign on instead.
        Host.addAccount("aim", "alice", "wonderland");
        handler = open(im("bob", "com.android.im.category.AIM"));
        assertEquals("You must be signed on to send an IM to bob. Sign on now?", shadowOf(dialog()).getMessage().toString());
        Host.press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The Session service is started on the application, not on the handler, so it is read
        // from the Application's shadow while the chat intent comes from the activity's.
        assertEquals(Session.class.getName(),
                shadowOf((android.app.Application) context()).getNextStartedService().getComponent().getClassName());
        Intent chat = shadowOf(handler).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice", chat.getStringExtra("USERNAME"));
        assertEquals("bob", chat.getStringExtra("BUDDYNAME"));
        assertTrue(handler.isFinishing());
    }

    @Test
    public void anImtoLinkOpensTheChatOrAsksWhichAccount() throws Exception {
        // With exactly one signed-on AIM account the imto link goes straight to ChatWindow for
        // bob, with no dialog, and the handler finishes.
        Host.signOnAll(new String[] { "aim", "alice", "wonderland" });
        HandleIntentActivity handler = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://aim/bob")));
        Intent chat = shadowOf(handler).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("BUDDYNAME"));
        assertTrue(handler.isFinishing());

        // A second AIM account makes the target ambiguous, so the handler asks which to use; the
        // picker lists both accounts even though only alice was signed on here.
        Host.addAccount("aim", "dave", "diver");
        handler = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://aim/bob")));
        assertEquals("Pick an account", shadowOf(dialog()).getTitle().toString());
        assertEquals(2, dialog().getListView().getAdapter().getCount());
    }
}
