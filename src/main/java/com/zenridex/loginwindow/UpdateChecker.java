/*
 * Decides at construction whether the app is below a known minimum version, or whether the
 * versions document should be fetched. A fetch happens when the app version is newer than the last
 * one recorded, or when at least six hours have passed since the last check. Network replies reach
 * UpdateCheckerHandler as a Network.CommandResponse in msg.obj. A versions reply either forces an
 * upgrade, records the first-run version, or queues a changelog request. A changelog reply gathers
 * entries for every version after the last used one and passes them to LoginWindow.gotChangeLog.
 * The state lives in the shared preferences keys version_oldest_working, version_last_used and
 * version_lastcheckedtime.
 */
package com.zenridex.loginwindow;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenridex.service.Network;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * mLoginWindow and mHandler are assigned only when a request is queued, and the handler is
     * only reached through such a request.
     */
    private LoginWindow mLoginWindow;
    private UpdateCheckerHandler mHandler;
    private SharedPreferences mSettings;

    /*
     * Versions:
     * mMine = my version of this app, that is to say this code is whatVersionWeThinkWeAre.
     * mOldestWorking = Oldest version of this app that will still work with your web service, referred to in response to initial version check
     * mLastUsed = When we sign on, the version we last used the app with
     */
    private int mMine, mOldestWorking, mLastUsed;

    public static final int MESSAGE_RESPONSE_CHANGELOG = 1;
    public static final int MESSAGE_RESPONSE_VERSIONS = 2;

    /*
     * You can post handler messages to me using me.obtainMessage(UpdateChecker.MESSAGE_RESPONSE_CHANGELOG)
     */
    public Message obtainMessage(int message) {
        // Attaches an empty CommandResponse as obj, which handleMessage later casts and reads
        // responseBody from. This needs mHandler to be non-null.
        return mHandler.obtainMessage(message, new Network.CommandResponse());
    }
    
    private class UpdateCheckerHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.e("zenridex update checker", "Handling message");

            int messageType = msg.what;
            Network.CommandResponse response = (Network.CommandResponse)msg.obj;
            // A null body is ignored. The last-checked time is not updated, so the next launch
            // checks again.
            if(response.responseBody != null) {
                try {
                    JSONObject json = new JSONObject(response.responseBody);
                    SharedPreferences.Editor settings;
                    if(messageType == MESSAGE_RESPONSE_VERSIONS) {
                        // getInt throws JSONException when the key is missing. That is logged
                        // below, and no preference is written.
                        mOldestWorking = json.getInt("oldestWorking");

                        settings = mSettings.edit();
                        settings.putLong("version_lastcheckedtime", System.currentTimeMillis());
                        settings.commit();

                        // For example, with mMine 12 and oldestWorking 14 the upgrade is forced.
                        // Storing 14 lets the constructor force it on the next launch without a
                        // network request.
                        if(mMine < mOldestWorking) {
                            mLoginWindow.mustUpgrade();

                            settings = mSettings.edit();
                            settings.putInt("version_oldest_working", mOldestWorking);
                            settings.commit();
                        }
                        else if(mLastUsed < 0) {
                            settings = mSettings.edit();
                            settings.putInt("version_last_used", mMine);
                            settings.commit();
                        }
                        else if(mLastUsed < mMine) {
                            Network.queueGetRequest("android_changelog.json", obtainMessage(MESSAGE_RESPONSE_CHANGELOG));
                        }
                    }
                    else if(messageType == MESSAGE_RESPONSE_CHANGELOG) {
                        Vector<String> v = new Vector<String>();

                        // Keys are decimal version numbers. Continuing the example, it reads "11"
                        // and "12" in order, and optJSONArray skips versions that have no entry.
                        for(int i = mLastUsed+1; i <= mMine; ++i) {
                            JSONArray array = json.optJSONArray(Integer.toString(i));
                            if(array != null) {
                                int l = array.length();
                                for(int j = 0; j < l; ++j) {
                                    v.add(array.getString(j));
                                }
                            }
                        }
                        
                        // -- If there is at least one new change, notify user.
                        if(v.size() > 0) {
                            // version_last_used is left alone here. It is written when OK is
                            // pressed on LoginWindow's changelog dialog.
                            mLoginWindow.gotChangeLog(v.toArray(new String[0]));
                        }
                        else {
                            // When there are no entries, the version is recorded so the changelog
                            // is not fetched again.
                            settings = mSettings.edit();
                            settings.putInt("version_last_used", mMine);
                            settings.commit();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("zenridex update checker", "Could not parse json: "+response.responseBody);
                }
            }
        }
    }

    public UpdateChecker(LoginWindow loginwindow) {
        mSettings = loginwindow.getSharedPreferences("com.zenridex_preferences", 0);

        try {
            mMine = loginwindow.getPackageManager().getPackageInfo(loginwindow.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("zenridex update checker", "Couldn't get my version from the package manager", e);
            // Returns with nothing queued and mHandler left null.
            return; // We won't even use this, just fail and return
        }

        long lastCheckedTime = 0;
        // A default of 0 means no minimum has been stored yet.
        mOldestWorking = mSettings.getInt("version_oldest_working", 0);
        if(mMine < mOldestWorking) { // Very old apps must upgrade!
            loginwindow.mustUpgrade();
        }
        else {
            // Check that it is time to check again.
            mLastUsed = mSettings.getInt("version_last_used", -1);
            lastCheckedTime = mSettings.getLong("version_lastcheckedtime", 0);
            // 21600000 ms is 6 × 60 × 60 × 1000. A first run, where mLastUsed is -1, always
            // passes. For example, a check at time t is not repeated before t + 21600000 unless
            // the version changes.
            if (mLastUsed < mMine || (System.currentTimeMillis() >= lastCheckedTime + 21600000)) {
                // It's been more than 6 hrs, so let's check again
                mLoginWindow = loginwindow;
                mHandler = new UpdateCheckerHandler();
                
                Network.queueGetRequest("android_versions.json", obtainMessage(MESSAGE_RESPONSE_VERSIONS));
            }
        }
    }
}
