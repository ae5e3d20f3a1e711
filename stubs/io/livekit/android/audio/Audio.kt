// Stand-in for the LiveKit SDK's audio handlers and processor hooks. AudioSwitchHandler hands on to the
// real twilio AudioSwitch.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

interface AudioHandler {
    fun start()
    fun stop()
}

class NoAudioHandler : AudioHandler {
    override fun start() {}
    override fun stop() {}
}

class AudioSwitchHandler(private val context: Context) : AudioHandler {
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    override fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).apply {
            start { devices, selected -> listeners.forEach { it(devices, selected) } }
            activate()
        }
    }

    override fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }
}

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

/**
 * The LiveKit SDK keeps the render-side processor and its bypass flag. This stub takes
 * renderPreProcessor and renderPreBypass but drops them.
 */
class AudioProcessorOptions(
    internal val capturePostProcessor: AudioProcessorInterface?,
    internal val capturePostBypass: Boolean,
    renderPreProcessor: AudioProcessorInterface?,
    renderPreBypass: Boolean,
)
