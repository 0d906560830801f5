package com.lanlenex;

/**
 * \addtogroup tasks Class - AOSTask
 * @{
*/
public interface AOSTask {
	/** 
	 * @return kind of the task
	 */
	public String kind();	
	/** 
	 * @return pessimistic estimation of the progress in bytes
	 */
	public long progress();	
	/** 
	 * @return state of the DownloadTask
	 */
	DownloadTaskStatus state();
	/** 
	 * @return error object if something wrong with the task
	 */
	public AOSError error();
	/** 
	 * @return data object if something was good with the task
	 */	public AOSObject dataObject();
	/**
	 * Tracked, abortable unit of work returned by every AOSManager request.
	 */
	public void setKey(String _key);
	public String getKey();
	public void setTag(Object _tag);
	public Object getTag();
	public void cancel();
	public void abort();
	public void abortAndRestart();
	public void setSender(AOSListener _sender);
	public AOSListener getSender();
	/**
	 * @param _boxName : BOX for task to set
	 */
	public void setBoxName(String _boxName);
	/**
	 * @return BOX for task 
	 */
	public String getBoxName();
	
	public String getDestination();
	/**
	 * A follow-up task that AOSManager starts tracking when this task completes; null if there is
	 * none.
	 */
	public AOSTask getLinkedTask();
}
/**
* @}
*/
