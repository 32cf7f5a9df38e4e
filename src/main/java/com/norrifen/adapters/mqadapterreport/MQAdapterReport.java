package com.norrifen.adapters.mqadapterreport;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.norrifen.adapters.mqadapter.MINSATQueueManager;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;
import com.norrifen.adapters.mqadapter.exception.TerminationException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Every public method is synchronized on the instance, so calls on one instance run one at a time.
 * Calls on different instances are not serialized against each other.
 */
public class MQAdapterReport {
	private static final Logger log = Logger
			.getLogger(MQAdapterReport.class);
	/**
	 * Class-wide inquire selectors: one integer attribute, then one character attribute. The
	 * inquire fills the integer array in selector order and packs character attributes into the
	 * byte buffer, so intAttrs needs one slot and the buffer one queue-name length.
	 */
	private static final int[] selectors = new int[] {
			CMQC.MQIA_BACKOUT_THRESHOLD, CMQC.MQCA_BACKOUT_REQ_Q_NAME };

	/**
	 * One buffer per instance. Each inquire in the synchronized getMQMessageWithoutCommit overwrites
	 * it, and the name is read back from it right after. The queue manager pads the name with blanks
	 * to the full length, so a nine-character name comes back followed by 39 spaces.
	 */
	private final byte[] charAttrs = new byte[CMQC.MQ_Q_NAME_LENGTH];

	/**
	 * Returns the backout threshold as a decimal string at index 0 and the blank-padded backout
	 * queue name at index 1. An MQException is logged and rethrown.
	 */
	private synchronized String[] getThreshold(MQQueueManager pobjQMgr,
			String pstrQueue) throws MQException {
		String arr[] = new String[2];
		MQQueue myQueue = null;

		try {
			// These locals shadow the fields, so this method does not touch the instance's buffer.
			int[] selectors = new int[] { CMQC.MQIA_BACKOUT_THRESHOLD,
					CMQC.MQCA_BACKOUT_REQ_Q_NAME };
			int[] intAttrs = new int[1];
			byte[] charAttrs = new byte[CMQC.MQ_Q_NAME_LENGTH];
			int openOptions = CMQC.MQOO_INQUIRE + CMQC.MQOO_FAIL_IF_QUIESCING
					+ CMQC.MQOO_INPUT_AS_Q_DEF + CMQC.MQOO_SAVE_ALL_CONTEXT;

			myQueue = pobjQMgr.accessQueue(pstrQueue, openOptions, null,
					null, null);
			myQueue.inquire(selectors, intAttrs, charAttrs);

			int boThresh = intAttrs[0];
			// Decoded with the platform default charset and kept with its trailing blanks.
			String backoutQName = new String(charAttrs);

			arr[0] = String.valueOf(boThresh);
			arr[1] = backoutQName;

			myQueue.close();
		} catch (MQException ex) {
			log.error("An MQSeries error occurred on get threshold: "
					+ "Completion code " + ex.completionCode + " Reason code "
					+ ex.reasonCode);
			throw ex;
		} finally {
			if (myQueue != null) {
				myQueue.close();
			}
		}
		return arr;
	}

	/**
	 * Gets a message under syncpoint without committing it.
	 * 
	 * The result holds the message, the backout queue name, the backout
	 * threshold and the connection.
	 */
	public synchronized MQStringMessageReport getMQMessageWithoutCommit(
			MQQueueManager connection, String qName) throws MQException,
			TerminationException {
		MQMessage inMessage = null;
		MQQueue queue = null;
		try {
			// INQUIRE is required for the inquire below, which runs on the same handle before the
			// get.
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF + CMQC.MQOO_INQUIRE;

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Trying to access queue: ").append(
						qName));
			}

			queue = connection.accessQueue(qName, openOptions, null, null, null);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Accessed queue: ").append(qName)
						.append(" successfully."));
			}

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// SYNCPOINT keeps the message in a unit of work on this connection. It stays hidden
			// from other readers until commit, and a backout returns it with its backout count
			// raised by one. FAIL_IF_QUIESCING ends the unlimited wait when the queue manager
			// quiesces.
			gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING
					| CMQC.MQGMO_SYNCPOINT
					| CMQC.MQGMO_WAIT;
			gmo.matchOptions = CMQC.MQMO_NONE;
			gmo.waitInterval = CMQC.MQWI_UNLIMITED;

			int[] intAttrs = new int[1];
			// Uses the class-wide selectors and the instance's buffer, so the threshold and backout
			// queue name are read before the get and reflect the queue's definition at that moment.
			queue.inquire(selectors, intAttrs, charAttrs);
			int boThresh = intAttrs[0];

			inMessage = new MQMessage();
			queue.get(inMessage, gmo);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						"Got a message from queue: ").append(qName).append(
						" successfully."));
			}
			if (inMessage.feedback == CMQC.MQFB_QUIT) {
				// a quit message ends processing
				// commit the last 'get' done
				connection.commit();
				// The quit message is never returned to the caller; this exception is the only
				// signal it gets.
				throw new TerminationException();
			}
			MQStringMessageReport mqMsg = new MQStringMessageReport();
			// Still blank-padded to the full queue name length.
			String backoutQName = new String(charAttrs);
			mqMsg.setMQMessage(inMessage);
			mqMsg.setBackoutQueue(backoutQName);
			mqMsg.setBackoutThreShold(boThresh);
			// The caller commits or backs out through this connection; until then the message is
			// held in the open unit of work.
			mqMsg.setConn(connection);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Built an MQ message object with this information:\n").append(mqMsg));

			}
			return mqMsg;

		} catch (MQException mqe) {
			// Exception treatment
			if (mqe.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				log.fatal(new StringBuilder("Queue manager ").append(
						connection.name).append(" is stopped: ").append(
						mqe.reasonCode).toString(), mqe) ;
			} else if (mqe.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.error(new StringBuilder("Connection to queue manager ")
						.append(connection.name).append(" is broken: ").append(
								mqe.reasonCode).toString(), mqe);
			} else {
				log.error(new StringBuilder(
						"MQException with reason code ").append(mqe.reasonCode)
						.append(" occurred").toString(), mqe);
			}
			// Every MQException reaches the caller, including a stopping queue manager and a
			// broken connection; the branches above only choose the log level.
			throw mqe;
		} finally {
			// Closing the handle does not end the unit of work, so an uncommitted get stays
			// pending on the connection after this returns.
			if (queue != null) {
				queue.close();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Closed queue: ").append(qName)
						.append(" successfully."));
			}
		}
	}

	/**
	 * Gets the next message, waiting without limit, and commits. A message that
	 * was backed out before is moved to the backout queue once its backout
	 * count reaches the backout threshold.
	 */
	public synchronized MQMessage getMQMessage(MQQueueManager pobjQMgr,
			String pstrQueue) throws MQException, IOException,
			BackoutQueueFullException, BackoutThresholdException {
		MQMessage objBillDataMessage = null;
		MQQueue queue = null;
		MQGetMessageOptions gmo = null;
		try {
			// Opened for input only. The backout threshold and backout queue name are looked up
			// through a separate open in getThreshold.
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;
			log.debug("trying to access queue: " + pstrQueue);
			queue = pobjQMgr.accessQueue(pstrQueue,
					openOptions, null, // default q manager
					null, // no dynamic q name
					null); // no alternate user id
			log.debug("access queue: " + pstrQueue
					+ " successfully.");
			// specify the message options...
			objBillDataMessage = new MQMessage();

			gmo = new MQGetMessageOptions();
			// NO_SYNCPOINT removes the message at once, so it is not redelivered if later
			// processing fails.
			gmo.options = CMQC.MQGMO_WAIT + CMQC.MQGMO_NO_SYNCPOINT + CMQC.MQGMO_FAIL_IF_QUIESCING;
			gmo.waitInterval = CMQC.MQWI_UNLIMITED;

			// get the message on the queue
			queue.get(objBillDataMessage, gmo);
			log.debug("get the message from queue: "
					+ pstrQueue + " successfully.");

			if (objBillDataMessage.backoutCount > 0) {
				String[] strThresholdRequeueName;
				// handle a message that was backed out before
				log.info("pstrQueue pstrQueue pstrQueue" + pstrQueue);
				System.out.println("pstrQueue pstrQueue pstrQueue " + pstrQueue);
				// Opens the queue a second time, with INQUIRE, to read its backout threshold and
				// backout queue name.
				strThresholdRequeueName = getThreshold(pobjQMgr, pstrQueue);
				log.info("strThresholdRequeueName[0] strThresholdRequeueName[0] " +  strThresholdRequeueName[0]);
				System.out.println("strThresholdRequeueName[0] strThresholdRequeueName[0] " + strThresholdRequeueName[0]);

				int intThreshold = Integer.parseInt(strThresholdRequeueName[0]);
				String strRequeueName = strThresholdRequeueName[1];
				// The message is moved once its backout count has reached the threshold. With a
				// threshold of 3, counts 3 and above are moved and counts 1 to 2 are returned.
				// A threshold of 0 moves every message that was backed out.
				log.info("backoutCount: "
						+ objBillDataMessage.backoutCount);
				if (intThreshold <= objBillDataMessage.backoutCount) {
					try {
						// The body is read from objBillDataMessage and put with its correlation id
						// kept; putStringMessage commits that put itself.
						putStringMessage(pobjQMgr, strRequeueName, null,
								retrieveMQMessageString(objBillDataMessage),
								objBillDataMessage.correlationId);
					} catch (QueueFullException qfe) {
						qfe.printStackTrace();
						log.fatal("backout queue is full, "
								+ "backout queue name: " + strRequeueName);

						// A full backout queue is reported as BackoutQueueFullException and the
						// message is not moved.
						throw new BackoutQueueFullException(
								"backout queue is full, "
										+ "backout queue name: ",
								strRequeueName);
					}
					pobjQMgr.commit();
					queue.close();
					// Thrown after a successful move as well, so the caller can tell the message
					// went to the backout queue.
					throw new BackoutThresholdException("Threshold reached");
				}
			}

			queue.close();
			log.debug("close queue: " + pstrQueue
					+ " successfully.");
			// The get was outside syncpoint, so this commit does not cover it; it commits any
			// other pending work on the connection.
			pobjQMgr.commit();
			return objBillDataMessage;
		} catch (MQException ex) {
			ex.printStackTrace();
			// A stopping queue manager, a broken connection and any other error are rethrown.
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.error("connection to queue manager "
						+ pobjQMgr.name + " is broken: "
						+ ex.reasonCode);
				throw ex;
			} else {
				// handle general MQ error
				log.error("An MQSeries error occurred on get mq message: "
						+ "Completion code " + ex.completionCode
						+ " Reason code " + ex.reasonCode);
				throw ex;
			}
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}

	/**
	 * Reads getMessageLength bytes from the current read position. The whole body is returned only
	 * while the cursor is at the start, as right after a get. The bytes are decoded using the
	 * message's characterSet.
	 */
	private synchronized String retrieveMQMessageString(
			MQMessage pobjMQMessage) throws IOException {
		String objbillDataXML = null;
		try {
			objbillDataXML = pobjMQMessage.readStringOfByteLength(pobjMQMessage
					.getMessageLength());
			return objbillDataXML;
		} catch (IOException ex) {
			log.error("An IO Exception error occurred while writing to "
					+ "the message buffer: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Puts the given message with the given expiry and encoding, then commits.
	 */
	public synchronized MQMessage putMQMessageWithEncoding(
			MQQueueManager pobjQMgr, String pstrQueue, MQMessage pobjMsg,
			int expireAfter, int encoding) throws Exception {
		MQQueue queue = null;
		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug("trying to access queue: " + pstrQueue);
			String strReplyQMgrName = pobjMsg.replyToQueueManagerName;
			log.debug("reply queue manager name: " + strReplyQMgrName);
			log.debug("reply queue name: " + pobjMsg.replyToQueueName);
			queue = pobjQMgr.accessQueue(
					pstrQueue, openOptions, null, // default q manager
					null, // no dynamic q name
					null); // no alternate user id
			log.debug("access queue: " + pstrQueue
					+ " successfully");
			pobjMsg.persistence = CMQC.MQPER_PERSISTENT;
			pobjMsg.format = CMQC.MQFMT_STRING;
			MQPutMessageOptions pmo = new MQPutMessageOptions(); // accept the
			// defaults,
			// same as
			// MQPMO_DEFAULT

			pobjMsg.encoding = encoding;
			// Expiry is in tenths of a second: 600 expires after 60 seconds, and
			// CMQC.MQEI_UNLIMITED never expires.
			pobjMsg.expiry = expireAfter;
			// Expiration, confirm-on-arrival and confirm-on-delivery reports go to the message's
			// reply-to queue. pobjMsg must therefore already carry one, because a blank reply-to
			// queue makes the put fail.
			pobjMsg.report = CMQC.MQRO_EXPIRATION + CMQC.MQRO_COA + CMQC.MQRO_COD;
			pobjMsg.userId = "ivradmin";

			// put the message on the queue
			queue.put(pobjMsg, pmo);
			log.debug("put message in queue: "
					+ pstrQueue + "successfully");
			// close the target queue (destination queue)
			queue.close();
			log.debug("close queue: " + pstrQueue
					+ "successfully");
			// commit
			pobjQMgr.commit();
			return pobjMsg;
		} catch (MQException ex) {
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.fatal("connection to queue manager "
						+ pobjQMgr.name + " is broken: "
						+ ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode);
				throw new QueueFullException("Queue is full.");
			} else {
				// handle general MQ error
				log.error("An MQSeries error occurred on put message: "
						+ "Completion code " + ex.completionCode
						+ " Reason code " + ex.reasonCode, ex);
				throw ex;
			}
		} catch (Exception ex) {
			// Only failures other than MQException land here. Exceptions thrown from the handler
			// above, such as QueueFullException, pass straight to the caller.
			log.error("An MQSeries  occurred on put message"
					+ ex.getMessage());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
			}
		}

	}

	/**
	 * Puts the given message with the given expiry. The queue is closed
	 * afterwards; nothing is committed.
	 */
	public synchronized MQMessage putMQMessage(
			MQQueueManager pobjQMgr, String qName, MQMessage pobjMsg,
			int expireAfter) throws Exception {
		MQQueue queue = null;
		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug(new StringBuilder("trying to access queue: ").append(qName).toString());
			log.debug(new StringBuilder("reply queue manager name: ").append(pobjMsg.replyToQueueManagerName).toString());
			log.debug(new StringBuilder("reply queue name: ").append(pobjMsg.replyToQueueName).toString());
			queue = pobjQMgr.accessQueue(
					qName, openOptions, null, // default q manager
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(qName).append(" successfully").toString());
			pobjMsg.persistence = CMQC.MQPER_PERSISTENT;
			pobjMsg.format = CMQC.MQFMT_STRING;
			MQPutMessageOptions pmo = new MQPutMessageOptions(); // accept the
			// defaults,
			// same as
			// MQPMO_DEFAULT

			pobjMsg.expiry = expireAfter;
			// Adds activity reports to the confirm and expiration reports. All of them go to the
			// reply-to queue already set on pobjMsg, which the put requires.
			pobjMsg.report = CMQC.MQRO_EXPIRATION + CMQC.MQRO_COA + CMQC.MQRO_COD
					+ CMQC.MQRO_ACTIVITY;
			pobjMsg.userId = "ivradmin";

			// put the message on the queue
			queue.put(pobjMsg, pmo);
			log.debug(new StringBuilder("put message in queue: ").append(qName).append("successfully").toString());
			return pobjMsg;
		} catch (MQException ex) {
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal(new StringBuilder("queue manager ").append(pobjQMgr.name).append(" is stopped: ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.fatal(new StringBuilder("connection to queue manager ").append(pobjQMgr.name).append(" is broken: ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_Q_FULL) {
				log.error(new StringBuilder("Queue Full Exception: ").append(ex.reasonCode).toString());
				// Q_FULL is translated to QueueFullException; every other MQException is rethrown
				// unchanged.
				throw new QueueFullException("Queue is full.");
			} else {
				// handle general MQ error
				log.error(new StringBuilder("An MQSeries error occurred on put message: Completion code ").append(ex.completionCode).append(" Reason code ").append(ex.reasonCode).toString(), ex);
				throw ex;
			}
		} catch (Exception ex) {
			log.error(new StringBuilder("An MQSeries  occurred on put message").append(ex.getMessage()).toString());
			throw ex;
		} finally {
			// Runs after a return and after a rethrow alike, so the handle is closed on both
			// paths. No commit is issued here.
			if (queue != null) {
				queue.close();
			}
			queue = null;
			log.debug(new StringBuilder("Queue: ").append(qName).append(" closed successfully").toString());
		}

	}
	
	/**
	 * Puts a string message with the given reply queue and expiry, returning
	 * a report object describing the sent message.
	 */
	public synchronized MQStringMessageReport putMQMessage(
			MQQueueManager connection, String qName, 
			String replyQName, String replyQMgrName, String msg, int expireAfter) throws MQException, IOException{
		
		MQQueue queue = null;

		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Trying to access queue ").append(qName)
					.append(", with reply queue ").append(replyQName)
				    .append(", and reply queue manager ").append(replyQMgrName));
			}
			queue = connection.accessQueue(qName, openOptions, 
					// default queue manager 
					null,
					// no dynamic queue name 
					null,
					// no alternate user id
					null); 
			
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Accessed queue ")
					.append(qName).append(" successfully"));
			}			
			
			MQMessage outMessage = new MQMessage();
			outMessage.persistence = CMQC.MQPER_PERSISTENT;
			outMessage.format = CMQC.MQFMT_STRING;
			// PASS_MSG_ID makes report messages carry this message's id, and by default their
			// correlation id is set to it too. The id in the returned report can therefore be
			// matched against incoming reports. Because reports are requested, a null replyQName
			// leaves the reply-to queue blank and the put is rejected.
			outMessage.report = CMQC.MQRO_EXPIRATION + CMQC.MQRO_COA + 
								CMQC.MQRO_COD + CMQC.MQRO_PASS_MSG_ID;
			outMessage.expiry = expireAfter;
			if(replyQName != null){
				outMessage.replyToQueueName = replyQName;
			}
			if(replyQMgrName != null){
				outMessage.replyToQueueManagerName = replyQMgrName;
			}

			// write the message contents
			outMessage.writeString(msg);
			MQPutMessageOptions pmo = new MQPutMessageOptions(); 

			// NO_SYNCPOINT makes the message visible at once, without a commit on the connection.
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING + 
						  CMQC.MQPMO_NO_SYNCPOINT;
			// put the message on the queue
			queue.put(outMessage, pmo);
			
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Message put in queue ")
					.append(qName).append(" successfully"));
			}
			
			MQStringMessageReport mqStrMsg = new MQStringMessageReport();
			// The put has filled in outMessage's message id, so callers can read it from the
			// report.
			mqStrMsg.setMQMessage(outMessage);
			mqStrMsg.setMesseageContent(msg);
			mqStrMsg.setRequestQueueName(qName);
			
			return mqStrMsg;
		}
		catch (MQException mqe) {
			// Each case only picks the log level. Q_FULL is rethrown as the MQException itself,
			// not translated to QueueFullException as in the other put methods.
			switch(mqe.reasonCode){
			case MQException.MQRC_CONNECTION_BROKEN:
				log.fatal(new StringBuilder("Connection to queue manager ").append(
						connection.name).append(" is broken with reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			case MQException.MQRC_Q_MGR_STOPPING:
				log.fatal(new StringBuilder("Queue manager ").append(
						connection.name).append(" is stopped with reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			case MQException.MQRC_Q_FULL:
				log.error(new StringBuilder("Queue is full as reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			default:
				log.error(("An MQSeries error occurred on put message with completion code: ")
						.concat(String.valueOf(mqe.completionCode))
						.concat(", and reason code: ")
						.concat(String.valueOf(mqe.reasonCode)), mqe);
			}
			throw mqe;
		}
		catch (IOException ioe) {
			log.error("An error occurred while writing to the message buffer", ioe);
			throw ioe;
		}
		finally {
			if(queue != null){
				queue.close();
				
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer("Closed queue: ").append(qName)
							.append(" successfully."));
				}
			
			}
		
		}
	}
	
	/**
	 * Puts a string message on a queue of the given queue manager, returning
	 * a report object describing the sent message.
	 */
	public synchronized MQStringMessageReport putStringMessageRemote(
			MQQueueManager connection, String qName, String qMName,
			String replyQName, String replyQMgrName, String message, byte[] correlationId, int expireAfter)
			throws MQException, IOException {
			
			MQQueue queue = null;

			try {
				// set the options to put to the queue
				int openOptions = CMQC.MQOO_OUTPUT;
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer("Trying to access queue ").append(qName)
						.append(", on queue manager ").append(qMName));
				}
				// Passing qMName makes qName resolve on that queue manager rather than the
				// connected one; a null name resolves on the connected one.
				queue = connection.accessQueue(qName, openOptions, 
						// remote queue manager
						qMName,
						// no dynamic queue name 
						null,
						// no alternate user id
						null); 
				
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer("Accessed queue ")
						.append(qName).append(" successfully"));
				}			
				
				MQMessage outMessage = new MQMessage();
				outMessage.persistence = CMQC.MQPER_PERSISTENT;
				outMessage.format = CMQC.MQFMT_STRING;
				outMessage.report = CMQC.MQRO_EXPIRATION + CMQC.MQRO_COA + 
									CMQC.MQRO_COD + CMQC.MQRO_PASS_MSG_ID;
				outMessage.expiry = expireAfter;
				// Without an id the message keeps the default correlation id of none.
				if(correlationId != null){
					outMessage.correlationId = correlationId;
				}
				if(replyQName != null){
					outMessage.replyToQueueName = replyQName;
				}
				if(replyQMgrName != null){
					outMessage.replyToQueueManagerName = replyQMgrName;
				}

				// write the message contents
				outMessage.writeString(message);
				MQPutMessageOptions pmo = new MQPutMessageOptions(); 

				pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING + 
							  CMQC.MQPMO_NO_SYNCPOINT;
				// put the message on the queue
				queue.put(outMessage, pmo);
				
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer("Message put in queue ")
						.append(qName).append(" successfully"));
				}

				MQStringMessageReport mqStrMsg = new MQStringMessageReport();
				mqStrMsg.setMQMessage(outMessage);
				mqStrMsg.setMesseageContent(message);
				mqStrMsg.setRequestQueueName(qName);
				
				return mqStrMsg;
			}
			catch (MQException mqe) {
				switch(mqe.reasonCode){
				case MQException.MQRC_CONNECTION_BROKEN:
					log.fatal(new StringBuilder("Connection to queue manager ").append(
							connection.name).append(" is broken with reason code ").append(
									mqe.reasonCode).toString(), mqe);
					break;
				case MQException.MQRC_Q_MGR_STOPPING:
					log.fatal(new StringBuilder("Queue manager ").append(
							connection.name).append(" is stopped with reason code ").append(
									mqe.reasonCode).toString(), mqe);
					break;
				case MQException.MQRC_Q_FULL:
					log.error(new StringBuilder("Queue is full as reason code ").append(
									mqe.reasonCode).toString(), mqe);
					break;
				default:
					log.error(("An MQSeries error occurred on put message with completion code: ")
							.concat(String.valueOf(mqe.completionCode))
							.concat(", and reason code: ")
							.concat(String.valueOf(mqe.reasonCode)), mqe);
				}
				throw mqe;
			}
			catch (IOException ioe) {
				log.error("An error occurred while writing to the message buffer", ioe);
				throw ioe;
			}
			finally {
				if(queue != null){
					queue.close();
					
					if(log.isDebugEnabled()){
						log.debug(new StringBuffer("Closed queue ").append(qName)
								.append(" successfully."));
					}
				
				}
			
			}
		}
	
	/**
	 * Puts a string message with the given correlation id under syncpoint and
	 * commits.
	 */
	public synchronized MQMessage putStringMessage(MQQueueManager pobjQMgr,
			String pstrQueue, String replyToQManager, String pstrConfirmMsg, byte[] bytMsgId)
			throws QueueFullException, MQException, IOException {
		MQQueue queue = null;
		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF + CMQC.MQOO_OUTPUT
					+ CMQC.MQOO_INQUIRE + CMQC.MQOO_SET + CMQC.MQOO_SAVE_ALL_CONTEXT;
			log.debug(new StringBuilder("trying to access queue: ").append(pstrQueue).toString());
			// replyToQManager is the queue manager that resolves pstrQueue. The backout paths pass
			// null, meaning the connected one.
			queue = pobjQMgr.accessQueue(
					pstrQueue, openOptions, replyToQManager,
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(pstrQueue).append(" successfully").toString());
			MQMessage mqMessage = new MQMessage();
			mqMessage.persistence = CMQC.MQPER_PERSISTENT;
			mqMessage.format = CMQC.MQFMT_STRING;
			mqMessage.writeString(pstrConfirmMsg);
			mqMessage.correlationId = bytMsgId;
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// The put joins the connection's unit of work. The commit below finishes it together
			// with any other uncommitted gets or puts on the connection, including work pending in
			// the backout callers.
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(mqMessage, pmo); // put the message on the queue
			log.debug(new StringBuilder("put the message in queue: ").append(pstrQueue).append(" successfully").toString());
			queue.close();
			log.debug(new StringBuilder("close queue: ").append(pstrQueue).append(" successfully").toString());
			pobjQMgr.commit();
			return mqMessage;
		} catch (MQException ex) {
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal(new StringBuilder("queue manager ").append(pobjQMgr.name).append(" is stopped; ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.fatal(new StringBuilder("connection to queue manager ").append(pobjQMgr.name).append(" is broken;").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_Q_FULL) {
				log.error(new StringBuilder("Queue Full Exception: ").append(ex.reasonCode).toString());
				// Q_FULL becomes QueueFullException, which the backout paths catch to report a
				// full backout queue.
				throw new QueueFullException("Queue is full.");
			} else {
				// handle general MQ error
				log.error(new StringBuilder("An MQSeries  occurred on put message: Completion code ").append(ex.completionCode).append(" Reason code ").append(ex.reasonCode).toString());
				throw ex;
			}
		} catch (IOException ex) {
			log.error(new StringBuilder("An  occurred while writing to the message buffer: ").append(ex.getMessage()).toString());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}
	
	/**
	 * Puts a string message with the given correlation id, reply queue,
	 * expiry and encoding under syncpoint and commits.
	 */
	public synchronized MQMessage putStringMessageWithEncoding(MQQueueManager pobjQMgr,
			String pstrQueue, String replyToQManager, String pstrConfirmMsg, byte[] bytMsgId, int expireAfter,
			String reportReplyToQueueName, String reportReplyToQueueManagerName, int encoding)
			throws QueueFullException, MQException, IOException {
		MQQueue queue = null;
		try {
			// This method has no handler, so every MQException and IOException reaches the caller
			// unchanged, Q_FULL included.
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug(new StringBuilder("trying to access queue: ").append(pstrQueue).toString());
			queue = pobjQMgr.accessQueue(
					pstrQueue, openOptions, replyToQManager,
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(pstrQueue).append(" successfully").toString());
			MQMessage mqMessage = new MQMessage();
			mqMessage.persistence = CMQC.MQPER_PERSISTENT;
			mqMessage.format = CMQC.MQFMT_STRING;
			// The text is converted when written, using the message's characterSet, which is left
			// at its default here. The encoding set afterwards governs numeric fields, not the
			// text already written.
			mqMessage.writeString(pstrConfirmMsg);
			mqMessage.encoding = encoding;
			mqMessage.correlationId = bytMsgId;
			mqMessage.replyToQueueManagerName = reportReplyToQueueManagerName;
			mqMessage.replyToQueueName = reportReplyToQueueName;
			mqMessage.expiry = expireAfter;
			// Reports go to reportReplyToQueueName on reportReplyToQueueManagerName, so a blank
			// reply queue name makes the put fail.
			mqMessage.report = CMQC.MQRO_EXPIRATION + CMQC.MQRO_COA + CMQC.MQRO_COD;

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// Syncpointed put, committed below together with any other pending work on the
			// connection.
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;

			// put the message on the queue
			queue.put(mqMessage, pmo);
			log.debug(new StringBuilder("put the message in queue: ").append(pstrQueue).append(" successfully").toString());

			// close the target queue (destination queue)
			queue.close();
			log.debug(new StringBuilder("close queue: ").append(pstrQueue).append(" successfully").toString());

			// commit
			pobjQMgr.commit();
			return mqMessage;
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}	
	
	/**
	 * Puts a string message with the given correlation id, reply queue and
	 * expiry, returning a report object describing the sent message.
	 */
	public synchronized MQStringMessageReport putStringMessage(MQQueueManager connection,
			String qName, String replyToQManager, String msg, byte[] bytMsgId, int expireAfter,
			String replyQName, String replyQMgrName) throws MQException, IOException {		
		
		MQQueue queue = null;

		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Trying to access queue ").append(qName)
					.append(", with reply queue ").append(replyQName)
				    .append(", and reply queue manager ").append(replyQMgrName));
			}
			queue = connection.accessQueue(qName, openOptions, 
					// default queue manager 
					null,
					// no dynamic queue name 
					null,
					// no alternate user id
					null); 
			
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Accessed queue ")
					.append(qName).append(" successfully"));
			}			
			
			MQMessage outMessage = new MQMessage();
			outMessage.persistence = CMQC.MQPER_PERSISTENT;
			outMessage.format = CMQC.MQFMT_STRING;
			// No report options are requested, so the put succeeds without a reply-to queue.
			outMessage.expiry = expireAfter;
			outMessage.correlationId = bytMsgId;
			if(replyQName != null){
				outMessage.replyToQueueName = replyQName;
			}
			if(replyQMgrName != null){
				outMessage.replyToQueueManagerName = replyQMgrName;
			}

			// write the message contents
			outMessage.writeString(msg);
			MQPutMessageOptions pmo = new MQPutMessageOptions(); 
			// Outside syncpoint: visible at once and not affected by a later commit or backout.
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING + CMQC.MQPMO_NO_SYNCPOINT;
			// put the message on the queue
			queue.put(outMessage, pmo);
			
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer("Message put in queue ")
					.append(qName).append(" successfully"));
			}			
			MQStringMessageReport mqStrMsg = new MQStringMessageReport();
			mqStrMsg.setMQMessage(outMessage);
			mqStrMsg.setMesseageContent(msg);
			mqStrMsg.setRequestQueueName(qName);
			
			return mqStrMsg;
		}
		catch (MQException mqe) {
			switch(mqe.reasonCode){
			case MQException.MQRC_CONNECTION_BROKEN:
				log.fatal(new StringBuilder("Connection to queue manager ").append(
						connection.name).append(" is broken with reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			case MQException.MQRC_Q_MGR_STOPPING:
				log.fatal(new StringBuilder("Queue manager ").append(
						connection.name).append(" is stopped with reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			case MQException.MQRC_Q_FULL:
				log.error(new StringBuilder("Queue is full as reason code ").append(
								mqe.reasonCode).toString(), mqe);
				break;
			default:
				log.error(("An MQSeries error occurred on put message with completion code: ")
						.concat(String.valueOf(mqe.completionCode))
						.concat(", and reason code: ")
						.concat(String.valueOf(mqe.reasonCode)), mqe);
			}
			throw mqe;
		}
		catch (IOException ioe) {
			log.error("An error occurred while writing to the message buffer", ioe);
			throw ioe;
		}
		finally {
			if(queue != null){
				queue.close();
				
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer("Closed queue: ").append(qName)
							.append(" successfully."));
				}
			
			}
		
		}
	}	

	/**
	 * Waits up to MINSATQueueManager.QUEUE_WAIT_TIME_OUT for a message whose correlation id
	 * equals l_szCorrelationID, then commits. A timeout becomes TimeOutException. The message
	 * goes through the backout handling also used by the uncorrelated getMQMessage.
	 */
	public synchronized MQMessage getMQMessage(MQQueueManager pobjQMgr,
			String pstrQueue, byte l_szCorrelationID[]) throws MQException,
			IOException, BackoutQueueFullException, BackoutThresholdException, TimeOutException {
		MQMessage objMessage = null;
		MQQueue queue = null;
		try {
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;
			log.debug(new StringBuilder("trying to access queue: ").append(pstrQueue).toString());
			queue = pobjQMgr.accessQueue(pstrQueue,
					openOptions, null, // default q manager
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(pstrQueue).append(" successfully.").toString());
			// specify the message options...
			objMessage = new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Matching uses the correlation id already set on the receiving message, so it must be
			// assigned before the get. The get then overwrites the message descriptor with the one
			// it received.
			gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID ;
			gmo.options = CMQC.MQGMO_WAIT;
			// The wait interval is in milliseconds.
			gmo.waitInterval = MINSATQueueManager.QUEUE_WAIT_TIME_OUT;			
			objMessage.correlationId = l_szCorrelationID;
			
			// get the message on the queue
			queue.get(objMessage, gmo);
			
			log.debug(new StringBuilder("get the message from queue: ").append(pstrQueue).append(" successfully.").toString());

			if (objMessage.backoutCount > 0) {
				String[] strThresholdRequeueName = getThreshold(pobjQMgr, pstrQueue);
				int intThreshold = Integer.parseInt(strThresholdRequeueName[0]);
				String strRequeueName = strThresholdRequeueName[1];
				// Same rule as in the uncorrelated getMQMessage: moved once backoutCount is at
				// least the threshold.
				log.info("backoutCount: " + objMessage.backoutCount);
				if (intThreshold <= objMessage.backoutCount) {
					try {
						putStringMessage(pobjQMgr, strRequeueName, null,
								retrieveMQMessageString(objMessage),
								objMessage.correlationId);
					} catch (QueueFullException qfe) {
						log.fatal(new StringBuilder("backout queue is full, " +
								"backout queue name: ").append(strRequeueName).toString());
						throw new BackoutQueueFullException("backout queue is full, backout queue name: ", strRequeueName) ;
					}
					pobjQMgr.commit();
					queue.close();
					throw new BackoutThresholdException("Threshold reached") ;
				}
			}

			queue.close();
			log.debug(new StringBuilder("close queue: ").append(pstrQueue).append(" successfully.").toString());
			pobjQMgr.commit();
			return objMessage;
		} catch (MQException ex) {
			log.error(new StringBuilder(" Exception reason code : ").append(ex.reasonCode).toString());
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal(new StringBuilder("queue manager ").append(pobjQMgr.name).append(" is stopped: ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.error(new StringBuilder("connection to queue manager ").append(pobjQMgr.name).append(" is broken: ").append(ex.reasonCode).toString());
				throw ex;
			} 
			// no reply arrived within the wait interval
			else if(ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) {
				log.error(new StringBuilder(" No message is available for correlation ID : ").append(l_szCorrelationID)
						.append(" on queue ").append(pstrQueue).append("-- CODE: ").append(ex.reasonCode).toString());
				throw new TimeOutException(ex.getMessage());
			} 
			else {
				log.error(ex);
				log.error(new StringBuilder("An MQSeries error occurred on get mq message: Completion code ").append(ex.completionCode).append(" Reason code ").append(ex.reasonCode).toString());
				throw ex;
			}
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}

	/**
	 * Puts under syncpoint and commits. Returns 0 on success; every failure is thrown, so the
	 * initial 1 never reaches the caller.
	 */
	public synchronized int putMQMessageLocal(
			MQQueueManager pobjQMgr, String pstrQueue, MQMessage pobjMsg,
			int expireAfter) throws Exception {
		int returnCode=1;
		MQQueue queue = null;
		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug(new StringBuilder("trying to access queue--: ").append(pstrQueue).toString());
			queue = pobjQMgr.accessQueue(
					pstrQueue, openOptions, null, // default q manager
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(pstrQueue).append(" successfully").toString());
			pobjMsg.persistence = CMQC.MQPER_PERSISTENT;
			pobjMsg.format = CMQC.MQFMT_STRING;
			
			pobjMsg.expiry = expireAfter;
			// No reports are requested, so the message needs no reply-to queue.
			pobjMsg.report = CMQC.MQRO_NONE ;
			
			MQPutMessageOptions pmo = new MQPutMessageOptions(); 
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
				
			// put the message on the queue
			queue.put(pobjMsg, pmo); 
			log.debug(new StringBuilder("put message in queue: ").append(pstrQueue).append("successfully").toString());
			// close the target queue (destination queue)
			queue.close();
			log.debug(new StringBuilder("close queue: ").append(pstrQueue).append("successfully").toString());
			// commit
			pobjQMgr.commit();
			returnCode = 0;
			
			return returnCode;
		} catch (MQException ex) {
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal(new StringBuilder("queue manager ").append(pobjQMgr.name).append(" is stopped: ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.fatal(new StringBuilder("connection to queue manager ").append(pobjQMgr.name).append(" is broken: ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_Q_FULL) {
				log.error(new StringBuilder("Queue Full Exception: ").append(ex.reasonCode).toString());
				throw new QueueFullException("Queue is full.");
			} else {
				// handle general MQ error
				log.error(new StringBuilder("An MQSeries error occurred on put message: Completion code ").append(ex.completionCode).append(" Reason code ").append(ex.reasonCode).toString(), ex);
				throw ex;
			}
		} catch (Exception ex) {
			log.error(new StringBuilder("An MQSeries error occurred on put message ").append(ex.getMessage()).toString());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}
	
	/**
	 * Puts the given message with the given expiry and an expiration report
	 * under syncpoint, then commits.
	 */
	public synchronized MQMessage putStringMessageWithExpiry(MQQueueManager pobjQMgr,
			String pstrQueue, String replyToQManager, MQMessage mqMessage, int expireAfter,
			String reportReplyToQueueName, String reportReplyToQueueManagerName)
			throws QueueFullException, MQException, IOException {
		MQQueue queue = null;
		try {
			// set the options to put to the queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug(new StringBuilder("trying to access queue: ").append(pstrQueue).toString());
			queue = pobjQMgr.accessQueue(
					pstrQueue, openOptions, replyToQManager,
					null, // no dynamic q name
					null); // no alternate user id
			log.debug(new StringBuilder("access queue: ").append(pstrQueue).append(" successfully").toString());
			mqMessage.persistence = CMQC.MQPER_PERSISTENT;
			mqMessage.format = CMQC.MQFMT_STRING;
			// Tenths of a second, as in the other put methods.
			mqMessage.expiry = expireAfter;			
			// An expiration report is requested, so mqMessage must already carry a reply-to queue
			// for the put to succeed.
			mqMessage.report = CMQC.MQRO_EXPIRATION;

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;

			// put the message on the queue
			queue.put(mqMessage, pmo);
			log.debug(new StringBuilder("put the message in queue: ").append(pstrQueue).append(" successfully").toString());
			// close the target queue (destination queue)
			queue.close();
			log.debug(new StringBuilder("close queue: ").append(pstrQueue).append(" successfully").toString());
			// commit
			pobjQMgr.commit();
			return mqMessage;

		} catch (MQException ex) {
			if (ex.reasonCode == MQException.MQRC_Q_MGR_STOPPING) {
				// handle queue manager is stopping
				log.fatal(new StringBuilder("queue manager ").append(pobjQMgr.name).append(" is stopped; ").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
				log.fatal(new StringBuilder("connection to queue manager ").append(pobjQMgr.name).append(" is broken;").append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == MQException.MQRC_Q_FULL) {
				log.error(new StringBuilder("Queue Full Exception: ").append(ex.reasonCode).toString());
				throw new QueueFullException("Queue is full.");
			} else {
				// handle general MQ error
				log.error(new StringBuilder("An MQSeries  occurred on put message: Completion code ").append(ex.completionCode).append(" Reason code ").append(ex.reasonCode).toString());
				throw ex;
			}
		} finally {
			if (queue != null) {
				queue.close();
			}
		}
	}	
	
}
