/*
 * The screen that RSSActivityBase.onItemClick opens. It reads the item and home intent from the
 * extras set there, plus the boolean flags added by the subclass's addExtras, which decide whether
 * text and menu items appear. Glide loads the image into the view, and Up relaunches the home
 * intent before finishing. Setting the wallpaper runs in an AsyncTask. Downloading is handed to
 * the FileDownloader service, and this screen does not wait for it.
 */
package uk.dralarix.donmoen;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * One feed photo, large, with its title and description when PHOTO_TEXT is set, and the menu items
 * Set as wallpaper (PHOTO_WALLPAPER) and Download into the pictures folder (PHOTO_DOWNLOAD).
 */
public class RSSPhotoContentActivity extends AppCompatActivity {

    /**
     * These keys are shared with RSSActivityBase.onItemClick, so both sides must use the same
     * strings.
     */
    static final String EXTRA_ITEM = "ITEM";
    static final String EXTRA_HOME_INTENT = "HOME_INTENT";

    private FeedSource.Item item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_content);
        // The item must be present, because setTitle and the Glide load both dereference it
        // straight away.
        item = (FeedSource.Item) getIntent().getSerializableExtra(EXTRA_ITEM);
        setTitle(item.title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Glide.with(this).load(item.imageUrl).fitCenter().into((ImageView) findViewById(R.id.photo));
        View text = findViewById(R.id.photo_text);
        // Every flag defaults to false, so an intent without extras shows only the photo and hides
        // both menu items.
        if (getIntent().getBooleanExtra("PHOTO_TEXT", false)) {
            ((TextView) findViewById(R.id.title_text)).setText(item.title);
            ((TextView) findViewById(R.id.date_text)).setText(item.date);
            ((TextView) findViewById(R.id.description_text)).setText(
                    item.description == null ? null : Html.fromHtml(item.description));
        } else {
            text.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_photo_options_menu, menu);
        menu.findItem(R.id.set_wallpaper).setVisible(getIntent().getBooleanExtra("PHOTO_WALLPAPER", false));
        menu.findItem(R.id.download).setVisible(getIntent().getBooleanExtra("PHOTO_DOWNLOAD", false));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Without a home intent the screen just finishes and returns to whatever lies
                // below it on the back stack.
                Intent home = getIntent().getParcelableExtra(EXTRA_HOME_INTENT);
                if (home != null)
                    startActivity(home);
                finish();
                return true;
            case R.id.set_wallpaper:
                setWallpaper();
                return true;
            case R.id.download:
                // The public pictures folder is created before the service starts, so the service
                // gets the path of a directory that already exists.
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                pictures.mkdirs();
                startService(new Intent(this, FileDownloader.class)
                        .putExtra("uk.dralarix.donmoen.extra.FROM_URI", item.imageUrl)
                        .putExtra("uk.dralarix.donmoen.extra.TO_PATH", pictures.getAbsolutePath()));
                // This only reports that the download was handed off; its success or failure is
                // not reported here.
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Fetches the photo off the main thread and makes it the wallpaper. */
    private void setWallpaper() {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... urls) {
                try {
                    // The network read has to run off the main thread. The finally block closes
                    // the stream even when setStream throws.
                    InputStream in = new URL(urls[0]).openStream();
                    try {
                        WallpaperManager.getInstance(RSSPhotoContentActivity.this).setStream(in);
                    } finally {
                        in.close();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, whether network, I/O or wallpaper permission, ends as false and
                    // produces the wallpaper_failed toast.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                Toast.makeText(RSSPhotoContentActivity.this,
                        done ? R.string.wallpaper_set : R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
            }
        }.execute(item.imageUrl);
    }
}
