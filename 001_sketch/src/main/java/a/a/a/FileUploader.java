package a.a.a;

import com.lanvalio.sketch.beans.UploadFileBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Uploads one file to the app server: POST <base>api/upload?<params>&file_name=<name> with the
 * raw bytes as body. The server keeps it until the register call that follows.
 */
public class FileUploader {
    private final ProgressCallback callback;

    public FileUploader(ProgressCallback callback) {
        this.callback = callback;
    }

    /** The server's word: success, or access_denied without a login. */
    public String upload(Map<String, ?> params, UploadFileBean file, byte[] data) {
        String query = SearchDataSource.form(params);
        String path = "api/upload?" + (query.isEmpty() ? "" : query + "&")
            + SearchDataSource.form(java.util.Collections.singletonMap("file_name", file.name));
        HttpURLConnection connection = SearchDataSource.post(path, file.contentType, data == null ? new byte[0] : data, callback);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Server answered " + code + " to upload");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return SearchDataSource.GSON.fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8), String.class);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            connection.disconnect();
        }
    }
}
