// Stand-in for the LiveKit SDK's room events: the kinds that the bridge reads, with the members it reads.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * In the LiveKit SDK every room event also carries its room, and ActiveSpeakersChanged lists the
 * speakers. Here these events carry only the members shown.
 */
sealed class RoomEvent {
    class ParticipantConnected(val participant: Participant) : RoomEvent()
    class ParticipantDisconnected(val participant: Participant) : RoomEvent()
    class TrackPublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackSubscribed(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnsubscribed(val publications: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackMuted(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnmuted(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    object ActiveSpeakersChanged : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
}

enum class DisconnectReason { CLIENT_INITIATED, DUPLICATE_IDENTITY, SERVER_SHUTDOWN }

/** Any thread may post; events posted while nobody collects are dropped. */
class EventListenable<T> internal constructor() {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = Channel.UNLIMITED)
    val events: SharedFlow<T> = flow

    internal fun post(event: T) {
        flow.tryEmit(event)
    }
}
