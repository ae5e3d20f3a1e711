/*
 * Wraps a LiveKit Room so a caller can drive it with plain strings: participant identities, track
 * sids and JSON text. The constructor builds the room with a voice-gate audio processor, and with
 * no audio handler when play-only. startEvents turns the room's event flow and audio-device
 * changes into named Listener calls. connect and the set*Enabled methods run suspend calls on a
 * main-thread coroutine scope and report completion through ResultCallback. createRenderer ties a
 * view and a frame-size sink to a video track under a caller-chosen id, and releaseRenderer and
 * disconnectAndRelease undo that. The gate is tuned through static fields shared by every bridge.
 */
package com.tortedor.livekit;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.twilio.audioswitch.AudioDevice;

import io.livekit.android.AudioOptions;
import io.livekit.android.ConnectOptions;
import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.RoomOptions;
import io.livekit.android.audio.AudioProcessorInterface;
import io.livekit.android.audio.AudioProcessorOptions;
import io.livekit.android.audio.AudioSwitchHandler;
import io.livekit.android.audio.NoAudioHandler;
import io.livekit.android.events.DisconnectReason;
import io.livekit.android.events.RoomEvent;
import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.RemoteTrackPublication;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;
import io.livekit.android.room.track.screencapture.ScreenCaptureParams;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;

import livekit.org.webrtc.VideoFrame;
import livekit.org.webrtc.VideoSink;
import livekit.org.webrtc.audio.AudioDeviceModule;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TortedorLiveKitBridge {
    /**
     * Each event is a name plus up to two strings: usually a is a participant identity and b a
     * track sid, for "disconnected" a is the reason, and "frameSize:WxH" events carry the size
     * inside the name itself.
     */
    public interface Listener {
        void onEvent(@NonNull String name, @Nullable String a, @Nullable String b);
    }

    /**
     * ok is true only when the launched coroutine completed normally; otherwise msg is
     * "cancelled", the throwable's message, or its class name when the message is null.
     */
    public interface ResultCallback {
        void onResult(boolean ok, @Nullable String msg);
    }

    private final Room room;
    private final CoroutineScope scope;
    /**
     * These three maps share one key, the renderer id: createRenderer fills all three together and
     * releaseRenderer removes from all three together.
     */
    private final Map<String, TextureViewRenderer> renderers = new HashMap<>();
    private final Map<String, VideoTrack> rendererTracks = new HashMap<>();
    private final Map<String, VideoSink> sizeSinks = new HashMap<>();
    /**
     * Frame-size events are posted through this handler so the listener runs on the main looper,
     * whatever thread delivers the frames.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Being non-null marks that startEvents already ran; it is never cleared, so events can be
     * started at most once per bridge.
     */
    private Job eventsJob;
    /**
     * Read by the frame-size sinks on each size change; while it is null (before startEvents)
     * those events are dropped.
     */
    private Listener eventListener;
    /**
     * Kept so disconnectAndRelease can unregister the very same listener instance.
     */
    private Function2<List<? extends AudioDevice>, AudioDevice, Unit> audioDeviceListener;

    public TortedorLiveKitBridge(@NonNull Context context, boolean playOnly) {
        LiveKitOverrides defaults = new LiveKitOverrides();
        AudioOptions aDefaults = new AudioOptions();
        // VideoTrack-independent gate processor; it is the only processor supplied, and its own
        // isEnabled is always true, so on/off is decided by setVoiceGate.
        AudioProcessorOptions voiceGate =
                new AudioProcessorOptions(new VoiceGateProcessor(), false, null, false);
        // Every value is copied from a fresh default AudioOptions except the audio handler
        // (replaced only when playOnly) and the processor options.
        AudioOptions audioOptions =
                new AudioOptions(
                        aDefaults.getAudioOutputType(),
                        playOnly ? new NoAudioHandler() : aDefaults.getAudioHandler(),
                        aDefaults.getAudioDeviceModule(),
                        aDefaults.getJavaAudioDeviceModuleCustomizer(),
                        aDefaults.getDisableCommunicationModeWorkaround(),
                        voiceGate,
                        aDefaults.getDisableAudioPrewarming());
        LiveKitOverrides overrides =
                new LiveKitOverrides(
                        defaults.getOkHttpClient(),
                        defaults.getVideoEncoderFactory(),
                        defaults.getVideoDecoderFactory(),
                        audioOptions,
                        defaults.getEglBase(),
                        defaults.getPeerConnectionFactoryOptions());
        // The application context is used so the room never keeps a reference to the Context
        // passed in.
        this.room = LiveKit.INSTANCE.create(context.getApplicationContext(), new RoomOptions(), overrides);
        // MainScope dispatches on the main thread; this scope is cancelled in
        // disconnectAndRelease, which ends the event collection and any pending call.
        this.scope = CoroutineScopeKt.MainScope();
    }

    /**
     * Returns true only when the room's module is a JavaAudioDeviceModule and the call does not
     * throw; any other module type or any exception yields false.
     */
    public boolean setPreferredInputDevice(@Nullable AudioDeviceInfo device) {
        try {
            AudioDeviceModule module = room.getLkObjects().getAudioDeviceModule();
            if (module instanceof JavaAudioDeviceModule) {
                ((JavaAudioDeviceModule) module).setPreferredInputDevice(device);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void startEvents(@NonNull Listener listener) {
        if (eventsJob != null) return;
        this.eventListener = listener;
        // dispatch runs inside the flow collection for every room event, on the main-thread scope.
        Function2<RoomEvent, Continuation<? super Unit>, Object> collector =
                (event, cont) -> {
                    dispatch(event, listener);
                    return Unit.INSTANCE;
                };
        eventsJob = FlowKt.launchIn(FlowKt.onEach(room.getEvents().getEvents(), collector), scope);

        AudioSwitchHandler handler = room.getAudioSwitchHandler();
        if (handler != null) {
            // The device listener only signals that something changed; the caller is expected to
            // fetch the list again through audioDevicesJson.
            audioDeviceListener =
                    (devices, current) -> {
                        listener.onEvent("audioDevices", null, null);
                        return Unit.INSTANCE;
                    };
            handler.registerAudioDeviceChangeListener(audioDeviceListener);
        }
    }

    /**
     * Builds entries such as {"kind":"BluetoothHeadset","name":...,"selected":false}, where kind
     * is the device's simple class name, the same key selectAudioDevice matches on. Returns null
     * without a switch handler; on a JSONException the array built so far is returned.
     */
    public @Nullable String audioDevicesJson() {
        AudioSwitchHandler handler = room.getAudioSwitchHandler();
        if (handler == null) return null;
        JSONArray arr = new JSONArray();
        AudioDevice current = handler.getSelectedAudioDevice();
        try {
            for (AudioDevice d : handler.getAvailableAudioDevices()) {
                JSONObject o = new JSONObject();
                o.put("kind", d.getClass().getSimpleName());
                o.put("name", d.getName());
                o.put("selected", d.equals(current));
                arr.put(o);
            }
        } catch (JSONException ignored) {
        }
        return arr.toString();
    }

    public boolean selectAudioDevice(@NonNull String kind, @Nullable String name) {
        AudioSwitchHandler handler = room.getAudioSwitchHandler();
        if (handler == null) return false;
        // The first device whose kind matches and whose name matches (any name when name is null)
        // is selected; false when none matches or there is no handler.
        for (AudioDevice d : handler.getAvailableAudioDevices()) {
            if (d.getClass().getSimpleName().equals(kind)
                    && (name == null || name.equals(d.getName()))) {
                handler.selectDevice(d);
                return true;
            }
        }
        return false;
    }

    public void connect(
            @NonNull String url,
            @NonNull String token,
            boolean autoSubscribe,
            @Nullable ResultCallback cb) {
        // Every option is taken from a default ConnectOptions except autoSubscribe.
        ConnectOptions d = new ConnectOptions();
        ConnectOptions options =
                new ConnectOptions(
                        autoSubscribe,
                        d.getIceServers(),
                        d.getRtcConfig(),
                        d.getAudio(),
                        d.getVideo(),
                        d.getProtocolVersion(),
                        d.getClientProtocol());
        launch(
                c -> {
                    return room.connect(url, token, options, c);
                },
                cb);
    }

    /**
     * Renderers are released first so their sinks are removed from tracks before the room goes
     * away. Each later step has its own catch so one failure does not skip the rest, and
     * cancelling the scope last stops event collection and makes pending calls report "cancelled".
     */
    public void disconnectAndRelease() {
        releaseAllRenderers();
        AudioSwitchHandler handler = room.getAudioSwitchHandler();
        if (handler != null && audioDeviceListener != null) {
            try {
                handler.unregisterAudioDeviceChangeListener(audioDeviceListener);
            } catch (Exception ignored) {
            }
        }
        try {
            room.disconnect();
        } catch (Exception ignored) {
        }
        try {
            room.release();
        } catch (Exception ignored) {
        }
        CoroutineScopeKt.cancel(scope, null);
    }

    public void setMicrophoneEnabled(boolean enabled, @Nullable ResultCallback cb) {
        launch(
                c -> {
                    // raw only retypes the continuation for the call; the suspend result itself is
                    // discarded, since ResultCallback reports success or failure only.
                    return room.getLocalParticipant().setMicrophoneEnabled(enabled, raw(c));
                },
                cb);
    }

    public void setCameraEnabled(boolean enabled, @Nullable ResultCallback cb) {
        launch(
                c -> {
                    return room.getLocalParticipant().setCameraEnabled(enabled, raw(c));
                },
                cb);
    }

    public void setScreenShareEnabled(
            boolean enabled, @Nullable Intent mediaProjectionPermissionResultData, @Nullable ResultCallback cb) {
        // Capture parameters are built only when enabling; disabling passes null, and a null
        // intent is passed through unchanged.
        ScreenCaptureParams params =
                enabled ? new ScreenCaptureParams(mediaProjectionPermissionResultData, null, null, null) : null;
        launch(
                c -> {
                    return room.getLocalParticipant().setScreenShareEnabled(enabled, params, raw(c));
                },
                cb);
    }

    /**
     * Returns false when the identity is null or unknown, belongs to the local participant, or the
     * sid is not a remote publication; otherwise the subscription request is made and true
     * returned.
     */
    public boolean setSubscribed(
            @Nullable String participantIdentity, @NonNull String trackSid, boolean subscribed) {
        Participant p = findParticipant(participantIdentity);
        if (!(p instanceof RemoteParticipant)) return false;
        TrackPublication pub = p.getTrackPublications().get(trackSid);
        if (!(pub instanceof RemoteTrackPublication)) return false;
        ((RemoteTrackPublication) pub).setSubscribed(subscribed);
        return true;
    }

    public @Nullable View createRenderer(
            @NonNull Context context,
            @NonNull String rendererId,
            @Nullable String participantIdentity,
            @NonNull String trackSid,
            boolean mirror) {
        // Any renderer already registered under this id is released first, so reusing an id
        // replaces the old view instead of leaving its sinks on a track.
        releaseRenderer(rendererId);
        Participant p = findParticipant(participantIdentity);
        // On any null return the maps hold nothing for this id, because the old entry was released
        // above and nothing new was stored.
        if (p == null) return null;
        TrackPublication pub = p.getTrackPublications().get(trackSid);
        if (pub == null) return null;
        Track track = pub.getTrack();
        if (!(track instanceof VideoTrack)) return null;
        // The view and the size sink below are two separate renderers on the same track; both must
        // be removed in releaseRenderer.
        TextureViewRenderer renderer = new TextureViewRenderer(context);
        room.initVideoRenderer(renderer);
        renderer.setMirror(mirror);
        VideoTrack videoTrack = (VideoTrack) track;
        videoTrack.addRenderer(renderer);
        renderers.put(rendererId, renderer);
        rendererTracks.put(rendererId, videoTrack);

        // Reports the rotated frame size to the listener whenever it changes.
        VideoSink sizeSink =
                new VideoSink() {
                    // Both start at 0, so the first real frame always reports its size; a frame
                    // rotated to 720x1280 sends "frameSize:720x1280" once, and nothing more until
                    // the size changes.
                    private int lastW;
                    private int lastH;

                    @Override
                    public void onFrame(@NonNull VideoFrame frame) {
                        int w = frame.getRotatedWidth();
                        int h = frame.getRotatedHeight();
                        if (w == lastW && h == lastH) return;
                        lastW = w;
                        lastH = h;
                        // The field is read on each change rather than captured, so a listener set
                        // by a later startEvents is still reached.
                        Listener l = eventListener;
                        if (l != null) {
                            mainHandler.post(
                                    () -> l.onEvent("frameSize:" + w + "x" + h, participantIdentity, trackSid));
                        }
                    }
                };
        videoTrack.addRenderer(sizeSink);
        sizeSinks.put(rendererId, sizeSink);
        return renderer;
    }

    public void releaseAllRenderers() {
        // Keys are copied first because releaseRenderer removes from the map being iterated, which
        // would otherwise throw ConcurrentModificationException.
        for (String id : new ArrayList<>(renderers.keySet())) releaseRenderer(id);
    }

    public void releaseRenderer(@Nullable String rendererId) {
        // All three entries are removed before any check, so the maps never keep partial entries;
        // a null or unknown id simply finds nothing.
        TextureViewRenderer renderer = renderers.remove(rendererId);
        VideoTrack track = rendererTracks.remove(rendererId);
        VideoSink sink = sizeSinks.remove(rendererId);
        // The size sink is detached even when no view is registered under the id.
        if (track != null && sink != null) {
            try {
                track.removeRenderer(sink);
            } catch (Exception ignored) {
            }
        }
        // The view is only detached and released when one was stored under this id.
        if (renderer == null) return;
        if (track != null) {
            try {
                track.removeRenderer(renderer);
            } catch (Exception ignored) {
            }
        }
        try {
            renderer.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the local participant first, flagged isLocal, then the remote ones; on a JSONException
     * the array built so far is returned.
     */
    public @NonNull String snapshotJson() {
        JSONArray arr = new JSONArray();
        try {
            LocalParticipant local = room.getLocalParticipant();
            if (local != null) arr.put(participantJson(local, true));
            for (RemoteParticipant rp : room.getRemoteParticipants().values()) {
                arr.put(participantJson(rp, false));
            }
        } catch (JSONException ignored) {
        }
        return arr.toString();
    }

    public @Nullable String localIdentity() {
        LocalParticipant p = room.getLocalParticipant();
        return p == null ? null : identityOf(p);
    }

    /**
     * Receives the coroutine's continuation and returns whatever the called suspend function
     * returns, either its result or the coroutine suspended marker.
     */
    @FunctionalInterface
    private interface SuspendCall {
        Object invoke(@NonNull Continuation<? super Unit> cont) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> Continuation<T> raw(Continuation<? super Unit> c) {
        return (Continuation<T>) c;
    }

    private void launch(SuspendCall call, @Nullable ResultCallback cb) {
        // The coroutine body just forwards to the call; checked exceptions are rethrown unchanged
        // so the job fails with the original throwable, which the completion handler then sees.
        Job job =
                BuildersKt.launch(
                        scope,
                        EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT,
                        (cs, cont) -> {
                            try {
                                return call.invoke(cont);
                            } catch (Exception e) {
                                throw sneakyThrow(e);
                            }
                        });
        job.invokeOnCompletion(
                t -> {
                    if (cb == null) return Unit.INSTANCE;
                    if (t == null) cb.onResult(true, null);
                    else if (t instanceof CancellationException) cb.onResult(false, "cancelled");
                    else cb.onResult(false, t.getMessage() != null ? t.getMessage() : t.getClass().getName());
                    return Unit.INSTANCE;
                });
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Exception> RuntimeException sneakyThrow(Exception e) throws E {
        // The cast to E is erased at run time, so the original exception leaves as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (E) e;
    }

    /**
     * Any event type not matched below leaves name null and is not forwarded; speaker and
     * reconnect events carry no arguments, so speaking state must be read from snapshotJson.
     */
    private void dispatch(RoomEvent event, Listener l) {
        String name = null;
        String a = null;
        String b = null;
        if (event instanceof RoomEvent.ParticipantConnected) {
            a = identityOf(((RoomEvent.ParticipantConnected) event).getParticipant());
            name = "participantJoined";
        } else if (event instanceof RoomEvent.ParticipantDisconnected) {
            a = identityOf(((RoomEvent.ParticipantDisconnected) event).getParticipant());
            name = "participantLeft";
        } else if (event instanceof RoomEvent.TrackPublished) {
            RoomEvent.TrackPublished e = (RoomEvent.TrackPublished) event;
            a = identityOf(e.getParticipant());
            b = e.getPublication().getSid();
            name = "trackPublished";
        } else if (event instanceof RoomEvent.TrackUnpublished) {
            RoomEvent.TrackUnpublished e = (RoomEvent.TrackUnpublished) event;
            a = identityOf(e.getParticipant());
            b = e.getPublication().getSid();
            name = "trackUnpublished";
        } else if (event instanceof RoomEvent.TrackSubscribed) {
            RoomEvent.TrackSubscribed e = (RoomEvent.TrackSubscribed) event;
            a = identityOf(e.getParticipant());
            b = e.getPublication().getSid();
            name = "trackSubscribed";
        } else if (event instanceof RoomEvent.TrackUnsubscribed) {
            RoomEvent.TrackUnsubscribed e = (RoomEvent.TrackUnsubscribed) event;
            a = identityOf(e.getParticipant());
            b = e.getPublications().getSid();
            name = "trackUnsubscribed";
        } else if (event instanceof RoomEvent.TrackMuted) {
            RoomEvent.TrackMuted e = (RoomEvent.TrackMuted) event;
            a = identityOf(e.getParticipant());
            b = e.getPublication().getSid();
            name = "trackMuted";
        } else if (event instanceof RoomEvent.TrackUnmuted) {
            RoomEvent.TrackUnmuted e = (RoomEvent.TrackUnmuted) event;
            a = identityOf(e.getParticipant());
            b = e.getPublication().getSid();
            name = "trackUnmuted";
        } else if (event instanceof RoomEvent.ActiveSpeakersChanged) {
            name = "activeSpeakers";
        } else if (event instanceof RoomEvent.Reconnecting) {
            name = "reconnecting";
        } else if (event instanceof RoomEvent.Reconnected) {
            name = "reconnected";
        } else if (event instanceof RoomEvent.Disconnected) {
            DisconnectReason reason = ((RoomEvent.Disconnected) event).getReason();
            // The reason goes out as its toString text, or null when the event carries none.
            a = reason != null ? reason.toString() : null;
            name = "disconnected";
        }
        if (name != null) l.onEvent(name, a, b);
    }

    /**
     * A null identity finds nobody; the local participant is checked before the remote ones, and
     * the first identity match is returned.
     */
    private @Nullable Participant findParticipant(@Nullable String identity) {
        if (identity == null) return null;
        LocalParticipant local = room.getLocalParticipant();
        if (local != null && identity.equals(identityOf(local))) return local;
        for (RemoteParticipant rp : room.getRemoteParticipants().values()) {
            if (identity.equals(identityOf(rp))) return rp;
        }
        return null;
    }

    /**
     * Kind and source fall back to "UNKNOWN" when absent, and width and height to 0 when the
     * publication has no dimensions.
     */
    private static JSONObject participantJson(Participant p, boolean isLocal)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("identity", identityOf(p));
        o.put("name", p.getName());
        o.put("isLocal", isLocal);
        o.put("isSpeaking", p.isSpeaking());
        JSONArray pubs = new JSONArray();
        for (TrackPublication tp : p.getTrackPublications().values()) {
            JSONObject t = new JSONObject();
            t.put("sid", tp.getSid());
            t.put("kind", tp.getKind() != null ? tp.getKind().name() : "UNKNOWN");
            t.put("source", tp.getSource() != null ? tp.getSource().name() : "UNKNOWN");
            t.put("muted", tp.getMuted());
            t.put("subscribed", tp.getSubscribed());
            t.put("hasTrack", tp.getTrack() != null);
            Track.Dimensions d = tp.getDimensions();
            t.put("width", d != null ? d.getWidth() : 0);
            t.put("height", d != null ? d.getHeight() : 0);
            pubs.put(t);
        }
        o.put("tracks", pubs);
        return o;
    }

    /**
     * Looked up on the first identityOf call and reused after that.
     */
    private static @Nullable Method identityGetter;

    // The identity getter is looked up by name prefix through reflection, since its compiled name carries a suffix.
    static @Nullable String identityOf(@Nullable Participant p) {
        if (p == null) return null;
        if (identityGetter == null) identityGetter = findMangledGetter("getIdentity-");
        return mangledString(identityGetter, p);
    }

    /**
     * Takes the first public Participant method whose name starts with the prefix, takes no
     * parameters and returns String; if none exists the IllegalStateException propagates out of
     * identityOf and every caller.
     */
    private static Method findMangledGetter(String prefix) {
        for (Method m : Participant.class.getMethods()) {
            if (m.getName().startsWith(prefix)
                    && m.getParameterTypes().length == 0
                    && m.getReturnType() == String.class) {
                return m;
            }
        }
        throw new IllegalStateException("LiveKit Participant has no " + prefix + "* getter");
    }

    /**
     * Any reflective failure is wrapped in an IllegalStateException, so identityOf never returns
     * null for a non-null participant because of a failed call.
     */
    private static String mangledString(Method m, Participant p) {
        try {
            return (String) m.invoke(p);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static and volatile, so the audio thread sees a setVoiceGate change without locking, and one
     * setting applies to every bridge; the gate starts off at -50 dBFS.
     */
    private static volatile boolean gateEnabled = false;
    private static volatile float gateThresholdDb = -50f;

    /**
     * The threshold is compared with a level floored at -90 dBFS, so any threshold at or below -90
     * never silences anything.
     */
    public static void setVoiceGate(boolean enabled, float thresholdDbfs) {
        gateEnabled = enabled;
        gateThresholdDb = thresholdDbfs;
    }

    // Silences captured audio whose level stays below the threshold, holding the gate open for 350 ms after speech.
    private static final class VoiceGateProcessor implements AudioProcessorInterface {
        /**
         * Time in elapsedRealtime milliseconds until which quiet blocks still pass.
         */
        private long openUntil;
        /**
         * Latches true once any sample exceeds 1.5 in magnitude, after which levels are divided by
         * 32768; it is never reset.
         */
        private boolean s16Scale;

        @Override
        public @NonNull String getName() {
            return "tortedor-voice-gate";
        }

        @Override
        public void initializeAudioProcessing(int sampleRateHz, int numChannels) {}

        @Override
        public void resetAudioProcessing(int newRate) {}

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void processAudio(int numBands, int numFrames, @Nullable ByteBuffer buffer) {
            if (!gateEnabled || buffer == null) return;
            // A duplicate is read so the buffer's own position and limit are left untouched, and
            // its bytes are taken as native-order floats.
            FloatBuffer fb = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
            int total = fb.limit();
            // The level is measured over numFrames floats when positive, else the whole buffer,
            // never past its limit; an empty buffer returns without change.
            int count = numFrames > 0 ? numFrames : total;
            count = Math.min(count, total);
            if (count <= 0) return;
            double sum = 0;
            for (int i = 0; i < count; i++) {
                float v = fb.get(i);
                if (!s16Scale && Math.abs(v) > 1.5f) s16Scale = true;
                sum += (double) v * v;
            }
            double rms = Math.sqrt(sum / count);
            double norm = s16Scale ? rms / 32768.0 : rms;
            // 3.16e-5 is where 20*log10 reaches about -90, so the result is clamped to -90. For
            // example s16 samples with RMS 1000 give norm 0.0305 and about -30.3 dB, above the
            // default -50, so the gate opens.
            double db = norm <= 3.16e-5 ? -90.0 : Math.max(-90.0, 20.0 * Math.log10(norm));
            long now = SystemClock.elapsedRealtime();
            // A level equal to the threshold counts as speech and extends the open window by 350
            // ms from now.
            if (db >= gateThresholdDb) {
                openUntil = now + 350L;
                return;
            }
            if (now < openUntil) return;
            // The whole buffer up to its limit is zeroed, including floats beyond the measured
            // count.
            for (int i = 0; i < total; i++) fb.put(i, 0f);
        }
    }
}
