package com.zenridex;

import android.os.Message;

import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.HashMap;

/** 
 * Represents a Zenridex account.
 * 
 * @see Buddy
 * @see Conversation
 * @see Session
 */
public class Account implements Comparable<Account>
{
	/** Account is currently not connected to the server */
	public static final int STATE_DISCONNECTED = 0;
	/** Account is currently attempting to connect to the server */
	public static final int STATE_CONNECTING = 1;
	/** Account is connected to the server */
	public static final int STATE_CONNECTED = 2;
	
	/** Mapping of each account id to the account */
	private static HashMap<String, Account> mAccounts = new HashMap<String, Account>();
	/** Mapping of each Zenridex protocol type to its drawable icon id */
	private static HashMap<String, Integer> mIconIds = new HashMap<String, Integer>();
	/** Mapping of each Zenridex protocol type to its Away state drawable icon id */
	private static HashMap<String, Integer> mIconIdsAway = new HashMap<String, Integer>();
	/** Mapping of each Zenridex protocol type to its Offline state drawable icon id */
	private static HashMap<String, Integer> mIconIdsOffline = new HashMap<String, Integer>();
	
	/** Tracks the number of accounts currently connected to the server */
	private static int mNumberConnected = 0;
	/** Tracks the number of accounts currently connecting to the server */
	private static int mNumberConnecting = 0;
	
	/** The account alias */
	public String alias;
	/** The account password, null until set */
	public String password = null;
	/** The network/protocol type of the account */
	public final String protocol;
	/** The account state prior to the latest change */
	private int mPreviousState;
	/** The latest account state */
	private int mState;
	/** The screen name of the account */
	public final String username;
	
	/*
	 * Initializes the buddy list icons for the Zenridex protocol types.
	 */
	static
	{
		mIconIds.put("aim", R.drawable.protocols_aimbig);
		mIconIds.put("facebook", R.drawable.protocols_facebookbig);
		mIconIds.put("gtalk", R.drawable.protocols_gtalkbig);
		mIconIds.put("icq", R.drawable.protocols_icqbig);
		mIconIds.put("jabber", R.drawable.protocols_jabberbig);
		mIconIds.put("zenridex", R.drawable.icon);
		mIconIds.put("meebome", R.drawable.icon);
		mIconIds.put("msn", R.drawable.protocols_msnbig);
		mIconIds.put("myspace", R.drawable.protocols_myspacebig);
		mIconIds.put("yahoo", R.drawable.protocols_yahoobig);
		
		mIconIdsAway.put("aim", R.drawable.protocols_aimbig_away);
		mIconIdsAway.put("facebook", R.drawable.protocols_facebookbig_away);
		mIconIdsAway.put("gtalk", R.drawable.protocols_gtalkbig_away);
		mIconIdsAway.put("icq", R.drawable.protocols_icqbig_away);
		mIconIdsAway.put("jabber", R.drawable.protocols_jabberbig_away);
		mIconIdsAway.put("zenridex", R.drawable.protocols_meebobig_away);
		mIconIdsAway.put("meebome", R.drawable.protocols_meebobig_away);
		mIconIdsAway.put("msn", R.drawable.protocols_msnbig_away);
		mIconIdsAway.put("myspace", R.drawable.protocols_myspacebig_away);
		mIconIdsAway.put("yahoo", R.drawable.protocols_yahoobig_away);
		
		mIconIdsOffline.put("aim", R.drawable.protocols_aimbig_offline);
		mIconIdsOffline.put("facebook", R.drawable.protocols_facebookbig_offline);
		mIconIdsOffline.put("gtalk", R.drawable.protocols_gtalkbig_offline);
		mIconIdsOffline.put("icq", R.drawable.protocols_icqbig_offline);
		mIconIdsOffline.put("jabber", R.drawable.protocols_jabberbig_offline);
		mIconIdsOffline.put("zenridex", R.drawable.protocols_meebobig_offline);
		mIconIdsOffline.put("meebome", R.drawable.protocols_meebobig_offline);
		mIconIdsOffline.put("msn", R.drawable.protocols_msnbig_offline);
		mIconIdsOffline.put("myspace", R.drawable.protocols_myspacebig_offline);
		mIconIdsOffline.put("yahoo", R.drawable.protocols_yahoobig_offline);
	}
	
	/**
	 * Adds an account to the buddy list.
	 * @param username Account's screen name
	 * @param protocol Account's protocol type
	 * @return The account that was added
	 */
	public static Account addAccount(String username, String protocol)
	{
		// Names are normalized before the lookup so that the stored key and later lookups agree. A
		// jabber or meebome name without "/" gets a "/Zenridex" resource suffix. An msn name without
		// "@" gets a default domain. getAccount does no normalizing, so its callers must pass the
		// already normalized name.
		if (protocol.equals("jabber") || protocol.equals("meebome"))
		{
			if (!username.contains("/"))
			{
				username += "/Zenridex";
			}
		}
		else if (protocol.equals("msn"))
		{
			if (!username.contains("@"))
			{
				username += "@hotmail.com";
			}
		}
		
		// Adding the same name and protocol a second time returns the existing account unchanged,
		// keeping its state and password.
		Account account = getAccount(username, protocol);
		if (account == null)
		{
			account = new Account(username, protocol);
			mAccounts.put(toString(username, protocol), account);
		}
		
		return account;
	}
	
	/**
	 * Gets an account from the buddy list.
	 * @param username Account's screen name
	 * @param protocol Account's protocol type
	 * @return The account
	 */
	public static Account getAccount(String username, String protocol)
	{
		return mAccounts.get(toString(username, protocol));
	}
	
	/**
	 * Gets protocol type's buddy list icon id.
	 * @param protocol The protocol type
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public static int getIconId(String protocol)
	{
		// Only protocols put in the static block are valid here. An unknown one yields null, and
		// unboxing it to int throws NullPointerException.
		return mIconIds.get(protocol);
	}
	
	/**
	 * Gets protocol type's buddy list away state icon id.
	 * @param protocol The protocol type
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public static int getIconIdAway(String protocol)
	{
		return mIconIdsAway.get(protocol);
	}
	
	/**
	 * Gets protocol type's buddy list offline state icon id.
	 * @param protocol The protocol type
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public static int getIconIdOffline(String protocol)
	{
		return mIconIdsOffline.get(protocol);
	}
	
	/**
	 * Gets number of currently connected accounts.
	 * @return the number of connected accounts.
	 */
	public static int getNumberConnected()
	{
		return mNumberConnected;
	}
	
	/**
	 * Gets number of currently connecting accounts.
	 * @return the number of connecting accounts.
	 */
	public static int getNumberConnecting()
	{
		return mNumberConnecting;
	}
	
	/**
	 * Sets all accounts on the buddy list to offline.
	 */
	public static void setAllOffline()
	{
		// Resets every account and both counters at once instead of decrementing per account.
		// mPreviousState keeps each prior state, so wasOnline still reports which accounts had
		// been connected.
		for (Account account : mAccounts.values())
		{
			account.mPreviousState = account.mState;
			account.mState = Account.STATE_DISCONNECTED;
		}
		mNumberConnected = 0;
		mNumberConnecting = 0;
	}
	
	/**
	 * Converts username and protocol type to a string.
	 * 
	 * @param username The account's username
	 * @param protocol The account's protocol type
	 * @return the string representation of the Account
	 */
	private static String toString(String username, String protocol)
	{
		// Key used by mAccounts, e.g. "alice" and "aim" give "alice\naim". The newline keeps
		// username/protocol pairs distinct as long as neither part contains one.
		return username + '\n' + protocol;
	}
	
	//
	// Public methods
	//
	
	/**
	 * Constructor. Creates a new account.
	 * 
	 * @param username The account's username
	 * @param protocol The account's protocol type
	 */
	public Account(String username, String protocol)
	{
		this.protocol = protocol;
		mPreviousState = Account.STATE_DISCONNECTED;
		mState = Account.STATE_DISCONNECTED;
		
		this.username = username;
	}

	/**
	 * A compare method that moves accounts with the 
	 * same connection state to adjacent positions.
	 */
	@Override
	public int compareTo(Account another)
	{
		// Higher state sorts first: connected (2), then connecting (1), then disconnected (0).
		// Equal states fall back to the username ignoring case, then the protocol with case.
		if (mState > another.mState)
		{
			return -1;
		}
		else if (mState < another.mState)
		{
			return 1;
		}
		else
		{
			int comp = username.compareToIgnoreCase(another.username);
			if (comp != 0)
			{
				return comp;
			}
			return protocol.compareTo(another.protocol);
		}
	}
	
	/**
	 * Gets the protocol type's Online state icon id.
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public int getIconId()
	{
		return mIconIds.get(protocol);
	}
	
	/**
	 * Gets the protocol type's Away state icon id.
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public int getIconIdAway()
	{
		return mIconIdsAway.get(protocol);
	}
	
	/**
	 * Gets the protocol type's Offline state icon id.
	 * @return The icon id that can be used by getResources().getDrawable(int)
	 */
	public int getIconIdOffline()
	{
		return mIconIdsOffline.get(protocol);
	}
	
	/**
	 * Whether the account is connected to the server.
	 * @return true if connected
	 */
	public boolean isOnline()
	{
		return mState == Account.STATE_CONNECTED;
	}
	
	/**
	 * Whether or not the account was connected 
	 * to the server before the latest state change.
	 * @return true if the previous state was Connected
	 */
	public boolean wasOnline()
	{
		return mPreviousState == Account.STATE_CONNECTED; 
	}
	
	/**
	 * Connects the account by queueing a login command.
	 * @param session the current session that sends the login command
	 */
	public void login(Session session)
	{
		// Only a disconnected account starts a login. Repeated calls while connecting or connected
		// queue nothing and leave the counters alone.
		if (mState == Account.STATE_DISCONNECTED)
		{
			mPreviousState = mState;
			mState = Account.STATE_CONNECTING;
			
			++mNumberConnecting;
            
    		HashMap<String, String> moduleParameters = new HashMap<String, String>();
            // One login per command: numLogins is "1" and each per-login key below carries the
            // same "1" prefix.
            moduleParameters.put("numLogins", "1");
            
            moduleParameters.put("1user", username);
            moduleParameters.put("1protocol", protocol);
            // HashMap accepts a null value, so an unset password is queued as null.
            moduleParameters.put("1clear", password);
            
            moduleParameters.put("ssl", "true");
            
            moduleParameters.put("ext", "ff");
            
            Message msg = Session.obtainMessage(4, new NetworkMgr.CommandResponse());
            NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "login", session.getSessionKey(), session.getClientId(), moduleParameters, msg);
		}
	}
	
	/**
	 * Sets the account to the Offline state.
	 */
	public void setOffline()
	{
		// Each change decrements the counter of the state being left. This keeps mNumberConnecting
		// and mNumberConnected equal to the number of accounts in those states. A second call in
		// the same state changes nothing.
		if (mState != Account.STATE_DISCONNECTED)
		{
			if (mState == Account.STATE_CONNECTING)
			{
				--mNumberConnecting;
			}
			else
			{
				--mNumberConnected;
			}
			// mPreviousState must be saved before mState is overwritten, or wasOnline would report
			// the new state.
			mPreviousState = mState;
			mState = Account.STATE_DISCONNECTED;
		}
	}
	
	/**
	 * Sets the account to the Online state.
	 */
	public void setOnline()
	{
		if (mState != Account.STATE_CONNECTED)
		{
			// Coming from disconnected, only the connected count rises, since that account was
			// never counted as connecting.
			if (mState == Account.STATE_CONNECTING)
			{
				--mNumberConnecting;
			}
			++mNumberConnected;
			mPreviousState = mState;
			mState = Account.STATE_CONNECTED;
		}
	}
	
	/**
	 * Gets the account as a string representation.
	 */
	@Override
	public String toString()
	{
		return toString(username, protocol);
	}
}
