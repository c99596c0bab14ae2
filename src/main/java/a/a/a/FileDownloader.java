/*
 * Posts the params as a UTF-8 form to the server's download endpoint and copies the answer body
 * into a file, telling the optional callback the bytes so far. A non-200 answer returns false and
 * writes no file; an IO error becomes a RuntimeException.
 */
package a.a.a;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Downloads a file from the app server (POST <base>api/download with the params as a form).
 */
public class FileDownloader {
    private final ProgressCallback callback;

    public FileDownloader(ProgressCallback callback) {
        this.callback = callback;
    }

    /**
     * Streams the file to destPath (its folder must exist); false when the server has no such file.
     */
    public boolean download(Map<String, ?> params, String destPath) {
        // The null passes no progress callback to post; progress is counted only while the answer
        // is read.
        HttpURLConnection connection = ServerApi.post("api/download", "application/x-www-form-urlencoded; charset=UTF-8",
            ServerApi.form(params).getBytes(StandardCharsets.UTF_8), null);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength is -1 when the server sends no length, so callbacks may get total
            // -1; with a length, a 20000-byte file reports growing counts up to 20000 of 20000.
            long total = connection.getContentLength();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (callback != null) {
                        callback.reportProgress(read, total);
                    }
                }
            }
            // Returned only after try-with-resources has closed the file, so true means every byte
            // was written.
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on every path, including the false return and a thrown error.
            connection.disconnect();
        }
    }
}
