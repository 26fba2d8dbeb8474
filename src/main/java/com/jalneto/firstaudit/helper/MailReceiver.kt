/*
 * Receives the broadcast sent after a chooser pick and stores the picked component's string form
 * in sharedPrefs under the email package-name key.
 */
package com.jalneto.firstaudit.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.jalneto.firstaudit.sharedPrefs

/**
 * Mail Receiver for saving the preferred app
 */
class MailReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Nothing is saved when the extras or the chosen component are absent, and a null intent
        // throws.
        if (intent!!.extras != null && intent.extras!!.get("android.intent.extra.CHOSEN_COMPONENT") != null) {
            val chosenComponent = intent.extras!!.get("android.intent.extra.CHOSEN_COMPONENT")!!.toString()
            sharedPrefs.putValue(sharedPrefs.keyEmailPackageName, chosenComponent)
            Log.v("MailReceiver", chosenComponent)
        }
    }

}
