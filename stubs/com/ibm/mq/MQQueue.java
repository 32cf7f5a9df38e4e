/*
 * Stand-in for IBM MQ (stubs/): an opened queue of the in-process queue manager, with puts and
 * gets inside or outside the connection's unit of work, waits, expiry and report messages. On a
 * real host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.LocalQueueManager.LocalQueue;
import com.ibm.mq.LocalQueueManager.Stored;
import com.ibm.mq.constants.CMQC;

public class MQQueue extends MQManagedObject {

	MQQueue(MQQueueManager connection, LocalQueue queue, String name) {
		super(connection, queue, name);
	}

	public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			checkOpen("put");
			if ((message.report & (CMQC.MQRO_COA | CMQC.MQRO_COD | CMQC.MQRO_EXPIRATION)) != 0
					&& LocalQueueManager.trim(message.replyToQueueName).isEmpty()) {
				throw connection.failed("put", name, CMQC.MQRC_MISSING_REPLY_TO_Q);
			}
			if (queue.messages.size() >= queue.maxDepth) {
				throw connection.failed("put", name, CMQC.MQRC_Q_FULL);
			}
			if (LocalQueueManager.isNone(message.messageId)) {
				message.messageId = LocalQueueManager.newId();
			}
			if (message.correlationId == null) {
				message.correlationId = new byte[24];
			}
			MQMessage copy = new MQMessage();
			copy.copyFrom(message);
			Stored stored = new Stored(queue, copy);
			queue.messages.add(stored);
			if ((pmo.options & CMQC.MQPMO_SYNCPOINT) != 0) {
				stored.putPending = true;
				connection.unitOfWork.add(stored);
			} else {
				LocalQueueManager.report(stored, CMQC.MQRO_COA, CMQC.MQFB_COA);
			}
			connection.traced("put", name);
			LocalQueueManager.LOCK.notifyAll();
		}
	}

	/**
	 * Takes the first message that matches the ids on the receiving message into it, waiting up
	 * to waitInterval ms with MQGMO_WAIT.
	 */
	public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			long deadline = gmo.waitInterval == CMQC.MQWI_UNLIMITED ? Long.MAX_VALUE
					: System.currentTimeMillis() + gmo.waitInterval;
			Stored found;
			while (true) {
				checkOpen("get");
				found = queue.first(message, gmo.matchOptions);
				long left = deadline - System.currentTimeMillis();
				if (found != null) {
					break;
				}
				if ((gmo.options & CMQC.MQGMO_WAIT) == 0 || left <= 0) {
					throw connection.failed("get", name, CMQC.MQRC_NO_MSG_AVAILABLE);
				}
				try {
					LocalQueueManager.LOCK.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw connection.failed("get", name, CMQC.MQRC_NO_MSG_AVAILABLE);
				}
			}
			message.copyFrom(found.message);
			if ((gmo.options & CMQC.MQGMO_SYNCPOINT) != 0) {
				found.getPending = true;
				connection.unitOfWork.add(found);
			} else {
				queue.messages.remove(found);
				LocalQueueManager.report(found, CMQC.MQRO_COD, CMQC.MQFB_COD);
			}
			connection.traced("get", name);
		}
	}
}
