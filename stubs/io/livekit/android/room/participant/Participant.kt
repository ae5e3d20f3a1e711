// Stand-in for the LiveKit SDK's participants. Identity is a value class, so its getter's compiled name
// carries a suffix, as the bridge expects. A remote participant mirrors the publisher's local one.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

open class Participant internal constructor() {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set
    @Volatile
    internal var speaking = false
    open val isSpeaking: Boolean get() = speaking
    internal val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.setEnabled(Track.Source.CAMERA, enabled)

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams?): Boolean =
        room.setEnabled(Track.Source.SCREEN_SHARE, enabled)
}

class RemoteParticipant internal constructor(internal val room: Room, internal val origin: Participant) :
    Participant() {
    init {
        identity = origin.identity
        name = origin.name
    }

    override val isSpeaking: Boolean get() = origin.isSpeaking
}
