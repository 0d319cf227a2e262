/*
 * Extracts a zip archive into a folder, refusing any entry whose resolved path would fall outside
 * that folder.
 */
package com.pelvovo.smartmetro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHelper {

	/**
	 * Unpacks every entry of the zip file under folderPath, keeping the entries' paths.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			// The trailing separator stops a sibling folder such as /data/outX from passing the
			// prefix test for /data/out.
			String root = new File(folderPath).getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folderPath, entry.getName());
				// Canonical paths resolve .. and links, so an entry named ../x is caught here and
				// the whole unzip stops with IOException.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives need not list folders as entries, so a file's parent folders are
				// created first.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the entry.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
			}
		}
	}
}
