/*
 * Runs the serial service against a SensorPty and checks what it does with frames from the sensor:
 * the TEMP broadcast to MainActivity, the integration broadcast, the query it writes back, the
 * temperature arithmetic, shutdown, and a port that cannot open. Broadcasts are looked up in
 * Robolectric's record of sent intents rather than received. Results are awaited by polling with
 * short sleeps, because the service works the line on its own reader and writer threads. Each test
 * starts the service itself through start(), after startSensor has set serial.port, and stopSensor
 * destroys it.
 */
package com.valvoto.temperature.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.valvoto.temperature.MainActivity;
import com.valvoto.temperature.http.AppHttpUtil;
import com.valvoto.temperature.http.AppHttpUtilTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class SerialServiceTest {
    /**
     * Action of the integration broadcast, which the test names say only a fever frame with no
     * popup open produces.
     */
    static final String INTEGRATION = "com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData";
    private SensorPty sensor;
    private ServiceController<serial> controller;

    @Before
    public void startSensor() throws Exception {
        sensor = new SensorPty();
    }

    @After
    public void stopSensor() {
        controller.destroy();
        sensor.close();
    }

    static List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        // Copies the recorded intents before walking them, because the service's threads may add
        // to that list at the same time.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) out.add(intent);
        }
        return out;
    }

    /** Waits for the n-th TEMP broadcast and returns its temperature. */
    private static String awaitTemp(int n) throws InterruptedException {
        // Waits at most 100 times 50 ms, about five seconds; if the n-th broadcast never arrives,
        // get(n - 1) throws and fails the test.
        for (int i = 0; i < 100 && sent(MainActivity.BROADCAST_ACTION).size() < n; i++) {
            Thread.sleep(50);
        }
        return sent(MainActivity.BROADCAST_ACTION).get(n - 1).getStringExtra("TEMP");
    }

    private serial start() {
        // Creating the service opens the port named by serial.port, so this has to run after
        // SensorPty has set it.
        controller = Robolectric.buildService(serial.class).create();
        return controller.get();
    }

    @Test
    public void aFeverFrameIsBroadcastAndTheSensorIsQueried() throws Exception {
        start();
        sensor.send(0x5A, 0x00, 0x05, 0x07, 0x00, 0xA5);
        assertEquals("36.7", awaitTemp(1));
        // A short pause so that the integration broadcast has been recorded before it is looked
        // up.
        Thread.sleep(100);
        Intent integration = sent(INTEGRATION).get(0);
        assertEquals("COMMAND", integration.getStringExtra("ACTION"));
        assertEquals("TEMP_SENSOR", integration.getStringExtra("DATA"));
        // ENTITY is a JSON object carrying the same temperature text as the TEMP extra.
        assertEquals("{\"TEMP\": \"36.7\"}", integration.getStringExtra("ENTITY"));

        // Reads back from the sensor end what the service wrote to the line, waiting up to 40
        // times 50 ms for four bytes.
        try (FileInputStream device = new FileInputStream(sensor.sensorEnd)) {
            for (int i = 0; i < 40 && device.available() < 4; i++) Thread.sleep(50);
            assertTrue(device.available() >= 4);
            byte[] query = new byte[4];
            assertEquals(4, device.read(query));
            assertArrayEquals(new byte[]{(byte) 0xA5, 0x55, 0x01, (byte) 0xFB}, query);
        }
    }

    @Test
    public void stopClosesThePortAndEndsTheQueryLoopTheReaderAndTheUpload() throws Exception {
        serial service = start();
        // Kept now so that the same thread objects can be checked once the service is destroyed.
        Thread writer = service.writeThread, reader = service.readThread;
        try (MockWebServer server = AppHttpUtilTest.startServer()) {
            // NO_RESPONSE leaves the GET hanging, so destroy happens while the upload is still in
            // flight.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            AppHttpUtil.updateTemp(36.5f, "Ann", "5550100", "", AppHttpUtilTest.callback);
            server.takeRequest(5, TimeUnit.SECONDS);
            controller.destroy();
            // Destroying the service is expected to end the hanging upload with an IOException
            // within three seconds.
            assertTrue(AppHttpUtilTest.results.poll(3, TimeUnit.SECONDS) instanceof IOException);
        }
        // An invalid descriptor shows that the port's input stream was closed.
        assertFalse(service.mInputStream.getFD().valid());
        writer.join(2000);
        assertFalse(writer.isAlive());
        // A reader counts as stopped if it has ended or has at least been interrupted, which
        // allows for one still blocked in a read.
        assertTrue(reader.isInterrupted() || !reader.isAlive());
    }

    @Test
    public void negativeBytesAreSignedTenths() {
        serial service = start();
        // 0xFB is -5 as a Java byte, so 36 + -5 / 10 = 35.5; 0xFF is -1, giving 35.9.
        assertEquals(35.5f, service.getTemp((byte) 0xFB, 36), 0.001f);
        assertEquals(35.9f, service.getTemp((byte) 0xFF, 36), 0.001f);
    }

    @Test
    public void onlyAFeverFrameWithNoPopupSendsTheIntegrationBroadcast() throws Exception {
        serial service = start();
        // Bytes that do not form the frame the other tests send are still expected to be
        // broadcast, as 0.0.
        sensor.send(0x01, 0x02, 0x03, 0x04);
        assertEquals("0.0", awaitTemp(1));
        // Expected to read 33.0, below fever, so this frame should not trigger the integration
        // broadcast either.
        sensor.send(0x5A, 0x00, 0x05, 0xE2, 0x00, 0xA5);
        assertEquals("33.0", awaitTemp(2));
        // Any non-null dialog counts as an open popup and should hold back the integration
        // broadcast for the 36.7 frame that follows.
        service.dialog = new AlertDialog.Builder(service).create();
        sensor.send(0x5A, 0x00, 0x05, 0x07, 0x00, 0xA5);
        assertEquals("36.7", awaitTemp(3));
        Thread.sleep(100);
        // None of the three frames may have produced an integration broadcast.
        assertTrue(sent(INTEGRATION).isEmpty());
    }

    @Test
    public void aPortThatWontOpenShowsTheErrorAndReadsNothing() throws Exception {
        // Overrides the path SensorPty set, so create() meets a port that does not exist.
        System.setProperty("serial.port", "target/no-such-port");
        serial service = start();
        // The toast is already shown when create() returns, and it names the path that failed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no-such-port"));
        Thread reader = service.readThread;
        // The reader is expected to end within two seconds rather than wait on the line.
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertTrue(sent(MainActivity.BROADCAST_ACTION).isEmpty());
    }
}
