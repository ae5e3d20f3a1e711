/*
 * Runs a two-party call through TortedorLiveKitBridge under Robolectric and prints, rather than
 * asserts, every event and callback result of both bridges. Both connect to room "call" on a
 * LiveKitServer at a local URL. Then the voice gate is switched on and alice publishes her
 * microphone and camera, while bob's listener makes a renderer for each track he subscribes to.
 * Each stage ends with run(), so results queued on the main looper arrive before the next stage
 * reads state.
 */
package com.tortedor.livekit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.livekit.server.LiveKitServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Does the app's part for two phones in one room: the README's start command runs it. It is left out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void twoPhonesInOneRoom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "ws://127.0.0.1:7880";
        LiveKitServer server = new LiveKitServer(url);
        // Speech-level samples for the microphone: a 300 Hz tone at about -20 dBFS.
        ShadowAudioRecord.setSource(
                new ShadowAudioRecord.AudioRecordSource() {
                    private long n;

                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++, n++) {
                            // n keeps counting across reads, so the tone keeps its phase. A 300 Hz
                            // tone at 48000 samples a second repeats every 160 samples, and 20
                            // log10(3000/32768) is about -20.8 dBFS.
                            data[offset + i] = (short) (3000 * Math.sin(2 * Math.PI * 300 * n / 48000.0));
                        }
                        return size;
                    }
                });

        TortedorLiveKitBridge alice = new TortedorLiveKitBridge(context, false);
        TortedorLiveKitBridge bob = new TortedorLiveKitBridge(context, false);
        alice.startEvents((name, a, b) -> print("alice: event " + name + " " + a + " " + b));
        bob.startEvents(
                (name, a, b) -> {
                    print("bob: event " + name + " " + a + " " + b);
                    if (name.equals("trackSubscribed")) {
                        // a is the publisher's identity and b the track sid, and the sid also
                        // serves as the renderer's name.
                        print("bob: createRenderer " + b + " -> " + bob.createRenderer(context, b, a, b, false));
                    }
                });
        alice.connect(url, LiveKitServer.token("call", "alice", "Alice"), true, result("alice: connect"));
        bob.connect(url, LiveKitServer.token("call", "bob", "Bob"), true, result("bob: connect"));
        run(0);

        // The tone, at about -20.8 dBFS, lies far above the -50 threshold.
        TortedorLiveKitBridge.setVoiceGate(true, -50f);
        alice.setMicrophoneEnabled(true, result("alice: setMicrophoneEnabled"));
        alice.setCameraEnabled(true, result("alice: setCameraEnabled"));
        run(1000);

        print("alice: localIdentity " + alice.localIdentity());
        print("alice: snapshotJson " + alice.snapshotJson());
        print("bob: snapshotJson " + bob.snapshotJson());
        print("bob: audioDevicesJson " + bob.audioDevicesJson());
        print("bob: selectAudioDevice Speakerphone " + bob.selectAudioDevice("Speakerphone", null));

        // alice leaves first and the looper is idled, so bob, still connected, gets her departure
        // event before he leaves.
        alice.disconnectAndRelease();
        run(0);
        bob.disconnectAndRelease();
        server.close();
        ShadowAudioRecord.clearSource();
    }

    private static TortedorLiveKitBridge.ResultCallback result(String call) {
        return (ok, msg) -> print(call + " -> " + ok + " " + msg);
    }

    private static void print(String line) {
        System.out.println(line);
    }

    // Runs the main looper for about millis of real time, so that posts from the device threads arrive.
    private static void run(long millis) throws InterruptedException {
        // The loop is a do-while, so even run(0) idles and sleeps once. The last idle delivers
        // posts that arrived during the final sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
