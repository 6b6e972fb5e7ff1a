/*
 * Drives MiNativeMAgent through its interstitial ("plaque") and native message ("msg") ads under
 * Robolectric. After each step it checks the ADParam status, the views ADManager holds over the
 * Activity's content, and the reports ADManager logs. The SDK's template posts its load and render
 * answers to the main looper, so every load or open is followed by idling that looper before
 * anything is checked. The refit tests first measure the ad's own height, then size a second open
 * from it.
 */
package com.norneVio.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.mediation_mimonew.R;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.ADParam.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MiNativeMAgentTest {
    private Activity activity;
    private FrameLayout content;
    private MiNativeMAgent agent;

    @Before
    public void setUp() {
        // Each test gets a fresh Activity, and ADManager is a process-wide singleton. init must
        // point it at this Activity and drop the views the previous test left behind.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        ADManager.getInstance().init(activity);
        agent = new MiNativeMAgent();
        agent.init(activity);
    }

    /**
     * Reads the varargs as name, value pairs, so ("x", "7") gives {x=7}. An odd count throws at
     * namesAndValues[i + 1].
     */
    private static ADParam param(int id, String code, String... namesAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) values.put(namesAndValues[i], namesAndValues[i + 1]);
        return new ADParam(id, code, values);
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due. With 0 it runs only
     * tasks already due, such as the SDK's posted load answers.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * ADManager.onADTJ ends each report with its type and result, so "type=0 result=1" is a
     * successful load and "type=2 result=1" a click. This throws if nothing has been reported yet.
     */
    private static String lastReport() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ADManager");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Puts a 100x50 view under "banner" so the msg tests can see it hidden and shown again.
     */
    private View addedBanner() {
        View banner = new View(activity);
        ADManager.getInstance().addView("banner", banner, new FrameLayout.LayoutParams(100, 50));
        return banner;
    }

    private ADParam loadedPlaque() {
        ADParam p = param(1, "plaque-code");
        agent.loadIntersitial(p);
        idleFor(0);
        return p;
    }

    /**
     * Idles after the load so the open finds a loaded ad, and after the open so the render has
     * run.
     */
    private ADParam openedMsg(String... namesAndValues) {
        ADParam p = param(2, "msg-code", namesAndValues);
        agent.loadMsg(p);
        idleFor(0);
        agent.openMsg(p);
        idleFor(0);
        return p;
    }

    @Test
    public void loadIntersitialKeepsTheAd() {
        ADParam p = loadedPlaque();
        assertEquals(Status.LOAD_SUCCESS, p.getStatus());
        assertTrue(lastReport().endsWith("type=0 result=1"));
    }

    @Test
    public void openIntersitialShowsTheContainerAndItsCloseButtonAfter200ms() {
        ADParam p = loadedPlaque();
        agent.openIntersitial(p);
        idleFor(0);
        FrameLayout container = (FrameLayout) ADManager.getInstance().getView("plaque");
        assertSame(content, container.getParent());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // The status is already OPEN_SUCCESS while the container stays INVISIBLE until the delay
        // has passed.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        assertEquals(Status.OPEN_SUCCESS, p.getStatus());
        // Child 0 is the rendered ad, and a click on it is reported as type=2.
        container.getChildAt(0).performClick();
        assertTrue(lastReport().endsWith("type=2 result=1"));
        // Once 200 ms pass, the container is visible and has a second child, the ImageView close
        // button.
        idleFor(200);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(1) instanceof ImageView);
    }

    @Test
    public void closeButtonClosesTheIntersitial() {
        ADParam p = loadedPlaque();
        agent.openIntersitial(p);
        idleFor(200);
        View container = ADManager.getInstance().getView("plaque");
        ((ViewGroup) container).getChildAt(1).performClick();
        // The close button detaches the container and empties ADManager's "plaque" entry. The
        // loaded ad is dropped as well, so reopening the same ADParam fails.
        assertNull(container.getParent());
        assertNull(ADManager.getInstance().getView("plaque"));
        assertEquals(Status.CLOSED, p.getStatus());
        agent.openIntersitial(p);
        assertEquals(Status.OPEN_FAIL, p.getStatus());
    }

    @Test
    public void loadMsgKeepsTheAd() {
        ADParam p = param(2, "msg-code");
        agent.loadMsg(p);
        idleFor(0);
        assertEquals(Status.LOAD_SUCCESS, p.getStatus());
    }

    @Test
    public void openMsgPlacesTheLayoutAndHidesTheBanner() {
        View banner = addedBanner();
        // The width, height, x and y values become the layout's width, height, leftMargin and
        // topMargin.
        ADParam p = openedMsg("width", "300", "height", "120", "x", "10", "y", "20");
        View layout = ADManager.getInstance().getView("msg");
        assertSame(content, layout.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(120, lp.height);
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        ViewGroup msgContainer = layout.findViewById(R.id.msg_container);
        // The ad is rendered one level down, inside the first child of msg_container.
        assertEquals(1, ((ViewGroup) msgContainer.getChildAt(0)).getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Status.OPEN_SUCCESS, p.getStatus());
    }

    @Test
    public void closeButtonClosesTheMsgAndShowsTheBanner() {
        View banner = addedBanner();
        ADParam p = openedMsg("width", "300", "height", "120");
        View layout = ADManager.getInstance().getView("msg");
        // img_close detaches the layout and shows the banner again. As with the plaque, a reopen
        // afterwards fails.
        layout.findViewById(R.id.img_close).performClick();
        assertNull(layout.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Status.CLOSED, p.getStatus());
        agent.openMsg(p);
        assertEquals(Status.OPEN_FAIL, p.getStatus());
    }

    @Test
    public void loadWithAnEmptyCodeAndOpenOfAnUnloadedIdFail() {
        // An empty code makes the template answer onTemplateAdLoadError, so both ads end at
        // LOAD_FAIL. Their opens then fail and add nothing to the content.
        ADParam plaque = param(3, "");
        ADParam msg = param(4, "");
        agent.loadIntersitial(plaque);
        agent.loadMsg(msg);
        idleFor(0);
        assertEquals(Status.LOAD_FAIL, plaque.getStatus());
        assertEquals(Status.LOAD_FAIL, msg.getStatus());
        agent.openIntersitial(plaque);
        agent.openMsg(msg);
        assertEquals(Status.OPEN_FAIL, plaque.getStatus());
        assertEquals(Status.OPEN_FAIL, msg.getStatus());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void msgWithoutWidthOrHeightKeepsThePreviousOpens() {
        // The second open gives no width or height, so it keeps 300x120 from the first. Its
        // missing y leaves topMargin at -1.
        agent.closeMsg(openedMsg("width", "300", "height", "120"));
        openedMsg("x", "7");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ADManager.getInstance().getView("msg").getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(120, lp.height);
        assertEquals(7, lp.leftMargin);
        assertEquals(-1, lp.topMargin);
    }

    @Test
    public void msgLayoutIsRefittedToTheAdHeightOnce() {
        FrameLayout.LayoutParams lp = refittedMsg("5", "6");
        assertEquals(5, lp.leftMargin);
        assertEquals(6, lp.topMargin);
        // Each size check the agent makes is logged as "msg adView height1=". The refit must check
        // once, not on every layout pass.
        int sizeChecks = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiNativeMAgent")) {
            if (item.msg.startsWith("msg adView height1=")) sizeChecks++;
        }
        assertEquals(1, sizeChecks);
    }

    @Test
    public void msgWithoutXOrYIsRefittedToo() {
        // Empty x and y still trigger the refit, and both margins stay at -1.
        FrameLayout.LayoutParams lp = refittedMsg("", "");
        assertEquals(-1, lp.leftMargin);
        assertEquals(-1, lp.topMargin);
    }

    private FrameLayout.LayoutParams refittedMsg(String x, String y) {
        // The ad's own height, from an open whose layout is too tall to be re-fitted.
        ADParam first = openedMsg("width", "300", "height", "1000");
        int adHeight = msgAdView().getHeight();
        agent.closeMsg(first);
        // This is one pixel under twice the ad's height. For an ad 50 px tall it gives 99, and the
        // refit then sets the layout to 54.
        int height = 2 * adHeight - 1;
        openedMsg("width", "300", "height", String.valueOf(height), "x", x, "y", y);
        View layout = ADManager.getInstance().getView("msg");
        // Idles a full second for any delayed work, then runs one more layout pass before reading
        // the params.
        idleFor(1000);
        nextFrame(layout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(adHeight + 4, lp.height); // 4 dp at density 1
        return lp;
    }

    private View msgAdView() {
        // The ad view is the first child of msg_container in the open msg layout.
        return ((ViewGroup) ADManager.getInstance().getView("msg").findViewById(R.id.msg_container)).getChildAt(0);
    }

    private static void nextFrame(View view) {
        // requestLayout only marks the view, and idling lets the looper run the pass.
        view.requestLayout();
        idleFor(100);
    }
}
