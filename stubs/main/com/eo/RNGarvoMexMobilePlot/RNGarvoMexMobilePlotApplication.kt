// Stand-in for the native plot renderer (its native library is not part of this repository, and
// a renderer is not rebuilt): starting it is written to the log under the tag "MobilePlot".
package com.eo.RNGarvoMexMobilePlot

import android.app.Activity
import android.util.Log

object RNGarvoMexMobilePlotApplication {
    @JvmStatic
    fun init(activity: Activity) {
        Log.i("MobilePlot", "init ${activity.localClassName}")
    }
}
