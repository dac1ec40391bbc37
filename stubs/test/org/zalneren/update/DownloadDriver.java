// Does the Android system's part of DownloadManager that Robolectric leaves undone: a queued
// request's URI is fetched into its destination file and the request is marked done (or failed).
// Only addresses on this machine (127.0.0.1, localhost) are fetched; any other fails the request.
package org.zalneren.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

public final class DownloadDriver {
    private DownloadDriver() {
    }

    /** Completes every request still pending; returns how many it handled. */
    public static int completePending(Context context) {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        int handled = 0;
        Cursor cursor = manager.query(new DownloadManager.Query());
        try {
            int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            while (cursor.moveToNext()) {
                // Robolectric leaves a new request's status at 0; STATUS_PENDING counts as waiting too.
                int status = cursor.getInt(statusColumn);
                if (status != 0 && status != DownloadManager.STATUS_PENDING) {
                    continue;
                }
                DownloadManager.Request request = shadow.getRequest(cursor.getLong(idColumn));
                if (request != null) {
                    complete(Shadow.extract(request));
                    handled++;
                }
            }
        } finally {
            cursor.close();
        }
        return handled;
    }

    /** A daemon thread that completes pending requests every 100 ms, as the system would. */
    public static Thread startBackground(Context context) {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    completePending(context);
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable ignored) {
                    // a request removed while it was handled; the next round sees the new state
                }
            }
        }, "download-driver");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void complete(ShadowDownloadManager.ShadowRequest request) {
        request.setStatus(DownloadManager.STATUS_RUNNING);
        try {
            URL url = new URL(request.getUri().toString());
            String host = url.getHost();
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                throw new IllegalStateException("адрес не на этой машине: " + host);
            }
            Uri destination = request.getDestination();
            File file = new File(destination.getPath());
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("status " + connection.getResponseCode());
                }
                request.setTotalSize(Math.max(0L, connection.getContentLengthLong()));
                long done = 0L;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        request.setBytesSoFar(done);
                    }
                }
            } finally {
                connection.disconnect();
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Throwable e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
