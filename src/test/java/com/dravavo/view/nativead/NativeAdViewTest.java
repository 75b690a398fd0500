/*
 * Robolectric tests for the small, big and web native ad views. setUp starts a local HttpServer
 * that draws PNGs of the size named in the path, so image loads really go through ImageLoader's
 * thread pool, and it places a FrameLayout in a started Activity. show attaches a view there with
 * a listener that records every callback as a string. Because image delivery crosses threads,
 * waitFor sleeps and drains the main looper until a condition holds. The tests cover binding,
 * image sizing, failure codes and messages, web-ad visibility and click hand-off, and lifecycle
 * logging.
 */
package com.dravavo.view.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavo.R;
import com.dravavo.control.nativead.AlxImageImpl;
import com.dravavo.entity.AlxNativeUIData;
import com.dravavo.internal.DisplayUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {
    /**
     * Bound to port 0 in setUp, so url must read the real port back from the server.
     */
    private HttpServer server;
    private Activity activity;
    private FrameLayout screen;
    /**
     * Callbacks in the order they arrived; tests compare whole lists, so both order and count
     * matter.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * One shared listener that turns each callback into a string, e.g. a failure becomes "fail
     * 1112 data is empty".
     */
    private final NativeEventListener listener = new NativeEventListener() {
        @Override
        public void onRenderSuccess(View view) {
            events.add("success");
        }

        @Override
        public void onRenderFail(int code, String msg) {
            events.add("fail " + code + " " + msg);
        }

        @Override
        public void onAdImpression() {
            events.add("impression");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdClose() {
            events.add("close");
        }
    };

    /** Serves /WxH.png as a PNG of that size; any other path is 404. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Slashes, dots and lowercase letters become spaces, so "/64x64.png" trims to "64 64"
            // and splits into {"64","64"}; "/missing" is all spaces and splits into one empty
            // string, which the length check rejects.
            String[] size = exchange.getRequestURI().getPath().replaceAll("[/.a-z]", " ").trim().split(" ");
            // The suffix check also matters: "/1x1" gives two numbers but no ".png", so it still
            // gets a 404.
            if (size.length != 2 || !exchange.getRequestURI().getPath().endsWith(".png")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A fresh TYPE_INT_RGB image is all black, which is enough because the tests only
            // check sizes.
            ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    BufferedImage.TYPE_INT_RGB), "png", png);
            // The exact length is sent before the bytes; close then ends the exchange so the
            // client's read returns.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // setup moves the activity through create, start and resume, so views added to it are
        // attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private AlxNativeUIData data(String imagePath, int width, int height) {
        AlxNativeUIData data = new AlxNativeUIData();
        data.title = "Title";
        data.desc = "Description";
        data.source = "Source";
        // The served icon is always 40x40; the image path and its declared size change from test
        // to test.
        data.icon = new AlxImageImpl(url("40x40.png"), 40, 40);
        data.images = Collections.singletonList(new AlxImageImpl(url(imagePath), width, height));
        return data;
    }

    /**
     * Adds the view to the screen so it is attached to a window, then sets the listener; the view
     * comes back with its own type so tests can chain on it.
     */
    private <T extends AlxBaseNativeView> T show(T view) {
        screen.addView(view);
        view.setEventListener(listener);
        return view;
    }

    /** Lets the image fetch run off the main thread and its delivery run on it. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s: sleeping lets the pool thread finish the HTTP
        // fetch, and idle then runs the delivery it posted to the paused main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never came true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void smallAdBindsLoadsImageAndReportsTaps() throws Exception {
        AlxNativeSmallView view = show(new AlxNativeSmallView(activity));
        view.render(data("64x64.png", 64, 64));
        // A successful render leaves the view visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Title", ((TextView) view.findViewById(R.id.alx_express_title)).getText().toString());
        assertEquals("Description", ((TextView) view.findViewById(R.id.alx_express_desc)).getText().toString());
        assertEquals("Source", ((TextView) view.findViewById(R.id.alx_express_source)).getText().toString());
        ImageView icon = view.findViewById(R.id.alx_express_small);
        // The width of 64 shows that this view displays the first image and not the 40x40 icon.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // A second render of valid data adds an impression but no second success, as the expected
        // list shows.
        view.render(data("64x64.png", 64, 64));
        // Taps on the head layout and on the source text both count as clicks; the close button
        // reports close.
        view.findViewById(R.id.alx_express_head_layout).performClick();
        view.findViewById(R.id.alx_express_source).performClick();
        view.findViewById(R.id.alx_express_close).performClick();
        assertEquals(Arrays.asList("success", "impression", "impression", "click", "click", "close"), events);
    }

    @Test
    public void badDataHidesAndFailsOnFirstRenderOnly() {
        AlxNativeUIData noList = data("1x1.png", 1, 1);
        noList.images = null;
        AlxNativeUIData nullImage = data("1x1.png", 1, 1);
        nullImage.images = Collections.singletonList(null);
        AlxNativeUIData noUrl = data("1x1.png", 1, 1);
        noUrl.images = Collections.singletonList(new AlxImageImpl("", 10, 10));
        // A declared width of 0 fails the big view's size check even though the served image is
        // 1x1.
        AlxNativeUIData zeroWidth = data("1x1.png", 0, 10);
        // No html fails the web view with "data is empty" even when a height is set.
        AlxNativeUIData noHtml = new AlxNativeUIData();
        noHtml.height = 50;
        AlxNativeUIData lowWeb = new AlxNativeUIData();
        lowWeb.html = "<p>ad</p>";
        // A height of 4 dp is rejected as too small.
        lowWeb.height = 4;
        // Each row holds a fresh view, the data to render and the expected message; every failure
        // uses code 1112.
        Object[][] cases = {
                {new AlxNativeSmallView(activity), null, "data is empty"},
                {new AlxNativeSmallView(activity), noList, "image list is empty"},
                {new AlxNativeSmallView(activity), nullImage, "image is empty"},
                {new AlxNativeSmallView(activity), noUrl, "img url is empty"},
                {new AlxNativeBigView(activity), noUrl, "img url is empty"},
                {new AlxNativeBigView(activity), zeroWidth, "The width or height of the picture are too small"},
                {new AlxNativeWebView(activity), noHtml, "data is empty"},
                {new AlxNativeWebView(activity), lowWeb, "The width or height of the advert are too small"},
        };
        for (Object[] c : cases) {
            AlxBaseNativeView view = show((AlxBaseNativeView) c[0]);
            // Made visible first so the assertion shows that the failed render hid the view.
            view.setVisibility(View.VISIBLE);
            events.clear();
            // Rendered twice: the failure is reported only once, yet the view stays GONE after
            // both renders.
            view.render((AlxNativeUIData) c[1]);
            view.render((AlxNativeUIData) c[1]);
            // The expected message doubles as the assertion label, so a failing row names itself.
            assertEquals((String) c[2], View.GONE, view.getVisibility());
            assertEquals(Collections.singletonList("fail 1112 " + c[2]), events);
        }
        // a failed first render uses up the success callback too
        AlxNativeSmallView view = show(new AlxNativeSmallView(activity));
        // null data is the "data is empty" case of the small view.
        view.render(null);
        events.clear();
        // Valid data after a failure now yields only an impression.
        view.render(data("8x8.png", 8, 8));
        assertEquals(Collections.singletonList("impression"), events);
    }

    @Test
    public void bigAdLoadsIconAndScalesImageToWidth() throws Exception {
        AlxNativeBigView view = show(new AlxNativeBigView(activity));
        view.render(data("200x100.png", 200, 100));
        ImageView icon = view.findViewById(R.id.alx_express_icon);
        ImageView image = view.findViewById(R.id.alx_express_image);
        // Both loads must finish: the icon from the 40x40 url and the image from 200x100.
        waitFor(() -> icon.getDrawable() != null && image.getDrawable() != null);
        // Drains whatever the deliveries posted before any size is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, icon.getVisibility());
        int width = view.getMeasuredWidth();
        assertTrue(width > 0);
        // The height follows the image's 200x100 ratio at the view's width, e.g. a width of 320
        // gives 320*100/200 = 160.
        assertEquals(width * 100 / 200, image.getLayoutParams().height);

        // On the big view a tap on the image counts as a click.
        image.performClick();
        view.findViewById(R.id.alx_express_close).performClick();
        assertEquals(Arrays.asList("success", "impression", "click", "close"), events);
    }

    @Test
    public void bigImageHeightIsCappedAtDeclaredHeightButNotBelow450() throws Exception {
        // Each row holds served width, served height, declared height and expected layout height.
        // The 100x4000 image scaled to the view width is far taller than declared, so the height
        // is capped: a declared 300 is raised to 450, and a declared 600 stays 600.
        int[][] declaredAndCap = {{100, 4000, 300, 450}, {100, 4000, 600, 600}};
        for (int[] c : declaredAndCap) {
            AlxNativeBigView view = show(new AlxNativeBigView(activity));
            AlxNativeUIData data = data(c[0] + "x" + c[1] + ".png", 100, c[2]);
            // The url "/missing" gets a 404, so the icon load fails and the view hides the icon;
            // waiting for GONE proves that path ran.
            data.icon = new AlxImageImpl(url("missing"), 1, 1);
            view.render(data);
            ImageView icon = view.findViewById(R.id.alx_express_icon);
            ImageView image = view.findViewById(R.id.alx_express_image);
            waitFor(() -> icon.getVisibility() == View.GONE && image.getDrawable() != null);
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the height set on the layout params, which the view writes, not the measured
            // height.
            assertEquals(c[3], image.getLayoutParams().height);
        }
    }

    @Test
    public void webAdShowsOnLoadAndHandsClicksToTheApp() {
        AlxNativeWebView view = show(new AlxNativeWebView(activity));
        AlxNativeUIData data = new AlxNativeUIData();
        // A link, so the test below can check the url that a tap hands over.
        data.html = "<a href='https://example.test/land'>ad</a>";
        data.height = 50;
        view.render(data);
        android.webkit.WebView web = view.getWebView();
        // data.height is in dp and is applied through dp2px.
        assertEquals(DisplayUtils.dp2px(activity, 50), web.getLayoutParams().height);
        // The html reaches the WebView unchanged.
        assertEquals(data.html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The web ad stays hidden until its page finishes, yet success is already reported at
        // render time.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(Collections.singletonList("success"), events);

        // Two page finishes still give a single impression, as the final list shows.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.VISIBLE, view.getVisibility());
        // The client claims the navigation, so the WebView stays on the ad, and the link lands in
        // data.clickUrl.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/land"));
        assertEquals("https://example.test/land", data.clickUrl);
        view.findViewById(R.id.alx_express_close).performClick();
        assertEquals(Arrays.asList("success", "impression", "click", "close"), events);

        // hide destroys the WebView, so nothing may use the view after this.
        view.hide();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void lifecycleIsLogged() {
        AlxNativeSmallView view = show(new AlxNativeSmallView(activity));
        // Drains the main looper before visibility changes.
        shadowOf(Looper.getMainLooper()).idle();
        // VISIBLE is 0, which the log line shows as onVisibilityChanged:0.
        view.setVisibility(View.VISIBLE);
        screen.removeView(view);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlxBaseNativeView")) {
            // The greedy ".*: " removes everything up to the last ": ", so "MARK:
            // onAttachedToWindow" becomes "onAttachedToWindow", while "onVisibilityChanged:0"
            // keeps its colon because no space follows it.
            logged.add(item.msg.replaceAll(".*: ", ""));
        }
        // containsAll ignores order and extra lines; the list is printed as the message when an
        // entry is missing.
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList(
                "onAttachedToWindow", "onVisibilityChanged:0", "onDetachedFromWindow")));
    }
}
