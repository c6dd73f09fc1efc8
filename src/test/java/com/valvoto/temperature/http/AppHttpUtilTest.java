/*
 * Tests AppHttpUtil's two uploads against a MockWebServer bound to the port of
 * CommonAppConfig.HOST: updateTemp's GET query, updateTemp2's multipart POST, and how a status or
 * a connection failure reaches the shared callback. Callbacks can arrive on another thread, so the
 * callback only puts its argument into the results queue, and each test polls that queue with a
 * timeout.
 */
package com.valvoto.temperature.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lzy.okgo.model.Response;
import com.valvoto.temp.baselib.CommonAppConfig;
import com.valvoto.temp.baselib.http.HttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AppHttpUtilTest {
    /** Each callback's argument: a Response on success, a Throwable on error. */
    public static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /**
     * Static because SerialServiceTest also passes this callback and reads results.
     */
    public static final HttpCallback<Object> callback = new HttpCallback<Object>() {
        @Override
        public void onSuccess(Response<Object> response) {
            results.add(response);
        }

        @Override
        public void onError(Throwable e) {
            results.add(e);
        }
    };

    /**
     * Clears answers left over from an earlier test, so a poll only sees this test's result.
     */
    public static MockWebServer startServer() throws Exception {
        results.clear();
        MockWebServer server = new MockWebServer();
        server.start(HttpUrl.get(CommonAppConfig.HOST).port());
        return server;
    }

    @Test
    public void updateTempSendsTheAnswersAsAGet() throws Exception {
        try (MockWebServer server = startServer()) {
            // A 202 rather than a 200 shows that the callback gets the server's own status, not a
            // fixed one.
            server.enqueue(new MockResponse().setResponseCode(202));
            AppHttpUtil.updateTemp(36.5f, "Ann", "5550100", "S1234567A", callback);
            HttpUrl url = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
            assertEquals("/staging/i3D_CMS_v12/plugin/survey/mobile.php", url.encodedPath());
            assertEquals("fmt_v12_101_dev", url.queryParameter("d"));
            assertEquals("36.5", url.queryParameter("temp"));
            assertEquals("Ann", url.queryParameter("recordName"));
            assertEquals("5550100", url.queryParameter("telephone"));
            assertEquals("S1234567A", url.queryParameter("icNum"));
            // updateTemp is expected to hand even a non-200 status to onSuccess, unlike
            // updateTemp2 in the 500 test below.
            assertEquals(202, ((Response<?>) results.poll(5, TimeUnit.SECONDS)).code());
        }
    }

    @Test
    public void updateTemp2PostsTheSurveyForm() throws Exception {
        try (MockWebServer server = startServer()) {
            server.enqueue(new MockResponse());
            AppHttpUtil.updateTemp2(36.5f, "Ann", "5550100", "S1234567A", callback);
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            String body = request.getBody().readUtf8();
            // Each pair is a form field and its value; for example a_33 with 36.5 must appear as
            // name="a_33", then a Content-Length: 4 line, a blank line and 36.5.
            String[][] fields = {{"a_33", "36.5"}, {"a_31", "Ann"}, {"a_32", "5550100"}, {"a_38", "S1234567A"},
                    {"q_31", "input_text"}, {"q_32", "input_text"}, {"q_33", "input_text"}, {"q_38", "input_text"},
                    {"id_list", "0,33,31,32"}};
            for (String[] field : fields) {
                assertTrue(field[0], body.contains("name=\"" + field[0] + "\"\r\nContent-Length: "
                        + field[1].length() + "\r\n\r\n" + field[1] + "\r\n"));
            }
            // A MockResponse with no status set answers 200.
            assertEquals(200, ((Response<?>) results.poll(5, TimeUnit.SECONDS)).code());
        }
    }

    @Test
    public void updateTemp2ReportsAFailedStatusAsAnError() throws Exception {
        try (MockWebServer server = startServer()) {
            server.enqueue(new MockResponse().setResponseCode(500));
            // For the POST a 500 is expected at onError, whereas the GET test receives its 202
            // through onSuccess.
            AppHttpUtil.updateTemp2(36.5f, "Ann", "5550100", "", callback);
            assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof Throwable);
        }
    }

    @Test
    public void bothUploadsReportAnUnreachableServerAsAnError() throws Exception {
        // Starting and at once shutting down the server leaves nothing listening on HOST's port,
        // so both uploads meet a refused connection.
        startServer().shutdown();
        AppHttpUtil.updateTemp(36.5f, "Ann", "5550100", "", callback);
        assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof Throwable);
        AppHttpUtil.updateTemp2(36.5f, "Ann", "5550100", "", callback);
        assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof Throwable);
    }
}
