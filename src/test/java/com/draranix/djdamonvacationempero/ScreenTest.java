/*
 * Runs each test against two player activities. Each is launched through Host after holdTracks has
 * registered the fake media and tags. A screen's row gives its broadcast prefix and the two parts
 * of its track-info text that differ between screens. Tests click rows in the track list, wait
 * through runUntil for a player, toast or dialog, then read the activity's player field and its
 * views.
 */
package com.draranix.djdamonvacationempero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Each player screen, started as the launcher starts it, on the tracks that the device holds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Must be the strings that holdTracks registered for the first two tracks, because the
     * player's data source is compared with them.
     */
    private static final String MORNING = "https://tracks.example.com/morning-set.mp3";
    private static final String SUNSET = "https://tracks.example.com/sunset-mix.mp3";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the activity's simple class name, its broadcast prefix, the tag line its
        // info must contain and the label before the location.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1618540428_e5996c90b0", "com.example.musicapp.Audioplayer_1618540428_e5996c90b0.PlaylistManager.",
                    "Year: 2021", "URL: "},
            {"Audioplayer_1618540747_3d130b8d4f", "com.example.mixplayer.Audioplayer_1618540747_3d130b8d4f.PlaylistManager.",
                    "Genre: House", "Location: "},
        });
    }

    private final String screen;
    private final String prefix;
    private final String tagLine;
    private final String locationLabel;
    private Host host;
    private AudioplayerScreen activity;

    public ScreenTest(String screen, String prefix, String tagLine, String locationLabel) {
        this.screen = screen;
        this.prefix = prefix;
        this.tagLine = tagLine;
        this.locationLabel = locationLabel;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.holdTracks();
        // The fake media and tags are registered before launch, so they are in place before the
        // screen first reads them.
        activity = host.launch(screen);
    }

    private void choose(int position) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Only laid-out rows have a view holder. launch waits until at least one row is laid out.
        tracks.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private String trackInfo() {
        shadowOf(activity).clickMenuItem(R.id.track_info);
        // A ProgressDialog, itself an AlertDialog, may show while the lookup runs. The wait holds
        // until the latest dialog is a showing, non-progress one.
        host.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        // The message stays readable through the shadow after the dismiss.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsTheTracksAndLoadsThemOnTheNextStart() throws Exception {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Live Radio", ((TextView) tracks.findViewHolderForAdapterPosition(2).itemView).getText().toString());
        activity.finish();

        // Registered after the first launch, so only the second launch's broadcasts count. Exactly
        // one load is expected from the saved playlist.
        List<Intent> heard = host.listen(prefix + "broadcast.PLAYLIST_LOADED");
        host.launch(screen);
        assertEquals(1, heard.size());
    }

    @Test
    public void playsTwoTracksInTurn() {
        choose(0);
        // The player field stays null until a track has been opened.
        host.runUntil(() -> activity.player != null && activity.player.isPlaying());
        ShadowMediaPlayer first = shadowOf(activity.player);
        assertEquals("Now playing: Morning Set", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
        choose(1);
        // A different shadow means a new MediaPlayer. The first must then be in END, the state it
        // reaches once released.
        host.runUntil(() -> shadowOf(activity.player) != first && activity.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(DataSource.toDataSource(SUNSET), shadowOf(activity.player).getDataSource());
        assertEquals("Now playing: Sunset Mix", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsToldInAToast() {
        // Opening this source makes the fake player throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SUNSET), new IOException("gone"));
        choose(1);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to open Sunset Mix", ShadowToast.getTextOfLatestToast());
        // After the failure, no player must remain.
        assertEquals(null, activity.player);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        choose(0);
        String info = trackInfo();
        // Both tag lines come from holdTracks. Year or genre depends on the screen.
        assertTrue(info, info.contains("Title: Morning Set\nArtist: DJ Damon\nAlbum: Vacation\n" + tagLine));
        assertTrue(info, info.contains(locationLabel + MORNING));
    }

    @Test
    public void trackInfoOfAStreamShowsTitleAndLocationOnly() {
        choose(2);
        String info = trackInfo();
        // A stream has no tags, so artist and album are empty and the location comes last.
        assertTrue(info, info.startsWith("Title: Live Radio\nArtist: \nAlbum: \n"));
        assertTrue(info, info.endsWith(locationLabel + "https://stream.example.com/live"));
    }

    @Test
    public void aFailedLookupIsToldAndTrackInfoWorksAgain() {
        // Keyed by the URL with an empty header map, so a metadata lookup of the second track
        // throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SUNSET, new HashMap<>()), new IllegalArgumentException());
        choose(1);
        // Clicked directly, not through trackInfo, because no info dialog is expected here.
        shadowOf(activity).clickMenuItem(R.id.track_info);
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // A later lookup of the first track must work after the failure.
        choose(0);
        assertTrue(trackInfo().contains("Artist: DJ Damon"));
    }
}
