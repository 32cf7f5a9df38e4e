/*
 * Queue-full case specific to the backout queue, so callers can catch it on its own or together
 * with other QueueFullException cases.
 */
package com.norrifen.adapters.mqadapter.exception;

public class BackoutQueueFullException extends QueueFullException {

	public BackoutQueueFullException() {
		this("Backout Queue is full");
	}
	
	 
	public BackoutQueueFullException(String strMessage) {
		super(strMessage);
	 
	
	}
	
 
	public BackoutQueueFullException(String strMessage, String queueName) {
		super(strMessage, queueName);
	  
	
	}

}
