/*
 * Feeds an ExpandableListView with buddy groups and their buddies, taken from private copies of a
 * BuddyListTree. getUpdatedData copies the tree's group order, per-group buddy lists and
 * expanded-group set under the tree's lock, then notifies the view. Every getter and view builder
 * after that reads only those copies, so the constructor runs it before the view can ask for
 * anything. Child rows show two icons, a name that is bold when the buddy is online, idle and
 * status text, and an unread count.
 */
package com.zenridex.buddylist;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenridex.Buddy;
import com.zenridex.BuddyListTree;
import com.zenridex.Conversation;
import com.zenridex.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class BuddyListAdapter extends BaseExpandableListAdapter {
	private Context mContext;

	// local copies of the buddy list tree
	private LinkedList<String> mGroupsOrder;
	/**
	 * Keyed by group name; getChildrenCount and getChild look a group's list up here with no null
	 * check.
	 */
	private HashMap<String, LinkedList<Buddy>> mBuddiesOrder;
	/**
	 * Changes made by onGroupExpanded and onGroupCollapsed stay in this copy and are replaced by
	 * the next getUpdatedData.
	 */
	private HashSet<String> mExpandedGroups;

	public BuddyListAdapter(Context context, BuddyListTree tree) {
		super();

		mContext = context;

		getUpdatedData(tree);
	}

	/**
	 * The group position picks the name, the name picks the list, and the child position picks the
	 * buddy; an out-of-range position throws from LinkedList.get.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		String group = mGroupsOrder.get(groupPosition);
		LinkedList<Buddy> children = mBuddiesOrder.get(group);
		Buddy buddy = children.get(childPosition);
		return buddy;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Positions within the group; with the group's id they make the combined id.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		int nChildren = 0;
		if (groupPosition >= mGroupsOrder.size()) {
			// an invalid group position has no children
		} else {
			String group = mGroupsOrder.get(groupPosition);
			LinkedList<Buddy> children = mBuddiesOrder.get(group);
			nChildren = children.size();
		}

		return nChildren;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Buddy buddy = (Buddy) getChild(groupPosition, childPosition);
		LinearLayout childView;

		// A recycled row keeps whatever the previous buddy set, so each field below is assigned on
		// both branches: the icon is cleared to null and the unread label is hidden rather than
		// left alone.
		if (convertView != null) {
			childView = (LinearLayout) convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			childView = (LinearLayout) inflater.inflate(
					R.layout.buddylist_buddy, null);
		}

		// now let's update the view with buddy info
		ImageView protocolIcon = (ImageView) childView
				.findViewById(R.id.buddylist_buddy_protocolicon);
		protocolIcon.setImageResource(buddy.getIconId());

		ImageView buddyIcon = (ImageView) childView
				.findViewById(R.id.buddylist_buddy_icon);
		if (buddy.icon != null) {
			buddyIcon.setImageDrawable(buddy.icon);
		} else {
			buddyIcon.setImageDrawable(null);
		}

		String displayName = buddy.getDisplayName();
		SpannableString nameText = new SpannableString(displayName);
		// The span covers the whole name, from 0 to its length, and only for online buddies.
		if (buddy.isOnline()) {
			nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName
					.length(), 0);
		}

		TextView childNameView = (TextView) childView
				.findViewById(R.id.buddylist_buddy_name);
		childNameView.setText(nameText);

		// These append after setText, so an idle buddy with message "away" shows "name - idle -
		// away".
		if (buddy.idle) {
			childNameView.append(" - idle");
		}
		if (buddy.message != null) {
			childNameView.append(" - " + buddy.message);
		}

		TextView unreadMsgsView = (TextView) childView
				.findViewById(R.id.buddylist_buddy_new_messages);

		Conversation c = buddy.getConversation();
		if (c == null || (c.getUnreadMessagesCount() == 0)) {
			unreadMsgsView.setVisibility(View.GONE);
		} else {
			unreadMsgsView.setText(c.getUnreadMessages());
			unreadMsgsView.setVisibility(View.VISIBLE);
		}

		return childView;
	}

	public Object getGroup(int groupPosition) {
		String group = mGroupsOrder.get(groupPosition);
		return group;
	}

	public int getGroupCount() {
		return mGroupsOrder.size();
	}

	public long getGroupId(int groupPosition) {
		// From the group's name, so a group keeps its expanded state when groups move
		return mGroupsOrder.get(groupPosition).hashCode();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String group = (String) getGroup(groupPosition);
		TextView groupView;

		if (convertView != null) {
			groupView = (TextView) convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			groupView = (TextView) inflater.inflate(R.layout.buddylist_group,
					null);
		}

		groupView.setText(group);

		return groupView;
	}

	@SuppressWarnings("unchecked")
	public void getUpdatedData(BuddyListTree tree) {
		// The tree is locked only while copying, so the adapter never reads a half-updated tree.
		// The buddy lists are copied too: the events thread changes the tree's own lists, and the
		// list view must keep seeing the counts it was last told about.
		synchronized (tree) {
			// The order list and the expanded set are shallow clones; the per-group lists are
			// built fresh below, but they hold the same Buddy instances as the tree.
			mGroupsOrder = (LinkedList<String>) tree.mGroupsOrder.clone();
			mBuddiesOrder = new HashMap<String, LinkedList<Buddy>>();
			for (String group : tree.mBuddiesOrder.keySet()) {
				mBuddiesOrder.put(group, new LinkedList<Buddy>(tree.mBuddiesOrder.get(group)));
			}
			mExpandedGroups = (HashSet<String>) tree.mExpandedGroups.clone();
		}

		// Called after the lock is released, so the view re-queries counts from the new copies.
		notifyDataSetChanged();
	}

	/**
	 * Group ids come from name hash codes and child ids from positions, so a child's id follows
	 * its slot rather than the buddy in it.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		mExpandedGroups.remove(getGroup(groupPosition));
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		// Positions past the copied group list are ignored.
		if (groupPosition < mGroupsOrder.size()) {
			mExpandedGroups.add(mGroupsOrder.get(groupPosition));
		}
	}
}
