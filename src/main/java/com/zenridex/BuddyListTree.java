package com.zenridex;

import com.zenridex.accounts.Account;
import com.zenridex.service.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// the essential data for the main page ListView
public class BuddyListTree
{
  // group -> buddies in display order
  public HashMap<String, LinkedList<Buddy>> mBuddiesOrder = new HashMap<String, LinkedList<Buddy>>();
  
  // the groups expanded in the ListView
  public HashSet<String>                    mExpandedGroups = new HashSet<String>();

  /**
   * Mirrors mBuddiesOrder, keyed by buddy.toString(), for membership checks by key.
   */
  private Map<String, HashMap<String, Buddy>> mGroups;  // group -> (buddy.toString() -> buddy)

  private GroupComparator                   mGroupComparator = null;

  public LinkedList<String>                 mGroupsOrder = new LinkedList<String>();  // groups in display order
  
  public LinkedList<String>                 mGroupsToExpand; // groups added since creation or the last clear()

 
  public BuddyListTree() 
  {
    mGroups = new HashMap<String, HashMap<String, Buddy>>();
    mGroupsToExpand = new LinkedList<String>();
  }
  
  
  /**
   * Adding a buddy to a group it is already in is ignored, so the display list holds no
   * duplicates.
   */
  public synchronized void addBuddyToGroup(Buddy buddy, String group)
  {
    HashMap<String, Buddy> buddies = addGroup(group);  // create group if necessary
    if (!buddies.containsKey(buddy.toString())) 
    {
      buddies.put(buddy.toString(), buddy);
      mBuddiesOrder.get(group).add(buddy);
    }
  }


  /**
   * Creates the group in every structure at once. A new group goes to the end of mGroupsOrder
   * until sort() runs, and is recorded in mGroupsToExpand.
   */
  private synchronized HashMap<String, Buddy> addGroup(String group)
  {
    HashMap<String, Buddy> buddies = mGroups.get(group);
    if (buddies == null) 
    {
      buddies = new HashMap<String, Buddy>();
      mGroups.put(group, buddies);
      mGroupsOrder.add(group);
      mBuddiesOrder.put(group, new LinkedList<Buddy>());
      
      // new groups default to being expanded in the ListView
      mExpandedGroups.add(group); 
      mGroupsToExpand.add(group); 
    }
    return buddies;
  }
  
  
  /**
   * Also empties the static unread-conversation list.
   */
  public synchronized void clear()
  {
    mBuddiesOrder.clear();
    mExpandedGroups.clear();
    mGroups.clear();
    mGroupsOrder.clear();
    mGroupsToExpand.clear();
    Conversation.clear();
  }


  /**
   * Buddies are matched by account identity (==), not by equals.
   */
  public synchronized void removeBuddiesForAccount(Account account)
  {
    // collect the buddies first, and walk a copy of the groups, which empty groups leave
    Set<Map.Entry<String, LinkedList<Buddy>>> groups = new HashMap<String, LinkedList<Buddy>>(mBuddiesOrder).entrySet();
    for (Map.Entry<String, LinkedList<Buddy>> group : groups)
    {
      LinkedList<Buddy> buddiesToRemove = new LinkedList<Buddy>();
      LinkedList<Buddy> buddies = group.getValue();
      for (Buddy buddy : buddies)
        if (buddy.account == account) 
          buddiesToRemove.add(buddy);
      for (Buddy buddy : buddiesToRemove)
      {
        removeBuddyFromGroup(buddy, group.getKey());
      }
    }
  }

  
  /**
   * Does nothing if the group is unknown or the buddy is not in it.
   */
  public synchronized void removeBuddyFromGroup(Buddy buddy, String group)
  {
    HashMap<String, Buddy> buddies = mGroups.get(group);
    if (buddies != null && buddies.containsKey(buddy.toString())) 
    {
      buddies.remove(buddy.toString());
      LinkedList<Buddy> order = mBuddiesOrder.get(group);
      order.remove(buddy);
      if (buddies.isEmpty())
      {
        removeGroup(group);
      }
    }
  }
  
  
  /**
   * Takes the group out of every structure that addGroup put it in.
   */
  public synchronized void removeGroup(String group) 
  {
    mGroups.remove(group);
    mGroupsOrder.remove(group);
    mBuddiesOrder.remove(group);
    mExpandedGroups.remove(group);
    mGroupsToExpand.remove(group);
  }

  
  /**
   * The comparator is built on first use because it needs the session's localized group names.
   * Groups are ordered by GroupComparator, and buddies within each group by Buddy.compareTo.
   */
  public synchronized void sort()
  {
    if (mGroupComparator == null)
    mGroupComparator = new GroupComparator(Session.getInstance().getString(R.string.Offline), 
        Session.getInstance().getText(R.string.Current_Conversations).toString());
    Collections.sort(mGroupsOrder, mGroupComparator);
    Set<String> groups = mBuddiesOrder.keySet();
    for (String group : groups)
      Collections.sort(mBuddiesOrder.get(group));
  }
}
