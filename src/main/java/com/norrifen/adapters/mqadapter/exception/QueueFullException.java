/*
 * Checked exception for a full queue; the two-argument form puts the queue name straight after the
 * message, so ("Full: ", "Q1") gives "Full: Q1".
 */
package com.norrifen.adapters.mqadapter.exception;

public class QueueFullException extends Exception {

	public QueueFullException() {
		this("Queue is full");
	}
	
	
	public QueueFullException(String strMessage) {
		super(strMessage);
	 
	
	}
	
 
	public QueueFullException(String strMessage, String queueName) {
		super(strMessage+queueName);
	  
	
	}

}
