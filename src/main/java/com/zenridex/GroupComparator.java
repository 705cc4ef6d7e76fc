package com.zenridex;

import java.util.Comparator;

public class GroupComparator implements Comparator<String>
{
  private final String mOfflineGroup;

  private final String mCurrentConversationsGroup;
  
  public GroupComparator(String offlineGroup, String currentConversationsGroup)
  {
    this.mOfflineGroup = offlineGroup;
    this.mCurrentConversationsGroup = currentConversationsGroup;
  }


  /**
   * Current Conversations sorts first and Offline sorts last. Other groups compare by name,
   * ignoring case. A group equals itself.
   */
  public int compare(String group1, String group2)
  {
    int v = 0;
    if (group1.equals(group2))
      v = 0;
    else if (group1.equals(mCurrentConversationsGroup)) 
      v = -1; // current conversations come first
    else if (group2.equals(mCurrentConversationsGroup))
      v = 1;
    else if (group1.equals(mOfflineGroup))
      v = 1; // offline comes last
    else if (group2.equals(mOfflineGroup))
      v = -1;
    else 
      v = group1.compareToIgnoreCase(group2);
    return v;
  }
}
