/*
 * Checks MainActivity's dashboard under Robolectric. Every name in the activity_000_classes array
 * must appear, in order, as a row titled by its name_activity_title string. Tapping a row must
 * start the activity of that name in the app package, while the Email32188 entry sends a mail
 * intent and logs it under Analytics.TAG. The share and home menu items must start the expected
 * intents. Each test starts from a freshly set-up activity whose queued work has been run.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Application app;
    private MainActivity dashboard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        // setup takes the activity through create, start, resume and visible, so the list is laid
        // out and its row holders exist.
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work started by the activity finish before any assertion.
        ServiceDriver.settle();
    }

    @Test
    public void listsEveryEntryByTitleAndOpensEachScreen() throws Exception {
        String[] entries = app.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = new String[entries.length];
        String[] expected = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // The title resource is looked up by name at run time, so an entry without a matching
            // string makes getString fail here.
            expected[i] = app.getString(app.getResources().getIdentifier(entries[i] + "_activity_title", "string", app.getPackageName()));
            // Relies on every row being laid out, since findViewHolderForAdapterPosition returns
            // null for rows that are not.
            titles[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
        }
        assertArrayEquals(expected, titles);

        for (int i = 0; i < entries.length; i++) {
            // Email32188 starts no activity of the app; the next test covers it.
            if (entries[i].equals("Email32188"))
                continue;
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // Each tap queues one started intent, and getNextStartedActivity takes them off in
            // order.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(app.getPackageName() + "." + entries[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void emailEntrySendsTheConfiguredMailAndLogsIt() {
        dashboard.openEntry("Email32188");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertArrayEquals(new String[] { app.getString(R.string.Email32188_address) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email32188_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email32188_text), mail.getStringExtra(Intent.EXTRA_TEXT));
        boolean logged = false;
        // Passes if any log line under the tag starts with the expected prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG))
            logged |= item.msg.startsWith("Email / " + app.getString(R.string.Email32188_address));
        assertTrue(logged);
    }

    @Test
    public void shareAndUpItems() {
        // onOptionsItemSelected returns true only for items the activity handles, here the share
        // item.
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // Up returns to the dashboard; CLEAR_TOP finishes the activities above it.
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP is tested as a single bit, since other flags may also be set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
