/*
 * Keeps downloaded data as files in one directory, named from MD5 digests of the request URL,
 * user, version and persistence flag. FileUtilities.setFileExtension marks each entry's state with
 * a suffix: "new" while a download is incomplete, "cache" once committed, "pers" for persistent
 * entries. CommitCacheEntry renames a finished entry and can then evict old "cache" files and
 * subdirectories, oldest first, until the directory fits under the size limit. GetCacheEntryStatus
 * reports an entry's state by probing each suffix. clearCache keeps only "pers" files, and
 * deleteIncompleted removes "new" files.
 */
package com.lanlenex;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class CacheManager {
	
	private static final String notDownloadedFileExtension = "new";
	private static final String downloadedFileExtension = "cache";
	private static final String persistentFileExtension = "pers";
	
	private String directory = null;
	/**
	 * Size limit in bytes: 1 MiB by default, replaced by the constructor argument.
	 */
	private long size = 1 * 1024 * 1024;
	private boolean isClearEnabled = true;

	private static final String digestAlgorithm = "MD5";
	
	/**
	 * Each byte is appended through Integer.toHexString without padding, so a byte below 0x10 adds
	 * one character and the result can be shorter than 32. Returns null when MD5 is unavailable.
	 */
	public static String getDigest(String message) {
		try {
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			digest.update(message.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The two digests are concatenated, so the name changes when the host, path, user, file,
	 * query, version or persistence flag changes. A null query is appended as "null". The result
	 * goes through getCacheFileName, giving the in-progress name.
	 */
	public String nameForEntry(URL url, String version, 
								String user, boolean _persistent) {
		String hashOne = url.getHost()+url.getPath()+user;
		String hashTwo = url.getFile()+url.getQuery()+version+_persistent;
		return getCacheFileName(getDigest(hashOne)+getDigest(hashTwo));
	}
	
   // Returns the filename for an unfinished download.
   private String getCacheFileName(String name) {
      return FileUtilities.setFileExtension(name, notDownloadedFileExtension);
   }

   // Returns the filename for a completed download.
   private String getDataFileName(String name) {
	   return FileUtilities.setFileExtension(name, downloadedFileExtension);
   }
   
   // Returns the filename for a persistent entry.
   private String getPersistentFileName(String name) {
	   return FileUtilities.setFileExtension(name, persistentFileExtension);
   }
   
   public String getNewCacheEntry(URL url, String version, 
									String user, boolean persistent) {
		return nameForEntry(url, version, user, persistent);
   }
   
   /**
    * Probes the completed name, then the persistent name, then the in-progress name. A completed
    * or persistent file therefore wins even when an in-progress file also exists, and ABSENT means
    * none of the three exists.
    */
   public CacheEntryStatus GetCacheEntryStatus(String entryName) {
	   CacheEntryStatus status = CacheEntryStatus.ABSENT;
	   
	   File file = new File(this.directory, getDataFileName(entryName));
	   if(file.exists())
	   {
		   status = CacheEntryStatus.PRESENT;
	   }
	   else {
		   file = new File(this.directory, getPersistentFileName(entryName));
		   if(file.exists())
		   {
			   status = CacheEntryStatus.PRESENT;
		   } else {
			   file = new File(this.directory, getCacheFileName(entryName));
			   if(file.exists())
			   {
				   status = CacheEntryStatus.INCOMPLETE;
			   }
		   }
	   }
	   return status;
   }
   
   /**
    * Renames the file to its completed or persistent name unless it already has that name; the
    * result of renameTo is not checked. When tryFreeCache is set, clearing is enabled and the
    * directory is over the limit, it asks freeCache to free the excess. For example, a 12 MB
    * directory with a 10 MB limit calls freeCache(2 MB). Returns the target file name.
    */
   public String CommitCacheEntry(String entryName, boolean persistent, boolean tryFreeCache) {
	   String fileName = persistent? getPersistentFileName(entryName)
					   : getDataFileName(entryName);
	   if (fileName.equals(entryName) == false)
	   {
		   File file = new File(getDirectory(), entryName);
		   file.renameTo(new File(getDirectory(), fileName));
	   }
	   
	   if (tryFreeCache) {
		   long size = getCacheSize();
		   Log.i("cache size"
				   ,size+"/"+getSize());
		if (size > getSize() &&  isClearEnabled())
			{
			freeCache(getCacheSize() - getSize());
			Log.i("cache size"
					   ,getCacheSize()+"/"+getSize());
			}
	}
	   return fileName;
   }
   
   /**
    * Matches names ending in "new" with no dot check, so any file with that suffix is deleted.
    * Like clearCache and freeCache, this method synchronizes on the manager.
    */
   public synchronized void deleteIncompleted () {
	   File root = new File(getDirectory());
	   FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(notDownloadedFileExtension);
		    }
		};
		
		File[] fileList = root.listFiles(filter);

			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					try {

						long fileSize = fileList[i].length();
						if (fileList[i].delete()) {
							Log.i("file delete", fileList[i].getName() 
									+" "+ fileSize);

						}
					} catch (Exception E) {
						E.printStackTrace();
					}

				}
			}
	}
   
   /**
    * Subdirectories are emptied through FileUtilities.clearDir and then deleted like files. Only
    * names ending in "pers" survive.
    */
   public synchronized void clearCache () {
	   File root = new File(getDirectory());
	   File[] fileList = root.listFiles();

			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					try {
						if (fileList[i].isDirectory())
							FileUtilities.clearDir(fileList[i]);
						if (fileList[i].getName().endsWith(persistentFileExtension) == false) {
							long fileSize = fileList[i].length();
							if (fileList[i].delete()) {
								Log.i("file delete", fileList[i].getName() + " "
										+ fileSize);
							}
						}
					} catch (Exception E) {
						E.printStackTrace();
					}

				}
			}
   }
   
   /**
    * Returns 0 at once when the directory is already within the limit. Candidates are names ending
    * in "cache" plus subdirectories, so "new" and "pers" files are never evicted. Candidates are
    * sorted by lastModified and the loop stops before the last one, so the newest is kept and a
    * lone candidate is never deleted. The returned total is what was actually freed.
    */
   public synchronized long freeCache(long freesize) {
	   Log.w("CACHE CLEAR", "CLEAR");
	   long totalSize = 0;
	   if (getCacheSize() <= getSize()) return totalSize;

		   File root = new File(getDirectory());
		   FilenameFilter filter = new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return (name.endsWith(downloadedFileExtension))||
			        		new File(dir, name).isDirectory();
			    }
			};
			
			File[] fileList = root.listFiles(filter);
			
			if (fileList != null) {
				if (fileList.length != 1) {

					// Oldest entries first; the newest one is always kept
					Arrays.sort(fileList, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return Long.valueOf(f1.lastModified()).compareTo(
									f2.lastModified());
						}
					});

					for (int i = 0; i < fileList.length - 1; i++) {
						try {

							long fileSize = 0; 
							if (fileList[i].isDirectory())
							{
								fileSize = FileUtilities.getDirSize(fileList[i].getAbsolutePath());
								Log.w("folder delete", fileList[i].getAbsolutePath() + " "
										+ fileSize);
								FileUtilities.clearDir(fileList[i]);
								fileList[i].delete();
								// A folder's size is counted even when its delete fails, since the
								// result of delete() is not checked here.
								totalSize += fileSize;
							}
							else {
								 fileSize = fileList[i].length();
								if (fileList[i].delete()) {
									totalSize += fileSize;
									Log.w("file delete", fileList[i].getName() + " "
											+ fileSize);
								}
							}
							
							
						} catch (Exception E) {
							E.printStackTrace();
						}
						// The loop stops only once the freed total strictly exceeds the request.
						// For example, with freesize 2 MB and oldest entries of 1.5 MB and 1 MB,
						// the loop continues after 1.5 MB and stops after reaching 2.5 MB.
						if (totalSize > freesize)
							break;
					}
				}
				else {
					Log.w("CACHE CLEAR", "only one file for DELETE");
				}
			}
		return totalSize;
	}
 
   public long getCacheSize() {
	   return FileUtilities.getDirSize(getDirectory());
   }
   
   /**
    * setDirectory creates the directory with mkdirs when it does not exist.
    */
   public CacheManager(String dir, long size) {
		super();

		this.setDirectory(dir);
		this.setSize(size);
	}

	public void setDirectory(String directory) {
		this.directory = directory;
		File dir = new File(this.directory);
		if (!dir.exists())
			dir.mkdirs();
	}

	public String getDirectory() {
		return directory;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	public boolean isClearEnabled() {
		return isClearEnabled;
	}

	public void setClearEnabled(boolean isClearEnabled) {
		this.isClearEnabled = isClearEnabled;
	}
	
}
