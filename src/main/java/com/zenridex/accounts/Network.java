/*
 * Keeps a fixed registry of chat networks, built once in a static initializer: each addNetwork
 * call appends a Network to an ordered Vector and indexes it by name in a HashMap. getNetwork
 * looks a network up by name, and getNetworks returns the list in registration order, which is the
 * order the account form offers them. Several networks share the jabber protocol, so the name, not
 * the protocol, is the key; a repeated name is logged, the later entry replaces the earlier one in
 * the map, and both stay in the list.
 */
package com.zenridex.accounts;

import android.util.Log;

import com.zenridex.R;

import java.util.HashMap;
import java.util.Vector;

/**
 * Encapsulate network constants and other peripheral information.
 */

public class Network implements Comparable<Network> {
  // Global static instance variables.
  private static final Vector<Network> mNetworks = new Vector<Network>();
  /**
   * Keyed by network name for lookups by getNetwork.
   */
  private static final HashMap<String, Network> mNetworksHash = 
      new HashMap<String, Network>();

  public static final Network getNetwork(String networkName) {
      // Returns null for a name that was never registered, or for null.
      return mNetworksHash.get(networkName);
  }

  static private void addNetwork(String protocol, String networkName,
                                 int aliasStringId, boolean usernameIsEmail,
                                 boolean supportsBuddyAddRemove,
                                 int availableIconId, int awayIconId,
                                 int offlineIconId) {
      Network network = new Network(protocol, networkName, aliasStringId,
              usernameIsEmail, supportsBuddyAddRemove, availableIconId, awayIconId,
              offlineIconId);
      mNetworks.add(network);
      // put returns the previous mapping, so a non-null result means the name was already
      // registered.
      if (mNetworksHash.put(networkName, network) != null) {
          Log.e(Network.class.getName(), "Network '" + network.name
            + "' was added twice!");
      }
  }

  static {
      // Arguments run: protocol, network name, display-name string, usernameIsEmail,
      // supportsBuddyAddRemove, then available, away and offline icons.
      addNetwork("aim", "aim", R.string.AIM, false,
              true, R.drawable.protocols_aimbig,
              R.drawable.protocols_aimbig_away,
              R.drawable.protocols_aimbig_offline);
      // The only network registered here with supportsBuddyAddRemove set to false.
      addNetwork("facebook", "facebook", R.string.Facebook, true, false,
              R.drawable.protocols_facebookbig,
              R.drawable.protocols_facebookbig_away,
              R.drawable.protocols_facebookbig_offline);
      // Registered under the name "gtalk" while logging in with the jabber protocol.
      addNetwork("jabber", "gtalk", R.string.Google_Talk, false,
              true, R.drawable.protocols_gtalkbig,
              R.drawable.protocols_gtalkbig_away,
              R.drawable.protocols_gtalkbig_offline);
      addNetwork("icq", "icq", R.string.ICQ, false, true,
              R.drawable.protocols_icqbig,
              R.drawable.protocols_icqbig_away,
              R.drawable.protocols_icqbig_offline);
      addNetwork("jabber", "jabber", R.string.Jabber, false, true,
              R.drawable.protocols_jabberbig,
              R.drawable.protocols_jabberbig_away,
              R.drawable.protocols_jabberbig_offline);
      // Differs from the next entry only by its name; both share the jabber protocol, display name
      // and icons.
      addNetwork("jabber", "zenridex", R.string.Zenridex, false, true,
              R.drawable.icon,
              R.drawable.protocols_meebobig_away,
              R.drawable.protocols_meebobig_offline);
      addNetwork("jabber", "meebome", R.string.Zenridex, false, true,
              R.drawable.icon,
              R.drawable.protocols_meebobig_away,
              R.drawable.protocols_meebobig_offline);
      addNetwork("msn", "msn", R.string.MSN, true, true,
              R.drawable.protocols_msnbig,
              R.drawable.protocols_msnbig_away,
              R.drawable.protocols_msnbig_offline);
      addNetwork("myspace", "myspace", R.string.MySpace, true, true,
              R.drawable.protocols_myspacebig,
              R.drawable.protocols_myspacebig_away,
              R.drawable.protocols_myspacebig_offline);
      addNetwork("yahoo", "yahoo", R.string.Yahoo, false, true,
              R.drawable.protocols_yahoobig,
              R.drawable.protocols_yahoobig_away,
              R.drawable.protocols_yahoobig_offline);
  }

  /**
   * String resource id of the display name.
   */
  public final int alias;
  /**
   * Drawable resource ids for the available, away and offline icons.
   */
  public final int iconId;
  public final int iconIdAway;
  public final int iconIdOffline;
  // Unique alphanumeric key for this network.
  public final String name;
  // Protocol used for logging in, as opposed to name, which identifies
  // the network shown to the user (several networks share one protocol).
  public final String protocol;
  // True if the user "logs in" with an email address.  Used for
  // formatting for the user.
  public final boolean usernameIsEmail;
  // Whether buddies can be added to and removed from the roster.
  public final boolean supportsBuddyAddRemove; 

  // For comparable.
  public int compareTo(Network n) {
    // Orders networks by name, not by registration order; e.g. "aim" sorts before "facebook".
    return name.compareTo(n.name);
  }

  static final Vector<Network> getNetworks() {
    // Returns the registry's own Vector, so changes made through it change what every caller sees.
    return mNetworks;
  }

  /**
   * A Network built directly with this public constructor is not registered, so getNetwork and
   * getNetworks never return it.
   */
  public Network(String protocol, String network,
          int alias, boolean usernameIsEmail, boolean supportsBuddyAddRemove,
          int iconId, int awayIconId, int offlineIconId) {
      this.alias = alias;
      this.iconId = iconId;
      this.iconIdAway = awayIconId;
      this.iconIdOffline = offlineIconId;
      this.name = network; // networks are unique, and are an alphanumeric word
      this.protocol = protocol;
      this.usernameIsEmail = usernameIsEmail;
      this.supportsBuddyAddRemove = supportsBuddyAddRemove;
  }
}
