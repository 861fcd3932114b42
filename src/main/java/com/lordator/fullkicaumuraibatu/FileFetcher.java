/*
 * Downloads a URL into a .part file beside the target and renames it to the target once the body
 * has arrived. First it follows up to five redirects by hand. It then rejects a non-2xx status and
 * any listed MIME type, and streams the body while calling the callback each time at least
 * getBufferSize bytes have arrived since the last report. A final onProgress with the full count
 * can still cancel. The finally block always disconnects and deletes the .part file, so a failed
 * or cancelled download leaves no target file, while after a rename it has nothing left to delete.
 */
package com.lordator.fullkicaumuraibatu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP into a temporary file beside the target, renamed to the target once
 * the whole body has arrived.
 */
final class FileFetcher {

    /**
     * After this many redirects the loop stops, and the last 3xx response then fails the 2xx check
     * below.
     */
    private static final int MAX_REDIRECTS = 5;

    interface ProgressCallback {
        /** How many bytes arrive between two progress reports. */
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * acceptHeader and unacceptableMimeTypes may each be null, which skips the header or the type
     * check. callback must not be null.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are followed by hand, as HttpURLConnection does not follow http to https.
        for (int redirects = 0; ; redirects++) {
            // Set on every connection, because each redirect opens a new one.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Sends the request and waits for the response status.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Stops at a non-3xx status, a 3xx without Location, or the fifth redirect.
            if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS)
                break;
            connection.disconnect();
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
            connection = (HttpURLConnection) url.openConnection();
        }
        File partFile = new File(toFile.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            // Only the media type is compared, trimmed and lowercased. "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg".
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + contentType + ": " + url);
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long bytesRead = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // With a buffer size of 65536 and 8192-byte reads, a report follows every
                    // eighth full read.
                    if (bytesRead - reported >= callback.getBufferSize()) {
                        reported = bytesRead;
                        // A cancel stops the loop only after the current chunk has been written.
                        cancelled = callback.onProgress(bytesRead);
                    }
                }
            }
            // A cancelled download returns normally: its part file is deleted below.
            if (cancelled || callback.onProgress(bytesRead))
                return;
            // Reached only when the final report did not cancel. A failed rename counts as an
            // error.
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
        } finally {
            connection.disconnect();
            // Removes partial data after an error or cancel. After a successful rename the file is
            // already gone.
            partFile.delete();
        }
    }
}
