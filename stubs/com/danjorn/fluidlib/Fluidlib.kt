// Stand-in for fluidlib, the FluidSynth wrapper, which no registry serves: its calls go to the JDK's
// own SoundFont 2 synthesizer. With no sound device here, a daemon thread reads the synth's stream
// at about real time and drops it, as a speaker would.
package com.danjorn.fluidlib

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import javax.sound.midi.*
import javax.sound.sampled.*
import kotlin.concurrent.thread

val synth: Synthesizer = MidiSystem.getSynthesizer()
private var soundbank: Soundbank? = null
private var player: Sequencer? = null
@Volatile private var bpmPlaying = false

/** Opens s through AudioSynthesizer.openStream(null, null), a JDK-internal call. */
private fun openStream(s: Synthesizer) = s.javaClass.getMethod("openStream", AudioFormat::class.java, Map::class.java)
    .invoke(s, null, null) as AudioInputStream

fun setupSynthWithAsset(context: Context, name: String) {
    soundbank = context.assets.open(name).use { MidiSystem.getSoundbank(BufferedInputStream(it)) }
    if (!synth.isOpen) {
        val stream = openStream(synth)
        thread(isDaemon = true) {
            val buffer = ByteArray(stream.format.frameSize * stream.format.frameRate.toInt() / 20)
            while (stream.read(buffer) > 0) Thread.sleep(50)
        }
    }
    synth.loadAllInstruments(soundbank)
}

fun changeInstrument(channel: Int, bank: Int, preset: Int) = synth.channels[channel].programChange(bank, preset)

fun noteOn(channel: Int, key: Int, vel: Int) = synth.channels[channel].noteOn(key, vel)

fun noteOff(channel: Int, key: Int) = synth.channels[channel].noteOff(key)

fun changeGain(gain: Int) = synth.channels.forEach { it.controlChange(7, gain.coerceIn(0, 127)) }

fun setupPlayMidi(context: Context, midiPath: String) {
    closePlayer()
    val sequencer = MidiSystem.getSequencer(false)
    sequencer.open()
    sequencer.transmitter.receiver = synth.receiver
    sequencer.sequence = MidiSystem.getSequence(File(midiPath))
    sequencer.start()
    player = sequencer
}

fun closePlayer() {
    player?.close()
    player = null
}

fun playBpm(bpm: Int) {
    bpmPlaying = true
    while (bpmPlaying) {
        noteOn(9, 76, 100)
        Thread.sleep(60000L / bpm)
        noteOff(9, 76)
    }
}

fun stopBpm() {
    bpmPlaying = false
}

/** Renders the MIDI file with a second synth and writes the song and one more second as WAVE. */
fun midiToWav(midiPath: String, wavPath: String) {
    val renderer = MidiSystem.getSynthesizer()
    val stream = openStream(renderer)
    renderer.loadAllInstruments(soundbank)
    val receiver = renderer.receiver
    val sequence = MidiSystem.getSequence(File(midiPath))
    var tick = 0L
    var micros = 0.0
    var microsPerQuarter = 500000.0
    sequence.tracks.flatMap { track -> (0 until track.size()).map(track::get) }.sortedBy { it.tick }.forEach {
        micros += (it.tick - tick) * microsPerQuarter / sequence.resolution
        tick = it.tick
        val message = it.message
        if (message !is MetaMessage) receiver.send(message, micros.toLong())
        else if (message.type == 0x51) microsPerQuarter = message.data.fold(0) { a, b -> a shl 8 or (b.toInt() and 0xff) }.toDouble()
    }
    val frames = (micros / 1e6 + 1) * stream.format.frameRate
    AudioSystem.write(AudioInputStream(stream, stream.format, frames.toLong()), AudioFileFormat.Type.WAVE, File(wavPath))
    renderer.close()
}
