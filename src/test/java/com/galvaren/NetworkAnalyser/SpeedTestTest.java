/*
 * Drives the speed test end to end against TestFileServer, which lets each test decide how many
 * bytes go out and when the file ends. startTest starts the server and the download and lets five
 * empty ticks pass. tick feeds bytes, waits until the activity's total has counted them, then
 * moves the main looper's clock on one second. awaitEnd polls until the Check Speed button is
 * visible again. Results are checked in the speed views, the graph series and the CSV the activity
 * writes under its Documents folder.
 */
package com.galvaren.NetworkAnalyser;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static com.galvaren.NetworkAnalyser.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.jjoe64.graphview.series.DataPoint;
import com.opencsv.CSVReader;

import example.files.TestFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private static final int KB = 1024;
    /**
     * The CSV is expected to start with this row even when no speed rows follow.
     */
    private static final String[] HEADER =
            {"CID", "LAC/TAC", "BCCH/PSC/PCI", "Signal Level", "Latitude", "Longitude", "Speed(Mbps)"};
    private static final String STORAGE_TOAST = "Log sharing won't work as you have denied storage "
            + "permissions. Please go to settings to allow permission.";

    private MainActivity activity;
    private TestFileServer server;
    private File csv;

    @Before
    public void startApp() {
        // Each test starts with the LTE cell and passive fix that row() expects in every CSV line.
        activity = Phone.start(true, Phone.lte(0x1A2B3C));
        csv = new File(activity.getExternalFilesDir("Documents"), "NetworkAnalysisData.csv");
    }

    @After
    public void stopServer() {
        // Tests that never start a download leave server null; stop() also queues the end, so a
        // response still being served can finish.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void showsEachTickAfterTheWarmUpAndWritesTheCsvWhenTheDownloadEnds() throws Exception {
        startTest();
        // The expected numbers fit 128 KB per second to 1 Mbps: 640 KB in one second shows 5.00,
        // 1280 KB shows 10.00, the average is 7.50 and the maximum 10.00.
        tick(640 * KB);
        tick(1280 * KB);
        assertEquals("10.00", text(activity, R.id.speed));
        assertEquals("7.50", text(activity, R.id.avgSpeed));
        assertEquals("10.00", text(activity, R.id.maxSpeed));
        // Only the two ticks with bytes are logged; the five warm-up ticks add no entry.
        assertEquals(2, activity.logView.getAdapter().getCount());
        assertGraph(5, 10);

        // Ending the file lets the download reach its end, which writes the CSV and brings the
        // Share and Check Speed buttons back.
        server.end();
        awaitEnd();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stopTest).getVisibility());
        assertCsv(row("5.00"), row("10.00"));
    }

    @Test
    public void stopCancelsTheDownloadAndWritesTheRowsSoFar() throws Exception {
        startTest();
        tick(640 * KB);
        activity.findViewById(R.id.stopTest).performClick();
        server.send(1); // the read in progress returns, and the download sees the cancel
        awaitEnd();
        assertTrue(((AsyncTask<?, ?, ?>) activity.downloadFile).isCancelled());
        // Only the row of the tick before the stop is written.
        assertCsv(row("5.00"));
    }

    @Test
    public void withoutStoragePermissionTheCsvIsNotWritten() {
        // Denying after startup makes the next writeLog call find the permission missing.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        List<String[]> log = new ArrayList<>();
        log.add(HEADER);
        // writeLog is called directly with only the header, so no download is needed.
        activity.writeLog(log);
        assertFalse(csv.exists());
        assertEquals(STORAGE_TOAST, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCsvOnceATestHasWrittenIt() throws Exception {
        // Before any test has written the CSV, Share starts nothing.
        activity.findViewById(R.id.share).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        startTest();
        server.end();
        awaitEnd();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + csv), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With storage denied again, Share starts nothing and shows the storage toast instead.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.share).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(STORAGE_TOAST, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTickThatCameInShortReadsCountsItsBytes() throws Exception {
        startTest();
        // 64 KB arrives in two writes of 100 and 65436 bytes; the tick waits for both, and the
        // speed 1.00 shows they are summed.
        tick(64 * KB, 100, 64 * KB - 100);
        assertEquals("1.00", text(activity, R.id.speed));
    }

    @Test
    public void aFailedDownloadEndsTheTestWithTheHeaderOnly() throws Exception {
        // A 404 sends headers with no body and closes the exchange, so the download fails at once;
        // the CSV still gets its header.
        server = new TestFileServer(404);
        activity.findViewById(R.id.checkSpeed).performClick();
        awaitEnd();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
        assertCsv();
    }

    private void startTest() throws Exception {
        server = new TestFileServer(200);
        activity.findViewById(R.id.checkSpeed).performClick();
        // Five empty ticks pass before any bytes are sent; the graph's first point then has x 6.
        for (int warmUp = 0; warmUp < 5; warmUp++) {
            tick();
        }
    }

    /** Sends each piece once the app has read the one before, then lets one second pass. */
    private void tick(int... pieces) throws InterruptedException {
        long sent = 0;
        for (int piece : pieces) {
            server.send(piece);
            sent += piece;
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 5 ms until the app has counted this tick's bytes; the 5 s deadline keeps
            // a stalled read from hanging the test.
            while (activity.total.get() < sent && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
        }
        // Advancing the paused main looper by one second runs what falls due in that second, which
        // is when the tick's speed is expected to appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Waits until the download's end has brought the Check Speed button back. */
    private void awaitEnd() throws InterruptedException {
        View checkSpeed = activity.findViewById(R.id.checkSpeed);
        long deadline = System.currentTimeMillis() + 5000;
        // Idling the looper on each pass runs whatever the background download has posted to the
        // main thread; the assertion below fails the test if the deadline passes first.
        while (checkSpeed.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(View.VISIBLE, checkSpeed.getVisibility());
    }

    private void assertGraph(double... speeds) {
        // Points are read for x from 0 to 1000, which covers every tick these tests make.
        Iterator<DataPoint> points = activity.series.getValues(0, 1000);
        for (int i = 0; i < speeds.length; i++) {
            DataPoint point = points.next();
            // The x values must run 6, 7 and on, in step with the expected speeds, and no point
            // may follow the last.
            assertEquals(6 + i, point.getX(), 0);
            assertEquals(speeds[i], point.getY(), 0);
        }
        assertFalse(points.hasNext());
    }

    private static String[] row(String speed) {
        // Every row carries the LTE cell and the passive fix from startApp; only the speed
        // differs.
        return new String[] {"6699-60", "310", "42", "-95", "51.507400", "-0.127800", speed};
    }

    private void assertCsv(String[]... rows) throws Exception {
        List<String[]> expected = new ArrayList<>();
        expected.add(HEADER);
        expected.addAll(List.of(rows));
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            // readAll reads the whole file, and assertArrayEquals compares the nested String[]
            // rows element by element, so row order and every field must match.
            assertArrayEquals(expected.toArray(), reader.readAll().toArray());
        }
    }
}
