package com.zenridex.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.zenridex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    @Test
    public void launcherShowsTheTermsUntilAccepted() {
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        TextView text = (TextView) terms.findViewById(R.id.findable_alert_dialog_text);
        assertEquals(activity.getString(R.string.must_accept_terms_text), text.getText().toString());
    }
}
