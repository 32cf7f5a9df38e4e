/*
 * Tests StringMsgTransceiver's sends and receives on QM1 and QM2. It covers request/reply with a
 * Responder thread, one-way sends with reply-to and correlation id, sends routed to another queue
 * manager, receives that decode with a named charset, receives under syncpoint, and the quit
 * message. Results are read back with next, which takes one message and checks its text.
 * assertEmpty proves a queue holds nothing, and MQAdapterTest and TransceiverReportTest use it
 * too.
 */
package com.norrifen.adapters.mqadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.exception.TerminationException;

import org.junit.Test;

public class StringMsgTransceiverTest {

	private static final String ARABIC = "\u0645\u0631\u062d\u0628\u0627";
	/**
	 * The text is 24 bytes, the length of an MQ message or correlation id, so the id comes back
	 * unpadded and compares equal as an array.
	 */
	private static final byte[] ID = "correlation-id-000000001".getBytes();

	private final StringMsgTransceiver transceiver = new StringMsgTransceiver("test");

	/** Takes the next message off the queue, checks its text and returns it. */
	private MQMessage next(MQQueueManager qm, String queue, String text) throws Exception {
		MQStringMessage message = transceiver.getMessage(qm, queue);
		assertEquals(text, message.getMesseageContent());
		return message.getMQMessage();
	}

	public static void assertEmpty(MQQueueManager qm, String queue) throws Exception {
		try {
			// On an empty queue this get must fail at once with MQRC_NO_MSG_AVAILABLE, and any
			// message it returns fails the test.
			new MQAdapter().getMQMessage(qm, queue, null, 0);
			fail(queue + " is not empty");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_NO_MSG_AVAILABLE, expected.reasonCode);
		}
	}

	@Test
	public void requestReplyOnAConnectionReturnsTheCorrelatedReply() throws Exception {
		// The responder answers three requests, one for each request/reply variant below in order,
		// each with "re:" plus the request's text.
		Responder.start("J1.REQUEST", 3);
		MQQueueManager qm = new MQQueueManager("QM1");
		assertEquals("re:a", transceiver.sendMessageRemote(qm, "J1.REQUEST", "J1.REPLY", "QM1", "a"));
		assertEquals("re:b", transceiver.sendMessage(qm, "J1.REQUEST", "J1.REPLY", "QM1", "b"));
		assertEquals("re:c", transceiver.sendMessageWithExpiry(qm, "J1.REQUEST", "J1.REPLY", "QM1", "c", 600));
	}

	@Test
	public void requestWithNoReplyInTimeEndsInNoMessageAvailable() throws Exception {
		try {
			// Nobody reads J1.IDLE, so with the short wait of 200 the reply get must give up with
			// MQException MQRC_NO_MSG_AVAILABLE.
			transceiver.sendMessage(new MQQueueManager("QM1"), "J1.IDLE", "J1.REPLY", "QM1", "x", 200);
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_NO_MSG_AVAILABLE, expected.reasonCode);
		}
	}

	@Test
	public void oneWaySendsArriveWithTheirTextReplyToAndCorrelationId() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		transceiver.sendMessageOnly(qm, "SEND.Q", "R1", "QM1", "one");
		transceiver.sendMessageWithReplyTo(qm, "SEND.Q", "R2", "QM1", "two");
		transceiver.sendMessage(qm, "SEND.Q", "three");
		transceiver.sendMessageOnlyWithCorrel(qm, "SEND.Q", "R4", null, "four", ID);
		// Five sends by five different methods go to SEND.Q and are read back in the order sent.
		// Each message is checked for the header fields its method sets. Only the second is
		// checked for its reply-to queue manager.
		transceiver.sendMessageNoReply(qm, transceiver.createMQStringMessage("SEND.Q", "R5", null, "five"));
		assertEquals("R1", next(qm, "SEND.Q", "one").replyToQueueName);
		MQMessage two = next(qm, "SEND.Q", "two");
		assertEquals("R2", two.replyToQueueName);
		assertEquals("QM1", two.replyToQueueManagerName);
		next(qm, "SEND.Q", "three");
		MQMessage four = next(qm, "SEND.Q", "four");
		assertEquals("R4", four.replyToQueueName);
		assertArrayEquals(ID, four.correlationId);
		assertEquals("R5", next(qm, "SEND.Q", "five").replyToQueueName);
	}

	@Test
	public void correlatedAndRemoteSendsArriveOnTheNamedQueueManager() throws Exception {
		MQQueueManager qm1 = new MQQueueManager("QM1");
		MQQueueManager qm2 = new MQQueueManager("QM2");
		byte[] messageId = "copied-message-id-000001".getBytes();
		// CORREL.Q is read on QM1, but the next five messages name QM2 and are read from QM2's
		// REMOTE.Q, so the transceiver must route them there. The Arabic text is sent as Cp1256.
		// The copy must keep the message id it is given rather than get a new one.
		transceiver.sendMessageWithCorrelation(qm1, "CORREL.Q", "local", ID);
		transceiver.sendMessageWithCorrelation(qm1, "REMOTE.Q", "QM2", "a", ID);
		transceiver.sendMessageWithCorrelationRemote(qm1, "REMOTE.Q", "QM2", "b", ID);
		transceiver.sendMessageWithCorrelationRemoteWithExpiry(qm1, "REMOTE.Q", "QM2", "c", ID, 600);
		transceiver.sendMessageWithCorrelationRemote(qm1, "REMOTE.Q", "QM2", ARABIC, ID, "Cp1256");
		transceiver.copyStringMessageRemote(qm1, "REMOTE.Q", "copy", messageId, "QM2", "R", "QM1");
		assertArrayEquals(ID, next(qm1, "CORREL.Q", "local").correlationId);
		for (String text : new String[] { "a", "b", "c" }) {
			assertArrayEquals(ID, next(qm2, "REMOTE.Q", text).correlationId);
		}
		MQStringMessage cp1256 = transceiver.getMessage(qm2, "REMOTE.Q");
		// The Cp1256 body must still read back as the same Arabic text through getMesseageContent.
		assertEquals(ARABIC, cp1256.getMesseageContent());
		assertArrayEquals(ID, cp1256.getMQMessage().correlationId);
		MQMessage copy = next(qm2, "REMOTE.Q", "copy");
		assertArrayEquals(messageId, copy.messageId);
		assertEquals("R", copy.replyToQueueName);
		assertEquals("QM1", copy.replyToQueueManagerName);
	}

	@Test
	public void receivesReturnTheNextTextReEncodedAsNamed() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		// One plain text and four Arabic ones are taken in order by five receives: the default,
		// Cp1256 named, getMessageWithEconding's default, ISO-8859-6, and the Cp1256 shortcut.
		// Each must return the original text.
		for (String text : new String[] { "plain", ARABIC, ARABIC, ARABIC, ARABIC }) {
			transceiver.sendMessage(qm, "RECV.Q", text);
		}
		assertEquals("plain", transceiver.getMessage(qm, "RECV.Q").getMesseageContent());
		assertEquals(ARABIC, transceiver.getMessage(qm, "RECV.Q", "Cp1256").getMesseageContent());
		assertEquals(ARABIC, transceiver.getMessageWithEconding(qm, "RECV.Q").getMesseageContent());
		assertEquals(ARABIC, transceiver.getMessageWithEconding(qm, "RECV.Q", "ISO-8859-6").getMesseageContent());
		assertEquals(ARABIC, transceiver.getMessageWithCP1256Econding(qm, "RECV.Q").getMesseageContent());
	}

	@Test
	public void receiveWithoutCommitIsBackedOutOrCommittedOnItsConnection() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		transceiver.sendMessage(qm, "UOW.Q", "work");
		// Taken without commit, the message carries UOW.Q's backout threshold of 3 and its backout
		// queue. The queue name is trimmed because MQ pads names with blanks.
		MQStringMessage taken = transceiver.getMessageWithoutCommit(qm, "UOW.Q");
		assertEquals(3, taken.getBackoutThreShold());
		assertEquals("UOW.BOQ", taken.getBackoutQueue().trim());
		assertEquals(0, taken.getBackoutCount());
		// Backing out on the message's own connection puts it back on the queue with backout count
		// 1, which the second take sees. Committing on that connection then removes it, and
		// assertEmpty confirms this.
		taken.getConn().backout();
		taken = transceiver.getMessageWithEcondingWithoutcommit(qm, "UOW.Q", "UTF-8");
		assertEquals("work", taken.getMesseageContent());
		assertEquals(1, taken.getBackoutCount());
		taken.getConn().commit();
		assertEmpty(qm, "UOW.Q");
	}

	@Test
	public void quitMessageIsCommittedAndEndsInTermination() throws Exception {
		MQQueueManager qm = new MQQueueManager("QM1");
		MQMessage quit = new MQMessage();
		// A message with feedback MQFB_QUIT makes the receive throw TerminationException.
		// assertEmpty then shows the quit message was committed off the queue rather than backed
		// out.
		quit.feedback = MQException.MQFB_QUIT;
		quit.writeString("quit");
		new MQAdapter().putMQMessage(qm, "UOW.Q", quit);
		try {
			transceiver.getMessageWithoutCommit(qm, "UOW.Q");
			fail("no TerminationException");
		} catch (TerminationException expected) {
		}
		assertEmpty(qm, "UOW.Q");
	}
}
