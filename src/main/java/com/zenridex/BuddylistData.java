package com.zenridex;

import com.zenridex.buddylist.Buddylist;
import com.zenridex.service.Network;
import com.zenridex.service.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Contains all the information about each buddy and groups.
 * 
 * @see HashMap
 */
public class BuddylistData
{
	/** Comparator that orders the groups */
	private GroupComparator mGroupComparator = null;
	/** A list of all the groups in order */
	public LinkedList<String> mGroupsOrder = new LinkedList<String>();
	/** The buddies by group name */
	public HashMap<String, LinkedList<Buddy>> mBuddiesOrder = new HashMap<String, LinkedList<Buddy>>();
	/** Set of expanded groups */
	public HashSet<String> mExpandedGroups = new HashSet<String>();
	
	//
	// Private vars
	//
	
	/** Buddies of each group, keyed by group name */
	private Map<String, HashMap<String, Buddy>> mGroups = new HashMap<String, HashMap<String, Buddy>>();
	/** Map of buddy keys to buddy */
	private Map<String, Buddy> mAllBuddies = new HashMap<String, Buddy>();
	/** Groups that still need expanding */
	public LinkedList<String> mGroupsToExpand = new LinkedList<String>();
	
	//
	// Public methods
	//
	
	/**
	 * Adds a buddy to the buddy list.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 * @param group the binding group name of the buddy
	 * 
	 * @return the buddy added
	 */
	public synchronized Buddy addBuddy(Account account, String name, String group)
	{
		Buddy buddy = null;
		// Conference room names on meebome are not buddies: null is returned and nothing is
		// stored, so callers must check for null.
		if (account.protocol.equals("meebome") && name.matches("[^@]+@conference.gc\\d+.meebo.org"))
		{
			// Ignore conference chat rooms
			buddy = null;
		}
		else
		{
			// On these protocols a name of the form user/resource is cut at the "/", so every
			// resource of one user maps to a single buddy.
			if (account.protocol.equals("gtalk") || account.protocol.equals("jabber") || account.protocol.equals("meebome"))
			{
				int index = name.indexOf('/');
				if (index != -1)
				{
					name = name.substring(0, index);
				}
			}
			
			// The lookup key Buddy.toString(account, name) and the stored key buddy.toString()
			// must produce the same string, or each call would add a duplicate. An existing buddy
			// is returned as is; group only matters when the buddy is created.
			buddy = mAllBuddies.get(Buddy.toString(account, name));
			if (buddy == null)
			{
				buddy = new Buddy(account, name, group, this);
				mAllBuddies.put(buddy.toString(), buddy);
			}
		}
		return buddy;
	}
	
	/**
	 * This method adds the buddy to the group list for this buddy. If the
	 * group is new, then the group will be created.
	 * 
	 * @param buddy the buddy to add. The group name is in the binding group. 
	 * @param group the group to add the buddy
	 */
	public synchronized void addBuddyToGroup(Buddy buddy, String group)
	{
		// addGroup creates the group on first use. A buddy already in the group is left alone, so
		// duplicate adds neither grow the list nor trigger a sort.
		HashMap<String, Buddy> buddies = addGroup(group);
		if (!buddies.containsKey(buddy.toString()))
		{
			buddies.put(buddy.toString(), buddy);
			mBuddiesOrder.get(group).add(buddy);
			// Re-sorts every group and every buddy list on each insert.
			sort();
		}
	}
	
	/**
	 * Deletes all buddy and group information.
	 */
	public synchronized void clear()
	{
		mAllBuddies.clear();
		mBuddiesOrder.clear();
		mExpandedGroups.clear();
		mGroups.clear();
		mGroupsOrder.clear();
		mGroupsToExpand.clear();
	}
	
	/**
	 * Gets the buddy object associated with the screen name.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 * 
	 * @return the buddy or null if it does not exist
	 */
	public synchronized Buddy getBuddy(Account account, String name)
	{
		return mAllBuddies.get(Buddy.toString(account, name));
	}
	
	/**
	 * Removes the buddy from the buddy list.
	 * 
	 * @param buddy the buddy to remove
	 */
	public synchronized void removeBuddy(Buddy buddy)
	{
		mAllBuddies.remove(buddy.toString());
		for (String group : new LinkedList<String>(mGroups.keySet()))
			removeBuddyFromGroup(buddy, group);
	}
	
	/**
	 * This method removes the buddy from the group list for this buddy.
	 * 
	 * @param buddy the buddy to remove
	 * @param group the group to remove the buddy
	 */
	public synchronized void removeBuddyFromGroup(Buddy buddy, String group)
	{
		HashMap<String, Buddy> buddies = mGroups.get(group);
		if (buddies != null && buddies.containsKey(buddy.toString()))
		{
			buddies.remove(buddy.toString());
			LinkedList<Buddy> buddiesList = mBuddiesOrder.get(group);
			buddiesList.remove(buddy);
			if (buddies.isEmpty())
			{
				removeGroup(group);
                mBuddiesOrder.remove(group);
			}
			sort();
		}
        // Sent even when the group or buddy was absent and nothing changed.
        Buddylist.giveMessage(Buddylist.MESSAGE_UPDATE_BUDDYLIST);
	}
	
	/**
	 * Called when a group becomes empty; takes it out of the groups and their order.
	 * 
	 * @param group
	 */
	public synchronized void removeGroup(String group)
	{
		mGroups.remove(group);
		mGroupsOrder.remove(group);
		mExpandedGroups.remove(group);
		mGroupsToExpand.remove(group);
	}
	
	/**
	 * Changes the buddy to the Away state.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 * @param message the away message 
	 */
	public synchronized void setBuddyAway(Account account, String name, String message)
	{
		// Unlike addBuddy, no resource is cut from the name here, so callers must pass the bare
		// name.
		Buddy buddy = mAllBuddies.get(Buddy.toString(account, name));
		if (buddy != null)
		{
			buddy.away = true;
			// An empty message is stored as null, so null is the only "no message" value.
			buddy.message = (message == null || message.length() <= 0)? null : message;
		}
	}
	
	/**
	 * Changes the buddy to a non-Away state.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 * @param message the non-away message 
	 */
	public synchronized void setBuddyBack(Account account, String name, String message)
	{
		Buddy buddy = mAllBuddies.get(Buddy.toString(account, name));
		if (buddy != null)
		{
			buddy.away = false;
			buddy.message = (message == null || message.length() <= 0)? null : message;
		}
	}
	
	/**
	 * Changes the URL of the buddy icon.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 * @param url the new URL of the buddy icon
	 */
	public synchronized void setBuddyIconUrl(Account account, String name, String url)
	{
		Buddy buddy = mAllBuddies.get(Buddy.toString(account, name));
		// Handles null on either side. The icon is fetched only when the URL differs from the
		// stored one, so repeated updates with the same URL queue one request.
		if (buddy != null && (buddy.iconUrl == null ? url != null : !buddy.iconUrl.equals(url)))
		{
			buddy.iconUrl = url;
    		Network.queueGetRequest(url, Session.obtainMessage(3, new Session.BuddyIconResponse(buddy)));
		}
	}
	
	/**
	 * Changes the buddy to the Idle state.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 */
	public synchronized void setBuddyIdle(Account account, String name)
	{
		Buddy buddy = mAllBuddies.get(Buddy.toString(account, name));
		if (buddy != null)
		{
			buddy.idle = true;
		}
	}
	
	/**
	 * Changes the buddy to a non-Idle state.
	 * 
	 * @param account the account of the buddy
	 * @param name the screen name of the buddy
	 */
	public synchronized void setBuddyNotIdle(Account account, String name)
	{
		Buddy buddy = mAllBuddies.get(Buddy.toString(account, name));
		if (buddy != null)
		{
			buddy.idle = false;
		}
	}
	
	/**
	 * Changes the buddy to the Offline state.
	 * 
	 * @param account the account of the buddy
	 * @param group the binding group name of the buddy
	 * @param name the screen name of the buddy 
	 */
	public synchronized void setBuddyOffline(Account account, String group, String name)
	{
		// addBuddy creates an unknown buddy, so an offline report also registers it. Presence
		// fields are cleared before the move.
		Buddy buddy = addBuddy(account, name, group);
		if (buddy != null)
		{
			buddy.away = false;
			buddy.idle = false;
			buddy.message = null;
			buddy.online = false;
			
			// Taken out of its own group before going into "Offline", so it sits in only one of
			// them.
			removeBuddyFromGroup(buddy, group);
			addBuddyToGroup(buddy, "Offline");
		}
	}
	
	/**
	 * Changes the buddy to the Online state.
	 * 
	 * @param account the account of the buddy
	 * @param group the binding group name of the buddy
	 * @param name the screen name of the buddy 
	 */
	public synchronized void setBuddyOnline(Account account, String group, String name, String message)
	{
		Buddy buddy = addBuddy(account, name, group);
		if (buddy != null)
		{
			buddy.online = true;
			
			// The reverse move: out of "Offline" first, then into its own group.
			removeBuddyFromGroup(buddy, "Offline");
			addBuddyToGroup(buddy, group);
			buddy.message = (message == null || message.length() <= 0)? null : message;
		}
	}
	
	/**
	 * Sorts the groups and the buddies in each group.
	 */
	public synchronized void sort()
	{
		if (mGroupComparator == null)
		{
			// Created on the first sort rather than with the field, because the recent
			// conversations group name comes from the Session's resources.
			mGroupComparator = new GroupComparator(Session.getSession().getResources().getText(R.string.recent_conversations_group).toString());
		}
		Collections.sort(mGroupsOrder, mGroupComparator);
		
		for (String group : mBuddiesOrder.keySet())
		{
			Collections.sort(mBuddiesOrder.get(group));
		}
	}
	
	//
	// Private methods
	//
	
	/**
	 * Adds a group to the buddy list.
	 * 
	 * @param group the unique group name to add
	 * 
	 * @return the list of buddies in the group
	 */
	private synchronized HashMap<String, Buddy> addGroup(String group)
	{
		HashMap<String, Buddy> buddies = mGroups.get(group); 
		if (buddies == null)
		{
			buddies = new HashMap<String, Buddy>();
			mGroups.put(group, buddies);
			// A new group gets entries in mGroups, mGroupsOrder and mBuddiesOrder together, starts
			// expanded and is queued in mGroupsToExpand. clear empties all of these at once.
			mGroupsOrder.add(group);
			mBuddiesOrder.put(group, new LinkedList<Buddy>());
			mExpandedGroups.add(group);
			mGroupsToExpand.add(group);
		}
		return buddies;
	}
}
