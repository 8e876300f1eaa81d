package com.gardatro.midi.pianomidi

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

object ThreadUtils {
    fun runOnUiThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun runInBackground(block: () -> Unit) {
        thread { block() }
    }
}
