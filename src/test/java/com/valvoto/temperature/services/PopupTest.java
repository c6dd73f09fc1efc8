/*
 * Drives the serial service's popups under Robolectric while a SensorPty provides the serial line:
 * the key-code prompt, the red warning and its five-second timer, the survey form with its QR
 * code, validation and upload, the sample thread, toasts from other threads and the QR bitmap
 * builder. Each test gets a fresh service from startService, which stopService destroys before
 * closing the pty. The tests read the service's fields dialog, sp, sampleFlag and sampleThread
 * directly. Button handlers and posted work run only when idle() drains the main looper, and
 * timers are waited out with real sleeps.
 */
package com.valvoto.temperature.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvoto.temp.baselib.CommonAppConfig;
import com.valvoto.temperature.R;
import com.valvoto.temperature.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SensorPty sensor;
    private ServiceController<serial> controller;
    private serial service;

    @Before
    public void startService() throws Exception {
        // Built before create() so that serial.port already names this pty's app end when the
        // service opens its port.
        sensor = new SensorPty();
        controller = Robolectric.buildService(serial.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
        // close() also clears serial.port, so a later test does not inherit this line.
        sensor.close();
    }

    /**
     * Runs everything posted to the main looper so far, including work that other threads posted
     * to it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the survey popup's fields and presses Save. */
    private void save(String name, String telephone) {
        // Goes through the service's dialog field, so the most recently opened popup is the one
        // filled.
        AlertDialog popup = service.dialog;
        ((EditText) popup.findViewById(R.id.recordName)).setText(name);
        ((EditText) popup.findViewById(R.id.telephone)).setText(telephone);
        ((EditText) popup.findViewById(R.id.edt_ic)).setText("S1234567A");
        // Save runs the service's field check and upload, as the tests below assert.
        popup.findViewById(R.id.btn_save_pop).performClick();
    }

    @Test
    public void keyPromptStoresTheKeyAndOpensThePort() {
        service.initKeyCode();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tip_keycode), shadowOf(prompt).getTitle());
        // OK with the field still empty must toast the same tip and leave the prompt open.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_keycode)));
        assertTrue(prompt.isShowing());

        // Holds the port object from before a key exists, so the test can show that saving the key
        // opens a new one.
        Object closedPort = service.sp;
        ((EditText) shadowOf(prompt).getView()).setText("ABC123");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ABC123", SPUtil.get(app, "i3d_key_code", ""));
        assertNotSame(closedPort, service.sp);
        assertFalse(prompt.isShowing());

        Object firstPort = service.sp;
        // With a key already stored, a second call opens no new prompt, since the latest dialog is
        // still the old one, yet it still replaces the port.
        service.initKeyCode();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertNotSame(firstPort, service.sp);
    }

    @Test
    public void warningShowsTheTemperatureInRedAndClosesAfterFiveSeconds() throws Exception {
        service.showDialog("38.2");
        AlertDialog warning = service.dialog;
        assertTrue(warning.isShowing());
        assertEquals(R.drawable.warn, shadowOf(warning).getIconId());
        assertEquals(app.getString(R.string.temp_warn), shadowOf(warning).getTitle());
        Spanned message = (Spanned) shadowOf(warning).getMessage();
        assertEquals("38.2", message.toString());
        // The span from 0 to 4 covers every character of "38.2", so the whole temperature is red.
        assertEquals(Color.RED, message.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("OK", warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Sleeps 5.3 seconds, past the five-second timer, then drains the looper before checking
        // that the warning closed and that dialog was cleared.
        Thread.sleep(5300);
        idle();
        assertNull(service.dialog);
        assertFalse(warning.isShowing());
    }

    @Test
    public void aPopupsButtonsAndTimerCloseOnlyThatPopup() throws Exception {
        // Opens a warning and then two survey popups, so dialog ends up holding second. Cancelling
        // first and letting the warning's timer fire must close only those two and leave dialog on
        // second.
        service.showDialog("38.2");
        AlertDialog warning = service.dialog;
        service.showCustomDialog("First", 36.5f);
        AlertDialog first = service.dialog;
        service.showCustomDialog("Second", 36.5f);
        AlertDialog second = service.dialog;
        first.findViewById(R.id.btn_cancel_pop).performClick();
        assertFalse(first.isShowing());
        Thread.sleep(5300);
        idle();
        assertFalse(warning.isShowing());
        assertTrue(second.isShowing());
        assertSame(second, service.dialog);
    }

    @Test
    public void surveyPopupPostsTheAnswersAndCloses() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Listens on HOST's port so that the upload Save triggers is received here.
            server.start(HttpUrl.get(CommonAppConfig.HOST).port());
            server.enqueue(new MockResponse());
            service.showMessageDialog("Please take the survey", 36.5f);
            idle();
            AlertDialog popup = service.dialog;
            assertTrue(popup.isShowing());
            assertEquals("Please take the survey", ((TextView) popup.findViewById(R.id.tv_message)).getText().toString());
            Bitmap qr = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
            assertEquals(800, qr.getWidth());
            assertEquals(800, qr.getHeight());
            // At 36.5 the temperature panel gets a bitmap background, whereas 37.3 in the fever
            // test gets a ColorDrawable.
            assertTrue(popup.findViewById(R.id.temp_layout).getBackground() instanceof BitmapDrawable);
            // The popup is three quarters of the screen wide, dividing first: a 480-pixel screen
            // gives 480 / 4 * 3 = 360.
            assertEquals(app.getResources().getDisplayMetrics().widthPixels / 4 * 3, popup.getWindow().getAttributes().width);

            save("Ann", "5550100");
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            String body = request.getBody().readUtf8();
            // a_33 carries the temperature, and "36.5" has four characters, hence Content-Length:
            // 4.
            assertTrue(body.contains("name=\"a_33\"\r\nContent-Length: 4\r\n\r\n36.5"));
            assertTrue(body.contains("\r\n\r\nAnn\r\n"));
            assertTrue(body.contains("\r\n\r\n5550100\r\n"));
            // After a successful upload the popup is closed and dialog is cleared.
            assertFalse(popup.isShowing());
            assertNull(service.dialog);
        }
    }

    @Test
    public void surveyPopupNeedsNameAndTelephoneAndMarksAFever() {
        // 37.3 is expected to give the panel a plain colour background instead of the bitmap seen
        // at 36.5.
        service.showCustomDialog("Fever", 37.3f);
        AlertDialog popup = service.dialog;
        assertTrue(popup.findViewById(R.id.temp_layout).getBackground() instanceof ColorDrawable);
        // A telephone of one space counts as missing, so the tip_input toast must show and the
        // popup stay open.
        save("Ann", " ");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_input)));
        assertTrue(popup.isShowing());
        // Cancel closes the popup and clears dialog, as a successful Save does.
        popup.findViewById(R.id.btn_cancel_pop).performClick();
        assertFalse(popup.isShowing());
        assertNull(service.dialog);
    }

    @Test
    public void aFailedUploadShowsItsErrorAsAToast() throws Exception {
        // Nothing is started on HOST's port here, so the upload fails and the toast is expected to
        // carry the connection error's text.
        service.showCustomDialog("No server", 36.5f);
        save("Ann", "5550100");
        // Polls up to 100 times at 50 ms each, about five seconds, because the failure comes back
        // asynchronously and is shown only once the looper is drained.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"));
    }

    @Test
    public void testThreadShowsTheSamplePopup() throws Exception {
        // The popup from testThread appears asynchronously, so the loop waits up to about five
        // seconds and drains the looper on each round.
        service.testThread();
        for (int i = 0; i < 100 && service.dialog == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("40C", ((TextView) service.dialog.findViewById(R.id.tv_message)).getText().toString());
        // Clears sampleFlag and interrupts sampleThread to end the work that testThread started,
        // so it does not carry on into later tests.
        service.sampleFlag = false;
        service.sampleThread.interrupt();
    }

    @Test
    public void showMessageToastWorksFromAnyThread() throws Exception {
        // A plain thread has no Looper and cannot make a Toast itself, so this checks that the
        // toast still appears once idle() drains the main looper.
        Thread worker = new Thread(() -> service.showMessageToast("Port closed", Toast.LENGTH_SHORT));
        worker.start();
        worker.join();
        idle();
        assertEquals("Port closed", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void qrCodeFollowsTheMatrixAndRejectsEmptyContentOrNegativeSize() throws Exception {
        // Passes null charset, error level and margin, then compares the bitmap pixel by pixel
        // with ZXing's own encoding of the same content at 120 by 100.
        Bitmap qr = serial.createQRCodeBitmap("36.5", 120, 100, null, null, null, Color.BLACK, Color.WHITE);
        BitMatrix code = new QRCodeWriter().encode("36.5", BarcodeFormat.QR_CODE, 120, 100);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 120; x++) {
                // Every set module must be BLACK and every unset one WHITE.
                assertEquals(code.get(x, y) ? Color.BLACK : Color.WHITE, qr.getPixel(x, y));
            }
        }
        // Empty content and a negative width each give null rather than an exception.
        assertNull(serial.createQRCodeBitmap("", 800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE));
        assertNull(serial.createQRCodeBitmap("36.5", -1, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE));
    }
}
