package com.norrifen.adapters.mqadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import org.junit.Test;

public class StringMsgTransceiverTest {

	private final StringMsgTransceiver transceiver = new StringMsgTransceiver("test");

	@Test
	public void requestReplyOnAConnectionReturnsTheCorrelatedReply() throws Exception {
		Responder.start("J1.REQUEST", 3);
		MQQueueManager qm = new MQQueueManager("QM1");
		assertEquals("re:a", transceiver.sendMessageRemote(qm, "J1.REQUEST", "J1.REPLY", "QM1", "a"));
		assertEquals("re:b", transceiver.sendMessage(qm, "J1.REQUEST", "J1.REPLY", "QM1", "b"));
		assertEquals("re:c", transceiver.sendMessageWithExpiry(qm, "J1.REQUEST", "J1.REPLY", "QM1", "c", 600));
	}

	@Test
	public void requestWithNoReplyInTimeEndsInNoMessageAvailable() throws Exception {
		try {
			transceiver.sendMessage(new MQQueueManager("QM1"), "J1.IDLE", "J1.REPLY", "QM1", "x", 200);
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_NO_MSG_AVAILABLE, expected.reasonCode);
		}
	}
}
