package com.lanlenex;

/**
 * It's simple class for work with errors and exceptions
 *
 */
public class AOSError {
	/**
	 * Holds one failure: its type says which of the other fields are filled in.
	 */
	private String message = null;
    private Exception exception = null;
	private AOSErrorType type = AOSErrorType.NO_ERROR;
	private int httpError = 0;
	private AOSServiceError serviceError = null;
	
	protected AOSError() {}	
	
	public void setException(Exception exception) {
		this.exception = exception;
	}
	public Exception getException() {
		return exception;
	}
	
	public void setServiceError(AOSServiceError serviceError) {
		this.serviceError = serviceError;
	}
	public AOSServiceError getServiceError() {
		return serviceError;
	}
	
	public void setType(AOSErrorType type) {
		this.type = type;
	}
	public AOSErrorType getType() {
		return type;
	}
	
	public void setHttpError(int httpError) {
		this.httpError = httpError;
	}
	public int getHttpError() {
		return httpError;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
	
	// **************************** static methods for creating of errors object
	  
	// base method for create error object from exception
    // create error object with messages from exception
    // for specific error supposed to use specific create method without set type and params
    private static AOSError aosSimpleError(Exception _exception) {
        AOSError error = new AOSError();
        error.exception = _exception;
        if (_exception != null) {
        	error.message = _exception.getMessage();
        }
        return error;
    }
    
    public static AOSError aosConnectionError(Exception _exception) {
    	AOSError error = aosSimpleError(_exception);
    	error.type = AOSErrorType.CONNECTION_ERROR;
    	return error;
    }
    
    /**
     * Only the HTTP status code is set; message and exception stay null.
     */
    public static AOSError aosServerError(int _code) {
        AOSError error = new AOSError();
        error.type = AOSErrorType.SERVER_ERROR;
        error.httpError = _code;
        return error;
    }
    
    /**
     * Only the service error is set; message and exception stay null.
     */
    public static AOSError aosServiceError(AOSServiceError _error) {
        AOSError error = new AOSError();
        error.type = AOSErrorType.SERVICE_ERROR;
        error.serviceError = _error;
        return error;
    }
    
    public static AOSError aosParsingError(Exception _exception) {
    	AOSError error = aosSimpleError(_exception);
    	error.type = AOSErrorType.PARSING_ERROR;
    	return error;
    }
    
    public static AOSError aosSystemError(Exception _exception) {
    	AOSError error = aosSimpleError(_exception);
    	error.type = AOSErrorType.SYSTEM_ERROR;
    	return error;
    }
    
    /**
     * Error for a connection that is not allowed
     */
    public static AOSError aosForbiddenConnectionError() {
    	AOSError error = new AOSError();
    	error.type = AOSErrorType.FORBIDDEN_CONNECTION_ERROR;
    	return error;
    }
    
    /**
     * Error for an interrupted task
     */
    public static AOSError aosInterruptedTaskError() {
    	AOSError error = new AOSError();
    	error.type = AOSErrorType.INTERRUPTED_TASK_ERROR;
    	return error;
    }
    
    /**
     * Error for a task that received no data
     */
    public static AOSError aosNotReceivedDataTaskError() {
    	AOSError error = new AOSError();
    	error.type = AOSErrorType.NOTRECEIVEDDATA_TASK_ERROR;
    	return error;
    }
}
