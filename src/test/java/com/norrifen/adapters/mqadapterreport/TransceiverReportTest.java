/*
 * Tests TransceiverReport and MQAdapterReport, whose sends can ask for report messages. A message
 * sent to RPT.Q is read back as three items: a confirm-on-arrival report on RPT.REPLY, the message
 * itself, then a confirm-on-delivery report, each report correlated by the sent message's id. It
 * also checks request/reply, expiration reports, correlated sends, receives under syncpoint,
 * backout-threshold moves, the correlated get's timeout and a full queue. All helpers share one
 * QM1 connection.
 */
package com.norrifen.adapters.mqadapterreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.norrifen.adapters.mqadapter.MINSATQueueManager;
import com.norrifen.adapters.mqadapter.Responder;
import com.norrifen.adapters.mqadapter.StringMsgTransceiverTest;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TransceiverReportTest {

	private static final byte[] ID = "correlation-id-000000001".getBytes();

	private final TransceiverReport transceiver = new TransceiverReport("test");
	private final MQQueueManager qm;

	public TransceiverReportTest() throws Exception {
		qm = new MQQueueManager("QM1");
	}

	/**
	 * A report's correlation id is a copy of the original message's id, so the sent id tells which
	 * send a report belongs to.
	 */
	private void assertReport(int feedback, byte[] messageId) throws Exception {
		MQStringMessageReport report = transceiver.getMessage(qm, "RPT.REPLY");
		assertEquals(feedback, report.getFeedback());
		assertEquals(CMQC.MQMT_REPORT, report.getMsgType());
		assertArrayEquals(messageId, report.getMQMessage().correlationId);
	}

	/** The sent message's COA report, the message itself with its text, then its COD report. */
	private MQMessage deliveredWithReports(MQQueueManager at, String queue, byte[] messageId, String text)
			throws Exception {
		// The COA report is put when the message arrives, so it is on RPT.REPLY before the message
		// is taken. The COD report appears only once the message has been got, so the order here
		// cannot change.
		assertReport(CMQC.MQFB_COA, messageId);
		MQStringMessageReport message = transceiver.getMessage(at, queue);
		assertEquals(text, message.getMesseageContent());
		assertReport(CMQC.MQFB_COD, messageId);
		return message.getMQMessage();
	}

	@Test
	public void sendsAskingForReportsGetCoaAndCodOnTheReportQueue() throws Exception {
		// Each of the five send variants asks for reports to RPT.REPLY on QM1, with an expiry of
		// 600 tenths of a second (60000 ms). Each message and its two reports are read before the
		// next send, so reports of different sends never interleave.
		MQStringMessageReport sent = transceiver.sendMessageWithReplyTo(qm, "RPT.Q", "RPT.REPLY", "QM1", "reply-to", 600);
		deliveredWithReports(qm, "RPT.Q", sent.getMessageID(), "reply-to");
		sent = transceiver.sendMessage(qm, "RPT.Q", "plain", 600, "RPT.REPLY", "QM1");
		deliveredWithReports(qm, "RPT.Q", sent.getMessageID(), "plain");
		sent = transceiver.sendMessageWithEncoding(qm, "RPT.Q", "encoded", 600, "RPT.REPLY", "QM1", CMQC.MQENC_NATIVE);
		deliveredWithReports(qm, "RPT.Q", sent.getMessageID(), "encoded");
		sent = transceiver.sendMessageWithReplyToWithEncoding(qm, "RPT.Q", "RPT.REPLY", "QM1", "both", 600,
				CMQC.MQENC_NATIVE);
		deliveredWithReports(qm, "RPT.Q", sent.getMessageID(), "both");
		// For sendMessageNoReply the message is built by hand, with its text written into the
		// MQMessage and its request queue set. The put fills in its message id, which is read back
		// from the same object.
		sent = new MQStringMessageReport();
		sent.getMQMessage().writeString("no reply");
		sent.setRequestQueueName("RPT.Q");
		transceiver.sendMessageNoReply(qm, sent, 600, "RPT.REPLY", "QM1");
		deliveredWithReports(qm, "RPT.Q", sent.getMessageID(), "no reply");
	}

	@Test
	public void remoteSendReachesTheOtherQueueManagerWithReportsBack() throws Exception {
		// The message goes to RPT.REMOTE on QM2 while its reports come back to RPT.REPLY on QM1.
		// ID travels as the correlation id of the message itself.
		MQStringMessageReport sent = transceiver.sendMessageWithReplyToRemote(qm, "RPT.REMOTE", "QM2", "RPT.REPLY",
				"QM1", "remote", 600, ID);
		MQMessage arrived = deliveredWithReports(new MQQueueManager("QM2"), "RPT.REMOTE", sent.getMessageID(), "remote");
		assertArrayEquals(ID, arrived.correlationId);
	}

	@Test
	public void reportRequestReplyReturnsTheCorrelatedReply() throws Exception {
		Responder.start("RPT.REQUEST", 2);
		// The Responder replies "re:" plus the text. The report-style send returns that correlated
		// reply as an MQStringMessageReport.
		assertEquals("re:a", transceiver.sendMessage(qm, "RPT.REQUEST", "RPT.RESPONSE", "QM1", "a", 600).getMesseageContent());
		assertEquals("re:b", transceiver.sendMessageWithEncoding(qm, "RPT.REQUEST", "RPT.RESPONSE", "QM1", "b", 600, 1208)
				.getMesseageContent());
	}

	@Test
	public void expiredRequestComesBackAsItsExpirationReport() throws Exception {
		// This thread sleeps 300 ms, past the request's expiry of 1 (100 ms), then gets from
		// RPT.EXPIRE. That get discards the expired request and puts its expiration report on
		// RPT.RESPONSE, which is what the send below is waiting for.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					StringMsgTransceiverTest.assertEmpty(new MQQueueManager("QM1"), "RPT.EXPIRE");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		MQStringMessageReport report = transceiver.sendMessage(qm, "RPT.EXPIRE", "RPT.RESPONSE", "QM1", "late", 1);
		assertEquals(CMQC.MQFB_EXPIRATION, report.getFeedback());
		assertEquals(CMQC.MQMT_REPORT, report.getMsgType());
	}

	@Test
	public void correlatedSendsArriveWithTheirCorrelationIdAndHeaderFields() throws Exception {
		// The first correlated send names reply-to R and asks for no reports. Read back with UTF-8
		// decoding, it must show string format, datagram type, and zero feedback and report
		// fields. The second send asks for reports on RPT.REPLY and is read with them.
		transceiver.sendMessageWithCorrelation(qm, "RPT.Q", "QM1", "plain", ID, 600, "R", "QM1");
		MQStringMessageReport encoded = transceiver.sendMessageWithCorrelationWithEncoding(qm, "RPT.Q", null, "encoded",
				ID, 600, "RPT.REPLY", "QM1", CMQC.MQENC_NATIVE);
		MQStringMessageReport plain = transceiver.getMessageWithEncodeDecode(qm, "RPT.Q", "UTF-8", "UTF-8");
		assertEquals("plain", plain.getMesseageContent());
		assertArrayEquals(ID, plain.getMQMessage().correlationId);
		assertEquals("R", plain.getMQMessage().replyToQueueName);
		assertEquals(CMQC.MQFMT_STRING, plain.getFormat());
		assertEquals(CMQC.MQMT_DATAGRAM, plain.getMsgType());
		assertEquals(0, plain.getFeedback());
		assertEquals(0, plain.getReport());
		assertArrayEquals(ID, deliveredWithReports(qm, "RPT.Q", encoded.getMessageID(), "encoded").correlationId);
	}

	@Test
	public void receiveWithoutCommitCarriesTheBackoutSettings() throws Exception {
		// Null queue manager and reply-to fields leave the message on QM1's RPT.UOW with no
		// reports. The take without commit carries RPT.UOW's threshold of 2 and backout queue, and
		// committing on its connection empties the queue.
		transceiver.sendMessageWithCorrelation(qm, "RPT.UOW", null, "work", ID, 600, null, null);
		MQStringMessageReport taken = transceiver.getMessageWithoutCommit(qm, "RPT.UOW");
		assertEquals(2, taken.getBackoutThreShold());
		assertEquals("RPT.BOQ", taken.getBackoutQueue().trim());
		assertEquals("work", taken.getMesseageContent());
		taken.getConn().commit();
		StringMsgTransceiverTest.assertEmpty(qm, "RPT.UOW");
	}

	/** Sends the text with ID to RPT.UOW, then takes it under syncpoint and backs it out as often as given. */
	private void backedOut(String text, int times) throws Exception {
		// Each round's backout raises the message's backout count by one. With RPT.UOW's threshold
		// of 2, one round stays below it and two reach it.
		transceiver.sendMessageWithCorrelation(qm, "RPT.UOW", null, text, ID, 600, null, null);
		for (int i = 0; i < times; i++) {
			transceiver.getMessageWithoutCommit(qm, "RPT.UOW");
			qm.backout();
		}
	}

	@Test
	public void messageBackedOutToTheThresholdIsMovedToTheBackoutQueue() throws Exception {
		MQAdapterReport adapter = new MQAdapterReport();
		backedOut("once", 1);
		// After one backout the correlated get returns the message with count 1. After two, the
		// plain get and the correlated get both throw and move their message to RPT.BOQ, where
		// both are found in order.
		assertEquals(1, adapter.getMQMessage(qm, "RPT.UOW", ID).backoutCount);
		backedOut("twice", 2);
		try {
			adapter.getMQMessage(qm, "RPT.UOW");
			fail("no BackoutThresholdException");
		} catch (BackoutThresholdException expected) {
		}
		backedOut("correlated", 2);
		try {
			adapter.getMQMessage(qm, "RPT.UOW", ID);
			fail("no BackoutThresholdException");
		} catch (BackoutThresholdException expected) {
		}
		StringMsgTransceiverTest.assertEmpty(qm, "RPT.UOW");
		assertEquals("twice", transceiver.getMessage(qm, "RPT.BOQ").getMesseageContent());
		assertEquals("correlated", transceiver.getMessage(qm, "RPT.BOQ").getMesseageContent());
		try {
			adapter.getMQMessage(qm, "NO.SUCH.Q");
			fail("no MQException");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_UNKNOWN_OBJECT_NAME, expected.reasonCode);
		}
	}

	@Test
	public void correlatedGetWithNoReplyInTimeEndsInTimeOutAndClosesTheQueue() throws Exception {
		// The trace is captured in memory so the queue close can be seen. The static wait is cut
		// to 200 so the correlated get with no reply times out quickly. It is put back in finally
		// because other tests read the same static.
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		MQEnvironment.enableTracing(2, trace);
		MINSATQueueManager.QUEUE_WAIT_TIME_OUT = 200;
		try {
			new MQAdapterReport().getMQMessage(qm, "RPT.RESPONSE", ID);
			fail("no TimeOutException");
		} catch (TimeOutException expected) {
			// The trace must show RPT.RESPONSE closed, so a get that times out does not leave its
			// queue open.
			assertTrue(trace.toString().contains("close qmgr=QM1 queue=RPT.RESPONSE"));
		} finally {
			MINSATQueueManager.QUEUE_WAIT_TIME_OUT = 30000;
		}
	}

	@Test(expected = QueueFullException.class)
	public void putToAFullQueueEndsInQueueFull() throws Exception {
		// FULL.Q cannot take another message, so the put must end in QueueFullException.
		new MQAdapterReport().putMQMessageLocal(qm, "FULL.Q", new MQMessage(), 600);
	}
}
