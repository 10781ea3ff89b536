package com.draranix.djdamonvacationempero;

/**
 * Told on the main thread what a track lookup found; null when it found nothing.
 */
interface TrackInfoListener {
    /**
     * info is null when the track has none of the four tags.
     */
    void onTrackInfo(TrackInfo info);
}
