/*
 * Moves folder trees into and out of the zip format. unzip writes each entry of an archive file
 * under a destination folder, and zipToBytes packs a folder tree into an archive held in memory.
 * Both copy data through 8 KB buffers. On an IO error both print the stack trace and return,
 * zipToBytes with null. Nested folders are handled by recursion when zipping and by creating
 * parent folders when unzipping.
 */
package a.a.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives.
 */
public class ZipUtil {

    /** Extracts every entry under destDir; nothing if the zip is missing. */
    public void unzip(String zipPath, String destDir) {
        File zip = new File(zipPath);
        if (!zip.isFile()) {
            return;
        }
        File dest = new File(destDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry name is resolved against dest as it stands, so "a/b.txt" lands at
                // destDir/a/b.txt.
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A file entry may come before any folder entry for its path, so each file
                    // creates its own parent folders. mkdirs does nothing when they already exist.
                    out.getParentFile().mkdirs();
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // copy writes only that entry. The next getNextEntry then moves on.
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            // An error stops extraction at that entry. Files already written stay on disk, and the
            // caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Writes the rest of in to file and replaces any existing content. in is left open so the
     * caller can read the next entry.
     */
    private void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Zips the folder's tree (entry names relative to it) into memory; null when it is missing. */
    public byte[] zipToBytes(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before the bytes are read below. Closing
        // writes the archive's central directory, and reading earlier would give an incomplete
        // zip.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // An empty prefix makes entry names relative to dir itself, so dir/x/y.txt is stored
            // as "x/y.txt".
            addToZip(out, dir, "");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Walks the tree recursively. Each folder appends its name and "/" to the prefix, and only
     * files get entries, so empty folders do not appear in the archive.
     */
    private void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null when the folder cannot be read. Such a folder is skipped rather
        // than failing the whole zip.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(out, child, prefix + child.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                try (InputStream in = new FileInputStream(child)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                // Each entry is closed before the next putNextEntry starts another.
                out.closeEntry();
            }
        }
    }
}
