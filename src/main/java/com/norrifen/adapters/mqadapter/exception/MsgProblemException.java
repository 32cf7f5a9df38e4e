/*
 * Checked exception for message problems, offering only message and optional-ID forms, with no
 * cause-taking constructor.
 */
package com.norrifen.adapters.mqadapter.exception;

public class MsgProblemException extends Exception {

 
	private int exceptionID;
	
	public MsgProblemException() {
		this("Message Problem Occured");
	}
	
	
	public MsgProblemException(String strMessage) {
		super(strMessage);

	}
	
	/**
	 * For example, ("Bad", 7) gives the message "Bad  Exception ID : 7".
	 */
	public MsgProblemException(String strMessage, int exceptionID) {
		super(strMessage+ "  Exception ID : "+exceptionID);
		this.exceptionID = exceptionID;

	}
	
 	
	public int getId() {
		return exceptionID;
	}

}
