/*
 * Runs the combination observer's video and audio channels against the StandIn backend under
 * Robolectric, using the codecs from Phone.registerCodecs and a Phone.Screen lifecycle. setUp
 * records every decoder input, AudioTrack write, EventBus event and ChannelStatusListener callback
 * in thread-safe collections, because they arrive on channel threads. Each test then drives the
 * observer and polls those collections with waitFor, which also runs the main looper. The observer
 * is attached before the screen reaches STARTED. tearDown destroys the screen before it
 * unregisters from the bus.
 */
package com.belvonor.cg.android.core.channel.combination;

import static com.belvonor.cloudphone.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.Phone;
import com.belvonor.cg.android.core.channel.combination.audio.AAC.AacAudioDecoder;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.belvonor.cg.android.core.message.pojo.VideoHandshakeMsg;
import com.belvonor.cloudphone.StandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CloudPhone;

/** The video and audio channels against the stand-in cloud phone, as a phone screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class CombinationChannelLifecycleObserverTest {

    /**
     * Maps each listener callback name to its latest arguments. A later call with the same name
     * overwrites the earlier one. It is concurrent because the callbacks come from channel threads
     * while the test thread reads.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    /** First byte after the start code of each H.264 unit the decoder took, and ADTS frames. */
    private final List<Integer> units = new CopyOnWriteArrayList<>();
    /**
     * Counts the inputs the registered AAC decoder took.
     */
    private final AtomicInteger aacFrames = new AtomicInteger();
    /**
     * Sums the PCM bytes written to any AudioTrack. Each decoded frame adds 4096 bytes, which is
     * 1024 samples times 2 channels times 2 bytes.
     */
    private final AtomicInteger pcmBytes = new AtomicInteger();
    /**
     * Holds the type of each EventMessageInfo posted on the default EventBus while this test runs.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final Phone.Screen screen = new Phone.Screen();
    private CombinationChannelLifecycleObserver observer;
    private String token;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.start(app);
        token = Phone.token();
        Phone.registerCodecs((mime, data) -> {
            if (mime.equals("video/avc")) {
                // Takes the byte just past a 4-byte start code. For example, {0,0,0,1,0x67,...}
                // adds 0x67. The & 0xFF keeps bytes of 0x80 and above positive.
                units.add(data[4] & 0xFF);
            } else {
                aacFrames.incrementAndGet();
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> pcmBytes.addAndGet(pcm.length));
        // The default bus is shared, so tearDown must unregister this instance.
        EventBus.getDefault().register(this);
        // Connects to the backend's data port. The empty string and 0 are passed unchanged.
        observer = new CombinationChannelLifecycleObserver(app, StandIn.HOST, CloudPhone.DATA_PORT, "", 0);
        // A null follow-up means the callbacks are only recorded.
        observer.setChannelStatusListener(Phone.recorder(ChannelStatusListener.class, calls, null));
        screen.getLifecycle().addObserver(observer);
        // Moving to STARTED delivers ON_CREATE and then ON_START to the observer, which was added
        // while the screen was still INITIALIZED.
        screen.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @After
    public void tearDown() {
        // Moving to DESTROYED delivers ON_STOP and ON_DESTROY, so each test ends with the channels
        // shut.
        screen.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventMessageInfo<?> event) {
        events.add(event.getType());
    }

    @Test
    public void videoNegotiatesThenFramesReachTheDecoder() throws Exception {
        // Threads left over from earlier tests may still be alive, so the end check compares
        // against this count rather than zero.
        long readerThreads = videoChannelThreads();
        Surface surface = new Surface(new SurfaceTexture(0));
        observer.createVideoConnection(surface, 320, 240, new VideoNegotiationMessage("云7", token, 320, 240, "HD", 160));
        observer.openVideoChannel();
        // The test needs both the UI callback and a unit whose header byte is 0x41, which comes
        // after the first three units.
        waitFor(() -> calls.containsKey("onShowCloudUi") && units.contains(0x41));
        assertTrue(calls.containsKey("onVideoOpen"));
        // The handshake reply echoes the user id and size sent in the negotiation message.
        VideoHandshakeMsg reply = (VideoHandshakeMsg) calls.get("onVideoHandshake")[0];
        assertEquals("云7", reply.UserId);
        assertEquals(320, reply.Width);
        // The first three units must reach the decoder in exactly this order.
        assertEquals(List.of(0x67, 0x68, 0x65), units.subList(0, 3));

        observer.closeVideoChannel();
        waitFor(() -> calls.containsKey("onVideoClose"));
        assertTrue(events.contains(105));
        // The reader's watchdog thread ends with the channel.
        waitFor(() -> videoChannelThreads() <= readerThreads);
    }

    private static long videoChannelThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("video_channel")).count();
    }

    @Test
    public void splitKeepsTheBytesBeforeTheFirstStartCode() {
        // The leading byte 9 becomes a piece of its own. The rest stays one piece that keeps its
        // start code.
        List<byte[]> pieces = CodecUtil.split(new byte[]{9, 0, 0, 0, 1, 0x65, 7}, new byte[]{0, 0, 0, 1});
        assertArrayEquals(new byte[]{9}, pieces.get(0));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 7}, pieces.get(1));
    }

    @Test
    public void audioFramesReachPlaybackAndTheMicrophoneGoesUp() throws Exception {
        // The speaker switch before there is an audio connection.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CombinationChannelLifecycleObserver.SPEAKER_ACTION)
                .putExtra(CombinationChannelLifecycleObserver.SPEAKER_KEY, true));
        // Runs the queued broadcast now, before createAudioConnection, so the speaker receiver
        // acts with no audio connection present.
        shadowOf(Looper.getMainLooper()).idle();
        observer.createAudioConnection(new AudioNegotiationMessage("7", token));
        observer.openAudioChannel();
        // 4096 × 10 bytes means at least ten decoded frames were played.
        waitFor(() -> calls.containsKey("onAudioOpen") && pcmBytes.get() >= 4096 * 10);
        assertTrue(aacFrames.get() >= 10);
        assertTrue(events.contains(108));

        // The backend log spans the whole JVM, so only lines after this size belong to the
        // microphone step.
        int mark = Phone.log().size();
        // A microphone that gives 20 ms of 44.1 kHz mono PCM16 per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // 882 samples at 2 bytes each give 1764 bytes. Taking the minimum never fills past
                // the caller's size. An interrupt returns 0 so the record thread can end.
                return Math.min(size, 1764);
            }
        });
        observer.startRecord();
        waitFor(() -> {
            try {
                // The backend must have decoded the first microphone frame as 44.1 kHz mono AAC.
                // Phone.log throws a checked exception, which a BooleanSupplier cannot, so it is
                // wrapped in an AssertionError.
                return Phone.log().stream().skip(mark).anyMatch(l -> l.startsWith("microphone frame 1:") && l.endsWith("AAC 44100 Hz 1 ch"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        observer.stopRecord();

        // A deliberate close is no error.
        observer.closeAudioChannel();
        waitFor(() -> calls.containsKey("onAudioClose"));
        // Gives any late error callback or event 103 half a second of real time to arrive before
        // absence is asserted.
        Thread.sleep(500);
        assertFalse(calls.containsKey("audioError") || events.contains(103));
    }

    @Test
    public void monoStreamPlaysAsMono() throws Exception {
        List<Integer> channels = new CopyOnWriteArrayList<>();
        // Records the channel count of each AudioTrack write. setUp's listener still counts bytes
        // alongside it.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> channels.add(format.getChannelCount()));
        // The decoder is built with one channel and no listener.
        AacAudioDecoder decoder = new AacAudioDecoder(44100, 1, AudioManager.STREAM_MUSIC, null);
        // The registered decoder turns any frame into PCM, a frame or so behind.
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(Collections.nCopies(10, new byte[7]));
        decoder.setFrameBlockingQueue(frames);
        new Thread(decoder).start();
        waitFor(() -> !channels.isEmpty());
        decoder.stop();
        // The first write must use the one channel the decoder was built with, even though each
        // decoded block is sized for stereo.
        assertEquals(1, (int) channels.get(0));
    }
}
