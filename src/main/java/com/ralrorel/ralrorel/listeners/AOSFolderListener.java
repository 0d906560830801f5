/*
 * Five AOSListener callbacks, each receiving an AOSTask, for folder, image, link, search and file
 * results.
 */
package com.ralrorel.ralrorel.listeners;

import com.lanlenex.AOSListener;
import com.lanlenex.AOSTask;

public interface AOSFolderListener extends AOSListener {
	void FolderUpdated(AOSTask task);
    void ImageDownloaded(AOSTask task);
    void LinksObtained(AOSTask task);
    void SearchUpdated(AOSTask task);
    void FileDownloaded(AOSTask task);
}
