package com.lanlenex;

/**
 * 
 * Enumeration that contains possible errors that may occur while API method calling
 *
 */
public enum AOSErrorType {
	/**
	 * Default type of a new AOSError.
	 */
	NO_ERROR,
	CONNECTION_ERROR, 	
	SERVER_ERROR,	
	SERVICE_ERROR,
	PARSING_ERROR,
	SYSTEM_ERROR,
	/**
	 * No factory method in AOSError creates this type; it is set only through setType.
	 */
	NO_FREE_SPACE_ERROR,
	FORBIDDEN_CONNECTION_ERROR,
	INTERRUPTED_TASK_ERROR,
	NOTRECEIVEDDATA_TASK_ERROR
}
