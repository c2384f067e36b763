/*
 * Sends requests through ApiClient to the test site and checks how the handler's interface shapes
 * the reply, how URL and headers depend on login state, and how failures surface. Recorder
 * implements the shared callbacks, and each empty subclass adds one marker interface from which
 * the client picks the result type.
 */
package com.galvera.Galvera.communication.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends GalveraTestCase {

    /**
     * sent blocks, pumping the main looper through await, until either callback fires; progress
     * keeps every value passed to onProgress.
     */
    static class Recorder implements ApiResponseHandler {
        volatile Object result;
        volatile Exception error;
        final List<Long> progress = new ArrayList<>();

        public void onProgress(long totalBytes) {
            progress.add(totalBytes);
        }

        public void onError(Exception e) {
            error = e;
        }

        public void onSuccess(Object object) {
            result = object;
        }

        Recorder sent(HttpMethod method, String url) {
            ApiClient.send(method, url, null, this);
            await(() -> result != null || error != null);
            return this;
        }
    }

    /**
     * The five markers, in the order of the assertions below, yield a JSONObject, a JSONArray, a
     * String of lines, an InputStream and a raw HttpResponse.
     */
    static class Json extends Recorder implements JsonResponseHandler {}
    static class Text extends Recorder implements EmptyResponseHandler {}
    static class Array extends Recorder implements ResultCallback {}
    static class Stream extends Recorder implements RequestCallback {}
    static class Raw extends Recorder implements HttpResponseListener {}

    @Test
    public void repliesComeInTheShapeTheHandlerAsksFor() throws Exception {
        site.server.file("/v1/thing", "application/json", "{\"a\":1}")
                .file("/v1/list", "application/json", "[1,2]")
                .file("/v1/text", "text/plain", "one\r\ntwo");

        assertEquals(1, ((JSONObject) new Json().sent(HttpMethod.GET, "/thing").result).getInt("a"));
        assertEquals(2, ((JSONArray) new Array().sent(HttpMethod.GET, "/list").result).length());
        // The text handler ends each line with \n, so "one\r\ntwo" becomes "one\ntwo\n".
        assertEquals("one\ntwo\n", new Text().sent(HttpMethod.GET, "/text").result);
        try (InputStream in = (InputStream) new Stream().sent(HttpMethod.GET, "/text").result) {
            // The stream handler hands back the body bytes untouched, CRLF included.
            assertEquals("one\r\ntwo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A raw listener gets even a 404 as a result rather than an error.
        assertEquals(404, ((HttpResponse) new Raw().sent(HttpMethod.DELETE, "/nothing").result).getStatusLine().getStatusCode());

        // Logged out, a relative URL goes to the API base with the client id.
        StandInServer.Request request = site.server.requests("/v1/thing").get(0);
        assertEquals("client_id=client-1", request.query);
        assertNull(request.headers.get("authorization"));
    }

    @Test
    public void loggedInRequestsCarryTheTokenAndReportUploadProgress() throws Exception {
        // Setting an account with token t-1 switches requests to bearer auth.
        AccountManager.setAccount(new Account(new JSONObject("{\"user\":{\"id\":\"1\"},\"access_token\":\"t-1\",\"scopes\":[]}")));
        site.server.route("/v1/upload", r -> new StandInServer.Response(200, "application/json", "{\"size\":" + r.body.length + "}"));
        // The serialized body is 5011 bytes: 9 for {"data":" plus 5000 characters plus 2 for the
        // closing quote and brace, the size the route echoes back.
        JSONObject body = new JSONObject().put("data", "x".repeat(5000));

        Json upload = new Json();
        // A path without a leading slash still lands on /v1/upload.
        ApiClient.sendJson(HttpMethod.POST, "upload", body, upload);
        await(() -> upload.result != null);

        assertEquals(body.toString().length(), ((JSONObject) upload.result).getInt("size"));
        assertFalse(upload.progress.isEmpty());
        StandInServer.Request request = site.server.requests("/v1/upload").get(0);
        assertEquals("Bearer t-1", request.headers.get("authorization"));
        assertEquals("application/json", request.headers.get("content-type"));
        // Logged in, the client id query is dropped entirely.
        assertNull(request.query);
        // Logs out so the static account does not leak into later tests.
        AccountManager.logout();
    }

    @Test
    public void errorStatusesBecomeErrorsWithTheServersMessage() {
        site.server.route("/v1/refused", r -> new StandInServer.Response(403, "application/json", "{\"error\":\"not yours\"}"))
                .route("/v1/broken", r -> new StandInServer.Response(500, "text/plain", "oops"))
                .file("/v1/notjson", "text/plain", "hello");

        // The error field of a JSON error body becomes the message.
        assertEquals("not yours", new Json().sent(HttpMethod.PUT, "/refused").error.getMessage());
        // A non-JSON error body yields a generic message with the status code.
        assertEquals("Unexpected response status: 500", new Text().sent(HttpMethod.GET, "/broken").error.getMessage());
        // A 200 body that is not JSON surfaces the parser's JSONException itself.
        assertTrue(new Json().sent(HttpMethod.GET, "/notjson").error instanceof org.json.JSONException);
    }
}
