/*
 * Queues an "rbs" module command that removes a buddy when the dialog button is clicked, either
 * from one given group or from every group the buddy reports. Each removal entry uses keys
 * prefixed by its 1-based index (u, p, b, g), and "n" holds the entry count, sent with the session
 * key and client id.
 */
package com.zenridex;

import android.content.DialogInterface;

import com.zenridex.service.NetworkMgr;
import com.zenridex.service.Session;

import java.util.HashMap;

class RemoveBuddyOnClickListener implements DialogInterface.OnClickListener {
    private Buddy mBuddy;
    private String mGroup;

    /**
     * Constructor
     * 
     * @param buddy
     *            The buddy to remove
     * @param group
     *            If not null, remove the buddy from this group, and only this
     *            group
     */
    public RemoveBuddyOnClickListener(Buddy buddy, String group) {
        mBuddy = buddy;
        mGroup = group;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (null == mGroup) {
            // Entries are numbered from 1, so n is i - 1 after the loop: two groups give keys 1u
            // to 2g and n "2", while no groups give n "0".
            int i = 1;
            for (String group : mBuddy.getGroups()) {
                parameters.put(i + "u", mBuddy.account.username);
                parameters.put(i + "p", mBuddy.account.protocol);
                parameters.put(i + "b", mBuddy.name);
                parameters.put(i + "g", group);
                i++;
            }
            parameters.put("n", Integer.toString(i - 1));
        } else {
            parameters.put("n", "1");
            parameters.put("1u", mBuddy.account.username);
            parameters.put("1p", mBuddy.account.protocol);
            parameters.put("1b", mBuddy.name);
            parameters.put("1g", mGroup);
        }
        NetworkMgr.queueCommand(NetworkMgr.CommandType.MODULE, "rbs", Session.getInstance()
                .getSessionKey(), Session.getInstance().getClientId(), parameters);
    }
}
