package a.a.a;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Reads, makes and deletes files and folders.
 */
public class FileUtil {

    /** The whole file as UTF-8 text; "" when unreadable. */
    public String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** UTF-8 text of the bytes. */
    public String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public boolean exists(String path) {
        return new File(path).exists();
    }

    public void makeDirectories(String path) {
        new File(path).mkdirs();
    }

    /** Deletes a file or a whole folder tree; nothing if absent. */
    public void deletePath(String path) {
        delete(new File(path));
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The whole file; null when missing or unreadable. */
    public byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes UTF-8 text, creating missing parent folders. */
    public void writeText(String path, String text) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Byte copy; the caller has made dest's folder. */
    public void copyFile(String src, String dest) {
        try {
            Files.copy(new File(src).toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
