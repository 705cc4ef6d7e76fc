/*
 * Handles a tap on a buddy row by opening ChatWindow for that buddy, passing the account's
 * username, alias and protocol and the buddy's name and alias under the keys ChatWindow.onCreate
 * reads.
 */
package com.zenridex.buddylist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.zenridex.Buddy;
import com.zenridex.chatwindow.ChatWindow;

public class BuddyListBuddyClicked implements ExpandableListView.OnChildClickListener {
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	    int childPosition, long id) {

	Buddy buddy = (Buddy)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
	Context context = parent.getContext();
	
	Intent i = new Intent(context, ChatWindow.class);
	i.putExtra("USERNAME", buddy.account.username);
	i.putExtra("MYALIAS", buddy.account.alias);
	
	i.putExtra("PROTOCOL", buddy.account.protocol);
	i.putExtra("BUDDYNAME", buddy.name);
	i.putExtra("BUDDYALIAS", buddy.alias);
	
	context.startActivity(i);

	// Returning true marks the click as handled.
	return true;
    }
}
