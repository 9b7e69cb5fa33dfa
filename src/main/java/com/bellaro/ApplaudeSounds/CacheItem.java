package com.bellaro.ApplaudeSounds;

/** What the audio cache keeps for one remote track. */
public class CacheItem {

    /** The statuses a download passes through; each is also a Status. */
    public interface DownloadStatus {
        Status READY = Status.READY;
        Status QUEUED = Status.QUEUED;
        Status DOWNLOADING = Status.DOWNLOADING;
        Status DOWNLOADED = Status.DOWNLOADED;
        Status CANCELLED = Status.CANCELLED;
        Status ERROR = Status.ERROR;

        String name();
    }

    /** One status per entry: its download's, or its play state's. */
    public enum Status implements DownloadStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    Status status = Status.NONE;
    String localPath;

    static CacheItem empty() { throw new UnsupportedOperationException("Not written yet"); }
}
