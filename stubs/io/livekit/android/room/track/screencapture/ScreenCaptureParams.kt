// Stand-in for the LiveKit SDK's screen capture parameters; the stand-in capturer needs none of them.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(
    mediaProjectionPermissionResultData: Intent?,
    notificationId: Int?,
    notification: Any?,
    onStop: Any?,
)
