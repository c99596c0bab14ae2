package a.a.a;

/**
 * Byte progress of a download or an upload.
 */
public interface ProgressCallback {
    void reportProgress(long done, long total);
}
