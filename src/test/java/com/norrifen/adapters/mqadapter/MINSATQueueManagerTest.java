/*
 * Tests the pooled MINSATQueueManager: request/reply through the pool while a Responder thread
 * answers, the timeout when no reply comes, flipping the static one flag to serve from the other
 * set of queues, refusal of bad settings, and tracing to a file. Each pool is built from props.
 * The tests change two statics on the class itself, and restoreStatics resets both after every
 * test so later tests start from the defaults again.
 */
package com.norrifen.adapters.mqadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.norrifen.adapters.mqadapter.exception.AdapterMQException;
import com.norrifen.adapters.mqadapter.exception.MQParameterException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MINSATQueueManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final StringMsgTransceiver transceiver = new StringMsgTransceiver("test");

	/**
	 * One and QUEUE_WAIT_TIME_OUT are static, so a value set by one test would carry into every
	 * later test in the same JVM unless it is put back here.
	 */
	@After
	public void restoreStatics() {
		MINSATQueueManager.one = true;
		MINSATQueueManager.QUEUE_WAIT_TIME_OUT = 30000;
	}

	/**
	 * The base settings every pool needs, queue manager QM1 and a pool size of 1, followed by
	 * key/value pairs in turn. A pair with the same key overrides a base setting. An odd number of
	 * arguments makes the last key read past the array and throw.
	 */
	private static Properties props(String... keysAndValues) {
		Properties props = new Properties();
		props.setProperty(MINSATQueueManager.MQ_MANAGER_NAME, "QM1");
		props.setProperty(MINSATQueueManager.POOL_SIZE, "1");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	@Test
	public void pooledRoundTripsInARowEachGetTheirReply() throws Exception {
		// The responder answers exactly three requests, one for each send below, and each reply
		// must be "re:" plus that request's text.
		Responder.start("POOL.REQUEST", 3);
		MINSATQueueManager pool = new MINSATQueueManager(props(), "test", "POOL.REQUEST", "POOL.REPLY");
		for (String text : new String[] { "a", "b", "c" }) {
			assertEquals("re:" + text, transceiver.sendMessage(pool, "POOL.REPLY", "QM1", text));
		}
	}

	@Test
	public void pooledRequestWithNoReplyTimesOutAfterTheConfiguredWait() throws Exception {
		// The wait is set to 300 and nothing reads POOL.IDLE, so the send can only end by
		// TimeOutException, and the elapsed time shows the pool waited at least the configured
		// 300.
		MINSATQueueManager pool = new MINSATQueueManager(props(MINSATQueueManager.WAIT_TIME_OUT_NAME, "300"),
				"test", "POOL.IDLE", "POOL.REPLY");
		long start = System.currentTimeMillis();
		try {
			transceiver.sendMessage(pool, "POOL.REPLY", "QM1", "nobody answers");
			fail("no TimeOutException");
		} catch (TimeOutException expected) {
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void flippingOneServesFromTheOtherSetAndClosesTheOldIdleQueues() throws Exception {
		Responder.start("POOL.REQUEST", 1);
		MINSATQueueManager pool = new MINSATQueueManager(props(), "test", "POOL.REQUEST", "POOL.REPLY");
		// Borrowing and returning a put queue opens it from the current set. After one is set to
		// false, the next send must still get its reply from the other set. The old put queue must
		// then be closed, which the put below detects by MQRC_HOBJ_ERROR.
		MQQueue oldPut = pool.borrowPutQueueObject();
		pool.returnPutQueueObject(oldPut);
		MINSATQueueManager.one = false;
		assertEquals("re:x", transceiver.sendMessage(pool, "POOL.REPLY", "QM1", "x"));
		try {
			oldPut.put(new MQMessage(), new MQPutMessageOptions());
			fail("the old set's put queue is still open");
		} catch (MQException expected) {
			assertEquals(MQException.MQRC_HOBJ_ERROR, expected.reasonCode);
		}
	}

	@Test
	public void constructorRejectsMissingOrInvalidSettings() throws Exception {
		Properties noManager = props();
		noManager.remove(MINSATQueueManager.MQ_MANAGER_NAME);
		// Each of these must be refused with MQParameterException: null properties, no queue
		// manager name, a trace setting of MAYBE, and a trace of ON with no trace file named.
		Properties[] invalid = { null, noManager, props(MINSATQueueManager.MQ_TRACE, "MAYBE"),
				props(MINSATQueueManager.MQ_TRACE, "ON") };
		for (Properties prop : invalid) {
			try {
				new MINSATQueueManager(prop, "test", "POOL.REQUEST", "POOL.REPLY");
				fail("accepted " + prop);
			} catch (MQParameterException expected) {
			}
		}
	}

	@Test
	public void traceOnWritesTheTraceToTheFile() throws Exception {
		File trace = folder.newFile("mq.trc");
		// The trace value is given in lower case with blanks around it and must still switch
		// tracing on. The connect to QM1 is then found in the file.
		new MINSATQueueManager(props(MINSATQueueManager.MQ_TRACE, " on ",
				MINSATQueueManager.MQ_TRACE_FILE, trace.getPath()), "test", "POOL.REQUEST", "POOL.REPLY");
		assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("connect qmgr=QM1"));
	}

	@Test
	public void connectionWhoseReplyQueueCannotBeOpenedIsDisconnected() throws Exception {
		File trace = folder.newFile("mq.trc");
		try {
			// NO.SUCH.Q cannot be opened as the reply queue, so construction fails. The trace must
			// still show the connection that was already made being disconnected.
			new MINSATQueueManager(props(MINSATQueueManager.MQ_TRACE, "ON", MINSATQueueManager.MQ_TRACE_FILE,
					trace.getPath()), "test", "POOL.REQUEST", "NO.SUCH.Q");
			fail("no AdapterMQException");
		} catch (AdapterMQException expected) {
		}
		assertTrue(new String(Files.readAllBytes(trace.toPath())).contains("disconnect qmgr=QM1"));
	}
}
