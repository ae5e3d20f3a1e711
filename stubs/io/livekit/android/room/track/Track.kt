// Stand-in for the LiveKit SDK's tracks and publications. A remote publication mirrors the publisher's.
package io.livekit.android.room.track

import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList

open class Track internal constructor() {
    enum class Kind { AUDIO, VIDEO }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }

    class Dimensions(val width: Int, val height: Int)
}

class VideoTrack internal constructor() : Track() {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()

    /** Hands each frame on to this track's sinks; a subscriber's track is a sink of the publisher's. */
    internal val forward = VideoSink { frame -> sinks.forEach { it.onFrame(frame) } }

    fun addRenderer(renderer: VideoSink) {
        sinks.addIfAbsent(renderer)
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }
}

open class TrackPublication internal constructor(
    val sid: String,
    val kind: Track.Kind,
    val source: Track.Source,
    val dimensions: Track.Dimensions?,
) {
    internal var mutedNow = false
    open val muted: Boolean get() = mutedNow
    var track: Track? = null
        internal set
    val subscribed: Boolean get() = track != null
}

class RemoteTrackPublication internal constructor(
    internal val origin: TrackPublication,
    internal val participant: RemoteParticipant,
) : TrackPublication(origin.sid, origin.kind, origin.source, origin.dimensions) {
    override val muted: Boolean get() = origin.muted

    fun setSubscribed(subscribed: Boolean) {
        participant.room.subscribe(this, subscribed)
    }
}
