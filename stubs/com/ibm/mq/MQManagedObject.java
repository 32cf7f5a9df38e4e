/*
 * Stand-in for IBM MQ (stubs/): an opened object of the in-process queue manager. On a real
 * host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.LocalQueueManager.LocalQueue;
import com.ibm.mq.constants.CMQC;

import java.util.Arrays;

public abstract class MQManagedObject {
	public String name;

	final MQQueueManager connection;
	final LocalQueue queue;
	private boolean open = true;

	MQManagedObject(MQQueueManager connection, LocalQueue queue, String name) {
		this.connection = connection;
		this.queue = queue;
		this.name = name;
	}

	/**
	 * MQIA_BACKOUT_THRESHOLD fills the next int slot and MQCA_BACKOUT_REQ_Q_NAME the next 48
	 * bytes of charAttrs, blank padded.
	 */
	public void inquire(int[] selectors, int[] intAttrs, byte[] charAttrs) throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			checkOpen("inquire");
			int nextInt = 0;
			int nextChar = 0;
			for (int selector : selectors) {
				if (selector == CMQC.MQIA_BACKOUT_THRESHOLD) {
					intAttrs[nextInt++] = queue.backoutThreshold;
				} else if (selector == CMQC.MQCA_BACKOUT_REQ_Q_NAME) {
					Arrays.fill(charAttrs, nextChar, nextChar + CMQC.MQ_Q_NAME_LENGTH, (byte) ' ');
					byte[] boq = queue.backoutQueue.getBytes();
					System.arraycopy(boq, 0, charAttrs, nextChar, boq.length);
					nextChar += CMQC.MQ_Q_NAME_LENGTH;
				} else {
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_SELECTOR_ERROR, this);
				}
			}
		}
	}

	public void close() throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			if (open) {
				open = false;
				connection.traced("close", name);
			}
		}
	}

	void checkOpen(String call) throws MQException {
		if (!open) {
			throw connection.failed(call, name, CMQC.MQRC_HOBJ_ERROR);
		}
		connection.checkConnected(call, name);
	}
}
