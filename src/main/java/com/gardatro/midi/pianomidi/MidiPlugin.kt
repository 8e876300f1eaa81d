/*
 * Bridges a Flutter method channel to a native FluidSynth-style synthesis library and to app
 * actions such as sharing and rating. `configureFlutterEngine` stores the context, opens the
 * channel and installs one handler. The handler matches each incoming method name against the
 * string constants, parses a JSON "msg" argument and calls the matching library or `AppActions`
 * function. Native-to-Dart traffic goes the other way through `sendEvent` and `sendResult`, which
 * hop onto the UI thread first. One shared instance holds the channel and context, so
 * `configureFlutterEngine` must run before events can reach Dart.
 */
package com.gardatro.midi.pianomidi

import android.content.ContentResolver
import android.content.Context
import com.danjorn.fluidlib.changeGain
import com.danjorn.fluidlib.changeInstrument
import com.danjorn.fluidlib.closePlayer
import com.danjorn.fluidlib.midiToWav
import com.danjorn.fluidlib.noteOff
import com.danjorn.fluidlib.noteOn
import com.danjorn.fluidlib.playBpm
import com.danjorn.fluidlib.setupPlayMidi
import com.danjorn.fluidlib.setupSynthWithAsset
import com.danjorn.fluidlib.stopBpm
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * The constructor is private, so the companion's `instance` getter is the only way to obtain an
 * object.
 */
class MidiPlugin private constructor() {
    val TAG: String = "NativeWrapper"
    /**
     * These strings are compared with `call.method`, so each must equal the name the Dart side
     * sends.
     */
    val Method_SetupSynth: String = "md_setup_synth"
    val Method_ChangeInstrument: String = "md_change_instrument"
    val Method_NoteOn: String = "md_note_on"
    val Method_NoteOff: String = "md_note_off"
    val Method_MidiPlay: String = "md_midi_play"
    val Method_MidiToWav: String = "md_midi_to_wav"
    val Method_ShareFile: String = "md_share_file"

    val Method_BpmPlay: String = "md_bpm_play"
    val Method_BpmStop: String = "md_bpm_stop"
    val Method_GainChange: String = "md_gain_change"


    val Method_ShareApp: String = "md_share_app"
    val Method_RateUs: String = "md_rate_us"
    val Method_Suggest: String = "md_suggest"

    val Method_GoToApp: String = "md_go_to_app"


    /**
     * Method names this class invokes on the Dart side, rather than names it receives.
     */
    val Result_MidiPlayer_Event: String = "res_midi_event"
    val Result_MidiToWav: String = "res_midi_to_wav"


    /**
     * Both stay null until `configureFlutterEngine` runs, and until then `invokeMethod` does
     * nothing because of the safe call.
     */
    var methodChannel: MethodChannel? = null
    var context: Context? = null

    /**
     * Flutter requires channel invocations on the platform main thread, so background callers such
     * as a MIDI player can call this directly.
     */
    fun sendEvent(event: String) {
        ThreadUtils.runOnUiThread {
            invokeMethod(Result_MidiPlayer_Event, event)
        }
    }

    /**
     * Tells Dart that a MIDI-to-WAV conversion has finished, using `Result_MidiToWav` as the
     * method name.
     */
    fun sendResult(result: String) {
        ThreadUtils.runOnUiThread {
            invokeMethod(Result_MidiToWav, result)
        }
    }


    private fun invokeMethod(method: String, param: Any?) {
        methodChannel?.invokeMethod(method, param)
    }

    private fun invokeMethodWithResult(method: String, param: Any?, result: MethodChannel.Result?) {
        methodChannel?.invokeMethod(method, param, result)
    }

    fun configureFlutterEngine(
        context: Context, flutterEngine: FlutterEngine,
        contentResolver: ContentResolver
    ) {
        DebugLog.e(TAG, "configureFlutterEngine")
        this.context = context
        // Dart must open a `MethodChannel` with this exact name, or no calls are matched in either
        // direction.
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter_native_channel")
        methodChannel!!.setMethodCallHandler { call, res ->
            DebugLog.e(TAG, "configureFlutterEngine recv method -> " + call.method)
            // Most branches read a JSON string from the "msg" argument, and `getString` or
            // `getInt` throws `JSONException` if a key is missing.
            if (call.method == Method_SetupSynth) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val sf2File = msgObj.getString("sf2FileName")
                // This runs on the handler's thread, so "ok" is returned only after synth setup
                // returns.
                setupSynthWithAsset(context, sf2File)
                res.success("ok")
            } else if (call.method == Method_ChangeInstrument) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val channel = msgObj.getInt("channel")
                val bank = msgObj.getInt("bank")
                val preset = msgObj.getInt("preset")

                // The instrument change runs on its own thread, so the "ok" reply below can reach
                // Dart before the change has taken effect.
                Thread {
                    changeInstrument(channel, bank, preset)
                }.start()

                res.success("ok")
            } else if (call.method == Method_NoteOn) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val channel = msgObj.getInt("channel")
                val noteChar = msgObj.getInt("noteChar")
                val vol = msgObj.getInt("vol")

                // Note on and note off run inline, so each reply follows the library call.
                noteOn(channel, noteChar, vol)

                res.success("ok")
            } else if (call.method == Method_NoteOff) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val channel = msgObj.getInt("channel")
                val noteChar = msgObj.getInt("noteChar")

                noteOff(channel, noteChar)

                res.success("ok")
            } else if (call.method == Method_MidiPlay) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val op = msgObj.getString("op")
                DebugLog.e(TAG, "MidiPlay op -> $op")
                // Any `op` other than "startPlay" or "stopPlay" does nothing, yet still returns
                // "ok".
                if (op == "startPlay") {
                    val midiPath = msgObj.getString("midiPath")

                    DebugLog.e(TAG, "MidiPlay midiPath -> $midiPath")

                    // Setup runs in the background, so "ok" means only that playback was
                    // requested.
                    ThreadUtils.runInBackground {
                        setupPlayMidi(context, midiPath)
                    }

                } else if (op == "stopPlay") {
                    closePlayer()
                }
                res.success("ok")
            } else if (call.method == Method_MidiToWav) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val midiPath = msgObj.getString("midiPath")
                val wavPath = msgObj.getString("wavPath")

                DebugLog.e(TAG, "MidiToWav midiPath -> $midiPath")
                DebugLog.e(TAG, "MidiToWav wavPath -> $wavPath")

                // "ok" is returned at once, and Dart learns of completion from a later
                // `res_midi_to_wav` call. `sendResult("success")` follows whenever `midiToWav`
                // returns normally, because its outcome is not inspected here.
                ThreadUtils.runInBackground {
                    DebugLog.e(TAG, "begin midiToWav")
                    midiToWav(midiPath, wavPath)
                    sendResult("success")
                    DebugLog.e(TAG, "end midiToWav wavPath -> $wavPath")
                }
                res.success("ok")
            } else if (call.method == Method_ShareFile) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val wavPath = msgObj.getString("wavPath")
                AppActions.shareFile(context, "分享音频", wavPath)
                res.success("ok")
            } else if (call.method == Method_ShareApp) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)

                val title = msgObj.getString("title")
                val msgtitle = msgObj.getString("msgtitle")
                val msgtext = msgObj.getString("msgtext")
                AppActions.shareApp(context, title, msgtitle, msgtext, null)
                res.success("ok")
            } else if (call.method == Method_RateUs) {
                AppActions.rateUs(context)
                res.success("ok")
            } else if (call.method == Method_Suggest) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)
                val tips = msgObj.getString("tips")

                AppActions.suggest(context, tips)

                res.success("ok")
                //bpm
            } else if (call.method == Method_BpmPlay) {
                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)

                val bpm = msgObj.getInt("bpm")

                // The metronome is started on a new thread, while `stopBpm` below runs inline on
                // the handler's thread.
                Thread {
                    playBpm(bpm)
                }.start()

                res.success("ok")


            } else if (call.method == Method_BpmStop) {

                stopBpm()

                res.success("ok")


            } else if (call.method == Method_GainChange) {

                val msgStr = call.argument<String>("msg")
                val msgObj = JSONObject(msgStr)

                changeGain(msgObj.getInt("gain"))

                res.success("ok")


            } else if (call.method == Method_GoToApp) {

                // Unlike the other branches, the raw "msg" string is passed on without JSON
                // parsing.
                val msgStr = call.argument<String>("msg")
                AppActions.goToApp(context, msgStr)

                res.success("ok")


            } else {
                // Any method name that matches no constant gets this generic error reply.
                res.error("error_code", "error_message", null)
            }
        }

    }


    companion object {
        /**
         * The `instance` getter below creates the object whenever the field is null, so the `!!`
         * here receives a value.
         */
        @Synchronized
        fun requireInstance(): MidiPlugin {
            return instance!!
        }

        // Created lazily on first read
        var instance: MidiPlugin? = null
            get() {
                if (field == null) {
                    field = MidiPlugin()
                }
                return field
            }

    }

}
