package com.evlevan.remixlive.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.vending.expansion.zipfile.APKExpansionSupport;
import com.evlevan.remixlive.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class RLUtils {

    /**
     * Matches an ISO-8601-style duration such as "-PT1H30M2.5S", case-insensitively. Group 1 is
     * the overall sign, group 2 is days, group 3 is the whole time part, groups 4 to 6 are hours,
     * minutes and seconds, and group 7 holds up to nine fraction digits after "." or ",".
     */
    private static final Pattern PATTERN = Pattern.compile(
            "([-+]?)" +
                    "P(?:([-+]?[0-9]+)D)?" +
                    "(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[.,]([0-9]{0,9}))?S)?)?",
            Pattern.CASE_INSENSITIVE);

    public static String URL_JSON_INAPP;

    static{
        // Both literals are "drum", so the comparison always holds and the first URL is the one
        // assigned.
        if (TextUtils.equals("drum", "drum"))
            URL_JSON_INAPP = "http://resources.audioapp.example/beatsnap/inapp/inapps.json";
        else
            URL_JSON_INAPP = "http://resources.audioapp.example/livepad/inapp/inapplistdef.json";
    }

    /**
     * Assembles the message body top to bottom, then sends it through ACTION_SEND; the plain-text
     * type lets any app that takes text offer itself in the chooser.
     */
    public static void sendEmail(Context ctx, String emailMessage) {
        String packageName = ctx.getResources().getString(R.string.app_name);

        // Stays empty if the package lookup fails, so the version line still appears but with no
        // version.
        String vName = "";
        try {
            vName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String newline = System.getProperty("line.separator");
        Locale locale = Locale.getDefault();
        StringBuilder fullMessage = new StringBuilder(emailMessage + newline);
        fullMessage.append(newline).append(newline).append(newline);
        fullMessage.append("-----------" + newline);
        fullMessage.append("System information :" + newline);
        fullMessage.append(packageName + " : " + vName + newline);
        fullMessage.append("Locale : " + locale.getDisplayName() + newline);
        fullMessage.append("Country : " + locale.getISO3Country() + " (" + locale.getCountry() + ")" + newline);
        fullMessage.append("Language : " + locale.getISO3Language() + " (" + locale.getLanguage() + ")" + newline);
        fullMessage.append("API Level : " + android.os.Build.VERSION.SDK_INT + newline);
        fullMessage.append("Model : " + android.os.Build.MODEL + newline);
        fullMessage.append("Brand : " + android.os.Build.BRAND + newline);
        fullMessage.append("Manufacturer : " + android.os.Build.MANUFACTURER + newline);
        fullMessage.append("Product : " + android.os.Build.PRODUCT + newline);
        fullMessage.append("Device : " + android.os.Build.DEVICE + newline);
        // On Lollipop and later, the 32-bit and 64-bit ABI lists are joined with ", " and the
        // trailing separator is cut; if both lists are empty, the cut removes the ": " of the
        // label instead.
        if (Utils.hasLollipop()) {
            fullMessage.append("Supported CPU Abis : ");
            for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                fullMessage.append(abi).append(", ");
            }
            for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
                fullMessage.append(abi).append(", ");
            }
            fullMessage.delete(fullMessage.length() - 2, fullMessage.length());
        } else {
            fullMessage.append("Cpu abi : " + android.os.Build.CPU_ABI + " , " +
                    android.os.Build.CPU_ABI2 + newline);
        }
        // Ends the ABI line in the Lollipop branch, which adds no newline of its own; in the older
        // branch it leaves a blank line.
        fullMessage.append(newline);
        fullMessage.append("Serial : " + android.os.Build.SERIAL + newline);
        fullMessage.append("RAM : " + MemoryUtils.GetRAMSizeString(ctx) + newline);
        fullMessage.append("External ROM : " + MemoryUtils.getAvailableExternalMemorySizeString()
                + "/" + MemoryUtils.getTotalExternalMemorySizeString() + newline);
        fullMessage.append("Internal ROM : " + MemoryUtils.getAvailableInternalMemorySizeString() +
                "/" + MemoryUtils.getTotalInternalMemorySizeString() + newline);

        // The engine returns at least two values, read here as sampling rate at index 0 and buffer
        // size at index 1.
        int[] out = RLEngine.instance.getInfoForEmail();
        fullMessage.append("SamplingRate : " + out[0] + "   BufferSize : " + out[1] + newline);

        // Set target emails here.

        Intent emailSelect = new Intent(Intent.ACTION_SEND);
        emailSelect.setType("text/plain");
        emailSelect.putExtra(Intent.EXTRA_EMAIL, new String[]{"android-beta@audioapp.example"});
        emailSelect.putExtra(Intent.EXTRA_SUBJECT, "[Android] " + packageName + " feedback");
        emailSelect.putExtra(Intent.EXTRA_TEXT, fullMessage.toString());
        // Without any app able to handle the send, the chooser cannot start, and a short toast is
        // shown instead.
        try {
            // the user can choose the email client
            ctx.startActivity(Intent.createChooser(emailSelect, ctx.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless the file is missing or has zero length and lies under "<packsDir>/Deep
     * House/". Example: packsDir "/p" and path "/p/Deep House/kick.wav" become "OBB:Deep
     * House/kick.wav" before the copy.
     */
    public static void fixDeepHouseOBBIssue(String fileFullPath, Context context){
        if(fileFullPath != null){
            File checkPkg = new File(fileFullPath);
            if(!checkPkg.exists() || checkPkg.length() <= 0) {
                File packDir = RLEngine.getPacksDirFile(context);
                if (packDir != null) {
                    String fixPath = packDir.getPath() + "/Deep House/";
                    if (fileFullPath.startsWith(fixPath)) {
                        // An existing empty file must go first: copyOBBFileToSD returns an
                        // existing target without copying, and createNewFile would fail on it.
                        if (checkPkg.exists())
                            checkPkg.delete();
                        String pathFixed = fileFullPath.replaceFirst(packDir.getPath() + "/", "OBB:");
                        copyOBBFileToSD(pathFixed, context);
                    }
                }
            }
        }
    }

    /**
     * Returns the local path of the sample, or null when the expansion zip or its entry is
     * missing, the target cannot be created, or reading fails. The path must start with "OBB:" and
     * contain a "/".
     */
    public static String copyOBBFileToSD(String fileFullPath, Context context) {
        //removes OBB: from path
        String fileInOBB = fileFullPath.substring(4, fileFullPath.length());
        File packDir = RLEngine.getPacksDirFile(context);
        String ret = null;
        // A file already copied earlier is reused as is, whatever its size.
        if (new File(packDir, fileInOBB).exists()){
            ret = new File(packDir, fileInOBB).getPath();
        }
        else {
            // The text before the last "/" is the pack folder; a path without "/" makes
            // lastIndexOf return -1 and substring throw.
            String packName = fileInOBB.substring(0, fileInOBB.lastIndexOf("/"));
            // Keeps the leading "/", e.g. "/kick.wav"; File(parent, child) still places it inside
            // destinationDir.
            String fileName = fileFullPath.substring(fileFullPath.lastIndexOf("/"), fileFullPath.length());
            File destinationDir = new File(packDir, packName);
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            //Open main expansion zip file
            ZipResourceFile expansionFile;
            InputStream fis = null;
            try {
                expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                        APKExpansionSupport.MAIN_VERSION_EXTENSION, APKExpansionSupport.PATCH_VERSION_EXTENSION);
                if (expansionFile != null) {
                    fis = expansionFile.getInputStream(fileInOBB);

                    if (fis != null) {
                        File newFile = new File(destinationDir, fileName);
                        // createNewFile returns false if the file appeared in the meantime; ret
                        // then stays null.
                        if (newFile.createNewFile()) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(newFile);
                                int length;
                                byte[] buffer = new byte[4096];    // 4 kb at a time
                                // read returns -1 at the end of the entry, which ends the loop.
                                while ((length = fis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, length);
                                }
                            } catch (IOException e) {
                                // a partial copy is no sample: the next call copies it again
                                newFile.delete();
                                // Rethrown so the outer catch logs it and the method returns null,
                                // with fis closed by the outer finally.
                                throw e;
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            ret = newFile.getPath();
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The first comparison fails and the second holds, so the second literal is returned and the
     * null branch is not reached.
     */
    public static final String getTruc() {
        if (TextUtils.equals("drum", "remix")) {
            return "Uwoyk2Lo4av2fG/MsArIjWrVAdJSaeO/8O3imofgtYDNNB+L1SK+nYD4";
        } else if (TextUtils.equals("drum", "drum")) {
            return "jyCaDptaCfA6lkldHn/V94pKsLUQ91tzp52B/E7Nv0dfQrA+RIjK02Imm43pLPB";
        }
        return null;
    }

    /**
     * Only real local files qualify: a null path or an "OBB:" path gives false.
     */
    public static boolean canDeleteSample(Context context, String sampleFullPath) {
        boolean ret = false;
        if (sampleFullPath != null && !sampleFullPath.startsWith("OBB:")) {
            File dataDir = FileUtils.getApplicationDataDir(context);
            if (dataDir != null) {
                // The data directory may appear anywhere in the path, not just at its start.
                if (sampleFullPath.contains(dataDir.getPath()))
                    ret = true;
            }
        }
        return ret;
    }


    /**
     * Indexed by category ID: 27 entries, so IDs 0 to 26, with 0 for all packs.
     */
    private static final int[] categoryResArray = {R.string.all_packs, R.string.house_techno, R.string.hiphop,
            R.string.live_music, R.string.edm, R.string.bass_breaks, R.string.electro, R.string.downtempo, R.string.hardcore_trance,
            R.string.experimental_sounds, R.string.house, R.string.techno, R.string.dub, R.string.drumandbass, R.string.rock, R.string.pop,
            R.string.metal, R.string.world, R.string.reggae, R.string.soul, R.string.disco, R.string.funk, R.string.rnb, R.string.standards, R.string.classical, R.string.movie, R.string.others};

    /**
     * Maps -1 to "owned" and any ID of 27 or more to "others"; IDs below -1 fall outside the
     * array.
     */
    public static int getCategoryResFromID(int categoryID) {
        if (categoryID == -1)
            return R.string.owned;
        else if (categoryID >= categoryResArray.length)
            return R.string.others;
        return categoryResArray[categoryID];
    }

    /**
     * Gives "com.evlevan.user.<MODEL>.<packName>.<uuid>", e.g.
     * "com.evlevan.user.Pixel.Techno.<uuid>". The random UUID makes each call differ, even for the
     * same pack, and the model string is used unchanged, spaces included.
     */
    public static String generateProductID(String packName) {
        UUID rdm = UUID.randomUUID();
        String model = Build.MODEL;
        StringBuilder builder = new StringBuilder("com.evlevan.user.");
        builder.append(model).append(".");
        builder.append(packName).append(".");
        builder.append(rdm.toString());
        return builder.toString();
    }
}
