/*
 * Models one contact on one account and keeps a static registry of every known buddy, keyed by the
 * account's string form plus a newline plus the buddy name. addBuddy creates or finds a buddy,
 * files it into the shared BuddyListTree held by the application's Data object, and optionally
 * links it to an Android contact. The groups a buddy belongs to, its online flag and its
 * conversation decide which BuddyListTree groups show it. An offline buddy appears under Offline
 * instead of its own groups. A buddy leaves the registry once it has neither groups nor a
 * conversation.
 */
package com.zenridex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Contacts;

import com.zenridex.accounts.Account;
import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.service.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Natural ordering is used by BuddyListTree.sort to order the buddies inside each group.
 */
public class Buddy implements Comparable<Buddy>
{
  public final Account account;
  public final String name;  // minus the /resource suffix for gtalk, jabber and meebome
  
  public String alias = null;
  public boolean away = false;
  public Drawable icon = null;
  public String iconUrl = null;
  public boolean idle = false;
  public String message = null;

  /**
   * Non-null while a chat is open; while set, the buddy is also listed under Current
   * Conversations.
   */
  private Conversation mConversation = null;
  private BuddyListTree mBuddyList;
  private boolean mOnline = false;
  /**
   * Group names from the server list, without duplicates; this never holds Offline or Current
   * Conversations.
   */
  private Vector<String> mGroups;
  /**
   * Static registry shared by all accounts, so two accounts can hold buddies with the same name
   * without clashing.
   */
  private static Map<String, Buddy> mAllBuddies = new HashMap<String, Buddy>();

  
  /**
   * Adds a buddy, if necessary.
   * @return the new or already known buddy, or null for meebome conference rooms.
   */
  public static Buddy addBuddy(Context context, Account account, 
                               String buddyName, String groupName) 
  {
    Buddy buddy = null;
   
    if (!account.protocol.equals("meebome") ||
        !buddyName.matches("[^@]+@conference.gc\\d+.meebo.org"))
    {
      if (account.protocol.equals("gtalk") 
          || account.protocol.equals("jabber")
          || account.protocol.equals("meebome")) {
        // strip the resource part of the JID
        int i = buddyName.indexOf('/');
        // For example "me@host/Home" becomes "me@host", so every resource of one JID maps to a
        // single Buddy.
        if (i != -1) {
          buddyName = buddyName.substring(0, i);
        }
      }
  
      // The lookup key must be built exactly as toString() builds it at the put below, or a second
      // Buddy would be created for the same contact.
      buddy = mAllBuddies.get(Buddy.toString(account, buddyName));
      if (buddy == null)
      {
        // All buddies share the one BuddyListTree kept by the application object.
        Data data = (Data)Session.getInstance().getApplication();
        buddy = new Buddy(account, buddyName, data.mBuddyListData);
        mAllBuddies.put(buddy.toString(), buddy);
          
        // Runs only for a newly created buddy, so contacts are touched once per buddy and session.
        if (account.syncWithAndroidContacts)
          associateBuddyWithContactList(context, buddy);
      }
  
      // A null group only registers the buddy, as for a buddy known only through a chat.
      if (groupName != null)
        buddy.addToGroup(groupName);
    }
    return buddy;
  }
  

  /**
   * Finds every contact whose e-mail equals the buddy's address and gives each one an IM entry for
   * this network. It inserts only where no matching IM entry exists, so repeated calls add nothing
   * twice.
   */
  private static void associateBuddyWithContactList(Context context, Buddy buddy) 
  {
    // Looks up contacts by e-mail address and adds the buddy as an IM entry.
    
    int protocol;
    // Networks not handled below return early, so no query runs for them.
    String emailLookup;
    String networkName = buddy.account.network.name;
    String buddyName = buddy.name;
    
    if ( networkName.equals("aim") ) {
      // only AIM names that are e-mail addresses can be matched
      if ( buddyName.indexOf('@') == -1 )
        return;
      emailLookup = buddyName;
      protocol = 0; // AIM
    } else if ( networkName.equals("gtalk") ) {
      emailLookup = buddyName;
      protocol = 5; // Google Talk
    } else if ( networkName.equals("msn") ) {
      emailLookup = buddyName;
      protocol = 1; // MSN
    } else if ( networkName.equals("yahoo") ) {
      emailLookup = buddyName;
      protocol = 2; // Yahoo
      if ( emailLookup.indexOf('@') == -1 ) {
        emailLookup += "@yahoo.com";
      }
    } else {
      // other networks are not synced with the contacts
      return;
    }

    ContentResolver resolver = context.getContentResolver();
    
    String[] attrs = new String[]{"person"};
    String[] vals = new String[]{Integer.toString(Contacts.KIND_EMAIL), emailLookup};

    // The first query selects e-mail contact methods whose data equals the lookup address, so only
    // the person column is needed.
    Cursor emails = resolver.query(Contacts.ContactMethods.CONTENT_URI, 
                                   attrs,
                                   "kind=? AND data=?",
                                   vals,
                                   null);

    // Iterate contacts...
    if ( emails.moveToFirst() ) {
      do {
        String personId = emails.getString(0); // the "person" column
        
        // The protocol number is stored as the encoded aux_data value; the existence check below
        // matches on it, so the check and the insert must use the same encoding.
        String encProto = Contacts.ContactMethods.encodePredefinedImProtocol(protocol);
        
        String where =  "person=? AND kind=? AND type=? AND aux_data=?";
        vals = new String[]{ personId,
                             Integer.toString(Contacts.KIND_IM),
                             Integer.toString(3), // type "other"
                             encProto };
        // The second query only needs a row count, so no columns are requested.
        Cursor im = resolver.query(Contacts.ContactMethods.CONTENT_URI, new String[]{},
                                   where,
                                   vals,
                                   null);
        
        // No IM entry for that buddy yet? Then add one...
        if ( im.getCount() <= 0 ) {
          ContentValues contactMethod = new ContentValues();
          contactMethod.put("kind", Contacts.KIND_IM);
          contactMethod.put("type", 3);
          contactMethod.put("data", buddy.name);
          contactMethod.put("aux_data", encProto);
  
  
        //  Insert into the field
          Uri contactMethodsUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, 
                                          personId  + '/'  + "contact_methods");
          
          // The row goes under that person's contact_methods path, which attaches it to that
          // person.
          resolver.insert(contactMethodsUri, contactMethod);
        }
        // Each inner cursor is closed per person, before the loop moves to the next row.
        im.close();
      } while ( emails.moveToNext() );
    }
    emails.close();
  }
  

  /**
   * Only empties the registry; the buddies already placed in the BuddyListTree stay there.
   */
  public static void clear() 
  {
    mAllBuddies.clear();
  }


  public static Buddy getBuddy(Account account, String name)
  {
    return mAllBuddies.get(toString(account, name));
  }
  
  
  /**
   * Registry key format, for example account "A" and buddy "bob" give "A\nbob".
   */
  public static String toString(Account account, String buddyId)
  {
    return account.toString() + '\n' + buddyId;
  }
  

  public Buddy(Account acct, String name, BuddyListTree buddyList) 
  {
    account = acct;
    this.name = name;
    mBuddyList = buddyList;
    mGroups = new Vector<String>();
  }


  /**
   * Lazily creates the conversation and, the first time only, lists the buddy under Current
   * Conversations, re-sorts the tree and asks the buddy list screen to refresh.
   */
  public Conversation addConversation()
  {
    if (mConversation == null) {
      mConversation = new Conversation(this);
      mBuddyList.addBuddyToGroup(this, Session.getInstance().getString(R.string.Current_Conversations));
      mBuddyList.sort();
      BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
    }
    return mConversation;
  }

    
  /**
   * Returns false for a group already held. An offline buddy is shown under Offline rather than
   * under the new group, and setOnline moves it into its real groups later.
   */
  public boolean addToGroup(String group) 
  {
    boolean added = true;
    if (mGroups.contains(group)) {
      added = false;
    } else {
      mGroups.add(group);
      if (isOnline())
        mBuddyList.addBuddyToGroup(this, group);
      else
        mBuddyList.addBuddyToGroup(this, Session.getInstance().getString(R.string.Offline));
    }
    return added;
  }
  
  
  public void clearConversation()
  {
    if (mConversation != null) {
      // Setting the conversation visible clears its unread messages and takes it off the unread
      // list; hiding it again leaves it inactive before it is dropped.
      mConversation.setVisible(true);
      mConversation.setVisible(false);
      mConversation = null;
      mBuddyList.removeBuddyFromGroup(this, Session.getInstance().getString(R.string.Current_Conversations));
      // A buddy with no groups was kept only by this conversation, so it also leaves the registry.
      if (mGroups.size() == 0)
        mAllBuddies.remove(toString());
      BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
    }
  }

    
  /**
   * Online buddies sort before offline ones. Among online buddies, active comes before idle, then
   * present before away, then display name ignoring case. Account breaks ties, so equal names on
   * two accounts never compare as 0.
   */
  public int compareTo(Buddy another)
  {
    int val = 0;
    if (mOnline && !another.mOnline) {
      val = -1;
    } else if (!mOnline && another.mOnline) {
      val = 1;
    } else if (mOnline && another.mOnline) {
      if (idle && !another.idle) {
        val = 1;
      } else if (!idle && another.idle) {
        val = -1;
      } else if (away && !another.away) {
        val = 1;
      } else if (!away && another.away) {
        val = -1;
      } else {
        val = getDisplayName().compareToIgnoreCase(another.getDisplayName());
        if (val == 0)
          val = account.compareTo(another.account);
      }
    } else {// both offline
      val = getDisplayName().compareToIgnoreCase(another.getDisplayName());
      if (val == 0)
        val = account.compareTo(another.account);
    }
    return val;
  }
 

  @Override
  public boolean equals(Object o)
  {
    boolean eq = false;
    if (o == null) {
      eq = false;
    } else {
      Buddy buddy = (Buddy)o;
      // Equality uses name and account, which matches the parts of the registry key.
      eq = (name.equals(buddy.name) && account.equals(buddy.account));
    }
    return eq;
  }
  

  public Conversation getConversation()
  {
    return mConversation;
  }
    
    
  public String getDisplayName() 
  {
    return alias != null ? alias : name;
  }
    
  
  public Vector<String> getGroups()
  {
    return mGroups;
  }
  
  
  /**
   * The away flag is tested first, so it chooses the away icon whatever the online flag is.
   */
  public int getIconId()
  {
    int id = 0;
    if (away) {
      id = account.network.iconIdAway;
    } else if (mOnline) {
      id = account.network.iconId;
    } else {
      id = account.network.iconIdOffline;
    }
    return id;
  }
  

  public boolean isOnBuddyList()
  {
    return mGroups.size() > 0;
  }
  
    
  public boolean isOnline()
  {
    return mOnline;
  }
  
  
  /**
   * Returns false when the buddy was not in the group. Removing the last group also takes an
   * offline buddy out of Offline, and drops it from the registry unless a conversation still holds
   * it.
   */
  public boolean removeFromGroup(String group)
  {
    boolean removed = true;
    
    if (!mGroups.contains(group)) {
      removed = false;
    } else {

      mGroups.remove(group);
      if (isOnline())
        mBuddyList.removeBuddyFromGroup(this, group);

      if (mGroups.size() == 0) {
        if (!isOnline())
          mBuddyList.removeBuddyFromGroup(this, Session.getInstance().getString(R.string.Offline));
        if (getConversation() == null)
          mAllBuddies.remove(toString());
      }
    }
    return removed;
  }
    
  
  public void setOnline(boolean online)
  {
    // Repeated calls with the same state do nothing, so groups are never added or removed twice.
    if (mOnline == online)
    {
      // don't do anything
    }
    else
    {
      mOnline = online;
      String offlineGroup = Session.getInstance().getString(R.string.Offline);
      if (!mOnline) 
      {
        for (String group : mGroups)
          mBuddyList.removeBuddyFromGroup(this, group);
        // Offline stands for the buddy's groups; one kept only by its conversation has none.
        if (mGroups.size() > 0)
          mBuddyList.addBuddyToGroup(this, offlineGroup);  
      } 
      else 
      {
        // Going online is the inverse of going offline: the buddy leaves Offline and returns to
        // every one of its own groups.
        mBuddyList.removeBuddyFromGroup(this, offlineGroup);  
        for (String group : mGroups)
          mBuddyList.addBuddyToGroup(this, group);
      }
    }
  }
  
      
  /**
   * Same key as the static toString, used for both the registry and BuddyListTree lookups.
   */
  public String toString()
  {
    return toString(account, name);
  }
}
