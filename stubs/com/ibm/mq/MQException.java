/*
 * Stand-in for IBM MQ (stubs/): the exception of a failed MQ call, with its completion and
 * reason codes. On a real host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQException extends Exception implements CMQC {
	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQ call failed: completion code " + completionCode + ", reason code " + reasonCode);
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
