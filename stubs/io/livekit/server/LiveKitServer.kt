// Stand-in for a LiveKit server: it lives in this process, is reached by the url it was started on, and
// keeps each room's clients. Sign-in is not rebuilt: a token's payload is read, its signature never checked.
package io.livekit.server

import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import org.json.JSONObject
import java.io.Closeable
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Joining reads only the token's sub, name and video.room claims, so unlike a real LiveKit server
 * this stub admits a client whose token has no roomJoin grant and no API key in iss.
 */
class LiveKitServer(private val url: String) : Closeable {
    private val rooms = HashMap<String, MutableList<Room>>()
    private val sids = AtomicInteger()

    init {
        check(servers.putIfAbsent(url, this) == null) { "$url is served already" }
    }

    @Synchronized
    internal fun join(client: Room, token: String) {
        val parts = token.split('.')
        require(parts.size == 3) { "invalid token: a JWT has three dot-separated parts" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val identity = claims.optString("sub")
        require(identity.isNotEmpty()) { "invalid token: no sub" }
        val roomName = claims.optJSONObject("video")?.optString("room").orEmpty()
        require(roomName.isNotEmpty()) { "invalid token: no video.room" }
        val members = rooms.getOrPut(roomName) { mutableListOf() }
        members.firstOrNull { it.identity == identity }?.let {
            leave(it)
            it.left(DisconnectReason.DUPLICATE_IDENTITY)
        }
        client.localParticipant.identity = Participant.Identity(identity)
        client.localParticipant.name = claims.optString("name")
        for (other in members) {
            other.see(client.localParticipant)
            client.see(other.localParticipant)
        }
        members += client
    }

    @Synchronized
    internal fun leave(client: Room) {
        val members = roomOf(client) ?: return
        members.remove(client)
        members.forEach { it.unsee(client.identity!!) }
    }

    @Synchronized
    internal fun members(client: Room): List<Room> = roomOf(client).orEmpty().toList()

    private fun roomOf(client: Room) = rooms.values.firstOrNull { client in it }

    internal fun newSid() = "TR_" + sids.incrementAndGet()

    @Synchronized
    override fun close() {
        servers.remove(url, this)
        val clients = rooms.values.flatten()
        rooms.clear()
        clients.forEach { it.left(DisconnectReason.SERVER_SHUTDOWN) }
    }

    companion object {
        private val servers = ConcurrentHashMap<String, LiveKitServer>()

        internal fun at(url: String): LiveKitServer? = servers[url]

        /** Makes the token that the app's backend hands out, unsigned (alg none). */
        @JvmStatic
        fun token(room: String, identity: String, name: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val claims = JSONObject().put("sub", identity).put("name", name)
                .put("video", JSONObject().put("room", room).put("roomJoin", true))
            return listOf(header, claims).joinToString(".", postfix = ".") {
                encoder.encodeToString(it.toString().toByteArray())
            }
        }
    }
}
