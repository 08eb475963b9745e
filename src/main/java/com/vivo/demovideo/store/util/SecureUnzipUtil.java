/*
 * Extracts a zip archive into a directory in two passes. checkZipSafety first rejects paths
 * containing "../", then opens the archive with ZipFile to sum declared entry sizes and count
 * entries against the limits. Only then does unzipWithLimits stream the entries with
 * ZipInputStream, resolve each to a canonical path that must stay under the destination, and write
 * it. Each created file and directory entry is tracked so that a failure deletes them. Once the
 * pre-checks pass, VideoUtil.scanMediaFile runs on the destination whether or not extraction
 * succeeded. unzip applies the default limits.
 */
package com.vivo.demovideo.store.util;

import android.text.TextUtils;

import com.vivo.demovideo.store.DemoVideoApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * unzip demo video safely
 */
public class SecureUnzipUtil {
    /**
     * Evaluates to 104,857,600 bytes. It is compared with the running sum of declared entry sizes
     * in the pre-check and with the bytes written for each entry during extraction.
     */
    private static final long ZIP_MAX_SIZE = 100 * 1024 * 1024;  // max 100MB
    private static final long ZIP_MAX_ENTRIES = 1000;  // max entry number = 1000

    /**
     * Returns true only if the pre-checks pass and every entry is written without error.
     */
    public static boolean unzip(String zipFilePath, String unzipDirectory, boolean overwrite) {
        return unzipWithLimits(zipFilePath, unzipDirectory, ZIP_MAX_SIZE, ZIP_MAX_ENTRIES, overwrite);
    }

    /**
     * unzip files
     */
    public static boolean unzipWithLimits(String zipFilePath, String unzipDirectory, long zipMaxSize, long zipMaxEntryNum, boolean overwrite) {
        // check param
        if (!checkZipSafety(zipFilePath, unzipDirectory, zipMaxSize, zipMaxEntryNum)) {
            // Nothing is created, deleted or scanned when the pre-checks fail.
            return false;
        }

        String destDirectory = unzipDirectory;
        // A trailing separator is trimmed so the entry path joins with exactly one separator; a
        // bare "/" is kept because of the length test.
        if (destDirectory.endsWith(File.separator) &&
                destDirectory.length() > File.separator.length()) {
            destDirectory = destDirectory.substring(0, destDirectory.length() - File.separator.length());
        }

        ZipInputStream zipInputStream = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        FileInputStream fileInputStream = null;

        File unzipFile = null;
        // The copy buffer's 4096-byte length also serves as the headroom in the size test inside
        // the copy loop.
        byte[] buffer = new byte[4096];
        // Starts true and is cleared by any failure; the finally block reads it to decide whether
        // to delete what was extracted.
        boolean result = true;
        // Holds the files and directory entries created by this call, in creation order; all of
        // them are deleted if the result ends up false.
        List<File> pathList = new ArrayList<>();
        try {
            // The canonical form resolves ".." segments and existing symlinks, giving the
            // reference prefix for the containment test on every entry.
            String canonicalDest = new File(destDirectory).getCanonicalPath();
            fileInputStream = new FileInputStream(zipFilePath);
            zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));

            ZipEntry zipEntry;
            // Entries come from the streamed local headers, independently of the ZipFile pass that
            // checked sizes and counts.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                unzipFile = new File(destDirectory + File.separator + zipEntry.getName());
                if (!isInsideDirectory(unzipFile, canonicalDest)) {
                    StoreLogger.logDebug("SecureUnzipUtil", "invalid entry name");
                    // Throwing here jumps to the outer catch, which clears the result and triggers
                    // deletion of everything extracted so far.
                    throw new IOException("entry outside of unzip directory");
                }

                // With overwrite set, an existing file or directory at the entry's path is removed
                // first.
                if (overwrite && unzipFile.exists()) {
                    deleteRecursively(unzipFile);
                }

                if (zipEntry.isDirectory()) {
                    makeDirectories(unzipFile);
                    pathList.add(unzipFile);
                } else {
                    File parentFile = unzipFile.getParentFile();
                    // A file entry may appear without a preceding directory entry, so its parent
                    // is created on demand; these parents are not added to pathList.
                    if (parentFile != null && !parentFile.exists()) {
                        makeDirectories(parentFile);
                    }

                    // Opening the stream truncates any existing file at this path, even when
                    // overwrite is false.
                    fos = new FileOutputStream(unzipFile);
                    // Tracked as soon as it exists, so a failure mid-entry removes the part written.
                    pathList.add(unzipFile);
                    bos = new BufferedOutputStream(fos);

                    int count;
                    // Counts bytes for this entry only and restarts at zero for each entry.
                    int size = 0;
                    try {
                        while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, count);
                            size += count;
                            // closing the stream makes the next read fail, which ends the extraction
                            if ((size + buffer.length) > zipMaxSize) {
                                // With the default limit this fires once size exceeds 104,853,504,
                                // one buffer short of 104,857,600, so the written file stays
                                // within the limit.
                                result = false;
                                zipInputStream.close();
                            }
                        }
                        bos.flush();
                    } catch (IOException e) {
                        StoreLogger.logErrorWithThrowable("SecureUnzipUtil", "e" + e.toString(), e);
                        // The read that follows the close ends up here; the partial file is
                        // already in pathList and will be removed.
                        result = false;
                    } finally {
                        // Closed per entry so each file is released before the next opens; the
                        // outer finally closes them again, and closeQuietly swallows any exception
                        // from that.
                        closeQuietly(bos);
                        closeQuietly(fos);
                    }
                }
            }
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("SecureUnzipUtil", "e" + e.toString(), e);
            // Covers the containment throw, stream errors and failed opens; each of them clears
            // the result.
            result = false;
        } finally {
            closeQuietly(bos);
            closeQuietly(fileInputStream);
            closeQuietly(fos);
            closeQuietly(zipInputStream);
            // On any failure, every tracked file and directory is deleted. Files removed earlier
            // because of overwrite are not restored.
            if (!result) {
                if (pathList.size() > 0) {
                    for (File file : pathList) {
                        deleteRecursively(file);
                    }
                }
            }
        }
        // Runs after cleanup on both success and failure, so a failed extraction still triggers a
        // scan of the destination.
        VideoUtil.scanMediaFile(DemoVideoApplication.getInstance(), new File(destDirectory));
        return result;
    }

    private static boolean checkZipSafety(String zipFilePath, String unzipDirectory, long zipMaxSize, long zipMaxEntryNum) {
        // A plain substring test that rejects any path containing "../" before the archive is
        // opened.
        if (TextUtils.isEmpty(zipFilePath) || zipFilePath.contains("../")) {
            StoreLogger.logDebug("SecureUnzipUtil", "invalid ZipFile");
            return false;
        }
        if (TextUtils.isEmpty(unzipDirectory) || unzipDirectory.contains("../")) {
            StoreLogger.logDebug("SecureUnzipUtil", "invalid unzip directory");
            return false;
        }
        if (!checkZipFile(zipFilePath, zipMaxSize, zipMaxEntryNum)) {
            StoreLogger.logDebug("SecureUnzipUtil", "check zip file fail");
            return false;
        }
        return true;
    }

    private static boolean checkZipFile(String zipFilePath, long zipMaxSize, long zipMaxEntryNum) {
        ZipFile zipFile = null;
        boolean result = false;
        try {
            // ZipFile reads the archive's central directory, so sizes and counts come from its
            // index rather than from the bytes streamed later.
            zipFile = new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> entryEnumeration = zipFile.entries();
            long totalEntryNum = 0;
            long totalSize = 0;

            while (entryEnumeration.hasMoreElements()) {
                ZipEntry zipEntry = entryEnumeration.nextElement();
                // Declared uncompressed sizes accumulate across entries; for example, three 40MB
                // entries total 120MB, and the third fails the default limit.
                totalSize += zipEntry.getSize();
                totalEntryNum++;

                // Any single failing condition rejects the whole archive, and a size of -1,
                // meaning unknown, is refused.
                if (zipEntry.getName().contains("../") ||
                        totalEntryNum > zipMaxEntryNum ||
                        totalSize > zipMaxSize ||
                        zipEntry.getSize() == -1) {
                    StoreLogger.logDebug("SecureUnzipUtil", "invalid filename or size too large or too many files, entryNum=" + totalEntryNum + ", size=" + totalSize);
                    return false;
                }
            }
            // Reached only when every entry passed; an exception, such as the file not being a
            // zip, leaves result false.
            result = true;
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("SecureUnzipUtil", "e" + e.toString(), e);
            StoreLogger.logDebug("SecureUnzipUtil", "invalid zip file");
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    StoreLogger.logErrorWithThrowable("SecureUnzipUtil", "e" + e.toString(), e);
                }
            }
        }
        return result;
    }

    private static boolean isInsideDirectory(File file, String canonicalDir) throws IOException {
        // Canonicalising resolves ".." and existing symlinks, so "dest/a/../../x" becomes a path
        // outside dest and fails the test.
        String path = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/dest2" does not match the
        // prefix "/data/dest"; an exact match admits the directory itself.
        String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return path.equals(canonicalDir) || path.startsWith(prefix);
    }

    /**
     * Used in finally blocks, where a close failure is logged but does not change the outcome
     * already decided.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            StoreLogger.logErrorWithThrowable("SecureUnzipUtil", "e" + e.toString(), e);
        }
    }

    private static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        // Children are deleted first because File.delete refuses a non-empty directory; if
        // listFiles returns null, only the directory's own delete is attempted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File f : children) {
                    deleteRecursively(f);
                }
            }
        }
        deleteFile(file);
    }

    private static void deleteFile(File file) {
        if (file != null) {
            boolean res = file.delete();
            if (!res) {
                StoreLogger.logDebug("SecureUnzipUtil", "delete file error");
            }
        }
    }

    private static void makeDirectories(File file) {
        if (file != null && !file.exists()) {
            // mkdirs also creates missing parents; a failure is only logged, so the error shows up
            // later when a file under it is opened.
            boolean res = file.mkdirs();
            if (!res) {
                StoreLogger.logDebug("SecureUnzipUtil", "mkirs error");
            }
        }
    }
}
