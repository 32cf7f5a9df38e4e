package com.norrifen.adapters.mqadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;

import org.junit.Test;

public class MQAdapterTest {

	private final MQAdapter adapter = new MQAdapter();

	@Test
	public void failedGetAtTheThresholdMovesTheBodyToTheBackoutQueue() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		String[] threshold = adapter.getThreshold(qm, "POISON.Q");
		assertEquals("0", threshold[0]);
		assertEquals("POISON.BOQ", threshold[1].trim());
		try {
			adapter.getStringMessage(qm, "POISON.Q");
			fail("no BackoutThresholdException");
		} catch (BackoutThresholdException expected) {
		}
		assertEquals("", adapter.retrieveMQMessageString(adapter.getMQMessage(qm, "POISON.BOQ")));
		StringMsgTransceiverTest.assertEmpty(qm, "POISON.BOQ");
	}

	@Test
	public void failedGetBelowTheThresholdRethrowsTheMQException() throws Exception {
		try {
			adapter.getStringMessage(new MQQueueManager("QM1"), "KEEP.Q");
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_NO_MSG_AVAILABLE, expected.reasonCode);
		}
	}

	@Test(expected = BackoutQueueFullException.class)
	public void fullBackoutQueueEndsInBackoutQueueFull() throws Exception {
		adapter.getStringMessage(new MQQueueManager("QM1"), "FULLBO.Q");
	}

	@Test(expected = QueueFullException.class)
	public void putToAFullQueueEndsInQueueFull() throws Exception {
		adapter.putMQMessage(new MQQueueManager("QM1"), "FULL.Q", new MQMessage());
	}

	@Test
	public void getStringMessageReturnsAndCommitsTheNextText() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		adapter.putMQMessageLocal(qm, "KEEP.Q", "next", null, null);
		assertEquals("next", adapter.getStringMessage(qm, "KEEP.Q"));
		StringMsgTransceiverTest.assertEmpty(qm, "KEEP.Q");
	}
}
