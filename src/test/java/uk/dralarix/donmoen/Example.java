/*
 * run finds the launcher through the package manager and passes it to show, which returns the
 * built activity so run can reach its list. show sets up an activity, lets ServiceDriver finish
 * its work, prints the title and options menu, and walks the view tree with print before drawing
 * the decor view into a bitmap. After a tap, an intent for this package is shown the same way, and
 * any other intent is printed by describe.
 */
package uk.dralarix.donmoen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a device would: finds the launcher in the manifest, starts
 * it, waits for its background work, prints what the screen shows and writes its PNG under
 * target/screens. With -Dopen=ENTRY it taps that entry's row and prints what it opens: the next
 * screen the same way, or the intent sent to another app.
 *
 * mvn -q test -Dtest=Example [-Dopen=Radio267052]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first launcher found; an empty result fails with an index error.
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        Activity activity = show(launcher, launch);

        String open = System.getProperty("open");
        // Without -Dopen the run stops after the first screen.
        if (open == null || open.isEmpty())
            return;
        // indexOf gives -1 for a name not in the array; findViewHolderForAdapterPosition then
        // finds no holder, so an unknown entry fails at the click.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(open);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("\n> tap " + open);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ServiceDriver.settle();
        // A null result means the tap started no activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("(nothing opened)");
        } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            show(Class.forName(next.getComponent().getClassName()), next);
        } else {
            System.out.println("Intent sent to another app: " + describe(next));
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Class<?> activityClass, Intent intent) throws IOException {
        // setup moves the activity through create, start, resume and visible, so its views are
        // laid out before printing and drawing.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) activityClass, intent).setup().get();
        ServiceDriver.settle();
        System.out.println("== " + activityClass.getSimpleName() + ": " + activity.getTitle());
        // getOptionsMenu is null when the activity created no options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++)
                items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            System.out.println("menu:" + items);
        }
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and in native graphics mode draw
        // renders real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + activityClass.getSimpleName() + ".png");
        // Creates target/screens if needed; a file from an earlier run of the same class is
        // overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
        return activity;
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown())
            return;
        if (view instanceof WebView)
            System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Children are visited in order, depth first, so the output follows the layout's order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }

    static String describe(Intent intent) {
        // String.valueOf prints "null" for an intent without an action instead of failing.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null)
            text.append(' ').append(intent.getData());
        if (intent.getType() != null)
            text.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n  ").append(key).append(" = ")
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }
}
