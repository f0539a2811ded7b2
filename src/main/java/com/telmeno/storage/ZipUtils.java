package com.telmeno.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * path is the entry name inside the archive and rootPath is the file on disk. Files whose
     * extension is zip, in any case, are left out.
     */
    private static void addToZip(String path,
                                 String rootPath,
                                 ZipOutputStream z) throws Exception {
        File f = new File(rootPath);
        if(f.isDirectory()) {
            addDirectoryToZip(path, rootPath, z);
        } else {
            String ext = FileUtils.getExtension(f.getName());
            if (!ext.equalsIgnoreCase("zip")) {
                byte[] buffer = new byte[1024];
                int len;
                FileInputStream in = new FileInputStream(rootPath);
                z.putNextEntry(new ZipEntry(path));
                while((len = in.read(buffer)) > 0) {
                    z.write(buffer, 0, len);
                }
                in.close();
            }
        }
    }

    /**
     * Entry names are relative to the top directory. Example: top-level "a.txt" stays "a.txt", and
     * "sub/b.txt" keeps its folder. Empty subdirectories add no entries, since only files are
     * written.
     */
    private static void addDirectoryToZip(String zipPath,
                                          String rootPath,
                                          ZipOutputStream z) throws Exception {
        File folder = new File(rootPath);
        String[] files = folder.list();
        for (String f : files) {
            if (zipPath.equals("")) {
                addToZip(f, rootPath + "/" + f, z);
            } else {
                addToZip(zipPath + "/" + f, rootPath + "/" + f, z);
            }
        }
    }

    /**
     * Zips the contents of rootPath, not the directory itself, into target, which is created or
     * overwritten. close finishes the archive and must run for the file to be complete.
     */
    public static void zipDirectory(String rootPath, String target) throws Exception {
        FileOutputStream fos = new FileOutputStream(target);
        ZipOutputStream z = new ZipOutputStream(fos);
        addDirectoryToZip("", rootPath, z);
        z.flush();
        z.close();
    }

}
