/*
 * Stand-in for IBM MQ (stubs/): a connection to one of the in-process queue managers, with its
 * unit of work. On a real host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.LocalQueueManager.LocalQueue;
import com.ibm.mq.LocalQueueManager.Stored;
import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;
import java.util.List;

public class MQQueueManager {
	public String name;

	private final LocalQueueManager local;
	final List<Stored> unitOfWork = new ArrayList<Stored>();
	private boolean connected;

	public MQQueueManager(String queueManagerName) throws MQException {
		name = queueManagerName;
		synchronized (LocalQueueManager.LOCK) {
			local = LocalQueueManager.find(queueManagerName);
			if (local == null) {
				throw failed("connect", null, CMQC.MQRC_Q_MGR_NAME_ERROR);
			}
			connected = true;
			traced("connect", null);
		}
	}

	/**
	 * Opens a queue of the connected queue manager (qMgrName null, blank or its own name) or of
	 * another defined queue manager.
	 */
	public MQQueue accessQueue(String queueName, int openOptions, String qMgrName,
			String dynamicQueueName, String alternateUserId) throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			checkConnected("open", queueName);
			String target = LocalQueueManager.trim(qMgrName);
			LocalQueueManager qmgr = target.isEmpty() || target.equals(local.name) ? local : LocalQueueManager.find(target);
			if (qmgr == null) {
				throw failed("open", queueName, CMQC.MQRC_UNKNOWN_REMOTE_Q_MGR);
			}
			LocalQueue queue = qmgr.queues.get(LocalQueueManager.trim(queueName));
			if (queue == null) {
				throw failed("open", queueName, CMQC.MQRC_UNKNOWN_OBJECT_NAME);
			}
			traced("open", queueName);
			return new MQQueue(this, queue, queueName);
		}
	}

	/** Makes the pending puts visible and the pending gets final. */
	public void commit() throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			checkConnected("commit", null);
			for (Stored stored : unitOfWork) {
				if (stored.putPending) {
					stored.putPending = false;
					LocalQueueManager.report(stored, CMQC.MQRO_COA, CMQC.MQFB_COA);
				} else {
					stored.queue.messages.remove(stored);
					LocalQueueManager.report(stored, CMQC.MQRO_COD, CMQC.MQFB_COD);
				}
			}
			unitOfWork.clear();
			traced("commit", null);
			LocalQueueManager.LOCK.notifyAll();
		}
	}

	/** Drops the pending puts and returns the pending gets with their backout count raised. */
	public void backout() throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			checkConnected("backout", null);
			for (Stored stored : unitOfWork) {
				if (stored.putPending) {
					stored.queue.messages.remove(stored);
				} else {
					stored.getPending = false;
					stored.message.backoutCount++;
				}
			}
			unitOfWork.clear();
			traced("backout", null);
			LocalQueueManager.LOCK.notifyAll();
		}
	}

	/** Commits what is pending and ends the connection. */
	public void disconnect() throws MQException {
		synchronized (LocalQueueManager.LOCK) {
			if (connected) {
				commit();
				connected = false;
				traced("disconnect", null);
			}
		}
	}

	public boolean isConnected() {
		synchronized (LocalQueueManager.LOCK) {
			return connected;
		}
	}

	void checkConnected(String call, String queue) throws MQException {
		if (!connected) {
			throw failed(call, queue, CMQC.MQRC_HCONN_ERROR);
		}
	}

	MQException failed(String call, String queue, int reason) {
		MQEnvironment.trace(call, name, queue, reason);
		return new MQException(CMQC.MQCC_FAILED, reason, this);
	}

	void traced(String call, String queue) {
		MQEnvironment.trace(call, name, queue, 0);
	}
}
