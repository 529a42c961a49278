/*
 * Checks music and DJ modes on a connected lamp. The music popup searches the media store on its
 * own thread and lists qualifying tracks, playing a track sends music-mode colours driven by the
 * visualizer's spectrum, and DJ mode samples the microphone level. The class annotation installs
 * shadows for the visualizer and the microphone, and tests poll with awaitSearch because the
 * search finishes off the main thread.
 */
package com.welvovik.smartled2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovik.smartled2.service.BtUartService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AudioHardware;
import standin.MediaStoreStandIn;

@Config(shadows = {AudioHardware.DeviceVisualizer.class, AudioHardware.Microphone.class})
public class MusicDjTest extends AppTest {
    private static final String SONG = "/sdcard/Music/long.mp3";
    @Before
    public void connectALamp() {
        startWithALamp();
    }

    /** Lets the music search, which runs on its own thread, report until ended holds. */
    private static void awaitSearch(BooleanSupplier ended) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, so for about two seconds, idling the looper each
        // time so that results posted by the search thread are delivered; on timeout it returns
        // quietly and leaves the caller's assertions to fail.
        for (int i = 0; i < 200 && !ended.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Opens the music popup and waits for the search. */
    private ListView openMusic() throws InterruptedException {
        a.findViewById(R.id.btn_music).performClick();
        ListView list = a.findViewById(R.id.list);
        awaitSearch(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void musicListPlaysATrackAndItsSpectrumColoursTheLamp() throws Exception {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Only the first track is expected in the list; each of the other two differs from it in
        // one of the last two numbers passed to addTrack.
        store.addTrack("Long Song", SONG, 5_000_000, 200_000);
        store.addTrack("Jingle", "/sdcard/Music/jingle.mp3", 5_000_000, 30_000);
        store.addTrack("Ringtone", "/sdcard/Music/ring.mp3", 500_000, 200_000);
        // Gives the player a 200 s duration and no preparation delay for SONG, so it can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(200_000, 0));

        a.findViewById(R.id.btn_music).performClick();
        // While the search runs, the status text shows and the list is hidden; once it ends they
        // swap.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_music_dialog_status).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
        ListView list = openMusic();
        assertEquals(View.GONE, a.findViewById(R.id.tv_music_dialog_status).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Long Song", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        tap(list, 0);
        idle();
        // The service's player and visualizer are read by field name, so renaming those fields
        // breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(View.GONE, a.findViewById(R.id.popup_win_layout).getVisibility());
        assertImage(R.drawable.main_btn_music_on, a.findViewById(R.id.btn_music));
        assertTrue(player.isPlaying());
        // Starting a track sends music mode 7 with full red before any spectrum data arrives.
        assertArrayEquals(new byte[] {7, (byte) 255, 0, 0}, lastData(34));

        // bins 1-16 of magnitude 5, 17-32 silent, 33-47 at 141 (past a byte: counted as 127)
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.<Visualizer>getField(service, "mVisualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                for (int bin = 1; bin < 48; bin++) {
                    // Bin 0 is left untouched, so only bins 1 to 47 carry data.
                    fft[2 * bin] = (byte) (bin <= 16 ? 3 : bin <= 32 ? 0 : 100);
                    fft[2 * bin + 1] = (byte) (bin <= 16 ? 4 : bin <= 32 ? 0 : 100);
                }
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        assertArrayEquals(new byte[] {7, 79, 0, (byte) 255}, lastData(34));

        // Disconnecting must also stop playback, and a track tapped afterwards only brings the
        // not-connected toast.
        a.findViewById(R.id.btn_connect).performClick();
        idleFor(200);
        assertFalse(player.isPlaying());
        tap(openMusic(), 0);
        assertEquals(text(R.string.err_dev_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSearchEndingUnderTheBluetoothPopupIsDropped() throws InterruptedException {
        // The finish broadcast is captured directly because here the music list never becomes
        // visible.
        List<Intent> done = broadcasts(BtUartService.SEARCH_MUSIC_FINISH);
        a.findViewById(R.id.btn_music).performClick();
        clickText(a, "Bluetooth");
        awaitSearch(() -> !done.isEmpty());
        assertEquals(1, done.size());
        // When the Bluetooth popup opens while the search runs, the late result must be delivered
        // once and leave the device list showing.
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_dev).getVisibility());
    }

    @Test
    public void leavingStopsTheServiceItsLampsAndTheDjSampling() {
        a.findViewById(R.id.btn_dj).performClick();
        idle();
        // Pausing, stopping and destroying the activity must make the service stop itself and
        // leave no bound connection.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        service.onDestroy(); // as the host does for a stopped service with no clients
        assertTrue(shadowOf(lamp.gatt()).isClosed());
        // The RecordVol log count must not grow over 500 ms, which shows that sampling has
        // stopped.
        int sampled = ShadowLog.getLogsForTag("RecordVol").size();
        idleFor(500);
        assertEquals(sampled, ShadowLog.getLogsForTag("RecordVol").size());
    }

    @Test
    public void djModeTurnsTheMicrophoneLevelIntoGrey() {
        // Microphone levels map to grey: 12000 gives 127 on all three channels and 30000 gives
        // 255, the second arriving within 50 ms of the change.
        AudioHardware.Microphone.level = 12000;
        a.findViewById(R.id.btn_dj).performClick();
        idle();
        assertArrayEquals(new byte[] {7, 127, 127, 127}, lastData(34));
        AudioHardware.Microphone.level = 30000;
        idleFor(50);
        assertArrayEquals(new byte[] {7, (byte) 255, (byte) 255, (byte) 255}, lastData(34));
        assertImage(R.drawable.main_btn_dj_on, a.findViewById(R.id.btn_dj));

        // Choosing colorful ends DJ sampling: no frame follows within 500 ms, and the last frame
        // is the colorful one.
        a.findViewById(R.id.btn_colorful).performClick();
        int sent = lamp.frames().size();
        idleFor(500);
        assertEquals(sent, lamp.frames().size());
        assertArrayEquals(new byte[] {1, 0, 0, 0}, lastData(34));
    }
}
