/*
 * Static helpers for local files and storage: summing file sizes under a directory tree, copying a
 * file through NIO channels to a path or into the app's private files area, recursively emptying a
 * directory, swapping a name's extension, reading total and free bytes from StatFs, and rendering
 * a byte count as a short localized string. Most methods catch their own exceptions, print the
 * trace and return a default such as 0 or false, so callers get no error signal. The two copy
 * methods instead rethrow IOException. The free-space check chains getSDCardFreeSpace into
 * getAvailableDirSize on the external storage root.
 */
package com.lanlenex;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Stack;

public class FileUtilities {
	
	private static final String dotMark = ".";
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private FileUtilities(){
		
	}
	
	/**
	 * Walks the tree with an explicit stack rather than recursion, so deep trees do not grow the
	 * call stack. Only regular-file lengths are added. Returns 0 when dirName is a plain file or
	 * cannot be listed, and after an exception returns whatever was summed up to that point.
	 */
	public static long getDirSize(String dirName) {		
		long dirSize = 0;
		try {
			
			Stack<File> dirlist = new Stack<File>();
			dirlist.clear();
			dirlist.push(new File(dirName));
			while (!dirlist.isEmpty()) {
				int i;
				File dirCurrent = dirlist.pop();
				File[] fileList = dirCurrent.listFiles();
				// listFiles gives null for unreadable directories and non-directories; such
				// entries are skipped and the walk continues.
				if (fileList == null)
					continue;
 
				for (i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory())
						dirlist.push(fileList[i]);
					else
						dirSize += fileList[i].length();
				} // end for
			} // while
		} catch (Exception e) {
			e.printStackTrace();
		} // end catch
		return dirSize;
	}

    /**
     * Overwrites dst with src's bytes, since FileOutputStream truncates an existing dst first.
     * Copying a file onto its own absolute path returns early, because opening the output would
     * empty the source before it is read.
     */
    public static void copyFile(File src, File dst) throws IOException {
        Log.i("copyFile", src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            Log.w("copyFile", "source equas to destination");
            return;
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);

            if (outStream == null || inStream == null) {
                return;
            }

            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            if ((outChannel == null) || (inChannel == null)) {
                Log.w("copyFile", "no chanels");
                return;
            }

            Log.i("copyFile", "source size " + inChannel.size());
            // transferTo may move fewer bytes than asked, so it is called until the whole source
            // is copied.
            long inBuff = 0;
            while (inBuff < inChannel.size())
                inBuff += inChannel.transferTo(inBuff, inChannel.size() - inBuff, outChannel);
            Log.i("copyFile", "copied " + inBuff);
        } catch (IOException ex) {
            Log.w("copyFile", "copy error");
            ex.printStackTrace();
            throw ex;
        } finally {
            if (outChannel != null)
                outChannel.close();
            if (inChannel != null)
                inChannel.close();
            if (outStream != null)
                outStream.close();
            if (inStream != null)
                inStream.close();
        }
    }

	/**
	 * Copies src into the app's private files directory under dst's file name only, so dst's
	 * parent path is ignored. MODE_PRIVATE replaces any existing file of that name. IOException is
	 * logged and rethrown as in copyFile.
	 */
	public static void copyFileInInternalStorage(
			Context context, File src, File dst) throws IOException{
		Log.i("copyFileInInternalStorage", src.getAbsolutePath() + " to " + dst.getAbsolutePath());
		FileInputStream inStream = null;
		FileOutputStream outStream = null;		
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inStream = new FileInputStream(src);
			outStream = context.openFileOutput(
					dst.getName(), Context.MODE_PRIVATE);

			if (outStream == null || inStream == null) {
				return;
			}

			inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
			if ((outChannel == null) || (inChannel == null)) {
				Log.w("copyFileInInternalStorage", "no chanels");
				return;
			}

			Log.i("copyFileInInternalStorage", "source size " + inChannel.size());
			// Same loop as copyFile: transferTo can move fewer bytes than requested, so inBuff
			// carries the offset reached so far.
			long inBuff = 0;
			while (inBuff < inChannel.size())
				inBuff += inChannel.transferTo(inBuff, inChannel.size() - inBuff, outChannel);
			Log.i("copyFileInInternalStorage", "copied " + inBuff);
		} catch (IOException ex) {
			Log.w("copyFileInInternalStorage", "no chanels");
			throw ex;
		} finally {
			if (outChannel != null)
                outChannel.close();
			if (inChannel != null)
                inChannel.close();
			if (outStream != null)
                outStream.close();
			if (inStream != null)
                inStream.close();
		}
	}

    /**
     * Deletes everything inside dir depth first but leaves dir itself in place. Each subdirectory
     * is emptied by the recursive call before its own delete, since File.delete fails on a
     * non-empty directory. A failed delete is logged and the loop moves on.
     */
    public static void clearDir(File dir) {
        try {
            File[] files = dir.listFiles();
            if (files == null)
                return;

            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                if (currentFile.isFile()) {
                    long fileSize = currentFile.length();
                    if (currentFile.delete())
                        Log.i("file delete", currentFile.getPath() + " " + fileSize);
                    else
                        Log.e("cannot delete file", currentFile.getPath() + " " + fileSize);
                } else {
                    clearDir(currentFile);
                    if (currentFile.delete())
                        Log.i("folder delete", currentFile.getPath());
                    else
                        Log.e("cannot delete folder", currentFile.getPath());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Replaces the text after the last dot with fileExtension, which is expected without a leading
	 * dot. ("photo.jpg", "png") gives "photo.png", ("a.tar.gz", "zip") gives "a.tar.zip", and
	 * ("readme", "txt") gives "readme.txt" because a dot is appended when none exists.
	 */
	public static String setFileExtension(String fileName, String fileExtension) {
		String leftFileName = null;
		try {
			int dotIndex = fileName.lastIndexOf(dotMark);
			if (dotIndex != -1) {
				leftFileName = fileName.substring(0, dotIndex + 1);
			} else {
				leftFileName = fileName + dotMark;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return leftFileName + fileExtension;
	}
	
	/**
	 * Total bytes of the whole filesystem holding dirName, not of the directory's contents. The
	 * int block size is widened to long before multiplying, so large volumes do not overflow.
	 * Returns 0 if StatFs fails.
	 */
	public static long getMaxDirSize(String dirName) {
		long maxDirSize = 0;
		try {
			StatFs stat = new StatFs(dirName);
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();	
			maxDirSize = blockSize * blockCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxDirSize;		
	}	
	
	/**
	 * Like getMaxDirSize but counts only the blocks StatFs reports as available, giving free
	 * bytes; 0 on failure.
	 */
	public static long getAvailableDirSize(String dirName) {
		long availableDirSize = 0;
		try {
			StatFs stat = new StatFs(dirName);
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getAvailableBlocks();	
			availableDirSize = blockSize * blockCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availableDirSize;		
	}

	public static String formatFileSize(Context context, long bSize) {
		// isOnlyRound false keeps decimals for values under 100.
		return formatFileSize(context, bSize, false);
	}
	
	/**
	 * Divides by 1024 while the value exceeds 900, stepping up one unit each time as far as
	 * petabytes. Because 900 is below 1024, amounts from 901 to 1023 of a unit already show in the
	 * next unit: 950 bytes becomes 0.93 of a kilobyte. Example: 2,000,000 bytes becomes 1953.1
	 * kilobytes, then 1.91 megabytes. A null context gives an empty string.
	 */
	public static String formatFileSize(Context context, long bSize, boolean isOnlyRound) {
		String formattedSize = null;
		if (context == null) {
			formattedSize = "";
		} else {
		
		try {
			// The sign is dropped for scaling and restored as a leading minus at the end.
			float fSize = (float)Math.abs(bSize);
			int idFormattedName = R.string.byteShort;
			
			if (fSize > 0x0384) {
				idFormattedName = R.string.kilobyteShort;
				//1024 - our kb
				fSize /= 0x0400;
			}
			if (fSize > 0x0384) {
				idFormattedName = R.string.megabyteShort;
				fSize /= 0x0400;
			}
			if (fSize > 0x0384) {
				idFormattedName = R.string.gigabyteShort;
				fSize /= 0x0400;
			}
			if (fSize > 0x0384) {
				idFormattedName = R.string.terabyteShort;
				fSize /= 0x0400;
			}
			if (fSize > 0x0384) {
				idFormattedName = R.string.petabyteShort;
				fSize /= 0x0400;
			}
			
			int nSize = Math.round(fSize);	
			
			// Bytes, rounded values over 99, or isOnlyRound print a whole number; rounded values
			// up to 9 print two decimals and 10 to 99 print one, so 1.907 shows as "1.91" and 45.3
			// as "45.3".
			if (idFormattedName == R.string.byteShort || nSize > 99 || isOnlyRound) {
				formattedSize = String.format("%d ", nSize) + context.getString(idFormattedName);			
			} else if (nSize <= 9){
				formattedSize = String.format("%.2f ", fSize) + context.getString(idFormattedName);
			} else if (nSize <= 99) {
				formattedSize = String.format("%.1f ", fSize) + context.getString(idFormattedName);
			} 
			
			if (bSize < 0) {
				formattedSize = "-" + formattedSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			formattedSize = "";
		}
		}		
		return formattedSize;
	}
	
	/**
	 * Case-insensitive suffix test for png, jpg, jpeg, bmp or gif; no dot is required, so any name
	 * ending in those letters matches. Null gives false.
	 */
	public static boolean isFilePicture(String name) {
		boolean isPicture = false;
		try {
			if (name != null) {
				if (name.toLowerCase().endsWith("png") || 
					name.toLowerCase().endsWith("jpg") || 
					name.toLowerCase().endsWith("jpeg") ||
					name.toLowerCase().endsWith("bmp") ||
					name.toLowerCase().endsWith("gif")) {
					isPicture = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isPicture;
	}
	
	/**
	 * Free bytes available on the external storage root, or 0 if StatFs fails.
	 */
	public static long getSDCardFreeSpace() {
		long SDCardFreeSpace = 0;		 
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// path of the external storage directory
		SDCardFreeSpace = FileUtilities.getAvailableDirSize(path);
		return SDCardFreeSpace;
	}
	
	/**
	 * True only when free space is strictly greater than src's length; a missing src has length 0,
	 * so any nonzero free space passes.
	 */
	public static boolean isEnoughFreeSpaceInExternalStorage(File src) {
		boolean isEnoughSpace = false;		 
		if (getSDCardFreeSpace() > src.length()) {
			Log.i("copyFile", getSDCardFreeSpace() + " > " + src.length());
			isEnoughSpace = true;
		} else {
			Log.i("copyFile", getSDCardFreeSpace() + " <= " + src.length());
		}
		return isEnoughSpace;
	}	
}
