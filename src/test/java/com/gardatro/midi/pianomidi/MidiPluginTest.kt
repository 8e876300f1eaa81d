package com.gardatro.midi.pianomidi

import android.content.Intent
import android.os.Looper.getMainLooper
import com.danjorn.fluidlib.synth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.sound.midi.*
import javax.sound.sampled.AudioSystem

@RunWith(RobolectricTestRunner::class)
class MidiPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val toDart = activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart
    private fun send(method: String, msg: String = "{}") = DartSide.send(activity, method, msg)
    private fun sounds(channel: Int) = synth.voiceStatus.any { it.active && it.channel == channel }
    private fun waitFor(done: () -> Boolean) = (1..100).any { shadowOf(getMainLooper()).idle(); done() || run { Thread.sleep(100); false } }
    private fun started() = shadowOf(activity).nextStartedActivity

    /** A MIDI file of one note, ticks long at 120 bpm (960 ticks a second). */
    private fun song(channel: Int, ticks: Long): String {
        val track = Sequence(Sequence.PPQ, 480).also { it.createTrack() }
        track.tracks[0].add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, channel, 64, 100), 0))
        track.tracks[0].add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, channel, 64, 0), ticks))
        return File.createTempFile("song", ".mid").also { MidiSystem.write(track, 0, it) }.path
    }

    init {
        assertEquals("ok", send("md_setup_synth", """{"sf2FileName":"piano.sf2"}"""))
    }

    @Test
    fun notesSoundWithTheChosenInstrument() {
        send("md_change_instrument", """{"channel":1,"bank":0,"preset":5}""")
        assertTrue(waitFor { synth.channels[1].program == 5 })
        send("md_note_on", """{"channel":1,"noteChar":60,"vol":100}""")
        assertEquals(5, synth.voiceStatus.single { it.active && it.channel == 1 }.program)
        send("md_note_off", """{"channel":1,"noteChar":60}""")
        assertTrue(waitFor { !sounds(1) })
    }

    @Test
    fun midiPlaysUntilStopped() {
        send("md_midi_play", """{"op":"startPlay","midiPath":"${song(2, 19200)}"}""")
        assertTrue(waitFor { sounds(2) })
        send("md_midi_play", """{"op":"stopPlay"}""")
        assertTrue(waitFor { !sounds(2) })
        assertEquals("ok", send("md_midi_play", """{"op":"pause"}"""))
    }

    @Test
    fun midiToWavWritesTheSongAndTellsDart() {
        val wav = File.createTempFile("song", ".wav")
        send("md_midi_to_wav", """{"midiPath":"${song(3, 1920)}","wavPath":"$wav"}""")
        Thread.sleep(500)
        assertTrue(toDart.isEmpty())
        assertTrue(waitFor { toDart.any { it.method == "res_midi_to_wav" && it.arguments == "success" } })
        val audio = AudioSystem.getAudioInputStream(wav)
        assertEquals(3.0, audio.frameLength / audio.format.frameRate.toDouble(), 0.01)
        assertTrue(audio.readAllBytes().any { it != 0.toByte() })
        assertEquals("WAVE", String(wav.readBytes(), 8, 4))
    }

    @Test
    fun metronomeClicksUntilStoppedAndGainSetsVolume() {
        send("md_bpm_play", """{"bpm":600}""")
        assertTrue(waitFor { sounds(9) })
        send("md_bpm_stop")
        assertTrue(waitFor { !sounds(9) })
        send("md_gain_change", """{"gain":50}""")
        assertTrue(synth.channels.all { it.getController(7) == 50 })
    }

    @Test
    fun actionsStartActivities() {
        send("md_share_file", """{"wavPath":"/a.wav"}""")
        assertEquals("file:///a.wav", "${started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.extras!![Intent.EXTRA_STREAM]}")
        send("md_share_app", """{"title":"t","msgtitle":"s","msgtext":"x"}""")
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.extras!!
        assertEquals("s x", "${shared[Intent.EXTRA_SUBJECT]} ${shared[Intent.EXTRA_TEXT]}")
        send("md_rate_us")
        assertEquals("market://details?id=com.gardatro.midi.pianomidi", started().dataString)
        send("md_suggest", """{"tips":"idea"}""")
        assertEquals("idea", started().getStringExtra(Intent.EXTRA_SUBJECT))
        send("md_go_to_app", "other.app")
        assertEquals("market://details?id=other.app", started().dataString)
    }

    @Test
    fun eventsReachDartOnTheMainLooper() {
        MidiPlugin.requireInstance().sendEvent("e1")
        assertTrue(toDart.isEmpty())
        shadowOf(getMainLooper()).idle()
        assertEquals("res_midi_event e1", toDart.joinToString { "${it.method} ${it.arguments}" })
    }

    @Test
    fun unknownMethodAndMissingKeyFail() {
        assertEquals("error_code", send("md_unknown"))
        assertTrue(send("md_note_on", """{"channel":0}""").startsWith("org.json.JSONException"))
    }
}
