/*
 * Holds the chat history with one buddy and tracks unread messages in a static list of
 * conversations that have some. addMessageToHistory appends a formatted line, wakes the registered
 * chat-window handlers, and, while the conversation is not visible, records the text as unread.
 * Making it visible empties the unread messages, refreshes the buddy list and updates the
 * notification. For zenridex users, older log text arrives later through prependToHistory.
 */
package com.zenridex;

import android.content.Context;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.zenridex.buddylist.BuddyListActivity;
import com.zenridex.chatwindow.ChatWindow;
import com.zenridex.chatwindow.EmoticonImageGetter;
import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Conversation
{
  /**
   * Insertion order is kept, so the last element is the conversation that most recently got its
   * first unread message.
   */
  private static List<Conversation> unreadConversations = new LinkedList<Conversation>();
  
 
  static void clear() {
    unreadConversations.clear();
  }
  
  /**
   * The caller must make sure some conversation is unread: on an empty list get(-1) throws
   * IndexOutOfBoundsException.
   */
  public static Conversation getLastConversation() {
    return unreadConversations.get( unreadConversations.size()-1 );
  }

  
  /**
   * Sums the unread counts over the unread list only; visible conversations are never on it.
   */
  public static int getTotalUnreadMessageCount() {
    int m = 0;
    for (Conversation conv: unreadConversations)
      m += conv.getUnreadMessagesCount();
    return m;
  }
  
  
  public static int getUnreadConversationsCount() {
    return unreadConversations.size();
  }
  
  public final Buddy buddy;
  public String lastMessage;
  /**
   * Starts false, so messages that arrive before a chat window shows the conversation count as
   * unread.
   */
  private boolean visible = false;
  private SpannableStringBuilder history;
  private List<ChatWindow.HistoryHandler> historyListeners;
  /**
   * Entries are the time stamp, a space and the text, for example "[14:05] hi".
   */
  private LinkedList<CharSequence> unreadMessages; // each element = "[HH:mm] body", with the markup stripped

  /**
   * For zenridex users, a request for the last 20 chat-log messages is queued when the conversation
   * is created. Its response goes to a ChatlogResponse bound to this conversation.
   */
  public Conversation(Buddy buddy) 
  {
    this.buddy = buddy;
    history = new SpannableStringBuilder();
    historyListeners = new LinkedList<ChatWindow.HistoryHandler>();
    unreadMessages = new LinkedList<CharSequence>();
    
    // Request the chat log of the last 20 messages
    Session session = Session.getInstance();
    if (session.isZenridexUser()) 
    {
      HashMap<String, String> args = new HashMap<String, String>();
      args.put("bu", buddy.name);
      args.put("l", "20"); // last 20 messages
      args.put("muser", session.getZenridexName());
      args.put("u", buddy.account.username);
      args.put("p", buddy.account.protocol);
      // The response message carries a ChatlogResponse bound to this conversation.
      Message resp = Session.obtainMessage(Session.MESSAGE_RESPONSE_CL, new Session.ChatlogResponse(this));
      NetworkMgr.queueCommand(NetworkMgr.CommandType.CGI, "cl_proxy", session.getSessionKey(), 
          session.getClientId(), args, resp);
    }
  }

  
  public void addListener(ChatWindow.HistoryHandler historyHandler)
  {
    historyListeners.add(historyHandler);
  }
    
    
  public void addMessageToHistory(Context context, String buddyName, 
      String message, boolean self) 
  {
    final String SelfColorWeb = "#D35900";
    final String BuddyColorWeb = "#0163B3";
    // Own lines and the buddy's lines differ only by the colour of the time stamp and name prefix.
    String color = self ? SelfColorWeb : BuddyColorWeb;
    
    String timeStamp = new SimpleDateFormat("[HH:mm]").format(new Date());
    String line = "<font color=\"" + color + "\"> " + timeStamp + " " + buddyName + ": </font>";
    // The plain text is used for the unread preview and lastMessage; the history keeps the markup
    // and the emoticon images.
    String plainMessage = Html.fromHtml(message).toString(); // markup removed
    
    // The history is shared with readers such as chat windows, so appends are done under its lock.
    synchronized (history)
    {
      // Lines are separated by a newline, with none before the first line.
      if (history.length() != 0)
        history.append("\n");
      history.append(Html.fromHtml(line));
      history.append(Html.fromHtml(EmoticonImageGetter.replaceEmoticonsWithImgTags(message),
          new EmoticonImageGetter(context), null));
    }
    // Listeners are notified whether or not the conversation is visible.
    signalListeners();
        
    if (!visible) 
    {
      // And add it to unread messages
      unreadMessages.add(timeStamp + ' ' + plainMessage);
      
      BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
      
      // The contains check keeps each conversation on the unread list at most once.
      if ( ! unreadConversations.contains( this ) ) {
        unreadConversations.add( this );
      }
    }
    
    lastMessage = plainMessage;
  }
  

  public CharSequence getHistory()
  {
    return history;
  }

  
  /**
   * Shows at most the newest five unread lines, then a count of the rest. With 8 unread the loop
   * runs from index 3 to 7 and the footer reports 3 older messages.
   */
  public CharSequence getUnreadMessages()
  {
    int num_unread = getUnreadMessagesCount(); 
    
    StringBuilder unreadText = new StringBuilder();
    
    final int maxUnreadMessages = 5;
    for(int i = Math.max(num_unread - maxUnreadMessages, 0); i<num_unread; i++) {
      unreadText.append( unreadMessages.get(i) ).append('\n');
    }
    if ( num_unread > maxUnreadMessages ) {
      unreadText.append( Session.getInstance().getString(R.string.And_n_older_messages, num_unread - maxUnreadMessages) );
    }
    
    return unreadText;    
  }
  
  
  public int getUnreadMessagesCount() {
    return unreadMessages.size();
  }
  
  
  public void prependToHistory(String message) 
  {
  	// turn <br> into newlines and strip all other tags
  	String processed = message.replaceAll("<[b|B][r|R]/?>","\n").replaceAll("\\<.*?>","");
  	// Log text goes before the current history, so older messages come first.
  	history.insert(0, processed);
        
    signalListeners();	
  }
    
  
  public void removeListener(ChatWindow.HistoryHandler historyHandler)
  {
    historyListeners.remove(historyHandler);
  }
    

  /**
   * Clearing happens only when the conversation becomes visible with something unread; hiding it
   * changes nothing else.
   */
  public void setVisible(boolean v)
  {
    visible = v;
    
    if (visible && unreadMessages.size() != 0) {
      unreadMessages.clear();

      if (unreadConversations.contains( this )) {
        unreadConversations.remove( this );
      }
      
      BuddyListActivity.giveMessage(BuddyListActivity.MESSAGE_UPDATE_BUDDYLIST);
          
      // Lets the session redo its notification, since the unread totals have just changed.
      Session.obtainMessage(Session.MESSAGE_UPDATE_NOTIFICATION).sendToTarget();
    }
  }


  /**
   * Sends MESSAGE_HISTORY_UPDATED to every registered history handler.
   */
  private void signalListeners()
  {
    // Each handler gets its own message, which it handles on its own thread.
    Iterator<ChatWindow.HistoryHandler> iterator = historyListeners.iterator();
    ChatWindow.HistoryHandler historyHandler;
    while (iterator.hasNext())
    {
      historyHandler = iterator.next();
      Message.obtain(historyHandler, ChatWindow.HistoryHandler.MESSAGE_HISTORY_UPDATED).sendToTarget();
    }
  }
}
