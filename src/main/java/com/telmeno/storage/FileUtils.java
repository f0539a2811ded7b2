/*
 * Static helpers for checking, reading, writing, appending to and deleting files by path, plus an
 * instance form that works as a FilenameFilter keeping names ending in a given suffix. writeFile
 * and appendLine create missing parent directories first, so callers can write under folders that
 * do not exist yet.
 */
package com.telmeno.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtils implements FilenameFilter {
	private String suffix;
	
	public FileUtils(String suffix) {
		this.suffix = suffix;
	}
	
	public static boolean deleteFile(String filepath) {
		File file = new File(filepath);
		return file.delete();
	}

	public static boolean fileExists(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	public static String getExtension(String filepath) {
		int indLastDot = filepath.lastIndexOf('.');
		String ext = "";
		// A dot counts only when it comes after the last '/' or '\\', so "a.b/c" gives "" and
		// "map.xml" gives "xml". With no dot, -1 is not greater than -1 and "" is returned.
		if (indLastDot > Math.max(filepath.lastIndexOf('/'), filepath.lastIndexOf('\\'))) {
			ext = filepath.substring(indLastDot+1);
		}
		return ext;
	}

	public static String getParentDir(String filepath) {
		File file = new File(filepath);
		return file.getParentFile().getAbsolutePath();
	}

	public static final void ensureDir(String dir) {
		if (!new File(dir).exists())
			new File(dir).mkdirs();
	}

	/**
	 * Reads in 1024-char chunks with FileReader's platform default charset. The reader is closed
	 * in finally even when a read throws, and the IOException reaches the caller.
	 */
	public static String readFile(String filepath) throws IOException {
		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = new BufferedReader(
				new FileReader(filepath));
		char[] buf = new char[1024];
		int numRead=0;
		try {
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
		} finally {
			reader.close();
		}
		return fileData.toString();
	}

	/**
	 * Deletes a file if it is not a directory, else if it is a directory,
	 * recursively deletes files and corresponding directory.
	 * @param filepath of path to delete
	 */
	public static void deletePath(String filepath) {
		File node = new File(filepath);
		if (node.isDirectory()) {
			deleteDirectory(filepath);
		}
		else {
			node.delete();
		}
	}

	/** 
	 * Recursively deletes files and corresponding directory.
	 * @param filepath of the directory to delete
	 */
	public static void deleteDirectory(String filepath) {
		File node = new File(filepath);
		if (node.isDirectory()) {
			File [] files = node.listFiles();
			// listFiles returns null on an I/O error, so that case is treated as empty. Children
			// are deleted before the node because File.delete does not remove a non-empty
			// directory.
			if (files == null)
				files = new File[0];
			for (File f : files) {
				if (f.isDirectory()) 
					deleteDirectory(f.getAbsolutePath());
				else
					f.delete();
			}
			node.delete();
		}
	}
	
	public static void writeFile(String contents, String filename) throws IOException {
		File output = new File(filename);
		String dir = getParentDir(filename);
		if (!fileExists(dir))
			ensureDir(dir);
		// Opens without append, so existing content is replaced.
		FileWriter fw = new FileWriter(output);
		try {
			fw.write(contents);
		} finally {
			fw.close();
		}
	}
	
	public static void appendLine(String line, String filename) throws IOException {
		File output = new File(filename);
		String dir = getParentDir(filename);
		if (!fileExists(dir))
			ensureDir(dir);
		FileWriter fw = new FileWriter(output, true);
		try {
			// A newline is added after the given line.
			fw.append(line + "\n");
		} finally {
			fw.close();
		}
	}

	@Override
	public boolean accept(File dir, String filename) {
        // Example: with suffix .json, "site.json" passes and "site.json.bak" does not.
        return filename.endsWith(suffix);
	}
}
