/*
 * Moves string messages between the application and IBM MQ queues over a queue manager connection
 * the caller supplies, with one get or one put per call. Syncpoint gets and puts on one connection
 * share that connection's unit of work, so a commit made by a put also settles any syncpoint get
 * still pending there. getStringMessage and getMQMessage depend on this when they move a message
 * that was backed out too often: they call putStringMessage, whose commit ends both the put and
 * the get. getMQMessageLocalWithoutCommit leaves its get uncommitted and hands the connection back
 * inside the MQStringMessage, so the unit of work ends later on that connection. Failures are
 * logged by reason code and rethrown. Every put method except putMQMessageLocal and the
 * five-argument putStringMessageRemote turns MQRC_Q_FULL into QueueFullException.
 */
package com.norrifen.adapters.mqadapter;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.headers.CCSID;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;
import com.norrifen.adapters.mqadapter.exception.TerminationException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Wraps IBM MQ gets and puts. Each method opens its queue, does one get or put, and closes the
 * queue again, but for the MINSAT methods, which use a queue that the caller's pool keeps open.
 * The caller owns the queue manager connection. Most methods are synchronized on the
 * adapter instance, so calls through one instance run one at a time. The correlation id gets,
 * putMQMessageLocal and putMinsatMQMessageLocal are not synchronized.
 */
public class MQAdapter {

	private static final Logger log = Logger.getLogger(MQAdapter.class);
	
	/**
	 * Shared by every instance and only ever read, by the inquire in
	 * getMQMessageLocalWithoutCommit. It holds one integer selector and one character selector, so
	 * that inquire needs a one-element int array and a character buffer as long as one queue name.
	 */
	private static final int[] selectors = new int[] { 
		CMQC.MQIA_BACKOUT_THRESHOLD, 
		CMQC.MQCA_BACKOUT_REQ_Q_NAME 
	};
	
	/**
	 * 48 bytes is the length of an MQ queue name, the only character attribute requested. Each
	 * instance has its own buffer, which its synchronized getMQMessageLocalWithoutCommit fills.
	 */
	private final byte[] charAttrs = new byte[CMQC.MQ_Q_NAME_LENGTH];
	
	/**
	 * Reads the backout threshold and the backout requeue queue name of a queue.
	 * 
	 * @return array holding the threshold at index 0 and the requeue queue name at index 1
	 */
	public synchronized String[] getThreshold(MQQueueManager pobjQMgr,
			String qName) throws MQException {
		// On MQException the error is logged and rethrown.
		String[] arr = new String[2];
		// Declared before the try so the finally block can still close a queue that was opened
		// before a later call failed.
		MQQueue myQueue = null;
		try {
			// A local array with the same contents as the static selectors field, which it shadows
			// inside this method.
			int[] selectors = new int[] { CMQC.MQIA_BACKOUT_THRESHOLD,
					CMQC.MQCA_BACKOUT_REQ_Q_NAME };
			// One slot, because exactly one integer selector is requested. The char buffer beside
			// it has room for the single queue-name selector.
			int[] intAttrs = new int[1];
			byte[] charAttrs = new byte[CMQC.MQ_Q_NAME_LENGTH];
			// MQOO_INQUIRE is the option that permits the inquire call below.
			// MQOO_FAIL_IF_QUIESCING makes the open fail instead of going ahead while the queue
			// manager is quiescing.
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF + CMQC.MQOO_INQUIRE
					+ CMQC.MQOO_SAVE_ALL_CONTEXT + CMQC.MQOO_FAIL_IF_QUIESCING;
			myQueue = pobjQMgr.accessQueue(qName, openOptions, null,
					null, null);
			// The integer and character results are filled separately, each in selector order. The
			// threshold goes to intAttrs[0] and the requeue queue name to charAttrs.
			myQueue.inquire(selectors, intAttrs, charAttrs);
			int boThresh = intAttrs[0];
			// Decoded with the platform default charset and not trimmed, so the string keeps every
			// byte of the buffer, including any padding after a shorter name.
			String backoutQName = new String(charAttrs);

			// The threshold is returned as text, and callers parse it back, as getStringMessage
			// does with Integer.parseInt. An inquired threshold of 3 becomes "3" here and 3 again
			// in the caller.
			arr[0] = String.valueOf(boThresh);
			arr[1] = backoutQName;

			myQueue.close();

		} catch (MQException ex) {
			log.error("An MQSeries error occurred on get threshold: Completion code "
					+ ex.completionCode + " Reason code " + ex.reasonCode);
			// Rethrown unchanged, so the caller still sees the original completion and reason
			// codes.
			throw ex;
		} finally {
			if (myQueue != null) {
				myQueue.close();
			}
		}
		return arr;
	}
	
	/** 
	 * Gets a message under syncpoint and returns its content as a string.
	 * A message whose backout count reached the backout threshold is moved to the backout queue.
	 */
	public synchronized String getStringMessage(
	        MQQueueManager pobjQMgr, String qName) throws MQException, IOException,
	        BackoutQueueFullException, BackoutThresholdException {
	    String objbillDataXML = null;
	    MQMessage objBillDataMessage = null;
	    MQQueue queue = null;
	    
	    try {
	        // Input only, with no inquire. The backout settings are read by getThreshold, which
	        // opens the queue a second time only when they are needed.
	        int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;
	        if (!pobjQMgr.isConnected()) {
	            // A connection that is gone is reported as broken, before any queue is opened.
	            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_CONNECTION_BROKEN, pobjQMgr);
	        }
	        // access the queue
	        log.debug("trying to access queue: " + qName);
	        // Opened only after the connection check above, so a lost connection never reaches
	        // accessQueue.
	        queue = pobjQMgr.accessQueue(qName, openOptions, null, null, null);
	        log.debug("access queue: " + qName + " successfully.");
	        
	        objBillDataMessage = new MQMessage();
	        MQGetMessageOptions gmo = new MQGetMessageOptions();
	        // The get is under syncpoint, so the message leaves the queue only at the commit
	        // below. If reading the body throws IOException, the get is backed out.
	        gmo.options = CMQC.MQGMO_SYNCPOINT + CMQC.MQGMO_FAIL_IF_QUIESCING;
	        // No MQGMO_WAIT is set, so an empty queue fails at once with MQRC_NO_MSG_AVAILABLE.
	        // That code takes the last branch of the MQException handler below and is rethrown.
	        queue.get(objBillDataMessage, gmo);
	        log.debug("Got a message from queue: " + qName + " successfully.");
	        
	        // Poison message handling, for a message that was backed out before
	        if (objBillDataMessage.backoutCount > 0) {
	            // This runs only for a message that was backed out at least once, so a first
	            // delivery costs no extra queue open. getThreshold is synchronized on this same
	            // instance, whose lock the thread already holds, so the nested call does not
	            // block.
	            String[] strThresholdRequeueName = getThreshold(pobjQMgr, qName);
	            // The inquired threshold is parsed back to a number. The requeue name is used
	            // exactly as getThreshold decoded it from the raw buffer.
	            int intThreshold = Integer.parseInt(strThresholdRequeueName[0]);
	            String strRequeueName = strThresholdRequeueName[1];
	            
	            // The backout count grows each time the message is rolled back onto the queue.
	            // With a threshold of 3, a count of 3 or more moves the message and a count of 2
	            // reads it once more. A threshold of 0 moves every message that was backed out.
	            if (intThreshold <= objBillDataMessage.backoutCount) {
	                // putStringMessage commits on pobjQMgr, and that commit also ends the
	                // syncpoint get above. The copy then appears on the backout queue and the
	                // original leaves this queue in the same unit of work. Only the body text and
	                // the correlation id carry over. The null queue manager argument sends the
	                // copy to a queue on the connected queue manager.
	                try {
	                    putStringMessage(pobjQMgr, strRequeueName, null,
	                            retrieveMQMessageString(objBillDataMessage),
	                            objBillDataMessage.correlationId);
	                } catch (QueueFullException qfe) {
	                    // A full backout queue surfaces as BackoutQueueFullException. No commit or
	                    // backout is issued on this path, so the syncpoint get stays pending on
	                    // the connection.
	                    throw new BackoutQueueFullException(
	                            "error put message in backout queue , backout queue name: ",strRequeueName);
	                }
	                pobjQMgr.commit();
	                queue.close();
	                // Thrown after the move, so the caller gets no body for a message that now
	                // sits on the backout queue.
	                throw new BackoutThresholdException("Threshold reached");
	            }
	        }
	        // Reads from the start of the body, and the length is the whole message, so the string
	        // covers every byte of the message data.
	        objbillDataXML = objBillDataMessage
	                .readStringOfByteLength(objBillDataMessage.getMessageLength());
	        
	        // Closing the queue leaves the syncpoint get pending. It becomes final only at the
	        // commit below.
	        queue.close();
	        log.debug("close queue: " + qName + " successfully.");
	        
	        // Ends the unit of work on pobjQMgr. That includes this get and any other syncpoint
	        // work left pending on the same connection.
	        pobjQMgr.commit();
	        
	    } catch (MQException ex) {
	    	// Stopping and broken connections are rethrown unchanged, as are other reason codes.
	    	if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
	            log.fatal("queue manager " + pobjQMgr.name + " is stopped: ", ex);
	            throw ex;
	            
	    	} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
	            log.fatal("connection to queue manager " + pobjQMgr.name
	                    + " is broken.");
	            throw ex;
	        } else {
	            // else throw the MQEXception
	            log.debug("An MQSeries error occurred on get message: Completion code "
	                    + ex.completionCode
	                    + " Reason code "
	                    + ex.reasonCode
	                    + ", q: " + qName);
	            throw ex;
	        }
	    } catch (IOException ex) {
	        // An IOException arrives here from reading the body. It also arrives when
	        // putStringMessage or retrieveMQMessageString fails while a backed-out message is
	        // being moved.
	        log.error("An IO Exception error occurred while writing to the message buffer");
	        // The message goes back to the queue with its backout count raised.
	        pobjQMgr.backout();
	        // After the backout, a message whose count was 1 returns to the queue with a count of
	        // 2. With a threshold of 3, the next read still returns it, and the one after that
	        // moves it.
	        throw ex;
	    } finally {
	        // Runs on every path, including the thrown BackoutQueueFullException and
	        // BackoutThresholdException.
	        if (queue != null) {
	            queue.close();
	            if (log.isDebugEnabled()) {
	                log.debug(new StringBuffer("Closed queue ").append(qName)
	                        .append(" successfully."));
	            }
	        }
	    }
	    return objbillDataXML;
	}

	/**
	 * Waits without limit for a message on the queue and returns it.
	 * A message whose backout count reached the backout threshold is moved to the backout queue.
	 */
	public synchronized MQMessage getMQMessage(MQQueueManager pobjQMgr,
			String qName) throws MQException, IOException,
			BackoutQueueFullException, BackoutThresholdException {
		MQMessage objBillDataMessage = null;
		MQQueue queue = null;
		try {
			// Input only. The backout settings come from the separate open inside getThreshold.
			final int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;
			// access the queue
			log.debug("trying to access queue: " + qName);
			queue = pobjQMgr.accessQueue(qName, openOptions, null, null, null);
			log.debug("access queue: " + qName + " successfully.");

			objBillDataMessage = new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Blocks until a message arrives, with no time limit, or the queue manager quiesces.
			gmo.options = CMQC.MQGMO_WAIT + CMQC.MQGMO_FAIL_IF_QUIESCING;
			// The thread holds this instance's lock while it waits, so every other synchronized
			// method on the same adapter waits too until a message arrives.
			gmo.waitInterval = CMQC.MQWI_UNLIMITED;
			// No syncpoint flag is given, so whether this get joins a unit of work follows the
			// queue manager's default.
			queue.get(objBillDataMessage, gmo);
			log.debug("Got a message from queue: " + qName + " successfully.");

			// Poison message handling, for a message that was backed out before
			if (objBillDataMessage.backoutCount > 0) {
				// Same nested, reentrant call as in getStringMessage. It is reached only when the
				// message was backed out at least once.
				String[] strThresholdRequeueName = getThreshold(pobjQMgr, qName);
			    int intThreshold = Integer.parseInt(strThresholdRequeueName[0]);
			    String strRequeueName = strThresholdRequeueName[1];

			    // Same rule as in getStringMessage. With a threshold of 5, a backout count of 5 or
			    // more moves the body to the backout queue and ends in BackoutThresholdException.
			    // A lower count returns the message.
			    log.info("backoutCount: "+objBillDataMessage.backoutCount);
			    if (intThreshold <= objBillDataMessage.backoutCount) {
			        try {
			            // Reading the body here moves the message's read position to its end. That
			            // is harmless, because this path always ends in an exception and the
			            // message is never returned.
			            putStringMessage(pobjQMgr,
			                    strRequeueName,
			                    null,
			                    retrieveMQMessageString(objBillDataMessage),
			                    objBillDataMessage.correlationId);
			        } catch (QueueFullException qfe) {
			        	// Logged as fatal before the exception is thrown. No commit or backout is
			        	// issued on this path.
			        	log.fatal("backout queue is full, backout queue name: " + strRequeueName);
			            throw new BackoutQueueFullException(
			                    "backout queue is full, backout queue name: " , strRequeueName);
			        }
			        // Follows the commit already made inside putStringMessage, and happens before
			        // the queue is closed and the threshold exception is thrown.
			        pobjQMgr.commit();
			        queue.close();
			        throw new BackoutThresholdException("Threshold reached");
			    }
			}
			queue.close();
			log.debug("close queue: " + qName + " successfully.");
			
			// Commits every syncpoint operation still pending on pobjQMgr, not only work from this
			// method.
			pobjQMgr.commit();
			// No read has been done on this path, so the read position is still at the start and
			// the caller can read the whole body, for example with retrieveMQMessageString.
			return objBillDataMessage;
		} catch (MQException ex) {
			// Each branch logs and rethrows the original exception. Nothing is backed out here.
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.error("connection to queue manager " + pobjQMgr.name
						+ " is broken: " + ex.reasonCode);
				throw ex;
			} else {
			    // else throw the MQEXception
			    log.error("An MQSeries error occurred on get mq message: Completion code "
			            + ex.completionCode
			            + " Reason code "
			            + ex.reasonCode
			            + ", q: " + qName);
			    throw ex;
			}
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ").append(qName)
							.append(" successfully."));
				}
			}
		}
		
	}

	/**
	 * Gets a message under syncpoint without committing and wraps it together
	 * with the queue's backout settings. A quit feedback message is committed
	 * and ends processing with a TerminationException.
	 */
	public synchronized MQStringMessage getMQMessageLocalWithoutCommit(MQQueueManager connection, String qName)
		throws MQException, TerminationException {

        MQMessage inMessage = null;
        MQQueue queue = null;
        try {
            // MQOO_INQUIRE lets the backout settings be read through the same handle that takes
            // the message.
            final int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF
            						+ CMQC.MQOO_INQUIRE;

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("Trying to access queue: ")
                        .append(qName));
            }
            // access queue and get message
            queue = connection.accessQueue(qName, openOptions, null, null, null);

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("Accessed queue: ").append(
                        qName).append(" successfully."));
            }
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // The flags are joined with | here and with + in other methods. Each flag is a
            // separate bit, so both give the same value.
            gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_SYNCPOINT | CMQC.MQGMO_FAIL_IF_QUIESCING;
            // MQMO_NONE takes the first available message, whatever its message or correlation id.
            gmo.matchOptions = CMQC.MQMO_NONE;
            gmo.waitInterval = CMQC.MQWI_UNLIMITED;
            
            int intAttrs[] = new int[1];
            // Runs before the unlimited wait. The threshold and requeue name are therefore the
            // values at open time, which may be long before a message arrives. The name lands in
            // the instance buffer charAttrs, and the synchronized method keeps two threads on one
            // adapter from filling it at once.
            queue.inquire( selectors, intAttrs, charAttrs );
            int boThresh = intAttrs[0];
            
            inMessage = new MQMessage();
            // Under syncpoint. The message leaves the queue only when the connection commits, and
            // a backout returns it.
            queue.get(inMessage, gmo);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer(
                        "Got a message from queue: ").append(qName)
                        .append(" successfully."));
            }
            
            // A quit message is committed so it does not stay on the queue. The
            // TerminationException is not caught by the MQException handler below, so it reaches
            // the caller once the finally block has closed the queue.
            if ( inMessage.feedback == CMQC.MQFB_QUIT ) {
                connection.commit();
                throw new TerminationException();
            }
            MQStringMessage mqMsg = new MQStringMessage();
            // new String copies the buffer while this thread still holds the lock. Later calls
            // that refill charAttrs therefore do not change the name stored in the wrapper.
            String backoutQName = new String(charAttrs);
            mqMsg.setMQMessage( inMessage );
            mqMsg.setBackoutQueue( backoutQName );
            mqMsg.setBackoutThreShold( boThresh );
            // The get is still uncommitted, and only a commit or backout on this connection
            // decides whether the message leaves the queue. The wrapper carries that connection
            // along with the message.
            mqMsg.setConn( connection );
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer(
                		"Built an MQ message object with this information:\n").append( mqMsg ));
            }
            
            // Returned without a commit. The finally block then closes the queue, and closing does
            // not end the pending get.
            return mqMsg;

        } catch (MQException mqe) {
            // Each branch only logs. They all fall through to the single rethrow after the if
            // chain.
            if (mqe.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
                log.fatal(
                		new StringBuilder("Queue manager ")
                			.append(connection.name)
							.append(" is stopped: ")
							.append(mqe.reasonCode).toString(), mqe);
            }
            else if (mqe.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
                log.error(
                		new StringBuilder("Connection to queue manager ")
						.append(connection.name)
						.append(" is broken: ")
						.append(mqe.reasonCode).toString(), mqe);
	        } else {
	        	log.error(
	        			new StringBuilder("MQException with reason code ")
                			.append(mqe.reasonCode)
                			.append(", q: ")
							.append(qName)
							.append(" occurred").toString(), mqe);
	        }
            // Rethrown after logging. Nothing is backed out here, so a get already made stays
            // pending on the connection.
            throw mqe;
        } finally {
            if ( queue != null) {
                queue.close();
            }
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
            }
        }
	}		
	

	/**
	 * Waits without limit for a message on the queue and wraps it in an MQStringMessage.
	 */
	public synchronized MQStringMessage getMQMessageLocal(MQQueueManager connection, String qName)
		throws MQException {

		MQMessage inMessage = null;
		MQQueue queue = null;
		try {
			// Input only, with no inquire, because this method reads no backout settings.
			final int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Trying to access queue: ")
						.append(qName));
			}
			// access queue and get message
			queue = connection.accessQueue(qName, openOptions, null, null, null);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Accessed queue: ").append(qName).append(" successfully."));
			}
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Outside syncpoint: the message is removed at the get itself, so no commit follows,
			// and a failure after this point cannot return it to the queue.
			gmo.options = CMQC.MQGMO_WAIT + CMQC.MQGMO_NO_SYNCPOINT + CMQC.MQGMO_FAIL_IF_QUIESCING;
			gmo.matchOptions = CMQC.MQMO_NONE;
			gmo.waitInterval = CMQC.MQWI_UNLIMITED;
			inMessage = new MQMessage();
			queue.get(inMessage, gmo);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						"Got a message from queue: ").append(qName)
						.append(" successfully."));
			}
			
			MQStringMessage mqMsg = new MQStringMessage();
			// The wrapper gets only the message and the connection. Its backout queue and
			// threshold are not set here, unlike in getMQMessageLocalWithoutCommit.
			mqMsg.setMQMessage( inMessage );
			mqMsg.setConn( connection );
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer(
                		"Built an MQ message object with this information:\n").append( mqMsg ));
            }
			return( mqMsg );

		} catch (MQException mqe) {
			// Same logging by reason code as getMQMessageLocalWithoutCommit, followed by a single
			// rethrow.
			if (mqe.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("Queue manager ")
							.append(connection.name)
							.append(" is stopped: ")
							.append(mqe.reasonCode).toString(), mqe);
			}
			else if (mqe.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.error(
						new StringBuilder("Connection to queue manager ")
						.append(connection.name)
						.append(" is broken: ")
						.append(mqe.reasonCode).toString(), mqe);
			} else {
            	log.error(
            			new StringBuilder("MQException with reason code ")
	            			.append(mqe.reasonCode)
	            			.append(", q: ")
				.append(qName)
				.append(" occurred").toString(), mqe);
			}
			throw mqe;
		} finally {
			if (queue != null) {
				queue.close();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
			}
		}
	}

	/**
	 * Reads the whole message body as a string.
	 */
	public synchronized String retrieveMQMessageString(MQMessage pobjMQMessage)
			throws IOException {
		String objbillDataXML = null;

		try {
			// Reads from the current read position as many bytes as the whole message holds. A
			// fresh 120-byte message therefore yields all 120 bytes. If part of the body was read
			// already, too few bytes remain and the read fails with an IOException. The text is
			// converted using the message's characterSet.
			objbillDataXML = pobjMQMessage.readStringOfByteLength(pobjMQMessage
					.getMessageLength());

		} catch (IOException ex) {
			log.error("An IO Exception error occurred while writing to the message buffer: "
							+ ex.getMessage());
			// Rethrown, so callers such as getStringMessage can back out or pass it on.
			throw ex;
		}
		return objbillDataXML;
	}

	/**
	 * Puts a UTF-8 string message on a local queue, optionally with reply-to
	 * information, and returns it wrapped in an MQStringMessage.
	 */
	public MQStringMessage putMQMessageLocal(MQQueueManager connection, String qName,
			String msg, String replyQName, String replyQMgrName)
		throws MQException, IOException {

		MQQueue queue = null;
		try {
			// Output only, on the connected queue manager, since no queue manager name is passed.
			final int openOptions = CMQC.MQOO_OUTPUT;
			// access the queue
			log.debug(new StringBuffer(
					"Trying to access queue ").append(qName));
			queue = connection.accessQueue(qName, openOptions, null, null,
					null);
			log.debug(new StringBuffer(
					"Accessed queue ").append(qName).append(" successfully"));

			MQMessage outMessage = new MQMessage();

			// Set before writeString, which encodes the text using characterSet. Setting it after
			// the write would leave the body already encoded with the default.
			outMessage.characterSet = 1208;
			outMessage.format = CMQC.MQFMT_STRING;
			// A null argument leaves the new message's default reply-to fields unchanged.
			if ( replyQName != null ) outMessage.replyToQueueName = replyQName;
			if ( replyQMgrName != null ) outMessage.replyToQueueManagerName = replyQMgrName;

			outMessage.writeString(msg);
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// Outside syncpoint, so the message is visible to readers at once without a commit and
			// stays apart from any unit of work open on the connection.
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING | CMQC.MQPMO_NO_SYNCPOINT;
			queue.put(outMessage, pmo);

			log.debug(new StringBuffer(
					"Message put in queue ").append(qName).append(
					" successfully"));
			// The wrapper records the request queue name and the original text. The reply-to
			// settings live only in the wrapped MQMessage.
			MQStringMessage mqStrMsg = new MQStringMessage();
			mqStrMsg.setMQMessage(outMessage);
			mqStrMsg.setMesseageContent(msg);
			mqStrMsg.setRequestQueueName(qName);
			
			return mqStrMsg;
		} catch (MQException mqe) {
			// Every case logs and breaks, so every reason code, MQRC_Q_FULL included, leaves as
			// the original MQException and no QueueFullException is raised.
			switch (mqe.reasonCode) {
			case CMQC.MQRC_CONNECTION_BROKEN:
				log.fatal(
						new StringBuilder("Connection to queue manager ")
							.append(connection.name)
							.append(" is broken with reason code ")
							.append(mqe.reasonCode)
							.append(", q: ").append(qName).toString(), mqe);
				break;
			case CMQC.MQRC_Q_FULL :
				log.error(
						new StringBuilder("Queue is full as reason code ")
							.append(mqe.reasonCode)
							.append(", q: ").append(qName).toString(), mqe);
				break;
			case CMQC.MQRC_Q_MGR_STOPPING:
				log.fatal(
						new StringBuilder("Queue manager ")
							.append(connection.name)
							.append(" is stopped with reason code ")
							.append(mqe.reasonCode).toString(), mqe);
				break;
			default:
				log.error(
						new StringBuilder("An MQSeries error occurred on put message with completion code: ")
							.append(mqe.completionCode)
							.append(", and reason code: ")
							.append(mqe.reasonCode).toString(), mqe);
			}
			throw mqe;
		} catch (IOException ioe) {
			log.error("An error occurred while writing to the message buffer",
					ioe);
			// An IOException here comes from writeString and is rethrown after logging.
			throw ioe;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ")
							.append(qName).append(" successfully."));
				}
			}			
		}
		
	}

	/**
	 * Puts a message on an already opened queue, which stays open for the caller's pool.
	 */
	public void putMinsatMQMessageLocal(MQQueue queue, MQMessage pobjMsg)
			throws Exception {
		
		// No commit is issued here.
		try {
					
			// Overwrites the format and report fields of the message the caller passed. Its
			// characterSet and body stay as the caller set them.
			pobjMsg.format = CMQC.MQFMT_STRING; 
			pobjMsg.report = CMQC.MQRO_NONE;
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// Only MQPMO_FAIL_IF_QUIESCING is set, with neither syncpoint flag, so whether the put
			// joins a unit of work follows the queue manager's default.
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING;
			// The queue handle is used as given and is never opened or closed in this method.
			queue.put(pobjMsg, pmo);
			log.debug("put message in queue: " + queue.name + " successfully");
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue " + queue.name + " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal("connection to queue " + queue.name + " is broken: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + queue.name);
				// Thrown from inside a catch block, so the sibling catch (Exception) below does
				// not see it. It leaves the method directly.
				throw new QueueFullException("Queue is full.");
				
			} else {
				log.error("An MQSeries error occurred on put message: Completion code "
								+ ex.completionCode + " Reason code "
								+ ex.reasonCode + ", q: " + queue.name, ex);
				throw ex;
			}
		} catch (Exception ex) {
			// Catches any other exception from the try, such as a runtime exception, then logs it
			// and rethrows it unchanged.
			log.error("An MQSeries error occurred on put message "+ex.getMessage());
			throw ex;
			
		}
	}
	
	/**
	 * Puts a message with the given expiry under syncpoint and commits.
	 * 
	 * @return 0 on success
	 */
	public synchronized int putMQMessageLocalWithExpiry(MQQueueManager pobjQMgr,
			String qName, MQMessage pobjMsg, int expireAfter) throws Exception {
		// Becomes 0 only after the commit. Every failure path throws instead, so a caller never
		// receives 1.
		int returnCode = 1;
		MQQueue queue = null;
		try {
			final int openOptions = CMQC.MQOO_OUTPUT;
			log.debug("trying to access queue--: " + qName);
			queue = pobjQMgr.accessQueue(qName, openOptions, null, null, null);
			log.debug("access queue: " + qName + " successfully");

			// Changes only the declared CCSID on the caller's message. Bytes the caller already
			// wrote are not converted again.
			pobjMsg.characterSet = 1208; 

			pobjMsg.format = CMQC.MQFMT_STRING; 
			// MQ expiry is counted in tenths of a second, so an expireAfter of 600 lets the
			// message live about 60 seconds.
			pobjMsg.expiry = expireAfter;
			pobjMsg.report = CMQC.MQRO_NONE;
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			// Under syncpoint, so the message stays invisible to readers until the commit below.
			queue.put(pobjMsg, pmo);
			log.debug("put message in queue: " + qName + " successfully");

			queue.close();
			log.debug("close queue: " + qName + " successfully");

			// Makes the put visible. It also commits any other syncpoint work pending on pobjQMgr.
			pobjQMgr.commit();
			
			returnCode = 0;
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal("connection to queue manager "
						+ pobjQMgr.name + " is broken: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + qName);
				// Thrown from the catch block, so the later catch (Exception) does not wrap or log
				// it a second time.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error("An MQSeries error occurred on put message: Completion code "
						+ ex.completionCode
						+ " Reason code "
						+ ex.reasonCode
						+ ", q: "
						+ qName, ex);
				throw ex;
			}
		} catch (Exception ex) {
			log.error("An MQSeries error occurred on put message "+ex.getMessage());
			// Logs and rethrows any other exception, such as a runtime one, unchanged.
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ")
							.append(qName).append(" successfully."));
				}
			}			
		}
		return returnCode;
	}	
	

	/**
	 * Puts a message with default put options, addressing the queue on the
	 * message's reply-to queue manager, and commits.
	 */
	public synchronized MQMessage putMQMessage(MQQueueManager pobjQMgr,
			String qName, MQMessage pobjMsg) throws Exception {
		MQQueue queue = null;
		try {
			final int openOptions = CMQC.MQOO_OUTPUT;
			log.debug("trying to access queue: " + qName);

			// The message's own reply-to queue manager name chooses the queue manager that owns
			// qName. A null value keeps the connected queue manager.
			final String strReplyQMgrName = pobjMsg.replyToQueueManagerName;
			log.debug("reply queue manager name: " + strReplyQMgrName);
			log.debug("reply queue name: " + pobjMsg.replyToQueueName);

			queue = pobjQMgr.accessQueue(qName, openOptions, strReplyQMgrName,
					null, null);
			log.debug("access queue: " + qName + " successfully");

			pobjMsg.format = CMQC.MQFMT_STRING;
			// Default options, with no syncpoint flag set. Whether the put joins the unit of work
			// that the commit below ends follows the queue manager's default.
			final MQPutMessageOptions pmo = new MQPutMessageOptions();
			queue.put(pobjMsg, pmo);
			log.debug("put message in queue: " + qName + " successfully");

			queue.close();
			log.debug("close queue: " + qName + " successfully");
			
			pobjQMgr.commit();
			// Returns the same object the caller passed in, with its format now set to
			// MQFMT_STRING.
			return pobjMsg;
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal("connection to queue manager "
						+ pobjQMgr.name + " is broken: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + qName);
				// A full queue becomes QueueFullException, which passes the catch (Exception)
				// block below untouched.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error("An MQSeries error occurred on put message: Completion code "
								+ ex.completionCode + " Reason code "
								+ ex.reasonCode + ", q: " + qName, ex);
				throw ex;
			}
		} catch (Exception ex) {
			log.error("An MQSeries  occurred on put message"+ex.getMessage());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
				}
			}			
		}		
	}

	/**
	 * Puts a string message with the given correlation id under syncpoint and commits.
	 */
	public synchronized MQMessage putStringMessage(MQQueueManager pobjQMgr,
			String qName, String replyToQManager, String pstrConfirmMsg,
			byte[] bytMsgId) throws QueueFullException, MQException,
			IOException {
		MQQueue queue = null;
		try {
			// Opened with input, output, inquire, set and save-all-context options, although only
			// the put below uses the handle.
			final int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF +
								CMQC.MQOO_OUTPUT + CMQC.MQOO_INQUIRE +
								CMQC.MQOO_SET + CMQC.MQOO_SAVE_ALL_CONTEXT;

			// access the queue
			log.debug("trying to access queue: " + qName);
			// replyToQManager names the queue manager that owns qName. getStringMessage and
			// getMQMessage pass null, which keeps the connected queue manager.
			queue = pobjQMgr.accessQueue(qName, openOptions, replyToQManager, null,
							null);
			log.debug("access queue: " + qName + " successfully");

			final MQMessage objBillConfirmMessage = new MQMessage();

			objBillConfirmMessage.format = CMQC.MQFMT_STRING;
			// No characterSet is set on this new message, so writeString encodes with the
			// MQMessage default.
			objBillConfirmMessage.writeString(pstrConfirmMsg);
			// In the backout path this is the original message's correlation id, so the copy still
			// carries it.
			objBillConfirmMessage.correlationId = bytMsgId;

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(objBillConfirmMessage, pmo);
			log.debug("put the message in queue: " + qName + " successfully");

			queue.close();
			log.debug("close queue: " + qName + " successfully");
			
			// Ends every syncpoint operation pending on pobjQMgr, including a syncpoint get made
			// by getStringMessage before it called here.
			pobjQMgr.commit();
			
			return objBillConfirmMessage;
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped; " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log	.fatal("connection to queue manager " + pobjQMgr.name
								+ " is broken;" + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + qName);
				// Becomes QueueFullException, which getStringMessage and getMQMessage turn into
				// BackoutQueueFullException.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error("An MQSeries  occurred on put message: Completion code "
								+ ex.completionCode + " Reason code "
								+ ex.reasonCode + ", q: " + qName);
				throw ex;
			}
		} catch (IOException ex) {
			log.error("An  occurred while writing to the message buffer: "
							+ ex.getMessage());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
				}
			}			
		}
		
	}	

	
	
	

	/**
	 * Puts a message with the given correlation id under syncpoint and commits.
	 * 
	 * @return 0 on success
	 */
	public synchronized int putMQMessageLocalWithCorrel(
			MQQueueManager pobjQMgr, String qName,
			MQMessage pobjMsg, byte[] bytMsgId) throws Exception {
		
		// As in putMQMessageLocalWithExpiry, the value is set to 0 only after the commit, and
		// every failure throws.
		int returnCode = 1;
		MQQueue queue = null;
		
		try {
			final int openOptions = CMQC.MQOO_OUTPUT;
			log.debug("trying to access queue--: " + qName);
			queue = pobjQMgr.accessQueue(qName, openOptions, null, null, null);
			log.debug("access queue: " + qName + " successfully");

			pobjMsg.format = CMQC.MQFMT_STRING;
			pobjMsg.report = CMQC.MQRO_NONE;
			// Overwrites the correlation id on the caller's message, so the same object passed
			// again carries the new id.
			pobjMsg.correlationId = bytMsgId;

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// Under syncpoint, so nothing is visible until the commit that follows the close.
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(pobjMsg, pmo);
			log.debug("put message in queue: " + qName + "successfully");

			queue.close();
			log.debug("close queue: " + qName + "successfully");
			
			// Commits every syncpoint operation pending on pobjQMgr, not only this put.
			pobjQMgr.commit();
			returnCode = 0;
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal("connection to queue manager "
						+ pobjQMgr.name + " is broken: " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + qName);
				// Thrown from the catch block, so it is not caught again by the catch (Exception)
				// below.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error("An MQSeries error occurred on put message: Completion code "
						+ ex.completionCode + " Reason code "
						+ ex.reasonCode + ", q: " + qName, ex);
				throw ex;
			}
		} catch (Exception ex) {
			log.error("An MQSeries error occurred on put message "+ex.getMessage());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ")
							.append(qName).append(" successfully."));
				}
			}			
		}
			
		return returnCode;
	}	

	
	
	/**
	 * Puts a string message with expiry and correlation id on a queue of the
	 * given queue manager under syncpoint and commits.
	 */
	public synchronized MQMessage putStringMessageRemoteWithExpiry(
			MQQueueManager pobjQMgr, String qName, String pstrConfirmMsg,
			byte[] bytMsgId, String replyQM, int expireAfter) throws QueueFullException,
			MQException, IOException {
		MQQueue queue = null;
		try {
			final int openOptions = CMQC.MQOO_OUTPUT;
			// access the queue
			log.debug("trying to access queue: " + qName);

			log.debug("reply queue manager name: " + replyQM);
			// replyQM is passed as the queue manager that owns qName, so the message goes to the
			// queue of that name on that queue manager.
			queue = pobjQMgr.accessQueue(qName, openOptions, replyQM, null, null);
			log.debug("access queue: " + qName + " successfully");

			final MQMessage objBillConfirmMessage = new MQMessage();
			objBillConfirmMessage.format = CMQC.MQFMT_STRING;
			// In tenths of a second, so an expireAfter of 3000 keeps the message for about five
			// minutes.
			objBillConfirmMessage.expiry = expireAfter;
			// No characterSet is set, so the text is encoded with the MQMessage default.
			objBillConfirmMessage.writeString(pstrConfirmMsg);
			objBillConfirmMessage.correlationId = bytMsgId;
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(objBillConfirmMessage, pmo);
			log.debug("put the message in queue: " + qName + " successfully");

			queue.close();
			log.debug("close queue: " + qName + " successfully");
			// The put becomes visible only here, and any other syncpoint work on pobjQMgr is
			// committed with it.
			pobjQMgr.commit();
			return objBillConfirmMessage;

		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal("queue manager " + pobjQMgr.name
						+ " is stopped; " + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log
						.fatal("connection to queue manager " + pobjQMgr.name
								+ " is broken;" + ex.reasonCode);
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error("Queue Full Exception: " + ex.reasonCode + ", q: " + qName);
				throw new QueueFullException("Queue is full.");
			} else {
				log.error("An MQSeries  occurred on put message: Completion code "
								+ ex.completionCode + " Reason code "
								+ ex.reasonCode + ", q: " + qName);
				throw ex;
			}
		} catch (IOException ex) {
			log.error("An  occurred while writing to the message buffer: "
							+ ex.getMessage());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
				}
			}			
		}
			
	}	
	
	/**
	 * Puts a copy of a string message with the given message id and reply-to
	 * information on a queue of the given queue manager under syncpoint and commits.
	 */
	public synchronized MQMessage copyStringMessageRemote(
			MQQueueManager pobjQMgr, String requestQueue, String pstrConfirmMsg, byte[] bytMsgId
			, String requestQM, String replyQN, String replyQM) throws QueueFullException,
			MQException, IOException {
		MQQueue queue = null;
		
		try {
			// OPEN the request queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug("trying to access queue: " + requestQueue);
			
			log.debug("reply queue manager name: " + requestQM);
			// requestQM names the queue manager that owns requestQueue.
			queue = pobjQMgr.accessQueue(requestQueue, openOptions, requestQM, null, null);
			log.debug("access queue: " + requestQueue + " successfully");
			
			// PUT the request message
			MQMessage objBillConfirmMessage = new MQMessage();
			objBillConfirmMessage.format = CMQC.MQFMT_STRING;
			objBillConfirmMessage.writeString(pstrConfirmMsg);
			// No MQPMO_NEW_MSG_ID is set, so the put keeps the given message id instead of asking
			// for a new one.
			objBillConfirmMessage.messageId = bytMsgId;
			// The reply-to queue and queue manager tell the receiver where to send an answer to
			// this message.
			objBillConfirmMessage.replyToQueueName = replyQN;
			objBillConfirmMessage.replyToQueueManagerName = replyQM;			
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			
			queue.put(objBillConfirmMessage, pmo);
			log.debug("put the message in queue: " + requestQueue + " successfully");
			
			queue.close();
			log.debug("close queue: " + requestQueue + " successfully");
			
			// COMMIT the unit of work
			pobjQMgr.commit();
			
			return objBillConfirmMessage;
			
		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("queue manager ")
							.append(pobjQMgr.name)
							.append(" is stopped; ")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal(
						new StringBuilder("connection to queue manager ")
							.append(pobjQMgr.name)
							.append(" is broken;")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error(
						new StringBuilder("Queue Full Exception: ")
							.append(ex.reasonCode)
							.append(", q: ")
							.append(requestQueue).toString());
				// A full target queue becomes QueueFullException. Every other reason code is
				// rethrown as the original MQException.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error(
						new StringBuilder("An MQSeries  occurred on put message: Completion code ")
							.append(ex.completionCode)
							.append(" Reason code ")
							.append(ex.reasonCode)
							.append(", q: ")
							.append(requestQueue).toString());
				throw ex;
			}
		} catch (IOException ex) {
			log.error(
					new StringBuilder("An  occurred while writing to the message buffer: ")
						.append(ex.getMessage()).toString());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ")
							.append(requestQueue).append(" successfully."));
				}				
			}
		}		
	}	


	/**
	 * Puts a UTF-8 string message with the given correlation id on a queue of
	 * the given queue manager outside syncpoint.
	 */
	public synchronized void putStringMessageRemote(
			MQQueueManager connection, String qName, String message, byte[] correlationId, String qMName
			) throws MQException, IOException {
		MQQueue queue = null;
		
		try {
			// OPEN the request queue
			int openOptions = CMQC.MQOO_OUTPUT;
			log.debug(new StringBuffer("Trying to access queue ")
					.append(qName)
					.append(", on queue manager ")
					.append(qMName));
			// qMName names the queue manager that owns qName.
			queue = connection.accessQueue(qName, openOptions, qMName, null, null);
			log.debug(new StringBuffer("Accessed queue ").append(qName).append(" successfully"));
			
			// PUT the request message
			MQMessage outMessage = new MQMessage();
			outMessage.format = CMQC.MQFMT_STRING;
			// Set before writeString, which encodes the text using characterSet.
			outMessage.characterSet = 1208;
			outMessage.writeString(message);
			outMessage.correlationId = correlationId;			

			MQPutMessageOptions pmo = new MQPutMessageOptions();
			// Outside syncpoint, so no commit follows and the message is visible as soon as the
			// put returns.
			pmo.options = CMQC.MQPMO_FAIL_IF_QUIESCING | CMQC.MQPMO_NO_SYNCPOINT;
			
			queue.put(outMessage, pmo);
			log.debug(new StringBuffer("Message put in queue ").append(qName).append(" successfully"));			
		} catch (MQException mqe) {
			// log according to the reason code
			switch (mqe.reasonCode) {
				case CMQC.MQRC_CONNECTION_BROKEN : 
					log.fatal(
							new StringBuilder("Connection to queue manager ")
								.append(connection.name)
								.append(" is broken with reason code ")
								.append(mqe.reasonCode).toString(), mqe);
					break;
				case CMQC.MQRC_Q_FULL:
					log.error(
							new StringBuilder("Queue is full as reason code ")
								.append(mqe.reasonCode)
								.append(", q: ")
								.append(qName).toString(), mqe);
					break;
				case CMQC.MQRC_Q_MGR_STOPPING:
					log.fatal(
							new StringBuilder("Queue manager ")
								.append(connection.name)
								.append(" is stopped with reason code ")
								.append(mqe.reasonCode).toString(), mqe);
					break;
				default:
					log.error(
							new StringBuilder("An MQSeries error occurred on put message with completion code: ")
								.append(mqe.completionCode)
								.append(", and reason code: ")
								.append(mqe.reasonCode)
								.append(", q: ")
								.append(qName).toString(), mqe);					
			}		
			throw mqe;
		} catch (IOException ioe) {
			log.error("An error occurred while writing to the message buffer", ioe);
			throw ioe;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ")
							.append(qName).append(" successfully."));
				}				
			}
		}		
	}	
	
	
	/**
	 * Puts a string message on a queue of the given queue manager under
	 * syncpoint and commits.
	 */
	public synchronized MQMessage putStringMessageRemote(MQQueueManager requestQMgr,
			String requestQueue, String strMessage, String replyQM) throws QueueFullException,
			MQException, IOException {
		MQQueue queue = null;
		try {
			final int openOptions = CMQC.MQOO_OUTPUT;

			// access the queue
			log.debug("trying to access queue: " + requestQueue);
			log.debug("reply queue manager name: " + replyQM);
			// replyQM names the queue manager that owns requestQueue.
			queue = requestQMgr.accessQueue(requestQueue, openOptions, replyQM, null, null);
			log.debug("access queue: " + requestQueue + " successfully");

			final MQMessage objBillConfirmMessage = new MQMessage();
			objBillConfirmMessage.format = CMQC.MQFMT_STRING;
			// Neither a correlation id nor a characterSet is set, so both keep their MQMessage
			// defaults.
			objBillConfirmMessage.writeString(strMessage);
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(objBillConfirmMessage, pmo);
			log.debug("put the message in queue: " + requestQueue + " successfully");

			queue.close();
			log.debug("close queue: " + requestQueue + " successfully");
			// The put becomes visible only at this commit, together with any other syncpoint work
			// on requestQMgr.
			requestQMgr.commit();
			return objBillConfirmMessage;

		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("queue manager ").append(requestQMgr.name)
							.append(" is stopped; ")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal(
						new StringBuilder("connection to queue manager ").append(requestQMgr.name)
							.append(" is broken;")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error(
						new StringBuilder("Queue Full Exception: ").append(ex.reasonCode)
							.append(", q: ")
							.append(requestQueue).toString());
				// A full queue becomes QueueFullException. Other reason codes are rethrown
				// unchanged.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error(
						new StringBuilder("An MQSeries  occurred on put message: Completion code ")
							.append(ex.completionCode)
							.append(" Reason code ").append(ex.reasonCode)
							.append(", q: ").append(requestQueue).toString());
				throw ex;
			}
		} catch (IOException ex) {
			log.error(
					new StringBuilder("An  occurred while writing to the message buffer: ")
						.append(ex.getMessage()).toString());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(
							new StringBuffer("Closed queue ").append(requestQueue)
								.append(" successfully."));
				}
			}	
		}
		
	}	
	
	/**
	 * Waits up to the given timeout for a message with the given correlation id.
	 */
	public MQMessage  getMQMessage(MQQueueManager connection, String qName, byte[] l_szCorrelationID, int timeout)
			throws MQException {
	
	  	MQMessage inMessage = null;
	 	MQQueue queue = null;
		try {
			// This overload is not synchronized. It uses only locals and its own queue handle, so
			// it can run alongside synchronized calls on the same adapter.
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Trying to access queue: ")
						.append(qName));
			}
			// access queue and get message
			queue = connection.accessQueue(qName, openOptions, null, null, null);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Accessed queue: ").append(qName).append(" successfully."));
			}
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Outside syncpoint, so the matched message is removed at the get and needs no commit.
			gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_NO_SYNCPOINT | CMQC.MQGMO_FAIL_IF_QUIESCING;
			// Only a message whose correlation id equals the one set on inMessage below is taken.
			gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID;
			// The wait is in milliseconds, so a timeout of 5000 waits up to five seconds. When it
			// runs out, MQRC_NO_MSG_AVAILABLE takes the last branch below and is rethrown as an
			// MQException, not turned into TimeOutException.
			gmo.waitInterval = timeout;
			inMessage = new MQMessage();
			// Must be set before the get, because the match reads the correlation id from the
			// message object passed in.
			inMessage.correlationId = l_szCorrelationID;
			queue.get(inMessage, gmo);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						"Got a message from queue: ").append(qName)
						.append(" successfully."));
			}
			return inMessage;
		} catch (MQException mqe) {
			if (mqe.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("Queue manager ")
							.append(connection.name)
							.append(" is stopped: ")
							.append(mqe.reasonCode).toString(), mqe);
			}
			else if (mqe.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.error(
						new StringBuilder("Connection to queue manager ")
							.append(connection.name)
							.append(" is broken: ")
							.append(mqe.reasonCode).toString(), mqe);
			} else {
            	log.error(
            			new StringBuilder("MQException with reason code ")
							.append(mqe.reasonCode)
							.append(", q: ")
							.append(qName)
							.append(" occurred").toString(), mqe);
			}
			// Every reason code, including the timeout, leaves as the original MQException.
			throw mqe;
		} finally {
			if (queue != null) {
				queue.close();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
			}
		}
	}
	
	/**
	 * Waits up to the configured queue timeout for a message with the given correlation id.
	 */
	public MQMessage  getMQMessage(MQQueueManager connection, String qName, byte[] l_szCorrelationID)
		throws MQException {

		MQMessage inMessage = null;
		MQQueue queue = null;
		try {
			int openOptions = CMQC.MQOO_INPUT_AS_Q_DEF;

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Trying to access queue: ")
						.append(qName));
			}
			// access queue and get message
			queue = connection.accessQueue(qName, openOptions, null, null, null);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Accessed queue: ").append(qName).append(" successfully."));
			}
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_NO_SYNCPOINT | CMQC.MQGMO_FAIL_IF_QUIESCING;
			gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID;
			// The wait comes from MINSATQueueManager.QUEUE_WAIT_TIME_OUT, in milliseconds, instead
			// of a caller argument. Everything else matches the overload above.
			gmo.waitInterval = MINSATQueueManager.QUEUE_WAIT_TIME_OUT;
			inMessage = new MQMessage();
			// Set before the get, because the match reads this field of the passed message.
			inMessage.correlationId = l_szCorrelationID;
			queue.get(inMessage, gmo);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						"Got a message from queue: ").append(qName)
						.append(" successfully."));
			}
			return inMessage;
		} catch (MQException mqe) {
			if (mqe.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("Queue manager ")
							.append(connection.name)
							.append(" is stopped: ")
							.append(mqe.reasonCode).toString(), mqe);
			}
			else if (mqe.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.error(
						new StringBuilder("Connection to queue manager ")
							.append(connection.name)
							.append(" is broken: ")
							.append(mqe.reasonCode).toString(), mqe);
			} else {
            	log.error(
            			new StringBuilder("MQException with reason code ")
							.append(mqe.reasonCode)
							.append(", q: ")
							.append(qName)
							.append(" occurred").toString(), mqe);
			}
			throw mqe;
		} finally {
			if (queue != null) {
				queue.close();
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
			}
		}
	}

	
	/**
	 * Gets a message with the given correlation id from an already opened queue,
	 * which stays open for the caller's pool. No available message ends in a TimeOutException.
	 */
	public MQMessage  getMinsatMQMessage(MQQueue queue, byte[] l_szCorrelationID)
			throws MQException, IOException, BackoutQueueFullException, BackoutThresholdException, TimeOutException {

	  	MQMessage objBillDataMessage = null;
		try {
			// No queue is opened or closed here. The handle belongs to the caller's pool.
			objBillDataMessage = new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			
			gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID;
			// Only MQGMO_WAIT is set, with no quiesce flag and no syncpoint flag, so syncpoint
			// behaviour follows the queue manager's default.
			gmo.options = CMQC.MQGMO_WAIT;
			gmo.waitInterval = MINSATQueueManager.QUEUE_WAIT_TIME_OUT;
			// Set before the get, because MQMO_MATCH_CORREL_ID compares against this field.
			objBillDataMessage.correlationId = l_szCorrelationID;
			queue.get(objBillDataMessage, gmo);
			log.debug("Got a message from queue: " + queue.name + " successfully.");

		} catch (MQException ex) {
			// Every reason code is logged here first, before the branches log it again more
			// specifically.
			log.error(" Exception reason code : " + ex.reasonCode);
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("queue ")
							.append(queue.name)
							.append(" is stopped: ")
							.append(ex.reasonCode).toString());
				throw ex;
			}
			else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.error(
						new StringBuilder("connection to queue ")
							.append(queue.name)
							.append(" is broken: ")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {
				log.error(
						new StringBuilder(" No message is available for correlation ID : ")
							.append(l_szCorrelationID)
							.append(" on queue ")
							.append(queue.name)
							.append("-- CODE: ")
							.append(ex.reasonCode).toString());
				// A wait that ends with no matching message becomes TimeOutException, carrying the
				// MQ exception's message text. Every other code is rethrown as MQException.
				throw new TimeOutException(ex.getMessage());
			} else {                    
                // else throw the MQEXception
                log.error(ex);
                throw ex;
			}
		}
		// The message is returned with its read position at the start of the body.
		return objBillDataMessage;
	}		

	/**
	 * Puts a string message encoded with the given charset and the given
	 * correlation id on a queue of the given queue manager under syncpoint and commits.
	 */
	public synchronized MQMessage putStringMessageRemote(
			MQQueueManager pobjQMgr, String qName, String pstrConfirmMsg,
			byte[] bytMsgId, String replyQM, String charset) throws QueueFullException,
			MQException, IOException {
		MQQueue queue = null;
		try {

			final int openOptions = CMQC.MQOO_OUTPUT;
			// access the queue
			log.debug("trying to access queue: " + qName);

			log.debug("reply queue manager name: " + replyQM);
			// replyQM names the queue manager that owns qName.
			queue = pobjQMgr.accessQueue(qName, openOptions, replyQM, null, null);
			log.debug("access queue: " + qName + " successfully");

			final MQMessage objBillConfirmMessage = new MQMessage();
			objBillConfirmMessage.format = CMQC.MQFMT_STRING;
			// An unknown charset name makes getCCSID throw UnsupportedEncodingException. That is
			// an IOException, so the branch below logs and rethrows it, and nothing is put.
			objBillConfirmMessage.characterSet = CCSID.getCCSID(charset);
			// write appends raw bytes with no conversion, so the body holds exactly the charset's
			// encoding. Because one charset name drives both lines, the header and the body agree:
			// with "UTF-8", a two-byte character stays two bytes in the body.
			objBillConfirmMessage.write(pstrConfirmMsg.getBytes(charset));
			objBillConfirmMessage.correlationId = bytMsgId;
			
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			pmo.options = CMQC.MQPMO_SYNCPOINT + CMQC.MQPMO_FAIL_IF_QUIESCING;
			queue.put(objBillConfirmMessage, pmo);
			log.debug("put the message in queue: " + qName + " successfully");

			queue.close();
			log.debug("close queue: " + qName + " successfully");
			// The put becomes visible only at this commit, along with any other syncpoint work
			// pending on pobjQMgr.
			pobjQMgr.commit();
			return objBillConfirmMessage;

		} catch (MQException ex) {
			if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {
				log.fatal(
						new StringBuilder("queue manager ")
							.append(pobjQMgr.name)
							.append(" is stopped; ")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {
				log.fatal(
						new StringBuilder("connection to queue manager ")
							.append(pobjQMgr.name)
							.append(" is broken;")
							.append(ex.reasonCode).toString());
				throw ex;
			} else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {
				log.error(
						new StringBuilder("Queue Full Exception: ")
							.append(ex.reasonCode)
							.append(", q: ")
							.append(qName).toString());
				// A full queue becomes QueueFullException. Other reason codes are rethrown
				// unchanged.
				throw new QueueFullException("Queue is full.");
			} else {
				log.error(
						new StringBuilder("An MQSeries  occurred on put message: Completion code ")
							.append(ex.completionCode)
							.append(" Reason code ")
							.append(ex.reasonCode)
							.append(", q: ")
							.append(qName).toString());
				throw ex;
			}
		} catch (IOException ex) {
			log.error(
					new StringBuilder("An  occurred while writing to the message buffer: ")
						.append(ex.getMessage()).toString());
			throw ex;
		} finally {
			if (queue != null) {
				queue.close();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer("Closed queue ").append(qName).append(" successfully."));
				}
			}
		}
			
	}	

	
}
