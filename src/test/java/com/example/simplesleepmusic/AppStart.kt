/*
 * The app's start under Robolectric, its host here: asks the package manager for the launch intent,
 * starts that activity and prints what the screen shows. Not a test; run it as the README says.
 */
package com.example.simplesleepmusic

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        val error = activity.findViewById<TextView>(R.id.textError)
        println("Status: " + activity.findViewById<TextView>(R.id.textStatus).text)
        if (error.visibility == View.VISIBLE) {
            println("Error: " + error.text)
        }
        println("Button: " + activity.findViewById<Button>(R.id.btnPlayPause).text)
        println(activity.findViewById<TextView>(R.id.textVolume).text)
        println("Seek bar: " + activity.findViewById<SeekBar>(R.id.seekBarVolume).progress)
    }
}
