/*
 * Callbacks for a video's preparation, end, download failure and downloaded file.
 */
package com.fenvirix.appunion.sdk.video;

public interface VideoViewListener {
    void onVideoPrepared();

    void onVideoFinish();

    void onVideoDownloadFail();

    void onVideoDownloaded(String file);
}
