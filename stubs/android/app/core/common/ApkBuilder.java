/*
 * Chains the build steps through files in the bin folder. runAapt copies the manifest to
 * resources.ap_, compileJava lists class names in classes.txt, runDx copies that to classes.dex,
 * buildApk zips the two, and signApk writes the release zip with signature and certificate. Unlike
 * the real tools, nothing is compiled, dexed or packaged as resources.
 */
package app.core.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.FileUtil;

/**
 * Stand-in of the project build's second half (aapt, javac, dx and the APK tools do not run on
 * the phone here). Each step writes the plain file the next one reads and fails when its input is
 * missing: aapt needs the manifest, javac the sources, dx the classes. The APK is a zip of the
 * manifest (as text) and those files; signing adds the SHA256withRSA signature of the unsigned APK
 * and the certificate, made with the project's key store.
 */
public class ApkBuilder {
    private final ProjectBuilder projectBuilder;
    private final FileUtil fileHelper = new FileUtil();
    private final String resourcesPath;
    private final String classesPath;
    private final String dexPath;
    private final String unsignedApkPath;

    public ApkBuilder(Context context, ProjectBuilder projectBuilder) {
        this.projectBuilder = projectBuilder;
        resourcesPath = projectBuilder.binDirectoryPath + File.separator + "resources.ap_";
        classesPath = projectBuilder.binDirectoryPath + File.separator + "classes.txt";
        dexPath = projectBuilder.binDirectoryPath + File.separator + "classes.dex";
        unsignedApkPath = projectBuilder.binDirectoryPath + File.separator + "unsigned.apk";
    }

    public void prepareLibraries() {
        fileHelper.makeDirectories(projectBuilder.binDirectoryPath);
    }

    public void prepareBuildTools() {
    }

    public void runAapt() throws BuildStepException {
        byte[] manifest = fileHelper.readBytes(projectBuilder.manifestPath);
        if (manifest == null) {
            throw new BuildStepException("aapt: AndroidManifest.xml is missing");
        }
        write(resourcesPath, manifest);
    }

    public void compileJava() throws CompileErrorException {
        StringBuilder classes = new StringBuilder();
        listSources(new File(projectBuilder.sourceDirectoryPath), classes);
        if (classes.length() == 0) {
            throw new CompileErrorException("javac: no source files in " + projectBuilder.sourceDirectoryPath);
        }
        fileHelper.writeText(classesPath, classes.toString());
    }

    private void listSources(File dir, StringBuilder classes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listSources(file, classes);
            } else if (file.getName().endsWith(".java")) {
                // Only the bare file name is kept, so Foo.java in any folder becomes the line
                // Foo.class.
                classes.append(file.getName().replace(".java", ".class")).append('\n');
            }
        }
    }

    public void runDx() throws BuildStepException {
        byte[] classes = fileHelper.readBytes(classesPath);
        if (classes == null) {
            throw new BuildStepException("dx: no compiled classes");
        }
        write(dexPath, classes);
    }

    /** One dex file: nothing to merge. */
    public void mergeDexFiles() {
    }

    public void buildApk() throws BuildStepException {
        byte[] manifest = fileHelper.readBytes(resourcesPath);
        byte[] dex = fileHelper.readBytes(dexPath);
        if (manifest == null || dex == null) {
            throw new BuildStepException("apk: resources or classes.dex are missing");
        }
        write(unsignedApkPath, zip(new String[]{"AndroidManifest.xml", "classes.dex"}, new byte[][]{manifest, dex}));
    }

    /** The password comes encrypted as the server keeps it. */
    public void signApk(KeyStoreManager keyStoreManager, String password) throws Exception {
        byte[] unsigned = fileHelper.readBytes(unsignedApkPath);
        if (unsigned == null) {
            throw new BuildStepException("sign: the unsigned APK is missing");
        }
        byte[] signature = keyStoreManager.sign(unsigned, new PasswordCipher().decrypt(password));
        byte[] certificate = keyStoreManager.getCertificate().getEncoded();
        byte[] manifest = fileHelper.readBytes(resourcesPath);
        byte[] dex = fileHelper.readBytes(dexPath);
        fileHelper.makeDirectories(new File(projectBuilder.releaseApkPath).getParent());
        write(projectBuilder.releaseApkPath, zip(new String[]{"AndroidManifest.xml", "classes.dex", "META-INF/CERT.SIG", "META-INF/CERT.CER"},
            new byte[][]{manifest, dex, signature, certificate}));
    }

    private static byte[] zip(String[] names, byte[][] contents) throws BuildStepException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int index = 0; index < names.length; index++) {
                zip.putNextEntry(new ZipEntry(names[index]));
                zip.write(contents[index]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new BuildStepException(e.getMessage());
        }
        return bytes.toByteArray();
    }

    private static void write(String path, byte[] data) throws BuildStepException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            throw new BuildStepException(e.getMessage());
        }
    }
}
