package com.norrifen.adapters.mqadapter;

import com.ibm.mq.MQQueueManager;

/**
 * Answers a number of requests on a queue of QM1 with "re:" and the request's text, sent to the
 * request's reply-to queue with the request's message id as correlation id.
 */
public class Responder extends Thread {
	private final MQQueueManager connection;
	private final String requestQueue;
	private final int count;

	public static void start(String requestQueue, int count) throws Exception {
		new Responder(requestQueue, count).start();
	}

	private Responder(String requestQueue, int count) throws Exception {
		this.connection = new MQQueueManager("QM1");
		this.requestQueue = requestQueue;
		this.count = count;
		setDaemon(true);
	}

	public void run() {
		StringMsgTransceiver transceiver = new StringMsgTransceiver("responder");
		try {
			for (int i = 0; i < count; i++) {
				MQStringMessage request = transceiver.getMessage(connection, requestQueue);
				transceiver.sendMessageWithCorrelation(connection, request.getMQMessage().replyToQueueName,
						"re:" + request.getMesseageContent(), request.getMessageID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
