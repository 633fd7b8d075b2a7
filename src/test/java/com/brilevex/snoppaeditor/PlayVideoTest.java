package com.brilevex.snoppaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.activity.PlayVideoActivity;
import com.brilevex.snoppaeditor.myview.TextureVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** A video of the album plays, pauses from its button, and the record key closes it. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    @Test
    public void videoPlaysPausesAndClosesOnTheRecordKey() {
        ActivityController<PlayVideoActivity> controller = play("/sdcard/DCIM/M2/VID_0001.mp4", 12000);
        PlayVideoActivity activity = controller.get();

        TextureVideoPlayer player = activity.findViewById(R.id.videoview);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(12000, ((SeekBar) activity.findViewById(R.id.sb_video_seek_bar)).getMax());

        activity.findViewById(R.id.btn_video_start).performClick();
        assertFalse(player.isPlaying());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("record_key"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(TextureVideoPlayer.VideoState.stop, player.mState);
    }

    @Test
    public void aVideoOfAlmostTwoMinutesShowsTwoMinutes() {
        PlayVideoActivity activity = play("/sdcard/DCIM/M2/VID_0002.mp4", 119700).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("02:00", ((TextView) activity.findViewById(R.id.tv_video_duration)).getText().toString());
    }

    /** Opens the player on an album video of that path and length, as the album's tap does. */
    private static ActivityController<PlayVideoActivity> play(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ImageTime video = new ImageTime();
        video.setFilePath(path);
        video.setVideo(true);
        ArrayList<ImageTime> list = new ArrayList<>();
        list.add(video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("medialist", list).putExtra("position", 0);
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
    }
}
