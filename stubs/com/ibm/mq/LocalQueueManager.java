/*
 * Stand-in for IBM MQ (stubs/): the in-process queue managers behind MQQueueManager, with their
 * queues, stored messages and report messages. The queue managers and queues are read once, at
 * the first connect, from the file named by system property mq.queues (default
 * stubs/queues.properties), one line a queue: QMGR/QUEUE=MAXDEPTH,BOTHRESH,BOQNAME. On a real
 * host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class LocalQueueManager {
	/** Guards every queue manager's state; waiting gets wait on it. */
	static final Object LOCK = new Object();
	private static Map<String, LocalQueueManager> defined;
	private static long lastId;

	final String name;
	final Map<String, LocalQueue> queues = new HashMap<String, LocalQueue>();

	private LocalQueueManager(String name) {
		this.name = name;
	}

	/** The defined queue manager of that name, or null. The caller holds LOCK. */
	static LocalQueueManager find(String name) {
		if (defined == null) {
			String path = System.getProperty("mq.queues", "stubs/queues.properties");
			Properties lines = new Properties();
			try (InputStream in = new FileInputStream(path)) {
				lines.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the queue definitions in " + path, e);
			}
			defined = new HashMap<String, LocalQueueManager>();
			for (String key : lines.stringPropertyNames()) {
				String[] names = key.split("/", 2);
				String[] values = lines.getProperty(key).split(",", -1);
				LocalQueueManager qmgr = defined.get(trim(names[0]));
				if (qmgr == null) {
					qmgr = new LocalQueueManager(trim(names[0]));
					defined.put(qmgr.name, qmgr);
				}
				qmgr.queues.put(trim(names[1]), new LocalQueue(qmgr, trim(names[1]),
						Integer.parseInt(values[0].trim()),
						values.length > 1 ? Integer.parseInt(values[1].trim()) : 0,
						values.length > 2 ? values[2].trim() : ""));
			}
		}
		return defined.get(trim(name));
	}

	/** An MQ name: trailing blanks do not count, and null counts as blank. */
	static String trim(String name) {
		return name == null ? "" : name.replaceAll(" +$", "");
	}

	static boolean isNone(byte[] id) {
		if (id != null) {
			for (byte b : id) {
				if (b != 0) {
					return false;
				}
			}
		}
		return true;
	}

	static byte[] newId() {
		return ByteBuffer.allocate(24).put("LQM".getBytes()).putLong(System.identityHashCode(LOCK))
				.putLong(++lastId).array();
	}

	/** A report on the original message, put to its reply-to queue; dropped where that is unknown. */
	static void report(Stored original, int option, int feedback) {
		MQMessage message = original.message;
		if ((message.report & option) == 0) {
			return;
		}
		String qmgrName = trim(message.replyToQueueManagerName);
		LocalQueueManager qmgr = qmgrName.isEmpty() ? original.queue.qmgr : find(qmgrName);
		LocalQueue queue = qmgr == null ? null : qmgr.queues.get(trim(message.replyToQueueName));
		if (queue != null) {
			Stored report = new Stored(queue, new MQMessage());
			report.message.messageType = CMQC.MQMT_REPORT;
			report.message.feedback = feedback;
			report.message.correlationId = message.messageId.clone();
			report.message.messageId = (message.report & CMQC.MQRO_PASS_MSG_ID) != 0 ? message.messageId.clone() : newId();
			queue.messages.add(report);
			LOCK.notifyAll();
		}
	}

	static final class LocalQueue {
		final LocalQueueManager qmgr;
		final String name;
		final int maxDepth;
		final int backoutThreshold;
		final String backoutQueue;
		final List<Stored> messages = new ArrayList<Stored>();

		LocalQueue(LocalQueueManager qmgr, String name, int maxDepth, int backoutThreshold, String backoutQueue) {
			this.qmgr = qmgr;
			this.name = name;
			this.maxDepth = maxDepth;
			this.backoutThreshold = backoutThreshold;
			this.backoutQueue = backoutQueue;
		}

		/**
		 * The first available message that matches the ids set on the receiving message (an id of
		 * zeros matches any), or null. Expired messages met on the way are discarded.
		 */
		Stored first(MQMessage receiving, int matchOptions) {
			long now = System.currentTimeMillis();
			for (Stored stored : new ArrayList<Stored>(messages)) {
				if (stored.putPending || stored.getPending) {
					continue;
				}
				if (stored.expiresAt <= now) {
					messages.remove(stored);
					report(stored, CMQC.MQRO_EXPIRATION, CMQC.MQFB_EXPIRATION);
				} else if (matches(matchOptions & CMQC.MQMO_MATCH_MSG_ID, receiving.messageId, stored.message.messageId)
						&& matches(matchOptions & CMQC.MQMO_MATCH_CORREL_ID, receiving.correlationId, stored.message.correlationId)) {
					return stored;
				}
			}
			return null;
		}

		private static boolean matches(int option, byte[] wanted, byte[] actual) {
			return option == 0 || isNone(wanted) || Arrays.equals(wanted, actual);
		}
	}

	/** A message on a queue, with its part in a unit of work. */
	static final class Stored {
		final LocalQueue queue;
		final MQMessage message;
		final long expiresAt;
		boolean putPending;
		boolean getPending;

		Stored(LocalQueue queue, MQMessage message) {
			this.queue = queue;
			this.message = message;
			expiresAt = message.expiry < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 100L * message.expiry;
		}
	}
}
