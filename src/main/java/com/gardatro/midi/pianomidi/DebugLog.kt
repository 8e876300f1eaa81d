package com.gardatro.midi.pianomidi

import android.util.Log

object DebugLog {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
