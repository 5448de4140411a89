/*
 * Exercises the app's HTTP clients against `server`, which the inherited StandInTest provides. GET
 * parameters must arrive as an encoded query, and POST must send either a form or, when a File is
 * among the parameters, a multipart upload. A reply with an error status and a refused connection
 * must both surface as HttpException. The asynchronous client must deliver its callbacks on the
 * main looper. The synchronous tests read what `server` recorded (request lines, videos, images,
 * stored files) to see what actually went over the wire, while the async test gathers one string
 * per callback and polls with waitFor until both are in.
 */
package com.evdavan.lh.data;

import android.os.Looper;

import com.evdavan.lh.App;
import com.evdavan.lh.StandInTest;
import com.evdavan.lh.server.network.http.AsyncHttpClient;
import com.evdavan.lh.server.network.http.AsyncHttpResponseHandler;
import com.evdavan.lh.server.network.http.HttpException;
import com.evdavan.lh.server.network.http.RequestParams;
import com.evdavan.lh.server.network.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The HTTP client against the stand-in, reached through the JVM's proxy settings. */
public class HttpClientTest extends StandInTest {

    /**
     * Base URL that the API paths are appended to; the image upload below goes to a different
     * host, upload.example.
     */
    private static final String API = "http://api-test.example";

    /**
     * Fetched again for each request through SyncHttpClient.getInstance with the app context,
     * rather than kept in a field.
     */
    private static SyncHttpClient client() {
        return SyncHttpClient.getInstance(App.getContext());
    }

    /**
     * Most recently recorded entry; on an empty list size() - 1 is -1 and get throws
     * IndexOutOfBoundsException.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void getSendsTheParamsAsAnEncodedQuery() throws Exception {
        // The keyword put below is this title without its last character, and the assertions
        // expect exactly this one video back.
        server.addVideo(1, 3, "\u6d77\u8fb9 & \u65e5\u51fa", StandInServer.PASSED);
        RequestParams params = new RequestParams();
        // Non-ASCII text, spaces and an '&' only arrive intact if the query is percent-encoded; a
        // raw '&' would cut the value short and start a new parameter.
        params.put("keyword", "\u6d77\u8fb9 & \u65e5");
        params.put("count", 5);

        String body = client().get(App.getContext(), API + "/video/search/ANDROID/1.0", params);

        // Only the start of the recorded request line is checked: method, absolute URL and
        // "keyword" as the first parameter, so parameters keep their insertion order.
        assertTrue(last(server.requests()).startsWith("GET " + API + "/video/search/ANDROID/1.0?keyword="));
        JSONObject answer = new JSONObject(body);
        // A list of length 1 holding the full title shows the server decoded the keyword back to
        // the same text.
        assertEquals(1, answer.getJSONArray("list").length());
        assertEquals("\u6d77\u8fb9 & \u65e5\u51fa", answer.getJSONArray("list").getJSONObject(0).getString("title"));
    }

    @Test
    public void postSendsAFormOrWithAFileAMultipartBody() throws Exception {
        RequestParams form = new RequestParams();
        // The session key for user 1 attributes the new video, which is checked below through
        // userId 1.
        form.put("_key", server.login(1));
        // Contains both '&' and '=', the characters a url-encoded form body must escape to keep
        // the field whole.
        form.put("title", "\u6d77\u8fb9 & =\u65e5\u51fa");
        form.put("cat_id", "3");
        client().post(App.getContext(), API + "/user/video/add/ANDROID/1.0", form);
        StandInServer.Video added = last(server.videos());
        assertEquals("\u6d77\u8fb9 & =\u65e5\u51fa", added.title);
        assertEquals(3, added.catId);
        assertEquals(1, added.userId);

        // An 8x8 PNG in one colour is written to a cache file so that the File parameter turns the
        // POST into a multipart upload.
        byte[] png = StandInServer.png(8, 8, 0x3366cc);
        File file = new File(App.getContext().getCacheDir(), "cover.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        // Closed before the upload so the file is complete on disk when the client reads it.
        out.close();
        RequestParams multipart = new RequestParams();
        multipart.put("file", file);
        String body = client().post(App.getContext(), "http://upload.example/upload/image/larger", multipart);
        String url = new JSONObject(body).getString("url");
        // A single recorded image equal to the returned url shows one upload happened, and
        // matching bytes show the multipart body carried the file unchanged.
        assertEquals(Arrays.asList(url), server.images());
        assertArrayEquals(png, server.file(url));
    }

    @Test
    public void errorReplyOrNoAnswerIsAnHttpException() throws Exception {
        // An unknown path answers 404, and get must throw instead of returning the error body.
        try {
            client().get(App.getContext(), API + "/no/such/path", new RequestParams());
            fail("404 passed");
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
        }
        // Port 0 lets the OS choose a free port; closing the socket at once leaves a port nothing
        // listens on, so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        try {
            client().get(App.getContext(), "http://localhost:" + closedPort + "/", null);
            fail("unreachable host answered");
        } catch (HttpException e) {
            // Status code 0 marks a failure with no HTTP reply at all.
            assertEquals(0, e.getStatusCode());
        }
    }

    @Test
    public void asyncCallbacksArriveOnTheMainThread() throws Exception {
        // Each callback adds one line that records whether it ran on the main looper, the status
        // and a body check, so a single assertion can show every result.
        final List<String> got = new ArrayList<String>();
        AsyncHttpClient async = new AsyncHttpClient();
        async.get(API + "/version/check", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                got.add("success " + onMain() + " " + statusCode + " " + content.contains("\"newVersion\":\"1.0\""));
            }
        });
        // Only onFailure is overridden here, so a success on this path would add nothing and the
        // list would never reach two entries.
        async.post(API + "/no/such/path", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                got.add("failure " + onMain() + " " + statusCode);
            }
        });
        // The two replies may come back in either order, so containsAll is used instead of
        // comparing lists; the message shows what actually arrived.
        waitFor(() -> got.size() == 2);
        assertTrue(got.toString(), got.containsAll(Arrays.asList("success true 200 true", "failure true 404")));
    }

    /**
     * Myooper() returns null on a thread with no looper, which compares as false.
     */
    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
