package com.telmeno.helpers;

import com.telmeno.storage.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    /**
     * path is the entry name in the archive, srcFile the file on disk. Directories recurse; files
     * with a zip extension, in any case, are skipped, so no archive is packed inside another.
     */
    private static void addToZip(String path, String srcFile, ZipOutputStream zip)
            throws Exception {
        int BUFFER = 1024;
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addDirectoryToZip(path, srcFile, zip);
        } else if (!FileUtils.getExtension(folder.getName()).equalsIgnoreCase("zip")){
            byte[] data = new byte[BUFFER];
            String unmodifiedFilePath = srcFile;
            FileInputStream streamIn = new FileInputStream(
                    unmodifiedFilePath);
            ZipEntry ze = new ZipEntry(path);
            zip.putNextEntry(ze);
            int count;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((count = streamIn.read(data)) > 0) {
                zip.write(data, 0, count);
            }
        }
    }
    private static void addDirectoryToZip(String path, String srcFolder,
                                         ZipOutputStream zip) throws Exception {
        File folder = new File(srcFolder);
        // Entry names are relative to the top folder: with an empty path, child x/y.txt becomes
        // entry x/y.txt.
        for (String fileName : folder.list()) {
            if (path.equals("")) {
                addToZip(fileName, srcFolder + "/" + fileName, zip);
            } else {
                addToZip(path + "/" + fileName, srcFolder + "/" + fileName, zip);
            }
        }
    }
    public static void zipFiles(ArrayList<String> filePaths, String targetPath) throws Exception {
        FileOutputStream dest = new FileOutputStream(targetPath);
        ZipOutputStream out = new ZipOutputStream(dest);
        for (String file : filePaths) {
            // Keeps the last slash: /sdcard/log.txt gives entry /log.txt. A path with no slash
            // throws, since lastIndexOf returns -1.
            String fileName = file.substring(file.lastIndexOf('/'));
            addToZip(fileName, file, out);
        }
        out.flush();
        out.close();
    }
    public static void zipDirectory(String srcFolder, String targetPath) throws Exception {
        FileOutputStream dest = new FileOutputStream(targetPath);
        ZipOutputStream out = new ZipOutputStream(dest);
        addDirectoryToZip("", srcFolder, out);
        out.flush();
        out.close();
    }
}
