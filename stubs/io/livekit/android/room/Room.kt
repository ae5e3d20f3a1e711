// Stand-in for the LiveKit SDK's Room: a client of the stand-in server in io.livekit.server. It also
// stands in for the camera and screen capturers (frames of the track's size, about ten a second), and
// reads the microphone through android.media.AudioRecord.
package io.livekit.android.room

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Network
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.server.LiveKitServer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.audio.AudioDeviceModule
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

private const val RATE = 48000
private const val FRAME = 480

class LKObjects internal constructor(val audioDeviceModule: AudioDeviceModule)

class Room internal constructor(private val context: Context, audioOptions: AudioOptions) {
    val events = EventListenable<RoomEvent>()
    private val audioHandler = audioOptions.audioHandler ?: AudioSwitchHandler(context)
    val audioSwitchHandler: AudioSwitchHandler? get() = audioHandler as? AudioSwitchHandler
    val lkObjects = LKObjects(audioOptions.audioDeviceModule ?: JavaAudioDeviceModule())
    private val processing = audioOptions.audioProcessorOptions
    val localParticipant = LocalParticipant(this)
    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<String, RemoteParticipant> get() = remotes

    @Volatile
    private var server: LiveKitServer? = null
    private var autoSubscribe = true
    private val captures = HashMap<String, Capture>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val connectivity get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    internal val identity get() = localParticipant.identity?.value

    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        val server = LiveKitServer.at(url) ?: throw IOException("no LiveKit server answers at $url")
        autoSubscribe = options.autoSubscribe
        server.join(this, token)
        this.server = server
        audioHandler.start()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            private var lost = false

            override fun onLost(network: Network) {
                lost = true
                events.post(RoomEvent.Reconnecting)
            }

            override fun onAvailable(network: Network) {
                if (!lost) return
                lost = false
                events.post(RoomEvent.Reconnected)
            }
        }.also { connectivity.registerDefaultNetworkCallback(it) }
    }

    fun disconnect() {
        server?.leave(this)
        left(DisconnectReason.CLIENT_INITIATED)
    }

    /**
     * Here release only disconnects. The SDK's Room.release also frees the room's resources, after
     * which the room must not connect again.
     */
    fun release() = disconnect()

    // The stand-in renderer draws nothing, so it needs no EGL context from the room.
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    /** Called by disconnect, and by the server when it drops this client. */
    internal fun left(reason: DisconnectReason) {
        if (server == null) return
        server = null
        captures.values.forEach { it.finish() }
        captures.clear()
        localParticipant.publications.clear()
        remotes.values.forEach { rp -> rp.publications.values.forEach { detach(it as RemoteTrackPublication) } }
        remotes.clear()
        audioHandler.stop()
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        events.post(RoomEvent.Disconnected(reason))
    }

    internal fun see(origin: LocalParticipant) {
        val rp = RemoteParticipant(this, origin)
        remotes[rp.identity!!.value] = rp
        events.post(RoomEvent.ParticipantConnected(rp))
        origin.publications.values.forEach { published(rp, it) }
    }

    internal fun unsee(identity: String) {
        val rp = remotes.remove(identity) ?: return
        rp.publications.values.forEach { detach(it as RemoteTrackPublication) }
        events.post(RoomEvent.ParticipantDisconnected(rp))
    }

    private fun published(rp: RemoteParticipant, origin: TrackPublication) {
        val pub = RemoteTrackPublication(origin, rp)
        rp.publications[pub.sid] = pub
        events.post(RoomEvent.TrackPublished(pub, rp))
        if (autoSubscribe) subscribe(pub, true)
    }

    internal fun subscribe(pub: RemoteTrackPublication, subscribe: Boolean) {
        if (pub.subscribed == subscribe) return
        if (subscribe) {
            val source = pub.origin.track
            pub.track = if (source is VideoTrack) VideoTrack().also { source.sinks += it.forward } else Track()
            events.post(RoomEvent.TrackSubscribed(pub, pub.participant))
        } else {
            detach(pub)
            events.post(RoomEvent.TrackUnsubscribed(pub, pub.participant))
        }
    }

    private fun detach(pub: RemoteTrackPublication) {
        (pub.track as? VideoTrack)?.let { (pub.origin.track as? VideoTrack)?.sinks?.remove(it.forward) }
        pub.track = null
    }

    internal fun setEnabled(source: Track.Source, enabled: Boolean): Boolean {
        checkNotNull(server) { "room is not connected" }
        val pub = localParticipant.publications.values.firstOrNull { it.source == source }
        when {
            pub == null -> if (enabled) publish(source)
            source == Track.Source.SCREEN_SHARE -> if (!enabled) unpublish(pub)
            pub.muted == enabled -> mute(pub, !enabled)
        }
        return true
    }

    private fun publish(source: Track.Source) {
        val dimensions = when (source) {
            Track.Source.CAMERA -> Track.Dimensions(1280, 720)
            Track.Source.SCREEN_SHARE -> context.resources.displayMetrics.run { Track.Dimensions(widthPixels, heightPixels) }
            Track.Source.MICROPHONE -> null
        }
        val kind = if (dimensions == null) Track.Kind.AUDIO else Track.Kind.VIDEO
        val pub = TrackPublication(server!!.newSid(), kind, source, dimensions)
        pub.track = if (dimensions == null) Track() else VideoTrack()
        localParticipant.publications[pub.sid] = pub
        capture(pub, true)
        events.post(RoomEvent.TrackPublished(pub, localParticipant))
        toOthers { other, rp -> other.published(rp, pub) }
    }

    private fun mute(pub: TrackPublication, muted: Boolean) {
        pub.mutedNow = muted
        capture(pub, !muted)
        val event = { p: TrackPublication, who: Participant ->
            if (muted) RoomEvent.TrackMuted(p, who) else RoomEvent.TrackUnmuted(p, who)
        }
        events.post(event(pub, localParticipant))
        toOthers { other, rp -> rp.publications[pub.sid]?.let { other.events.post(event(it, rp)) } }
    }

    private fun unpublish(pub: TrackPublication) {
        localParticipant.publications.remove(pub.sid)
        capture(pub, false)
        events.post(RoomEvent.TrackUnpublished(pub, localParticipant))
        toOthers { other, rp ->
            (rp.publications.remove(pub.sid) as? RemoteTrackPublication)?.let {
                other.subscribe(it, false)
                other.events.post(RoomEvent.TrackUnpublished(it, rp))
            }
        }
    }

    /** Calls each other client in this room with its view of the local participant. */
    private fun toOthers(each: (Room, RemoteParticipant) -> Unit) {
        val id = identity ?: return
        server?.members(this)?.forEach { other -> if (other !== this) other.remotes[id]?.let { each(other, it) } }
    }

    private fun speaking(now: Boolean) {
        if (localParticipant.speaking == now) return
        localParticipant.speaking = now
        server?.members(this)?.forEach { it.events.post(RoomEvent.ActiveSpeakersChanged) }
    }

    private fun capture(pub: TrackPublication, on: Boolean) {
        captures.remove(pub.sid)?.finish()
        if (!on) return
        val track = pub.track
        val size = pub.dimensions
        captures[pub.sid] = if (track is VideoTrack && size != null) {
            Capture({
                track.forward.onFrame(VideoFrame(size.width, size.height))
                Thread.sleep(100)
            })
        } else {
            microphone()
        }
    }

    private fun microphone(): Capture {
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, FRAME * 8,
        )
        (lkObjects.audioDeviceModule as? JavaAudioDeviceModule)?.preferredInput?.let { record.setPreferredDevice(it) }
        record.startRecording()
        val processor = processing?.capturePostProcessor?.takeUnless { processing.capturePostBypass }
        processor?.initializeAudioProcessing(RATE, 1)
        val samples = ShortArray(FRAME)
        val buffer = ByteBuffer.allocateDirect(FRAME * 4).order(ByteOrder.nativeOrder())
        val floats = buffer.asFloatBuffer()
        return Capture({
            val read = record.read(samples, 0, FRAME)
            // Floats of 16-bit scale, as WebRTC hands them to audio processors.
            for (i in 0 until FRAME) floats.put(i, if (i < read) samples[i].toFloat() else 0f)
            if (processor?.isEnabled() == true) processor.processAudio(1, FRAME, buffer)
            // In this stub, speaking means any nonzero sample after the capture processor, and
            // each change is posted to every member at once. In LiveKit the server chooses active
            // speakers from audio levels and sends updates to the clients.
            speaking((0 until FRAME).any { floats.get(it) != 0f })
            Thread.sleep(10)
        }) {
            record.stop()
            record.release()
            speaking(false)
        }
    }
}

/** A device's capture loop, on a thread of its own until finish(). */
private class Capture(private val step: () -> Unit, private val end: () -> Unit = {}) : Thread() {
    @Volatile
    private var running = true

    init {
        isDaemon = true
        start()
    }

    override fun run() {
        try {
            while (running) step()
        } finally {
            end()
        }
    }

    fun finish() {
        running = false
    }
}
