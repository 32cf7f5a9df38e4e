/*
 * Tests MQAdapter's gets and puts on QM1. A message whose backout count reaches its queue's
 * threshold is moved to the backout queue with BackoutThresholdException. Failed gets rethrow
 * their MQException and move nothing. A body that cannot be read is backed out, and full queues
 * give their own exceptions. putAndBackOut gives a message a chosen backout count by taking it
 * under syncpoint and backing it out, once per count.
 */
package com.norrifen.adapters.mqadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;

import java.io.IOException;

import org.junit.Test;

public class MQAdapterTest {

	private final MQAdapter adapter = new MQAdapter();

	/** Puts the text and takes it under syncpoint and backs it out, the given number of times. */
	private void putAndBackOut(MQQueueManager qm, String queue, String text, int times) throws Exception {
		// Each backout raises the message's backout count by one, so after the given number of
		// rounds the next get sees that count.
		adapter.putMQMessageLocal(qm, queue, text, null, null);
		for (int i = 0; i < times; i++) {
			adapter.getMQMessageLocalWithoutCommit(qm, queue);
			qm.backout();
		}
	}

	private void assertFails(int reason, MQQueueManager qm, String queue) throws Exception {
		try {
			adapter.getStringMessage(qm, queue);
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(reason, expected.reasonCode);
		}
	}

	@Test
	public void messageBackedOutToTheThresholdIsMovedToTheBackoutQueue() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		putAndBackOut(qm, "POISON.Q", "once", 1);
		assertEquals("once", adapter.getStringMessage(qm, "POISON.Q"));
		putAndBackOut(qm, "POISON.Q", "twice", 2);
		try {
			adapter.getStringMessage(qm, "POISON.Q");
			fail("no BackoutThresholdException");
		} catch (BackoutThresholdException expected) {
		}
		putAndBackOut(qm, "POISON.Q", "waited", 2);
		try {
			adapter.getMQMessage(qm, "POISON.Q");
			fail("no BackoutThresholdException");
		} catch (BackoutThresholdException expected) {
		}
		StringMsgTransceiverTest.assertEmpty(qm, "POISON.Q");
		assertEquals("twice", adapter.getStringMessage(qm, "POISON.BOQ"));
		assertEquals("waited", adapter.getStringMessage(qm, "POISON.BOQ"));
	}

	@Test
	public void failedGetsRethrowTheirMQExceptionAndMoveNothing() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		// Each failure keeps MQ's reason code: an empty queue, an unknown queue, and, after
		// disconnect, a broken connection. The threshold lookup on an unknown queue fails the same
		// way, and none of these calls puts anything on POISON.BOQ.
		assertFails(MQException.MQRC_NO_MSG_AVAILABLE, qm, "KEEP.Q");
		assertFails(MQException.MQRC_UNKNOWN_OBJECT_NAME, qm, "NO.SUCH.Q");
		try {
			adapter.getThreshold(qm, "NO.SUCH.Q");
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_UNKNOWN_OBJECT_NAME, expected.reasonCode);
		}
		StringMsgTransceiverTest.assertEmpty(qm, "POISON.BOQ");
		qm.disconnect();
		assertFails(MQException.MQRC_CONNECTION_BROKEN, qm, "KEEP.Q");
	}

	@Test
	public void unreadableBodyIsBackedOutAndStaysOnTheQueue() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		MQMessage unreadable = new MQMessage();
		// getStringMessage must fail reading this body with IOException. The commit then ends the
		// unit of work, and a backout count of 1 on the next get shows the adapter backed the
		// message out rather than consuming it.
		unreadable.characterSet = 9999;
		adapter.putMQMessage(qm, "IO.Q", unreadable);
		try {
			adapter.getStringMessage(qm, "IO.Q");
			fail("no IOException");
		} catch (IOException expected) {
		}
		qm.commit();
		assertEquals(1, adapter.getMQMessage(qm, "IO.Q", null, 0).backoutCount);
	}

	@Test(expected = BackoutQueueFullException.class)
	public void fullBackoutQueueEndsInBackoutQueueFull() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		// One backout already reaches FULLBO.Q's threshold, and its backout queue cannot take the
		// message, so the get must end in BackoutQueueFullException.
		putAndBackOut(qm, "FULLBO.Q", "poison", 1);
		adapter.getStringMessage(qm, "FULLBO.Q");
	}

	@Test(expected = QueueFullException.class)
	public void putToAFullQueueEndsInQueueFull() throws Exception {
		adapter.putMQMessage(new MQQueueManager("QM1"), "FULL.Q", new MQMessage());
	}

	@Test
	public void getStringMessageReturnsAndCommitsTheNextText() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		// The get must both return the text and commit it, so assertEmpty then finds KEEP.Q empty.
		adapter.putMQMessageLocal(qm, "KEEP.Q", "next", null, null);
		assertEquals("next", adapter.getStringMessage(qm, "KEEP.Q"));
		StringMsgTransceiverTest.assertEmpty(qm, "KEEP.Q");
	}
}
