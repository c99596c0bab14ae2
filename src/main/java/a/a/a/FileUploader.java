package a.a.a;

import com.lanvalio.sketch.beans.UploadFileBean;

import java.net.HttpURLConnection;
import java.util.Collections;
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
        String query = ServerApi.form(params);
        String path = "api/upload?" + (query.isEmpty() ? "" : query + "&")
            + ServerApi.form(Collections.singletonMap("file_name", file.name));
        HttpURLConnection connection = ServerApi.post(path, file.contentType, data == null ? new byte[0] : data, callback);
        return ServerApi.GSON.fromJson(ServerApi.answer(connection, "upload"), String.class);
    }
}
