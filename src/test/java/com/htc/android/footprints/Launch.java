/*
 * Starts the app in Robolectric the way its launcher would, lays the window out on a fixed 480 by
 * 800 pixel screen, and prints the visible view tree. The launcher intent is resolved only to
 * print the matched activity's class name; the activity actually built is ListModeActivity.
 */
package com.htc.android.footprints;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.android.footprints.activity.ListModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test (surefire's default includes skip it): the host phone starts the app as
 * its launcher would, and what the screen shows is printed. mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        HostSetup.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity in the package answers MAIN with the
        // LAUNCHER category, and this line would then throw.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        System.out.println("started " + name);
        Activity activity = Robolectric.buildActivity(ListModeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the decor view gets exactly 480 by 800 whatever its content
        // asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        dump(root, "");
    }

    /**
     * Walks the tree depth first. An invisible view returns before its children, so its whole
     * subtree is skipped. A view prints only with an id name, text or a String tag. Its children
     * are still indented one level deeper even when the parent itself did not print.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Only positive ids are looked up, so NO_ID (-1) views get no name.
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String tag = v.getTag() instanceof String ? " tab=" + v.getTag() : "";
        if (!id.isEmpty() || !text.isEmpty() || !tag.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + tag + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Ids with no resource entry make getResourceEntryName throw Resources.NotFoundException, a
     * RuntimeException. Those views then print with no #name.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
