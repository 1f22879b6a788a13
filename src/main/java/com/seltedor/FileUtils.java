/*
 * Finds a download directory with enough free space, and looks up previously downloaded APKs there
 * by checking them against an expected MD5. getAvailableSDCards supplies the candidate locations:
 * the primary external storage plus readable, non-empty sibling directories. Each card gets a
 * <card>/<outerAppDir>/tmpDownload folder, and <innerAppDir>/tmpDownload is the fallback.
 * getCachedApk and getFreeStorageOfSize both try the external cards in list order before the inner
 * directory. Space is measured with StatFs only after isValidStoragePath rejects empty, missing,
 * non-directory or symlinked paths. Chosen directories and matched files are set to mode 775
 * through a chmod shell command.
 */
package com.seltedor;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FileUtils
{

    // ----------------- Properties ------------------
    private static final String FileAccessMode = "775";
    // ----------------- PUBLIC METHODS --------------
    public static boolean chmod(String mode, String path)
    {
        // Returns true as soon as the chmod process has been started; it does not wait for the
        // process or read its exit code.
        try
        {
            String command = "chmod " + mode + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
            return true;
        }
        catch (IOException e)
        {
            DebugLog(e.toString());
        }
        catch (Exception e)
        {
            DebugLog(e.toString());
        }
        // Reached only when building or starting the command threw.
        return false;

    }

    /**
     * Applies the fixed mode 775 to path and passes on chmod's result.
     */
    public static boolean makeFileAccessable(String path)
    {
        return FileUtils.chmod(FileAccessMode, path);
    }

    /*
    *    返回cached apk absolute path, null表示未发现
    * */
    public String getCachedApk(String outerAppDir, String innerAppDir, String apkFileName, String md5)
    {
        // A blank expected hash gives nothing to match against, so no file is hashed.
        if (md5.trim().length() == 0)
            return null;
        // External cards are searched first, in the order getAvailableSDCards lists them, and the
        // first card holding a matching file wins.
        ArrayList<String> extSDCards = getAvailableSDCards();
        for (int i = 0; i < extSDCards.size(); i++)
        {
            String cacheApkDir = getOuterTmpDownload(extSDCards.get(i), outerAppDir) + "/" + apkFileName;
            File apkFile = new File(cacheApkDir);
            if (apkFile.exists() && apkFile.canRead() && apkFile.isFile())
            {
                String fileMD5 = getFileMD5(cacheApkDir);
                // Case is ignored because byteArrayToHex produces upper-case hex, so an expected
                // "0a1b..." still matches a computed "0A1B...".
                if (fileMD5 != null && (fileMD5.length() > 0) && fileMD5.equalsIgnoreCase(md5)) //施行检测功能：检测md5是否相等的话
                {
                    // The path is returned whether or not chmod succeeds.
                    makeFileAccessable(cacheApkDir);
                    return cacheApkDir;
                }
            }
        }

        // check in sandbox directory
        String cacheApkDir = getInnerTmpDownload(innerAppDir) + "/" + apkFileName;
        File apkFile = new File(cacheApkDir);
        // The inner directory is checked only after no external card held a matching file.
        if (apkFile.exists() && apkFile.canRead() && apkFile.isFile())
        {
            String fileMD5 = getFileMD5(cacheApkDir);
            if (fileMD5 != null && (fileMD5.length() > 0) && fileMD5.equalsIgnoreCase(md5)) //施行检测功能：检测md5是否相等的话
            {
                makeFileAccessable(cacheApkDir);
                return cacheApkDir;
            }
        }
        // null means no location holds a readable regular file with the expected hash.
        return null;
    }

    public GetStorageResult getFreeStorageOfSize(String outerAppDir, String innerAppDir, long freeSize)
    {
        // External storage is preferred. Any non-zero outer result (1 for no cards, 2 for no card
        // with room) falls through to the inner directory, and its result is returned as is, so
        // this method never returns 1.
        GetStorageResult outerResult = getOuterFreeStorage(outerAppDir, freeSize);
        if (outerResult.result == 0)
        {
            return outerResult;
        }
        return getInnerFreeStorage(innerAppDir, freeSize);
    }

    public String getFileMD5(String file)
    {
        File cacheApk = new File(file);
        if (!cacheApk.exists() || !cacheApk.isFile())
        {
            DebugLog("getFileMD5, file not exists: " + file);
            return null;
        }
        // Hashes the file in 1024-byte chunks, so memory use does not grow with file size. The
        // 16-byte digest becomes 32 hex characters.
        byte[] buffer = new byte[1024];
        int len;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(cacheApk);
            while ((len = in.read(buffer, 0, 1024)) != -1)
            {
                digest.update(buffer, 0, len);
            }
            in.close();
            return byteArrayToHex(digest.digest());
        }
        catch (Exception e)
        {
            // Any failure, such as a missing MD5 algorithm or a read error, ends in the null
            // below.
            e.printStackTrace();
        }
        return null;
    }

    public void deleteFileInDir(String dir)
    {
        File file = new File(dir);
        // Only files are deleted. Subdirectories are emptied recursively but the directories
        // themselves, dir included, are kept. A missing path or a plain file does nothing.
        if (file.exists() && file.isDirectory())
        {
            File[] files = file.listFiles();
            for (File sub : files)
            {
                if (sub.isFile())
                {
                    sub.delete();
                }
                else if (sub.isDirectory())
                {
                    deleteFileInDir(sub.getAbsolutePath());
                }
            }
        }
    }

    // ----------------- PRIVATE METHODS --------------
    private GetStorageResult getOuterFreeStorage(String outerAppDir, long freeSize)
    {
        ArrayList<String> extSDCards = getAvailableSDCards();
        GetStorageResult result = new GetStorageResult();
        // Starts as 2, so running through every card without a fit reports the error code.
        result.result = 2;
        if (extSDCards.size() == 0)
        {
            // 1 only when getAvailableSDCards finds no mounted external storage at all.
            result.result = 1;
            return result;
        }
        else
        {
            for (int i = 0; i < extSDCards.size(); i++)
            {
                String outerTmpDownload = getOuterTmpDownload(extSDCards.get(i), outerAppDir); // check every sd card
                File file = new File(outerTmpDownload);
                // exists() || mkdirs() creates the tmpDownload folder on first use. A card where
                // it cannot be created is skipped.
                if (file.exists() || file.mkdirs())
                {
                    long size = getAvaibleSizeOf(outerTmpDownload);
                    // The test is strictly greater, so a card with exactly freeSize bytes
                    // available is rejected. getAvaibleSizeOf returns 0 for an invalid or
                    // symlinked path, which fails here for any non-negative freeSize.
                    if (size > freeSize)
                    {
                        result.result = 0;
                        result.storagePath = outerTmpDownload;
                        chmod(FileAccessMode, outerTmpDownload);
                        return result;
                    }
                    else
                    {
                        continue; // this sd card storage is not enough, continue
                    }
                }
                else
                {
                    continue; // some error, continue
                }
            }
            return result; // failed finding one/all ext sd card
        }
    }

    private GetStorageResult getInnerFreeStorage(String innerAppDir, long freeSize)
    {
        GetStorageResult result = new GetStorageResult();
        // Stays 2 unless the directory exists or can be created and has more than freeSize bytes
        // available.
        result.result = 2;
        String innerTmpDownload = getInnerTmpDownload(innerAppDir);
        File file = new File(innerTmpDownload);
        if (file.exists() || file.mkdirs())
        {
            long size = getAvaibleSizeOf(innerTmpDownload);
            if (size > freeSize)
            {
                result.result = 0;
                result.storagePath = innerTmpDownload;
                chmod(FileAccessMode, innerTmpDownload);
            }
        }
        return result;
    }

    private String getOuterTmpDownload(String sdcard, String outerAppDir)
    {
        // For example, sdcard "/mnt/sdcard" and outerAppDir "app" give
        // "/mnt/sdcard/app/tmpDownload".
        return sdcard + "/" + outerAppDir + "/tmpDownload";
    }

    private String getInnerTmpDownload(String innerAppDir)
    {
        return innerAppDir + "/tmpDownload";
    }

    private ArrayList<String> getAvailableSDCards()
    {
        String state = Environment.getExternalStorageState();
        ArrayList<String> extSDCards = new ArrayList<String>();
        // Read-only media is listed as well. On such a card the folder creation in
        // getOuterFreeStorage fails, and the loop moves on to the next card. When primary storage
        // is unmounted the list is empty, and sibling directories are not checked.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            File sdcard = Environment.getExternalStorageDirectory();
            // Where its parent can be listed, readable, non-empty siblings of the primary storage
            // directory are also treated as cards, e.g. with primary /mnt/sdcard, any such
            // directory under /mnt is included.
            String sdcardRoot = sdcard.getParent();
            if (sdcardRoot == null)
            {
                // With no parent directory, only the primary storage is listed.
                extSDCards.add(sdcard.getAbsolutePath());
            }
            else
            {
                extSDCards.add(sdcard.getAbsolutePath());
                File root = new File(sdcardRoot);
                File[] subdirs = root.listFiles();
                for (int i = 0, size = subdirs == null ? 0 : subdirs.length; i < size; i++)
                {
                    File file = subdirs[i];
                    // The primary directory itself is excluded so that it is not listed twice.
                    if (file.isDirectory() && file.canRead() && file.listFiles().length > 0
                            && !file.getAbsolutePath().equals(sdcard.getAbsolutePath()))
                    {
                        extSDCards.add(file.getAbsolutePath());
                    }
                }
            }
        }
        for (int i = 0; i < extSDCards.size(); i++)
            DebugLog("External Storage: " + extSDCards.get(i));
        return extSDCards;
    }

    public long getTotalSizeOf(String storagePath) {
        // An invalid path gives 0 instead of reaching StatFs.
        if (!isValidStoragePath(storagePath)) {
            return 0;
        }

        StatFs statFs = new StatFs(storagePath);
        long blockSize;
        long blockCount;

        blockSize  = statFs.getBlockSize();
        blockCount = statFs.getBlockCount();

        // The int block size is widened to long before multiplying. For example, 4096-byte blocks
        // times 1,000,000 blocks gives 4,096,000,000 bytes, which would not fit in an int.
        return blockSize * blockCount;
    }

    public long getAvaibleSizeOf(String storagePath) {
        if (!isValidStoragePath(storagePath)) {
            return 0;
        }

        StatFs statFs = new StatFs(storagePath);
        long blockSize;
        long availableBlocks;

        blockSize  = statFs.getBlockSize();
        availableBlocks = statFs.getAvailableBlocks();

        // Uses getAvailableBlocks, the blocks available to applications, rather than all free
        // blocks.
        return blockSize * availableBlocks;
    }

    private boolean isSymlink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }

        File fileInCanonicalDir;

        // A file with no parent is compared as given.
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            // Only the parent is canonicalized, so links higher up the path are resolved away. The
            // canonical and absolute paths then differ only when the last component is itself a
            // link.
            File canonicalDir  = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        // For example, if /a/link points to /b, the canonical path is /b and the absolute path is
        // /a/link, so the result is true.
        if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isValidStoragePath(String storagePath) {
        if (TextUtils.isEmpty(storagePath)) {
            return false;
        }

        File storageFile = new File(storagePath);
        boolean isSymlink = false;

        try {
            // If canonicalization throws, the path counts as not a symlink and is judged by exists
            // and isDirectory alone.
            isSymlink = isSymlink(storageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!storageFile.exists() || !storageFile.isDirectory() || isSymlink) {
            return false;
        }

        return true;
    }

    private String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder(a.length * 2);
        char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        for (byte b : a)
        {
            // Masking with 0xf0 before the unsigned shift keeps a negative byte's sign bits out of
            // the index. For example, byte 0xAB (-85) gives indices 10 and 11, which append "AB".
            sb.append(hexChar[(b & 0xf0) >>> 4]);
            sb.append(hexChar[b & 0x0f]);
        }
        return sb.toString();
    }

    public boolean copyFile(String oldPath, String newPath)
    {
        try
        {
            int byteread = 0;
            File nf = new File(newPath);
            // Any existing destination is deleted and then recreated empty, and this happens
            // before the source is looked up.
            if (nf.exists())
            {
                nf.delete();
            }
            if (nf.createNewFile())
            {
                File oldfile = new File(oldPath);
                if (oldfile.exists())
                {
                    InputStream inStream = new FileInputStream(oldPath);
                    FileOutputStream fs = new FileOutputStream(newPath);
                    // Copies in 1444-byte chunks and writes only as many bytes as each read
                    // returned.
                    byte[] buffer = new byte[1444];

                    while ((byteread = inStream.read(buffer)) != -1)
                    {
                        fs.write(buffer, 0, byteread);
                    }
                    fs.close();
                    inStream.close();
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // An exception anywhere in the copy is logged, and the method returns false.
            FileUtils.DebugLog("copy one file fail");
            FileUtils.DebugLog(e.toString());
        }
        return false;
    }

    // ----------------- UTILS --------------
    private static void DebugLog(String msg)
    {
        // Every message goes to logcat at debug level under the tag "FileUtils".
        Log.d("FileUtils", msg);
    }

    /**
     * A non-static inner class, so instances can only be created through a FileUtils object.
     * storagePath is set only when result is 0.
     */
    class GetStorageResult
    {
        int result; // 0: ok, 1: no ext sd card, 2: error
        public String storagePath;
    }

}
