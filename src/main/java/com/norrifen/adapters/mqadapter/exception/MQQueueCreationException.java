/*
 * Checked exception for queue-creation failures; the message-and-ID constructor appends the ID to
 * the text and stores it, and the Throwable form keeps a cause.
 */
package com.norrifen.adapters.mqadapter.exception;

public class MQQueueCreationException extends Exception {

 
	private int exceptionID;
	
	public MQQueueCreationException() {
		this("MQQueueCreationException");
	}
	
	
	public MQQueueCreationException(String strMessage) {
		super(strMessage);

	}
	
	public MQQueueCreationException(String strMessage, int exceptionID) {
		super(strMessage+ "  Exception ID : "+exceptionID);
		this.exceptionID = exceptionID;

	}
	
	public MQQueueCreationException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	/**
	 * Zero for every constructor except the message-and-ID one.
	 */
	public int getId() {
		return exceptionID;
	}

}
