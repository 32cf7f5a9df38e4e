/*
 * Checked exception for parameter problems that carries only a message, defaulting to the class
 * name.
 */
package com.norrifen.adapters.mqadapter.exception;

public class MQParameterException extends Exception {

	public MQParameterException() {
		this("MQParameterException");
	}
	
	
	public MQParameterException(String strMessage) {
		super(strMessage);
	
	}

}
