/*
 * Reads the artist, album and year tags from an audio source in the background with
 * MediaMetadataRetriever, and hands the result to a TrackInfoListener on the main thread. The
 * result is null when reading fails. Only the first argument is used as the source.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an audio file: an asset's file descriptor, a web
 * address or a path.
 */
public class FileInfoTask extends InfoLoadingTask<Object, TrackInfo> {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sources[0] instanceof AssetFileDescriptor) {
                // Try-with-resources closes the descriptor once the retriever has been given it,
                // and a failure to close lands in the IOException catch below.
                try (AssetFileDescriptor afd = (AssetFileDescriptor) sources[0]) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (URLUtil.isNetworkUrl((String) sources[0])) {
                // Network URLs go through the overload that takes request headers, here an empty
                // map; any other string is treated as a local path.
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) sources[0]);
            }
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the file lacks, so each of the three fields may
            // be null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
