/*
 * Drives MainActivity under Robolectric with AudioRecord replaced by a shadow whose reads return
 * at once without writing data, then judges capture from the activity title and the "test_source"
 * log lines. One test lets capture run until the encoding thread exits and totals the reads.
 * Another throttles reads with a semaphore, clicks stop mid-capture and checks that the total
 * stays under one second of audio. The rest check the RECORD_AUDIO request at launch. Capture runs
 * on another thread, so its results are awaited by polling the log.
 */
package com.pi.pisource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FramedAudioRecord.class)
public class MainActivityTest {
    /**
     * Like Robolectric's own AudioRecord shadow, but its minimum buffer is a whole number of frames,
     * as on a device. When reads is set, each read waits for one of its permits.
     */
    @Implements(AudioRecord.class)
    public static class FramedAudioRecord {
        /**
         * Volatile because the test thread sets it and the capture thread reads it; null means
         * reads never block.
         */
        static volatile Semaphore reads = null;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Two bytes per sample for a quarter second, rounded down to whole frames: 44100 Hz
            // stereo gives 2 * 2 * 11025 = 44100 bytes.
            return 2 * channelCount * (sampleRate / 4);
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            if (reads != null) {
                reads.acquireUninterruptibly();
            }
            // Reports the whole request as read; the buffer keeps whatever it already held.
            return size;
        }
    }

    @After
    public void tearDown() {
        // Clears the throttle so a later test's reads don't wait on permits.
        FramedAudioRecord.reads = null;
    }

    @Test
    public void startCapturesHundredSecondsOfAudio() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.start).performClick();
        assertEquals("encoder start", activity.getTitle().toString());

        waitForLog("encoding thread is exit");
        // 17641472 is 8614 reads of 2048 bytes, the fewest such reads that reach 17640000 bytes,
        // which is 100 s at 44100 * 2 * 2 bytes per second.
        assertEquals(17641472, bytesRead(2048));
        assertTrue(logged("reading finish"));
    }

    @Test
    public void stopEndsCapture() throws Exception {
        // Five reads go through, then the capture thread blocks on the sixth until permits are
        // released.
        FramedAudioRecord.reads = new Semaphore(5);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.start).performClick();
        waitFor(() -> FramedAudioRecord.reads.hasQueuedThreads());

        activity.findViewById(R.id.stop).performClick();
        // Unblocks the waiting read and any later ones, so capture can run to its end.
        FramedAudioRecord.reads.release(10000);
        assertEquals("encoder stop", activity.getTitle().toString());
        waitForLog("encoding thread is exit");
        assertTrue(logged("reading finish"));
        // One second of 16-bit stereo at 44100 Hz is 176400 bytes.
        assertTrue(bytesRead(2048) < 44100 * 2 * 2);
    }

    @Test
    public void launchAsksForRecordAudioAndLogsDenial() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(logged("permission denied"));
    }

    @Test
    public void launchWithPermissionAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Sums the logged reads, each of which must be readSize bytes. */
    private static long bytesRead(int readSize) {
        long total = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test_source")) {
            if (item.msg.startsWith("read data:")) {
                // The count must follow the colon directly, since parseInt rejects a leading
                // space; the log line serves as the failure message.
                assertEquals(item.msg, readSize, Integer.parseInt(item.msg.substring(10)));
                total += readSize;
            }
        }
        return total;
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("test_source").stream().anyMatch(item -> item.msg.equals(msg));
    }

    private static void waitForLog(String msg) throws InterruptedException {
        waitFor(() -> logged(msg));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to two minutes before failing with "timed out".
        long deadline = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
