// Stand-in for the LiveKit SDK's video renderer: a view that takes frames and draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    fun release() {}

    override fun onFrame(frame: VideoFrame) {}
}
