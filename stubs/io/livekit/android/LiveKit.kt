// Stand-in for the LiveKit Android SDK (not served here in a form that runs): its entry point and the
// options that the bridge builds. Values that are only passed through have no types of their own.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.AudioDeviceModule

object LiveKit {
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room =
        Room(appContext, overrides.audioOptions ?: AudioOptions())
}

class RoomOptions

class LiveKitOverrides(
    val okHttpClient: Any? = null,
    val videoEncoderFactory: Any? = null,
    val videoDecoderFactory: Any? = null,
    internal val audioOptions: AudioOptions? = null,
    val eglBase: Any? = null,
    val peerConnectionFactoryOptions: Any? = null,
)

class AudioOptions(
    val audioOutputType: Any? = null,
    val audioHandler: AudioHandler? = null,
    val audioDeviceModule: AudioDeviceModule? = null,
    val javaAudioDeviceModuleCustomizer: Any? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
    internal val audioProcessorOptions: AudioProcessorOptions? = null,
    val disableAudioPrewarming: Boolean = false,
)

class ConnectOptions(
    internal val autoSubscribe: Boolean = true,
    val iceServers: Any? = null,
    val rtcConfig: Any? = null,
    val audio: Boolean = false,
    val video: Boolean = false,
    val protocolVersion: Any? = null,
    val clientProtocol: Any? = null,
)
