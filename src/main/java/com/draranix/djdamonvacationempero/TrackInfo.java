package com.draranix.djdamonvacationempero;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags as the platform's MediaMetadataRetriever reads them; a tag it lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Looks the track at url up; null when it has none of the tags. Throws when the track can't
     * be read.
     */
    static TrackInfo lookUp(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header form takes network URLs as well as local paths; the empty map sends no
            // extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            // extractMetadata gives null for any tag the track lacks.
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // A track with no tags gives null, not an instance with four null fields.
            boolean found = info.artist != null || info.album != null || info.year != null || info.genre != null;
            return found ? info : null;
        } finally {
            try {
                // This runs in finally, so the retriever is freed even when setDataSource throws;
                // a failed release is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
