package com.evlevan.remixlive.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the files of the expansion zip files, by their path in the zip
 */
public final class ZipResourceFile {

	/**
	 * Keyed by entry path; an entry read later replaces an earlier one of the same path, which is
	 * how a patch overrides the main file.
	 */
	private final HashMap<String, ZipEntryRO> entries = new HashMap<>();

	public static final class ZipEntryRO {
		public final String mFileName;
		final ZipFile zipFile;

		ZipEntryRO(String fileName, ZipFile zipFile) {
			mFileName = fileName;
			this.zipFile = zipFile;
		}
	}

	ZipResourceFile(File zipFile) throws IOException {
		addPatchFile(zipFile);
	}

	void addPatchFile(File zipFile) throws IOException {
		// The ZipFile stays open: its entries keep it to read their content later in
		// getInputStream.
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> zipEntries = zip.entries();
		while (zipEntries.hasMoreElements()) {
			String name = zipEntries.nextElement().getName();
			entries.put(name, new ZipEntryRO(name, zip));
		}
	}

	/**
	 * @return the entries directly in the folder path (or the file at path), none when there are none
	 */
	public ZipEntryRO[] getEntriesAt(String path) {
		List<ZipEntryRO> found = new ArrayList<>();
		for (ZipEntryRO entry : entries.values()) {
			// Direct children only: with path "a/", "a/b.wav" matches but "a/c/d.wav" does not,
			// since it has a '/' after the prefix.
			if (entry.mFileName.startsWith(path) && entry.mFileName.indexOf('/', path.length()) < 0) {
				found.add(entry);
			}
		}
		return found.toArray(new ZipEntryRO[found.size()]);
	}

	/**
	 * @return the content of the file at path, null when there is no such file
	 */
	public InputStream getInputStream(String path) throws IOException {
		ZipEntryRO entry = entries.get(path);
		if (entry == null) {
			return null;
		}
		// The entry is looked up again in the zip it was read from, the one whose version of the
		// path won.
		return entry.zipFile.getInputStream(entry.zipFile.getEntry(path));
	}
}
