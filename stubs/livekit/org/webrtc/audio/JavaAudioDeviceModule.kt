// Stand-in for WebRTC's audio device module: it holds the preferred microphone, which the room's
// AudioRecord is pointed at when capture starts.
package livekit.org.webrtc.audio

import android.media.AudioDeviceInfo

interface AudioDeviceModule

class JavaAudioDeviceModule : AudioDeviceModule {
    @Volatile
    internal var preferredInput: AudioDeviceInfo? = null

    fun setPreferredInputDevice(preferredInputDevice: AudioDeviceInfo?) {
        preferredInput = preferredInputDevice
    }
}
