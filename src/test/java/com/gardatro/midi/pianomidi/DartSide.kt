package com.gardatro.midi.pianomidi

import android.os.Looper
import com.danjorn.fluidlib.synth
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Plays the Dart side: sends each call of the file named by -Dcalls (a method, a space, the msg) to the app. */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val method = line.substringBefore(' ')
            println("$method -> ${send(activity, method, line.substringAfter(' ', ""))}")
        }
        repeat(10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart.forEach { println("to Dart: ${it.method} ${it.arguments}") }
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
            .forEach { println("started: ${it.action} ${it.data} ${it.extras}") }
        synth.voiceStatus.filter { it.active }
            .forEach { println("sounds: channel ${it.channel} key ${it.note} program ${it.program}") }
    }

    companion object {
        /** Sends one call as Dart would and returns the reply: the success value, the error code or the exception thrown. */
        fun send(activity: MainActivity, method: String, msg: String): String {
            var reply = ""
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "$result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            }
            try {
                activity.flutterEngine.dartExecutor.binaryMessenger.handlers["flutter_native_channel"]!!
                    .onMethodCall(MethodCall(method, mapOf("msg" to msg)), result)
            } catch (e: Exception) {
                reply = "$e"
            }
            return reply
        }
    }
}
