/*
 * Runs as its own thread: run downloads to a sibling .zip, unpacks into a sibling .new folder,
 * checks for index.html, replaces the cache folder by rename, and in every case deletes both
 * temporaries in finally. Failures show up only as error log lines; the caller gets no result
 * back.
 */
package com.hg.framework.moregames;

import com.hg.framework.FrameworkWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the catalog archive in the background and unpacks it into the cache folder. The
 * archive is unpacked beside the folder and moved in only when whole, so index.html, which marks
 * the cache as ready, appears only with the whole catalog. A failed update keeps the old cache.
 */
public class MoreGamesCacheUpdater extends Thread {
    
    private final String moduleName;
    
    private final boolean debugLogs;
    
    private final String url;
    
    private final File cacheFolder;
    
    public MoreGamesCacheUpdater(String moduleName, boolean debugLogs, String url, File cacheFolder) {
        this.moduleName = moduleName;
        this.debugLogs = debugLogs;
        this.url = url;
        this.cacheFolder = cacheFolder;
    }
    
    @Override
    public void run() {
        // One update at a time, as they share the download and unpack files.
        synchronized (MoreGamesCacheUpdater.class) {
            // Example: a cache folder /x/moregames gives /x/moregames.zip and /x/moregames.new;
            // keeping both in the same parent lets renameTo move the new folder in one step.
            final File archive = new File(cacheFolder.getParentFile(), cacheFolder.getName() + ".zip");
            final File unpacked = new File(cacheFolder.getParentFile(), cacheFolder.getName() + ".new");
            try {
                download(archive);
                // Removes leftovers of an earlier run first, so stale files cannot mix into the
                // new catalog.
                delete(unpacked);
                unpack(archive, unpacked);
                // An archive that unpacks without index.html fails here, before the existing cache
                // is touched.
                if (!new File(unpacked, "index.html").exists()) {
                    throw new IOException("index.html missing in the archive");
                }
                // Between this delete and the rename there is no cache folder; if the rename
                // fails, none remains until a later update succeeds.
                delete(cacheFolder);
                if (!unpacked.renameTo(cacheFolder)) {
                    throw new IOException("cannot move " + unpacked + " to " + cacheFolder);
                }
                if (debugLogs) {
                    StringBuffer str = new StringBuffer();
                    str.append("MoreGamesCacheUpdater(").append(moduleName).append("): run()\n");
                    str.append("    Updated ").append(cacheFolder).append(" from ").append(url).append("\n");
                    str.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(str.toString());
                }
            } catch (IOException e) {
                StringBuffer str = new StringBuffer();
                str.append("MoreGamesCacheUpdater(").append(moduleName).append("): run()\n");
                str.append("    ERROR updating the cache from ").append(url).append(": ").append(e);
                FrameworkWrapper.logError(str.toString());
            } finally {
                // Runs on success too: the archive is no longer needed, and after a successful
                // rename the .new path no longer exists, so deleting it does nothing.
                archive.delete();
                delete(unpacked);
            }
        }
    }
    
    private void download(File archive) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 304 or 404, fails the update before the archive
            // file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // copy closes both the response stream and the file.
            copy(connection.getInputStream(), new FileOutputStream(archive));
        } finally {
            connection.disconnect();
        }
    }
    
    /**
     * ZipFile reads the archive's directory at its end, so a cut download fails here.
     */
    private static void unpack(File archive, File folder) throws IOException {
        // try-with-resources closes the archive even when an entry fails to unpack.
        try (ZipFile zip = new ZipFile(archive)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // Entry names are joined to the folder as given, so "img/a.png" lands in
                // .new/img/a.png.
                final File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created here as well, for files whose directory entry is
                    // missing or comes later in the archive.
                    file.getParentFile().mkdirs();
                    copy(zip.getInputStream(entry), new FileOutputStream(file));
                }
            }
        }
    }
    
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes both streams even when a read or write throws, copying in 8192-byte chunks until
        // read returns -1.
        try (InputStream input = in; OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
    
    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the same call deletes
        // files, folder trees and absent paths; failures to delete are ignored.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
    
}
