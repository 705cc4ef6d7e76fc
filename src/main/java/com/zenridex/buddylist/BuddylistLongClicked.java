/*
 * Handles a long press on a buddylist row by raising the name's line limit to 100, so the full
 * text shows.
 */
package com.zenridex.buddylist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenridex.R;

/*
 * Shows the full text of a buddy entry
 */
public class BuddylistLongClicked implements AdapterView.OnItemLongClickListener {
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		boolean result;
		// Views that are not LinearLayout rows return false, which leaves the long press
		// unconsumed.
		if (!(v instanceof LinearLayout)) {
			result = false;
		} else {
			LinearLayout linearview = (LinearLayout)v;
			TextView alias = (TextView)linearview.findViewById(R.id.buddylist_buddy_name);
            alias.setMaxLines(100);
            result = true;
		}
		return result;
	}
}
