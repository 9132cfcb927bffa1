package com.evlevan.remixlive.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Finds the app's expansion files (main.VERSION.PACKAGE.obb, patch.VERSION.PACKAGE.obb) in its obb folder
 */
public final class APKExpansionSupport {

	public static final int MAIN_VERSION_EXTENSION = 1;
	public static final int PATCH_VERSION_EXTENSION = 0;

	/**
	 * @return the content of the main expansion file (overridden by the patch file), null when there is none
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
		File obbDir = context.getObbDir();
		// No obb folder means no expansion file to read.
		if (obbDir == null) {
			return null;
		}
		File mainFile = new File(obbDir, "main." + mainVersion + "." + context.getPackageName() + ".obb");
		// The patch file is only looked at when the main file exists.
		if (!mainFile.isFile()) {
			return null;
		}
		ZipResourceFile zipResourceFile = new ZipResourceFile(mainFile);
		File patchFile = new File(obbDir, "patch." + patchVersion + "." + context.getPackageName() + ".obb");
		// The patch is read after the main file, so its entries replace main entries of the same
		// path; a version of 0 or less means no patch.
		if (patchVersion > 0 && patchFile.isFile()) {
			zipResourceFile.addPatchFile(patchFile);
		}
		return zipResourceFile;
	}
}
