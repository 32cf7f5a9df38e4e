/*
 * Stand-in for IBM MQ (stubs/): put options. On a real host the IBM MQ client jar takes the
 * place of stubs/.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options = 0;
}
