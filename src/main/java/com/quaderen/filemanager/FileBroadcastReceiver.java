/*
 * Receives the broadcast the share chooser sends when a target is picked, and only logs it.
 */
package com.quaderen.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class FileBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DhgFileManager", "onReceive: ");
    }
}
