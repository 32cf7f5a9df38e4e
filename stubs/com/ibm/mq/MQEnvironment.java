/*
 * Stand-in for IBM MQ (stubs/): the client settings, which are only recorded, and the trace,
 * which the in-process queue manager writes one line a call to. On a real host the IBM MQ
 * client jar takes the place of stubs/.
 */
package com.ibm.mq;

import java.io.OutputStream;
import java.io.PrintStream;

public class MQEnvironment {
	public static String hostname;
	public static String channel;
	public static int port;

	private static PrintStream trace;

	public static synchronized void enableTracing(int level, OutputStream out) {
		trace = new PrintStream(out, true);
	}

	/** Writes one trace line: the call, the queue manager, the queue and the reason code. */
	static synchronized void trace(String call, String qMgr, String queue, int reason) {
		if (trace != null) {
			trace.println(call + " qmgr=" + qMgr + " queue=" + queue + " reason=" + reason);
		}
	}
}
