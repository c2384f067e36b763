package com.galvera.Galvera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvera.Galvera.GalveraTestCase;
import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.cache.ImageLoader;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.ApiResponseHandler;
import com.galvera.Galvera.communication.http.EmptyResponseHandler;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.JsonResponseHandler;
import com.galvera.Galvera.communication.http.ResultCallback;
import com.galvera.Galvera.model.Video.QualityType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends GalveraTestCase {
    private final List<Object> results = new ArrayList<>();

    /** A video as the site's API gives it. */
    static JSONObject videoJson(long id) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("comments_count", 3)
                .put("likes_count", 7)
                .put("app", new JSONObject().put("package_name", "com.example.game").put("icon", new JSONObject().put("url", "http://127.0.0.1:9/icon.png")))
                .put("user", new JSONObject().put("id", "5").put("username", "ann").put("avatar_url", "http://127.0.0.1:9/ann.png"))
                .put("description", "A run " + id)
                .put("url", "http://127.0.0.1:9/" + id + "-voice.m4a")
                .put("facecam_origin", "BottomRight")
                .put("thumbs", new JSONObject().put("medium", id + "-m.jpg"))
                .put("facecam_paths", new JSONObject().put("low", id + "-fc-low.mp4").put("high", id + "-fc-high.mp4"));
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private ApiResponseHandler recorder(boolean list) {
        return list ? new ResultCallback() {
            public void onProgress(long totalBytes) {}
            public void onError(Exception e) { results.add(e); }
            public void onSuccess(Object object) { results.add(object); }
        } : new JsonResponseHandler() {
            public void onProgress(long totalBytes) {}
            public void onError(Exception e) { results.add(e); }
            public void onSuccess(Object object) { results.add(object); }
        };
    }

    private Object call(HttpMethod method, String path, ApiResponseHandler handler) {
        results.clear();
        ApiClient.send(method, path, null, handler);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Before
    public void loggedOut() {
        AccountManager.logout();
    }

    @Test
    public void aVideoFromTheApiCarriesItsFieldsAndItsThumbnailLoads() throws Exception {
        site.video(videoJson(42)).media("42-m.jpg", "image/jpeg", jpeg(8, 6));

        Video video = new Video((JSONObject) call(HttpMethod.GET, "videos/42", recorder(false)));
        assertEquals(42, video.id);
        assertEquals(3, video.commentsCount);
        assertEquals(7, video.likesCount);
        assertFalse(video.liked);
        assertEquals("com.example.game", video.appInfo.packageName);
        assertEquals("http://127.0.0.1:9/icon.png", video.appInfo.icon.url);
        assertEquals("ann", video.user.username);
        assertEquals("http://127.0.0.1:9/ann.png", video.user.avatarUrl);
        assertEquals(5, video.userId);
        assertEquals("A run 42", video.description);
        assertEquals("http://127.0.0.1:9/42-voice.m4a", video.url);
        assertEquals("BottomRight", video.origin);
        assertTrue(video.hasFaceCam());
        assertEquals(site.server.url("/media/42-fc-low.mp4"), video.baseUrl + video.qualityPaths.get(QualityType.LOW));
        assertFalse(video.thumbs.containsKey(QualityType.LOW));

        List<Bitmap> loaded = new ArrayList<>();
        ImageLoader.download(video.baseUrl + video.thumbs.get(QualityType.MEDIUM), null, (url, bitmap) -> loaded.add(bitmap));
        await(() -> !loaded.isEmpty());
        assertEquals(8, loaded.get(0).getWidth());
        assertEquals(6, loaded.get(0).getHeight());

        assertTrue(call(HttpMethod.GET, "videos/43", recorder(false)) instanceof Exception);
    }

    @Test
    public void aVideoWithoutFaceCamOrOptionalFields() throws Exception {
        Video video = new Video(new JSONObject().put("id", 1));
        assertFalse(video.hasFaceCam());
        assertNull(video.appInfo);
        assertNull(video.user);
        assertTrue(video.thumbs.isEmpty());
    }

    @Test
    public void suggestionsAreTheOtherVideosAsAFlatList() throws Exception {
        site.video(videoJson(1)).video(videoJson(2)).video(videoJson(3));

        JSONArray list = (JSONArray) call(HttpMethod.GET, "/search?type=video&custom=suggested_videos&id=2&flatten=true&limit=8", recorder(true));
        assertEquals(2, list.length());
        assertEquals(1, new Video(list.getJSONObject(0)).id);
        assertEquals(3, new Video(list.getJSONObject(1)).id);

        list = (JSONArray) call(HttpMethod.GET, "/search?type=video&custom=suggested_videos&id=3&flatten=true&limit=1", recorder(true));
        assertEquals(1, list.length());
        assertTrue(call(HttpMethod.GET, "/search?type=video&custom=suggested_videos&id=3", recorder(true)) instanceof Exception);
    }

    @Test
    public void likesAreTheCallersAndListenersHearTheChangedFields() throws Exception {
        site.video(videoJson(42));
        assertTrue(call(HttpMethod.PUT, "/me/likes/42", new Empty()) instanceof Exception);

        results.clear();
        AccountManager.ensureLoggedIn(true, new LoginListener() {
            public boolean onLogin(Account account) { results.add(account); return true; }
            public boolean onError(Exception e) { results.add(e); return true; }
        });
        await(() -> !results.isEmpty());
        assertTrue(AccountManager.isLoggedIn());

        assertEquals("{}", ((String) call(HttpMethod.PUT, "/me/likes/42", new Empty())).trim());
        final Video video = new Video((JSONObject) call(HttpMethod.GET, "videos/42", recorder(false)));
        assertTrue(video.liked);
        assertEquals(8, video.likesCount);

        List<String> heard = new ArrayList<>();
        ResultListener listener = (model, fields) -> heard.add((model == video) + " " + Arrays.toString(fields));
        video.addListener(listener);
        video.setLiked(false);
        video.setLikesCount(video.likesCount - 1);
        assertEquals(Arrays.asList("true [user_liked]", "true [likes_count]"), heard);
        video.removeListener(listener);
        video.setLiked(true);
        assertEquals(2, heard.size());

        call(HttpMethod.DELETE, "/me/likes/42", new Empty());
        Video again = new Video((JSONObject) call(HttpMethod.GET, "videos/42", recorder(false)));
        assertFalse(again.liked);
        assertEquals(7, again.likesCount);
    }

    private class Empty implements EmptyResponseHandler {
        public void onProgress(long totalBytes) {}
        public void onError(Exception e) { results.add(e); }
        public void onSuccess(Object object) { results.add(object); }
    }
}
