// Stand-in for WebRTC's video frame and sink, as the LiveKit SDK repackages them.
package livekit.org.webrtc

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
