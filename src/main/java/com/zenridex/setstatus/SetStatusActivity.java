/*
 * Lets the user choose a presence status and message, prefilled from saved preferences. On OK it
 * saves both and asks each account whose state is not 2 to connect. onCreate reads account
 * protocols to decide whether to offer invisible, fills the spinner, then restores the saved
 * choice and message. The preferences file "com.zenridex_preferences" is the state shared between
 * opening the screen and pressing OK.
 */
package com.zenridex.setstatus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenridex.GenericNameIconSpinnerAdapter;
import com.zenridex.R;
import com.zenridex.accounts.AccountProvider;

public class SetStatusActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.app_name) + " - " + getString(R.string.Set_Status));
		setContentView(R.layout.setstatus);

		SharedPreferences p = getSharedPreferences("com.zenridex_preferences", 0);

		// If all accounts are jabber and facebook then invisible is not possible.
		boolean can_invisible = false;
        // The first account whose protocol is neither facebook nor jabber enables invisible and
        // ends the scan. With no accounts at all, the loop never runs and only available and away
        // are offered.
        Cursor cursor = getContentResolver().query(AccountProvider.CONTENT_URI, new String[]{ "protocol" }, null, null, null);
        if (cursor.moveToFirst()) {
    		do {
    			String protocol = cursor.getString(0);
    			if (!protocol.equals("facebook") && !protocol.equals("jabber")) {
    				can_invisible = true;
    				break;
    			}
    		} while(cursor.moveToNext());
        }
        cursor.close();

        GenericNameIconSpinnerAdapter statusAdapter = new GenericNameIconSpinnerAdapter(this);
		statusAdapter.add("available", getString(R.string.Available), R.drawable.icon);
		statusAdapter.add("away", getString(R.string.Away), R.drawable.protocols_meebobig_away);
		if (can_invisible) {
			statusAdapter.add("invisible", getString(R.string.Invisible), R.drawable.protocols_meebobig_offline);
		}
		mStatusView = (Spinner) findViewById(R.id.setstatus_status);
		mStatusView.setAdapter(statusAdapter);

		// Only a non-negative position is applied. Otherwise the spinner keeps its default first
		// entry.
		int pos = statusAdapter.getItemId(p.getString("setstatus_status", ""));
		if (pos >= 0) {
			mStatusView.setSelection(pos);
		}

		mMessageView = (EditText) findViewById(R.id.setstatus_message);
		mMessageView.setText(p.getString("setstatus_message", ""));

        Button cancelBtn = (Button) findViewById(R.id.setstatus_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {       
			public void onClick(View v) {
				finish();
			}
        });

        Button okBtn = (Button) findViewById(R.id.setstatus_ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {       
			public void onClick(View v) {
				// The selected value is saved under the same key that onCreate reads back to
				// preselect the spinner.
				String status = (String)mStatusView.getSelectedItem();
				String message = mMessageView.getText().toString();

				SharedPreferences p = getSharedPreferences("com.zenridex_preferences", 0);
	        	p.edit().putString("setstatus_status", status).putString("setstatus_message", message).commit();

				ContentValues values = new ContentValues();
				values.put("change_state", "connect");
		        // The update carries only change_state. The new status and message reach accounts
		        // solely through the preferences just committed.
		        getContentResolver().update(AccountProvider.CONTENT_URI, values, "state!=2", null);

		        finish();
			}
        });
	}

    private Spinner mStatusView;
    private EditText mMessageView;
}
