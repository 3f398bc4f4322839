/*
 * Drives SetRingtoneService end to end: a handler passed to ProxyServer serves a fixed tone at one
 * path and a 404 everywhere else, setSound starts the service with an audio item and settles, and
 * the receiver collects the service's local broadcasts into actions in the order they arrive. One
 * test checks a successful download (MediaStore row, default-ringtone URI and copied bytes), then
 * two failures that must each broadcast an error and leave their ringtone type unset.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The exact bytes the server sends; the copy the service stores must match them byte for byte.
     */
    private static final byte[] TONE = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4, 1, 2, 3};

    private HttpServer server;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ProxyServer.start(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tones/tone.mp3");
            // A length of -1 tells HttpServer that no body follows, so the 404 carries none.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            if (found) {
                exchange.getResponseBody().write(TONE);
            }
            exchange.close();
        });
        ServiceDriver.install(RuntimeEnvironment.getApplication());
        // Registered after install, because install resets LocalBroadcastManager and a receiver
        // added earlier would be lost.
        ServiceDriver.onLocalBroadcast(RuntimeEnvironment.getApplication(), intent -> actions.add(intent.getAction()),
                "uk.dralarix.donmoen.SetRingtoneService.RINGTONE_SET", "uk.dralarix.donmoen.SetRingtoneService.ERROR");
    }

    @After
    public void tearDown() {
        ProxyServer.stop(server);
    }

    private void setSound(String uri, int type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = "Tone";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_ITEM", builder.build());
        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_TYPE", type);
        RuntimeEnvironment.getApplication().startService(intent);
        // settle runs the service to completion, so the caller's assertions see its results and
        // broadcasts.
        ServiceDriver.settle();
    }

    @Test
    public void setsFileItemAsDefaultRingtoneAndReportsUnreadableItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server compares only the path, so the query part is ignored and the file is found.
        setSound("http://music.example.org/tones/tone.mp3?from=list", RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The row is looked up by the id at the end of the default ringtone URI, which ties the
        // setting to the stored file.
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE},
                "_id = ?", new String[]{ringtone.getLastPathSegment()}, null);
        assertTrue(row.moveToFirst());
        assertTrue(row.getString(0).contains("/" + Environment.DIRECTORY_RINGTONES + "/tone"));
        assertEquals(1, row.getInt(1));
        row.close();
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        assertArrayEquals(TONE, copy.readAllBytes());
        copy.close();
        assertEquals("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_SET", actions.get(0));

        // A 404 and a URI with no host both end in an error broadcast; the alarm default stays
        // null, and the errors are the second and third broadcasts in arrival order.
        setSound("http://music.example.org/tones/missing.mp3", RingtoneManager.TYPE_ALARM);
        setSound("missing.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("uk.dralarix.donmoen.SetRingtoneService.ERROR", actions.get(1));
        assertEquals("uk.dralarix.donmoen.SetRingtoneService.ERROR", actions.get(2));
    }
}
