package io.livekit.uniffi;

public final class R {
}
