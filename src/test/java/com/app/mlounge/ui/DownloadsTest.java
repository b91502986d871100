/*
 * Robolectric tests for the downloads screen of MainActivity. Downloads are enqueued through
 * Robolectric's DownloadManager, and each gets a status and byte counts set on its shadow request.
 * The screen is opened with LiveTvTest.open, and its recycler rows are read after a forced layout.
 * One test wraps the download manager's query so it keeps every cursor, then checks that each
 * cursor ends up closed. The other test follows one download through progress, completion,
 * playback in the internal and an external player, refresh and deletion. The row and text helpers
 * read the activity field, so each test sets that field first.
 */
package com.app.mlounge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.LinksActivityTest;
import com.app.mlounge.MainActivity;
import com.app.mlounge.PlayerActivity;
import com.app.mlounge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainActivity activity;

    /** Enqueued as the links screen's download mode does it. */
    private static long enqueue(Context context, String title, int status, long done) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://streams.example/" + done + ".mp4"));
        request.setTitle(title);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".mp4");
        long id = dm.enqueue(request);
        // Status and sizes are set on the shadow request after enqueue. The total is fixed at
        // 1000, so done 250 shows as 25% on the screen.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        shadowOf(shadowOf(dm).getRequest(id)).setTotalSize(1000);
        shadowOf(shadowOf(dm).getRequest(id)).setBytesSoFar(done);
        return id;
    }

    /**
     * Until the decor view is measured and laid out, the recycler has no child views and
     * findViewByPosition gives null. The exact 1280 by 1600 size leaves room for the rows these
     * tests read. A position that is still not laid out also gives null.
     */
    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.downloads_recycler);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 1600);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Robolectric's download manager, keeping each cursor it hands out. */
    @Implements(DownloadManager.class)
    public static class KeptCursors extends ShadowDownloadManager {
        /**
         * Filled in the order the queries happen, and read through the class by the test once the
         * screen has queried.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The result comes from Robolectric's own query, so the rows are the same; the shadow
            // only records the cursor before handing it on.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    @Config(shadows = KeptCursors.class)
    public void everyQueryIsClosedWhenNothingIsListedOrADownloadIsRemovedElsewhere() {
        // The screen opens before anything is enqueued, so its first query lists nothing. The
        // refresh click and the timed re-read after the removal then query again.
        activity = LiveTvTest.open(R.id.nav_downloads);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        long id = enqueue(app, "Film", DownloadManager.STATUS_RUNNING, 250);
        activity.findViewById(R.id.btn_refresh).performClick();
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // Idling past one second lets the screen's once-a-second re-read run after the download
        // has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The test expects at least three queries: the empty first load, the refresh, and the
        // re-read after the removal. It then expects every one of their cursors to be closed.
        assertTrue(KeptCursors.cursors.size() >= 3);
        for (Cursor cursor : KeptCursors.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void downloadsShowProgressPlayDeleteAndRefresh() throws Exception {
        // With the internal player set, the play button is expected to start PlayerActivity rather
        // than an outside app.
        LiveTvTest.setPlayer("internal");
        // Robolectric keeps the public Download folder outside its external storage folder; a device doesn't.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Enqueued before the screen opens, so the first load already lists it: 250 of 1000 bytes.
        long id = enqueue(app, "Film - S1E2", DownloadManager.STATUS_RUNNING, 250);
        activity = LiveTvTest.open(R.id.nav_downloads);

        // While running, a row's title carries the "Downloading: " prefix; after success the
        // prefix is gone.
        assertEquals("Downloading: Film - S1E2", text(row(0), R.id.download_title));
        assertEquals("25%", text(row(0), R.id.download_progress_text));

        // The running row is re-read each second.
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow request is changed in place, and the screen sees the change only through its
        // timed re-read.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(dm).getRequest(id)).setBytesSoFar(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Film - S1E2", text(row(0), R.id.download_title));
        assertEquals("100%", text(row(0), R.id.download_progress_text));

        // Playing needs the file to be on disk, so 1000 bytes, matching the total size, are
        // written where the download's destination points.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Film - S1E2.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        row(0).findViewById(R.id.btn_play).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        // The space in "Film - S1E2.mp4" is percent-encoded to Film%20-%20S1E2.mp4 under the
        // provider's public_downloads path, and the stream type is "file".
        assertEquals("content://com.app.mlounge.provider/public_downloads/Film%20-%20S1E2.mp4",
                played.getStringExtra("stream_url"));
        assertEquals("file", played.getStringExtra("stream_type"));

        // Installing the VLC component lets the player setting resolve. The started intent then
        // names that package and carries the same content URI as its data.
        LinksActivityTest.installPlayer(new ComponentName("org.videolan.vlc", "org.videolan.vlc.Player"));
        LiveTvTest.setPlayer("org.videolan.vlc");
        row(0).findViewById(R.id.btn_play).performClick();
        played = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.videolan.vlc", played.getPackage());
        assertEquals("content://com.app.mlounge.provider/public_downloads/Film%20-%20S1E2.mp4", played.getDataString());

        // Refresh reads a download started meanwhile.
        enqueue(app, "Second Film", DownloadManager.STATUS_PENDING, 0);
        // A pending download with 0 bytes still gets the "Downloading: " prefix, and it becomes
        // row 1 after the refresh.
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals("Downloading: Second Film", text(row(1), R.id.download_title));

        // Deleting asks for confirmation in a dialog. After the confirm, the file is gone, one row
        // is left, the second film moves up to row 0, and the DownloadManager record is removed.
        row(0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
        assertFalse(file.exists());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.downloads_recycler)).getAdapter().getItemCount());
        assertEquals("Downloading: Second Film", text(row(0), R.id.download_title));
        assertNull(shadowOf(dm).getRequest(id));
    }
}
