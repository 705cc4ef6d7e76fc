/*
 * Application subclass that holds the single BuddyListTree shared by all buddies.
 */
package com.zenridex;

import android.app.Application;

public class Data extends Application
{
  public BuddyListTree    mBuddyListData = new BuddyListTree();
}
