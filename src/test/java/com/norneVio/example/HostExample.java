/*
 * Walks both ads through load, open and close in the order a host would, idling the main looper
 * between steps. It prints each ad's status and the views over the content after opening and again
 * after closing.
 */
package com.norneVio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norneVio.ADAgents.MiNativeMAgent;
import com.norneVio.ADManager;
import com.norneVio.ADParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The host's part: an Activity, ADManager given it, the agent, one ADParam per ad. Run by the README. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADManager.getInstance().init(activity);
        MiNativeMAgent agent = new MiNativeMAgent();
        agent.init(activity);

        // A null map is allowed, and ADParam then reads every value as "".
        ADParam plaque = new ADParam(1, "plaque-code", null);
        Map<String, String> place = new HashMap<>();
        place.put("width", "300");
        place.put("height", "120");
        place.put("x", "10");
        place.put("y", "400");
        // The msg is placed at 300x120 with margins 10 and 400 over the content.
        ADParam msg = new ADParam(2, "msg-code", place);

        // Both loads can be issued before any idle, because their answers arrive only when the
        // looper runs.
        agent.loadIntersitial(plaque);
        agent.loadMsg(msg);
        idle();
        agent.openIntersitial(plaque);
        agent.openMsg(msg);
        idle();
        print("opened", activity, plaque, msg);

        agent.closeIntersitial(plaque);
        agent.closeMsg(msg);
        idle();
        print("closed", activity, plaque, msg);
    }

    private static void idle() {
        // 300 ms covers the 200 ms before the interstitial's close button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void print(String when, Activity activity, ADParam plaque, ADParam msg) {
        System.out.println(when + ": plaque " + plaque.getStatus() + ", msg " + msg.getStatus());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Lists each view directly under the content with its laid-out size and top-left position.
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                    + " at " + view.getLeft() + "," + view.getTop());
        }
    }
}
