/*
 * Stand-in for IBM MQ (stubs/): get options. On a real host the IBM MQ client jar takes the
 * place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQGetMessageOptions {
	public int options = 0;
	public int matchOptions = CMQC.MQMO_MATCH_MSG_ID + CMQC.MQMO_MATCH_CORREL_ID;
	public int waitInterval = 0;
}
