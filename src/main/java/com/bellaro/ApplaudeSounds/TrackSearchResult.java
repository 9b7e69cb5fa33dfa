package com.bellaro.ApplaudeSounds;

/** What a track search found: the stream's status. */
class TrackSearchResult extends StreamInfo {
}
