/*
 * Binds one NendAdNative at a time into a layout of two image views and six text views with
 * NativeAdRenderer. A StandInServer serves both images and answers the report URLs, and a
 * Robolectric activity records the intents that get started. Image downloads and reports finish
 * off the test thread, so the tests poll with await(), which idles the main looper between checks.
 */
package net.nend.android.internal.ui.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeViewBinder;
import net.nend.android.NendAdNativeViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdRendererTest {
    /**
     * View ids 1 to 8 in binder order; layout() and texts() both walk this range, so the order
     * matters.
     */
    private static final int IMAGE = 1, LOGO = 2, TITLE = 3, CONTENT = 4, NAME = 5, URL = 6, PR = 7, ACTION = 8;
    /**
     * The last argument is the PR label text, which shows as "PR" when binding through the binder.
     */
    private static final NendAdNativeViewBinder BINDER =
            new NendAdNativeViewBinder(IMAGE, LOGO, TITLE, CONTENT, NAME, URL, PR, ACTION, "PR");

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Both images are the same 4x4 PNG; the /report/ route answers 200 for the click and
        // impression paths under it, whose requests the tests count.
        server = new StandInServer().file("/ad.png", "image/png", png()).file("/logo.png", "image/png", png())
                .route("/report/", r -> new StandInServer.Response(200, "text/plain", "ok"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindsThroughHolderAndBinderThenServesImagesFromCache() throws Exception {
        NendAdNative ad = ad("/ad.png", "/report/imp");
        LinearLayout first = layout();
        NendAdNativeViewHolder holder = new NendAdNativeViewHolder();
        holder.itemView = first;
        holder.adImageView = first.findViewById(IMAGE);
        holder.logoImageView = first.findViewById(LOGO);
        holder.titleTextView = first.findViewById(TITLE);
        holder.contentTextView = first.findViewById(CONTENT);
        holder.promotionNameTextView = first.findViewById(NAME);
        holder.promotionUrlTextView = first.findViewById(URL);
        holder.prTextView = first.findViewById(PR);
        holder.actionTextView = first.findViewById(ACTION);
        holder.prText = "Sponsored";
        new NativeAdRenderer().bindAd(new AdViewHolder(holder), ad);
        // Images arrive after bindAd returns, so both are awaited.
        await(() -> bitmap(first, IMAGE) != null && bitmap(first, LOGO) != null);
        // The holder's prText "Sponsored" fills the PR slot.
        assertEquals("Title|Content|Shop|shop.example|Sponsored|Install", texts(first));

        LinearLayout second = layout();
        new NativeAdRenderer().bindAd(new AdViewHolder(new BinderViewHolder(second, BINDER)), ad);
        // There is no await here: the second bind must set both images at once from the cache the
        // first one filled. They are the same Bitmap objects, with one server request per image in
        // total.
        assertEquals("Title|Content|Shop|shop.example|PR|Install", texts(second));
        assertSame(bitmap(first, IMAGE), bitmap(second, IMAGE));
        assertSame(bitmap(first, LOGO), bitmap(second, LOGO));
        assertEquals(1, server.requests("/ad.png").size());
        assertEquals(1, server.requests("/logo.png").size());
    }

    @Test
    public void tapOnAdOpensClickUrlAndReportsClick() throws Exception {
        LinearLayout view = bound(ad("/ad.png", "/report/imp"));
        // A tap anywhere on the bound view is expected to open the landing URL and report to the
        // click URL in the background.
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.example/land", intent.getDataString());
        await(() -> server.requests("/report/click").size() == 1);
    }

    @Test
    public void tapOnPrLabelOpensInformationPage() throws Exception {
        LinearLayout view = bound(ad("/ad.png", "/report/imp"));
        // The PR label opens the information URL instead and is expected to send no click report.
        view.findViewById(PR).performClick();
        assertEquals("https://ads.example/info", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(server.requests("/report/click").isEmpty());
    }

    @Test
    public void impressionOnceAtHalfOnScreenNotAtTopNorHidden() throws Exception {
        NendAdNative top = ad("/ad.png", "/report/top");
        NendAdNative shown = ad("/ad.png", "/report/shown");
        NendAdNative hidden = ad("/ad.png", "/report/hidden");
        // Three 200x100 rows are stacked on one page; the test expects only the middle, visible
        // row to count as seen.
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(bound(top), new LinearLayout.LayoutParams(200, 100));
        page.addView(bound(shown), new LinearLayout.LayoutParams(200, 100));
        View hiddenView = bound(hidden);
        hiddenView.setVisibility(View.INVISIBLE);
        page.addView(hiddenView, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(page);
        frames(page);
        assertFalse(top.isSentImpression());
        assertTrue(shown.isSentImpression());
        assertFalse(hidden.isSentImpression());
        // isSentImpression is already true after the frame, while the report request itself
        // arrives in the background.
        await(() -> server.requests("/report/shown").size() == 1);
        // A second frame and a short sleep give a repeated report time to arrive, so the count
        // shows it is sent once.
        frames(page);
        Thread.sleep(200);
        assertEquals(1, server.requests("/report/shown").size());
        assertTrue(server.requests("/report/top").isEmpty() && server.requests("/report/hidden").isEmpty());
    }

    @Test
    public void jsBridgesPutTheirEventsOnTheQueue() {
        LinkedBlockingQueue<JsEvent> queue = new LinkedBlockingQueue<>();
        AdClickJsInterface click = new AdClickJsInterface(queue, "ad1");
        VideoJsInterface video = new VideoJsInterface(queue, "ad2");
        click.viewSource("<html/>");
        click.onClickAd();
        click.onClickInformation();
        click.onClickClose();
        click.isVersion402Later();
        video.setVideoRect("0,0,320,180");
        video.onClickAd();
        StringBuilder seen = new StringBuilder();
        // Seven calls give six events: isVersion402Later adds none, and the information and close
        // clicks carry neither an ad id nor a value.
        for (JsEvent e : queue) seen.append(e.getType()).append(' ').append(e.getAdId()).append(' ').append(e.getValue()).append(';');
        assertEquals("VIEW_SOURCE ad1 <html/>;CLICK_AD ad1 null;CLICK_INFORMATION null null;CLICK_CLOSE null null;"
                + "VIDEO_RECT ad2 0,0,320,180;CLICK_AD ad2 null;", seen.toString());
    }

    @Test
    public void binderIdOfWrongViewTypeIsLoggedAndLeavesViewsNull() {
        LinearLayout view = layout();
        // TITLE is given the id of an ImageView, so the title binding finds the wrong view type.
        NendAdNativeViewBinder wrong = new NendAdNativeViewBinder(IMAGE, LOGO, IMAGE, CONTENT, NAME, URL, PR, ACTION, "PR");
        AdViewHolder holder = new AdViewHolder(new BinderViewHolder(view, wrong));
        // That one bad id leaves these fields null, including the image view whose type is
        // correct.
        assertNull(holder.adImageView);
        assertNull(holder.titleTextView);
        assertNull(holder.prTextView);
        assertNull(holder.prText);
        new NativeAdRenderer().bindAd(holder, ad("/ad.png", "/report/imp"));
        // Nothing is bound: all six text views stay empty, no click listener is set, and the
        // failure is logged under the "nend" tag.
        assertEquals("|||||", texts(view));
        assertFalse(view.hasOnClickListeners());
        assertTrue(ShadowLog.getLogsForTag("nend").get(0).msg.startsWith("ERR_VALIDATION_BINDER_SETTING"));
    }

    @Test
    public void failedImageLeavesViewEmptyAndDropsItFromHolder() throws Exception {
        NendAdNative ad = ad("/missing.png", "/report/imp");
        LinearLayout view = layout();
        AdViewHolder holder = new AdViewHolder(new BinderViewHolder(view, BINDER));
        new NativeAdRenderer().bindAd(holder, ad);
        // After the failed download the renderer is expected to drop the image view from the
        // holder and cache nothing for that URL, while keeping the logo view.
        await(() -> holder.adImageView == null && bitmap(view, LOGO) != null);
        assertNull(bitmap(view, IMAGE));
        assertNull(ad.getCache(server.url("/missing.png")));
        assertNotNull(holder.logoImageView);
    }

    /**
     * Only the image and impression URLs vary between tests; the landing and information URLs are
     * checked only through the started intents.
     */
    private NendAdNative ad(String image, String impression) {
        return new NendAdNative("Title", "Content", "Shop", "shop.example", "Install", server.url(image),
                server.url("/logo.png"), "https://ads.example/land", server.url("/report/click"),
                server.url(impression), "https://ads.example/info");
    }

    private LinearLayout layout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int id = IMAGE; id <= ACTION; id++) {
            // Ids 1 and 2 get ImageViews and ids 3 to 8 get TextViews, each with its id, so
            // findViewById by binder id works.
            View child = id <= LOGO ? new ImageView(activity) : new TextView(activity);
            child.setId(id);
            layout.addView(child);
        }
        return layout;
    }

    private LinearLayout bound(NendAdNative ad) {
        LinearLayout view = layout();
        new NativeAdRenderer().bindAd(new AdViewHolder(new BinderViewHolder(view, BINDER)), ad);
        return view;
    }

    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        // Joins six fields with "|", so a layout with nothing bound reads "|||||".
        for (int id = TITLE; id <= ACTION; id++) s.append(id > TITLE ? "|" : "").append(((TextView) view.findViewById(id)).getText());
        return s.toString();
    }

    private static Bitmap bitmap(View view, int id) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
        // A view with no drawable gives null, which is how the tests recognise an image that never
        // loaded.
        return d == null ? null : d.getBitmap();
    }

    private static void frames(View view) {
        // Runs pending main-looper work, then fires the pre-draw listeners by hand, which is when
        // the impression test expects visibility to be checked.
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnPreDraw();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds and fails with "timed out"; idling the main looper
        // each round lets work posted to it from background threads run.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
