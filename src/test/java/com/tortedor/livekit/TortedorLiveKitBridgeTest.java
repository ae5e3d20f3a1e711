/*
 * Tests TortedorLiveKitBridge under Robolectric against a LiveKitServer that is opened before each
 * test and closed after it. Each Phone wraps one bridge and records its events as "name a b"
 * strings. It also registers the bridge in opened, so that leave() releases it. leave() also
 * resets the static voice gate and clears the shared microphone source. Results and events reach
 * the tests through the main looper, so call() and await() idle it before reading. The
 * VoiceGateProcessor tests build the nested class by reflection and drive processAudio with
 * hand-made buffers, stepping the clock with ShadowSystemClock.
 */
package com.tortedor.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.livekit.android.audio.AudioProcessorInterface;
import io.livekit.server.LiveKitServer;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TortedorLiveKitBridgeTest {
    private static final String URL = "ws://127.0.0.1:7880";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every Phone adds its bridge here, whether it connected or not. Bridges a test has already
     * released are released again in leave().
     */
    private final List<TortedorLiveKitBridge> opened = new ArrayList<>();
    private LiveKitServer server;

    /** One phone: the bridge as the app opens it, and every event it reports as "name a b". */
    private final class Phone {
        final TortedorLiveKitBridge bridge;
        final List<String> events = new ArrayList<>();

        Phone(boolean playOnly) {
            bridge = new TortedorLiveKitBridge(context, playOnly);
            bridge.startEvents((name, a, b) -> events.add(name + " " + a + " " + b));
            opened.add(bridge);
        }

        String call(Consumer<TortedorLiveKitBridge.ResultCallback> call) {
            // out starts as "no result", so a callback that has not fired after one idle fails the
            // comparison with a readable value. A fired callback gives "ok msg", for example "true
            // null".
            String[] out = {"no result"};
            call.accept((ok, msg) -> out[0] = ok + " " + msg);
            idle();
            return out[0];
        }

        void await(String event) throws InterruptedException {
            // Polls at most 500 times, 10 ms apart, so an event from a device thread has about
            // five seconds to arrive. After that the assertion lists what did arrive.
            for (int i = 0; i < 500 && !events.contains(event); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(event + " not in " + events, events.contains(event));
        }

        String sid(String source) throws Exception {
            // Entry 0 of the snapshot is this phone itself, as snapshotListsLocalFirstWithTracks
            // checks. The result is null when no track has the given source.
            JSONArray tracks = new JSONArray(bridge.snapshotJson()).getJSONObject(0).getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                if (tracks.getJSONObject(i).getString("source").equals(source)) {
                    return tracks.getJSONObject(i).getString("sid");
                }
            }
            return null;
        }
    }

    @Before
    public void startServer() {
        server = new LiveKitServer(URL);
    }

    @After
    public void leave() {
        for (TortedorLiveKitBridge b : opened) b.disconnectAndRelease();
        server.close();
        // The gate setting is static, so it is switched off here; otherwise a gated test would
        // silence the microphone in the next test.
        TortedorLiveKitBridge.setVoiceGate(false, -50f);
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Phone join(String identity, boolean autoSubscribe) {
        Phone p = new Phone(false);
        // Everyone joins room "call", with the upper-cased identity as display name; that is why
        // the snapshot test expects "BOB".
        String token = LiveKitServer.token("call", identity, identity.toUpperCase());
        assertEquals("true null", p.call(cb -> p.bridge.connect(URL, token, autoSubscribe, cb)));
        return p;
    }

    private static void feedMicrophone(int amplitude) {
        ShadowAudioRecord.setSource(
                new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        // The samples alternate +amplitude and -amplitude, so peak, mean magnitude
                        // and RMS all equal amplitude. For 30 that is 20 log10(30/32768), about
                        // -60.8 dBFS.
                        for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                        return size;
                    }
                });
    }

    @Test
    public void opensClientWithAudioRoutingUnlessPlayOnly() {
        Phone routed = new Phone(false);
        Phone playOnly = new Phone(true);
        // Before connecting, the routed bridge lists no devices ("[]"). A play-only bridge gives
        // null and refuses any selection.
        assertEquals("[]", routed.bridge.audioDevicesJson());
        assertNull(playOnly.bridge.audioDevicesJson());
        assertFalse(playOnly.bridge.selectAudioDevice("Speakerphone", null));
    }

    @Test
    public void onlyFirstStartEventsSubscribesAndEventsCarryTheirValues() throws Exception {
        Phone alice = join("alice", true);
        List<String> second = new ArrayList<>();
        // A second startEvents on the same bridge must not add a listener, so this list stays
        // empty while alice.events fills.
        alice.bridge.startEvents((name, a, b) -> second.add(name));
        Phone bob = join("bob", true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each callback registered with the ConnectivityManager gets a loss and then a return.
        // alice must report these as one reconnecting event and one reconnected event.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        bob.bridge.disconnectAndRelease();
        idle();
        // With bob gone, closing the server ends alice's session with SERVER_SHUTDOWN.
        server.close();
        idle();
        // In each event, a is the participant identity or the disconnect reason, and unused values
        // read null. alice gets no joined event for herself.
        assertEquals(
                List.of("audioDevices null null", "participantJoined bob null", "reconnecting null null",
                        "reconnected null null", "participantLeft bob null", "disconnected SERVER_SHUTDOWN null"),
                alice.events);
        assertEquals(List.of(), second);
    }

    @Test
    public void connectReportsOkOrTheFailure() {
        Phone p = new Phone(false);
        String token = LiveKitServer.token("call", "alice", "Alice");
        String noServer = p.call(cb -> p.bridge.connect("ws://127.0.0.1:1", token, true, cb));
        // Port 1 has no server, and the failure message must name the URL that was tried.
        assertTrue(noServer, noServer.startsWith("false ") && noServer.contains("ws://127.0.0.1:1"));
        assertEquals("false invalid token: a JWT has three dot-separated parts",
                p.call(cb -> p.bridge.connect(URL, "not-a-jwt", true, cb)));
        // split("\\.") gives header, payload and signature. This token keeps the valid header and
        // takes the payload of a token made for an empty room. With an empty signature it still
        // has three parts but names no room.
        String noRoom = token.split("\\.")[0] + "." + LiveKitServer.token("", "a", "A").split("\\.")[1] + ".";
        assertEquals("false invalid token: no video.room", p.call(cb -> p.bridge.connect(URL, noRoom, true, cb)));
        // The earlier failures must leave the bridge able to connect.
        assertEquals("true null", p.call(cb -> p.bridge.connect(URL, token, true, cb)));
        assertEquals("alice", p.bridge.localIdentity());
    }

    @Test
    public void leavingReleasesAllAndCancelsPendingCallbacks() throws Exception {
        Phone alice = join("alice", true);
        Phone bob = join("bob", true);
        alice.call(cb -> alice.bridge.setCameraEnabled(true, cb));
        assertNotNull(bob.bridge.createRenderer(context, "r", "alice", alice.sid("CAMERA"), false));
        String[] pending = {null};
        // No idle follows, so this callback is still pending at release and must come back as
        // "false cancelled".
        bob.bridge.setMicrophoneEnabled(true, (ok, msg) -> pending[0] = ok + " " + msg);
        bob.bridge.disconnectAndRelease();
        idle();
        assertEquals("false cancelled", pending[0]);
        // held counts entries in three renderer maps, so 0 means bob's camera renderer was
        // dropped.
        assertEquals(0, held(bob.bridge));
        assertTrue(alice.events.contains("participantLeft bob null"));
    }

    @Test
    public void microphonePublishesThenMutesAndUnmutes() throws Exception {
        Phone alice = join("alice", true);
        Phone bob = join("bob", true);
        assertEquals("true null", alice.call(cb -> alice.bridge.setMicrophoneEnabled(true, cb)));
        String sid = alice.sid("MICROPHONE");
        // Turning the microphone off mutes the publication and keeps it. So both phones must see
        // trackMuted before trackUnmuted for the same sid.
        alice.call(cb -> alice.bridge.setMicrophoneEnabled(false, cb));
        alice.call(cb -> alice.bridge.setMicrophoneEnabled(true, cb));
        for (Phone p : List.of(alice, bob)) {
            assertTrue(p.events.contains("trackPublished alice " + sid));
            assertTrue(p.events.indexOf("trackMuted alice " + sid) < p.events.indexOf("trackUnmuted alice " + sid));
        }
        Phone left = new Phone(false);
        assertEquals("false room is not connected", left.call(cb -> left.bridge.setMicrophoneEnabled(true, cb)));
    }

    @Test
    public void cameraPublishesVideoThenMutes() throws Exception {
        Phone alice = join("alice", true);
        alice.call(cb -> alice.bridge.setCameraEnabled(true, cb));
        // Disabling the camera mutes it rather than unpublishing it. The track stays listed at
        // 1280x720 with muted set, unlike screen share below.
        alice.call(cb -> alice.bridge.setCameraEnabled(false, cb));
        JSONObject track = new JSONArray(alice.bridge.snapshotJson()).getJSONObject(0).getJSONArray("tracks").getJSONObject(0);
        assertEquals("VIDEO CAMERA 1280x720 muted", track.getString("kind") + " " + track.getString("source") + " "
                + track.getInt("width") + "x" + track.getInt("height") + (track.getBoolean("muted") ? " muted" : ""));
        assertTrue(alice.events.contains("trackMuted alice " + track.getString("sid")));
    }

    @Test
    public void screenSharePublishesThenUnpublishes() throws Exception {
        Phone alice = join("alice", true);
        Phone bob = join("bob", true);
        assertEquals("true null", alice.call(cb -> alice.bridge.setScreenShareEnabled(true, null, cb)));
        String sid = alice.sid("SCREEN_SHARE");
        assertNotNull(sid);
        alice.call(cb -> alice.bridge.setScreenShareEnabled(false, null, cb));
        assertNull(alice.sid("SCREEN_SHARE"));
        // bob joined with auto-subscribe and so had subscribed to the screen share. Unpublishing
        // it ends his events with trackUnsubscribed and then trackUnpublished.
        List<String> tail = bob.events.subList(bob.events.size() - 2, bob.events.size());
        assertEquals(List.of("trackUnsubscribed alice " + sid, "trackUnpublished alice " + sid), tail);
    }

    @Test
    public void setSubscribedOnlyForKnownRemoteTracks() throws Exception {
        Phone alice = join("alice", true);
        // With auto-subscribe off, alice's microphone reaches bob only as a publication until he
        // subscribes by hand.
        Phone bob = join("bob", false);
        alice.call(cb -> alice.bridge.setMicrophoneEnabled(true, cb));
        String sid = alice.sid("MICROPHONE");
        assertFalse(bob.events.contains("trackSubscribed alice " + sid));
        assertTrue(bob.bridge.setSubscribed("alice", sid, true));
        idle();
        assertTrue(bob.events.contains("trackSubscribed alice " + sid));
        assertTrue(bob.bridge.setSubscribed("alice", sid, false));
        idle();
        assertTrue(bob.events.contains("trackUnsubscribed alice " + sid));
        // setSubscribed gives false for anything other than a known remote track: a phone's own
        // track, an unknown sid or a null identity.
        assertFalse(alice.bridge.setSubscribed("alice", sid, true));
        assertFalse(bob.bridge.setSubscribed("alice", "TR_none", true));
        assertFalse(bob.bridge.setSubscribed(null, sid, true));
    }

    @Test
    public void rendererShowsVideoAndReportsItsSize() throws Exception {
        Phone alice = join("alice", true);
        Phone bob = join("bob", true);
        alice.call(cb -> alice.bridge.setCameraEnabled(true, cb));
        alice.call(cb -> alice.bridge.setMicrophoneEnabled(true, cb));
        String camera = alice.sid("CAMERA");
        assertNotNull(bob.bridge.createRenderer(context, "r", "alice", camera, true));
        // The frame size is part of the event's name, and identity and sid are its values.
        bob.await("frameSize:1280x720 alice " + camera);
        // createRenderer gives null for an audio track, an unknown sid and an unknown participant.
        assertNull(bob.bridge.createRenderer(context, "a", "alice", alice.sid("MICROPHONE"), false));
        assertNull(bob.bridge.createRenderer(context, "u", "alice", "TR_none", false));
        assertNull(bob.bridge.createRenderer(context, "n", "nobody", camera, false));
    }

    @Test
    public void releasingRenderersDetachesThem() throws Exception {
        Phone alice = join("alice", true);
        alice.call(cb -> alice.bridge.setCameraEnabled(true, cb));
        String camera = alice.sid("CAMERA");
        alice.bridge.createRenderer(context, "one", "alice", camera, false);
        // Creating "one" twice keeps one entry per map. Two names in three maps give 6, and
        // releasing "one" leaves 3.
        alice.bridge.createRenderer(context, "one", "alice", camera, false);
        alice.bridge.createRenderer(context, "two", "alice", camera, false);
        assertEquals(6, held(alice.bridge));
        alice.bridge.releaseRenderer("one");
        assertEquals(3, held(alice.bridge));
        alice.bridge.releaseAllRenderers();
        assertEquals(0, held(alice.bridge));
    }

    // Counts the entries of the bridge's three renderer maps.
    private static int held(TortedorLiveKitBridge bridge) throws Exception {
        int n = 0;
        for (String name : List.of("renderers", "rendererTracks", "sizeSinks")) {
            // The private maps are read by field name, so renaming one makes this throw
            // NoSuchFieldException.
            java.lang.reflect.Field f = TortedorLiveKitBridge.class.getDeclaredField(name);
            f.setAccessible(true);
            n += ((Map<?, ?>) f.get(bridge)).size();
        }
        return n;
    }

    @Test
    public void snapshotListsLocalFirstWithTracks() throws Exception {
        Phone alice = join("alice", true);
        Phone bob = join("bob", true);
        alice.call(cb -> alice.bridge.setCameraEnabled(true, cb));
        JSONArray snapshot = new JSONArray(bob.bridge.snapshotJson());
        // Entry 0 is the asking phone, with isLocal true.
        assertEquals("bob BOB true", snapshot.getJSONObject(0).getString("identity") + " "
                + snapshot.getJSONObject(0).getString("name") + " " + snapshot.getJSONObject(0).getBoolean("isLocal"));
        JSONObject remote = snapshot.getJSONObject(1);
        assertEquals("alice", remote.getString("identity"));
        JSONObject track = remote.getJSONArray("tracks").getJSONObject(0);
        assertEquals(alice.sid("CAMERA"), track.getString("sid"));
        // bob joined with auto-subscribe, so on his side alice's camera is subscribed and holds a
        // track.
        assertTrue(track.getBoolean("subscribed") && track.getBoolean("hasTrack"));
        assertEquals("bob", bob.bridge.localIdentity());
        assertNull(new Phone(false).bridge.localIdentity());
    }

    @Test
    public void audioDevicesListAndSelectByKindAndName() throws Exception {
        // Telephony is declared so that the device list can include the Earpiece asserted below.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Phone alice = join("alice", true);
        assertTrue(alice.events.contains("audioDevices null null"));
        assertTrue(alice.bridge.selectAudioDevice("Earpiece", null));
        JSONArray devices = new JSONArray(alice.bridge.audioDevicesJson());
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            // Each device is written as "kind/name", with * on the selected one.
            seen.add(d.getString("kind") + "/" + d.getString("name") + (d.getBoolean("selected") ? "*" : ""));
        }
        assertTrue(seen.toString(), seen.contains("Earpiece/Earpiece*") && seen.contains("Speakerphone/Speakerphone"));
        // A null name matches any device of the kind. A given name must also match, so "Car"
        // fails, and a kind with no device fails too.
        assertTrue(alice.bridge.selectAudioDevice("Speakerphone", "Speakerphone"));
        assertFalse(alice.bridge.selectAudioDevice("Speakerphone", "Car"));
        assertFalse(alice.bridge.selectAudioDevice("WiredHeadset", null));
    }

    @Test
    public void preferredInputDeviceIsTaken() {
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        assertTrue(new Phone(false).bridge.setPreferredInputDevice(mic));
    }

    @Test
    public void voiceGateSilencesQuietMicrophoneAudio() throws Exception {
        feedMicrophone(30);
        // The feed, at about -60.8 dBFS, is below -40, so the gate should silence every buffer and
        // alice never counts as speaking.
        TortedorLiveKitBridge.setVoiceGate(true, -40f);
        Phone alice = join("alice", true);
        alice.call(cb -> alice.bridge.setMicrophoneEnabled(true, cb));
        Thread.sleep(200);
        idle();
        assertFalse(alice.events.contains("activeSpeakers null null"));
        // Once the gate is off, the same quiet feed gets through, so alice counts as speaking.
        TortedorLiveKitBridge.setVoiceGate(false, -40f);
        alice.await("activeSpeakers null null");
        assertTrue(new JSONArray(alice.bridge.snapshotJson()).getJSONObject(0).getBoolean("isSpeaking"));
    }

    private static AudioProcessorInterface newGate() throws Exception {
        // The gate is a private nested class, so each call builds a new instance by reflection
        // through its no-argument constructor.
        Constructor<?> c = Class.forName(TortedorLiveKitBridge.class.getName() + "$VoiceGateProcessor")
                .getDeclaredConstructor();
        c.setAccessible(true);
        return (AudioProcessorInterface) c.newInstance();
    }

    // Runs a buffer of these samples through the gate, measuring the first numFrames, and returns it.
    private static float[] gate(AudioProcessorInterface gate, int numFrames, float... samples) {
        // The buffer is direct, in native byte order, with one float per sample. floats.put leaves
        // the view's position at the end, so the result is read back with the absolute get(0,
        // out).
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer floats = buffer.asFloatBuffer();
        floats.put(samples);
        gate.processAudio(1, numFrames, buffer);
        float[] out = new float[samples.length];
        floats.get(0, out);
        return out;
    }

    private static final float[] SILENCED = {0f, 0f, 0f, 0f};

    @Test
    public void voiceGateMeasuresAgainstTheThresholdAndSilencesWholeBuffers() throws Exception {
        float[] quiet = {327.68f, -327.68f, 327.68f, -327.68f}; // -40 dBFS in 16-bit scale
        TortedorLiveKitBridge.setVoiceGate(false, -30f);
        // With the gate off, the buffer comes back unchanged even though -40 is below the -30
        // threshold.
        assertEquals(quiet[0], gate(newGate(), 4, quiet)[0], 0f);
        TortedorLiveKitBridge.setVoiceGate(true, -41f);
        // -40 is above -41, so the buffer passes. At -39 it falls below, and every sample becomes
        // 0.
        assertEquals(quiet[0], gate(newGate(), 4, quiet)[0], 0f);
        TortedorLiveKitBridge.setVoiceGate(true, -39f);
        assertArrayEquals(SILENCED, gate(newGate(), 4, quiet));
        // Only the first numFrames samples are measured, yet the whole buffer is silenced.
        assertArrayEquals(SILENCED, gate(newGate(), 2, 327.68f, 0f, 30000f, 30000f));
    }

    @Test
    public void voiceGateHoldsOpen350MillisecondsAfterSpeech() throws Exception {
        TortedorLiveKitBridge.setVoiceGate(true, -40f);
        AudioProcessorInterface gate = newGate();
        // 10000 is about -10.3 dBFS, so this buffer opens the gate and starts its hold.
        gate(gate, 4, 10000f, -10000f, 10000f, -10000f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(349));
        // 30 is about -60.8 dBFS, yet 349 ms after speech it still passes. One millisecond later,
        // at 350 ms, it is silenced.
        assertEquals(30f, gate(gate, 4, 30f, 30f, 30f, 30f)[0], 0f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertArrayEquals(SILENCED, gate(gate, 4, 30f, 30f, 30f, 30f));
    }

    @Test
    public void voiceGateSwitchesTo16BitScaleForGood() throws Exception {
        TortedorLiveKitBridge.setVoiceGate(true, -40f);
        AudioProcessorInterface gate = newGate();
        // 0.5 reads as -6 dBFS while the scale is taken to be [-1, 1].
        assertEquals(0.5f, gate(gate, 4, 0.5f, 0.5f, 0.5f, 0.5f)[0], 0f);
        // Past the hold, a sample of 2 lies outside [-1, 1], so this buffer is already measured in
        // 16-bit scale. 2/32768 is about -84.3 dBFS, so it is silenced.
        ShadowSystemClock.advanceBy(Duration.ofMillis(351));
        assertArrayEquals(SILENCED, gate(gate, 4, 2f, 0f, 0f, 0f));
        // The scale does not switch back: 0.5 now reads as about -96.3 dBFS instead of -6.
        assertArrayEquals(SILENCED, gate(gate, 4, 0.5f, 0.5f, 0.5f, 0.5f));
    }

    @Test
    public void tablesForTheAppsBuildHoldTheirValues() {
        // Checks fixed values in the generated tables used for the app's build: two resource ids,
        // the first and last assembly names, and an empty dependency list.
        assertEquals(0x7f0a0160, microsoft.maui.R.id.maui_custom_view_target_running_callbacks_tag);
        assertEquals(0x7f1200c6, microsoft.maui.R.string.maui_empty_unused);
        String[] assemblies = mono.MonoPackageManager_Resources.Assemblies;
        assertEquals("Tortedor.Maui.dll", assemblies[0]);
        assertEquals("Tortedor.Maui.LiveKit.dll", assemblies[assemblies.length - 1]);
        assertEquals(0, mono.MonoPackageManager_Resources.Dependencies.length);
    }

    private static void assertArrayEquals(float[] expected, float[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual, 0f);
    }
}
