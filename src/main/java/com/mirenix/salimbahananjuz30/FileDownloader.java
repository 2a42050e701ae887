/*
 * Downloads one URI per intent on the service's worker thread. It broadcasts DOWNLOADING first,
 * rejects a response code of 400 or more or a listed MIME type with ERROR, then streams the body
 * to the target file in 32 KiB chunks, sending PROGRESS after each. The inherited stopped flag is
 * checked per chunk. A cancelled or failed transfer deletes the file and ends with CANCELLED or
 * ERROR, otherwise DOWNLOADED is sent.
 */
package com.mirenix.salimbahananjuz30;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 *     Fetches FROM_URI over HTTP, sending the ACCEPT_HEADER given, and writes the body to TO_PATH.
 *     Answers DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's
 *     extras.
 * </p>
 */
public class FileDownloader extends BroadcastingIntentService {
    public FileDownloader() {
        super(FileDownloader.class, false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.INTENT_EXTRA_TO_PATH));
        // Types here are matched after lowercasing and dropping parameters; without the extra, any
        // type passes.
        List<String> unacceptable = intent.getStringArrayListExtra("com.mirenix.salimbahananjuz30.extra.UNACCEPTABLE_MIME_TYPES");
        send(reply("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mirenix.salimbahananjuz30.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code below 400 goes on to read the body.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                // No file has been opened yet, so nothing is deleted on this path; finally still
                // disconnects.
                return;
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes the
            // empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on in TOTAL_BYTES as
            // is.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after a read, so the chunk just read is discarded rather than
                    // written.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    send(reply("PROGRESS", intent)
                            .putExtra("com.mirenix.salimbahananjuz30.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.mirenix.salimbahananjuz30.extra.TOTAL_BYTES", total));
                }
            }
            if (stopped) {
                file.delete();
                send(reply("CANCELLED", intent));
            } else {
                send(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Also runs when the failure came before writing began, which removes any file already
            // at TO_PATH.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        send(reply("ERROR", request).putExtra(AudioCacheService.INTENT_EXTRA_ERROR_MESSAGE, message));
    }
}
