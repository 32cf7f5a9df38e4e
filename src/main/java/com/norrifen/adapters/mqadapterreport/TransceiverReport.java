/*
 * Wraps an MQAdapterReport to put string messages on IBM MQ queues and get them back, turning each
 * MQMessage into an MQStringMessageReport whose fields copy the message descriptor. Some send
 * methods build the MQMessage here, setting its body and reply-to fields, then hand it to the
 * adapter. Others pass their arguments straight to the adapter and return its result. The
 * request/reply methods put a request, then read the reply queue for the message matched by the
 * request's message id. Every method is synchronized on the instance, so calls sharing one adapter
 * run one at a time; _appName only tags log lines.
 */
package com.norrifen.adapters.mqadapterreport;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.MQQueueCreationException;
import com.norrifen.adapters.mqadapter.exception.TerminationException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TransceiverReport {
	private static Logger log = Logger.getLogger(TransceiverReport.class);
	/**
	 * One adapter per instance, created with the object and used by every send and get method
	 * below, so its use is serialized by the synchronized methods.
	 */
	private final MQAdapterReport mqAdapter = new MQAdapterReport();
	/**
	 * Starts as the empty string so the no-argument constructor still gives a non-null log prefix,
	 * shown as "[]".
	 */
	private String _appName = "";

	public TransceiverReport() {
		
	}
	
	public TransceiverReport(String appName) {
		_appName = appName;
	}
	
	/**
	 * Builds the request here, puts it with the caller's encoding and returns a wrapper describing
	 * what was sent. It does not wait for a reply; the reply-to fields only tell the receiver
	 * where to answer.
	 */
	public synchronized MQStringMessageReport sendMessageWithReplyToWithEncoding( MQQueueManager mqMgr, String requestQname, String replyQName, String replyQMgrName,
			String msg, int expireAfter, int encoding )
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug("["+_appName+"] MQ Request : ["+msg+"] on queue ["+requestQname+"]" );
		MQMessage requestMQMessage = new MQMessage();
		
		// Reply-to fields are set only when given, so a null leaves the MQMessage's own default in
		// place rather than overwriting it.
		if (replyQName != null) {
			requestMQMessage.replyToQueueName = replyQName;
		}
		if (replyQMgrName != null) {
			requestMQMessage.replyToQueueManagerName = replyQMgrName;
		}
		
		// The body is written as explicit UTF-8 bytes, so it does not depend on the platform
		// default charset; a null msg fails here before anything is put.
		requestMQMessage.write( msg.getBytes("UTF-8") );
		// Set after the raw bytes are written; write does not convert them, so this field only
		// labels the body for whoever reads it.
		requestMQMessage.characterSet = 1208;
		
		mqAdapter.putMQMessageWithEncoding(mqMgr, requestQname, requestMQMessage, expireAfter, encoding);
		log.debug("...Message Sent to queue [" + requestQname + "] Successfully");
		
		// Built after the put, so the message id copied below is whatever the put left on the
		// message.
		MQStringMessageReport mqStrMsg = new MQStringMessageReport(requestMQMessage);
		
		mqStrMsg.setMessageID( requestMQMessage.messageId );
		mqStrMsg.setRequestQueueName( requestQname );
		mqStrMsg.setReplyToQueueName( replyQName );
		mqStrMsg.setReplyToQueueManager( replyQMgrName );
		mqStrMsg.setMesseageContent( msg );
		
		return mqStrMsg;
	}
	
	public synchronized MQStringMessageReport sendMessageWithReplyTo( MQQueueManager mqMgr, String requestQname, String replyQName, String replyQMgrName,
			String msg, int expireAfter )
			throws MQException, IOException {
		log.debug("["+_appName+"] MQ Request : ["+msg+"] on queue ["+requestQname+"]" );
		
		// Pure delegation: the adapter builds, puts and describes the message, and its result is
		// returned unchanged.
		return mqAdapter.putMQMessage( mqMgr, requestQname, replyQName, replyQMgrName, msg, expireAfter );
	}
	
	public synchronized MQStringMessageReport sendMessageWithReplyToRemote( MQQueueManager mqMgr, String qName, String qMName, String replyQName, String replyQMgrName,
			String msg, int expireAfter, byte[] correlationId )
			throws MQException, IOException {
		// Concatenating the byte array logs its identity string, not its bytes, so the log cannot
		// be used to read the correlation id.
		log.debug("["+_appName+"] sending MQ message ["+msg+"] on queue ["+qName+"] and correlation id ["+correlationId+"]" );
		
		return mqAdapter.putStringMessageRemote( mqMgr, qName, qMName, replyQName, replyQMgrName, msg, correlationId, expireAfter );
	}
	
	/**
	 * Same flow as the first encoding method, but the body goes through writeString with the
	 * message's default character set, and the reply-to fields are assigned even when null.
	 */
	public synchronized MQStringMessageReport sendMessageWithEncoding( MQQueueManager mqMgr, String requestQname, 
			String msg, int expireAfter, String reportReplyToQueueName, String reportReplyToQueueManagerName, int encoding)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug("["+_appName+"] Sending MQ Message : [" +msg+ "] to queue [" +requestQname+ "]" );
		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = reportReplyToQueueName;
		requestMQMessage.replyToQueueManagerName = reportReplyToQueueManagerName;
		requestMQMessage.writeString(msg);
		
		mqAdapter.putMQMessageWithEncoding( mqMgr, requestQname, requestMQMessage, expireAfter, encoding);
		log.debug("...Message Sent to queue [" + requestQname + "] Successfully" );
		MQStringMessageReport mqStrMsg = new MQStringMessageReport(requestMQMessage);
		
		mqStrMsg.setMessageID( requestMQMessage.messageId );
		mqStrMsg.setRequestQueueName( requestQname );
		mqStrMsg.setMesseageContent( msg );
		
		return mqStrMsg;
	}

	/**
	 * Identical to the encoding variant above except that the adapter's plain putMQMessage is
	 * used, so no encoding value is applied to the put.
	 */
	public synchronized MQStringMessageReport sendMessage( MQQueueManager mqMgr, String requestQname, 
			String msg, int expireAfter, String reportReplyToQueueName, String reportReplyToQueueManagerName)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug("["+_appName+"] Sending MQ Message : [" +msg+ "] to queue [" +requestQname+ "]" );
		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = reportReplyToQueueName;
		requestMQMessage.replyToQueueManagerName = reportReplyToQueueManagerName;
		requestMQMessage.writeString(msg);
		mqAdapter.putMQMessage( mqMgr, requestQname, requestMQMessage, expireAfter);
		log.debug("...Message Sent to queue [" + requestQname + "] Successfully" );
		MQStringMessageReport mqStrMsg = new MQStringMessageReport(requestMQMessage);
		
		mqStrMsg.setMessageID( requestMQMessage.messageId );
		mqStrMsg.setRequestQueueName( requestQname );
		mqStrMsg.setMesseageContent( msg );
		
		return mqStrMsg;
	}

	public synchronized MQStringMessageReport getMessageWithoutCommit( MQQueueManager mqMgr, String qName)
			throws MQException, TerminationException {
		log.debug( "[" + _appName + "] getting message from queue [" +qName+ "]" );
		
		// The adapter does the get and builds the wrapper; this method adds only the log line.
		return mqAdapter.getMQMessageWithoutCommit(mqMgr, qName );
	}


	public synchronized MQStringMessageReport getMessage( MQQueueManager mqMgr, String QName )
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug( "[" + _appName + "] Getting message from queue [" +QName+ "]" );
		// The adapter may return null when no message is taken; the null is passed through as the
		// result.
		MQMessage responseMQMessage = mqAdapter.getMQMessage( mqMgr, QName );
		String responseMsg = null;
		MQStringMessageReport mqMsg = null;
		
		if( responseMQMessage != null ) {
			mqMsg = new MQStringMessageReport(responseMQMessage);
			// The wrapper derives the content from the MQMessage body; setting it back makes the
			// stored content field match what was read.
			responseMsg = mqMsg.getMesseageContent();	
	
			mqMsg.setMesseageContent( responseMsg );
			mqMsg.setMessageID( responseMQMessage.messageId );
			mqMsg.setReplyToQueueName( responseMQMessage.replyToQueueName );
			mqMsg.setReplyToQueueManager( responseMQMessage.replyToQueueManagerName );
			mqMsg.setCorrelationID( responseMQMessage.correlationId );
			mqMsg.setFeedback( responseMQMessage.feedback );
			mqMsg.setFormat( responseMQMessage.format );
			mqMsg.setReport( responseMQMessage.report );
			mqMsg.setMsgType( responseMQMessage.messageType );
		}
		
		// Logged even when nothing was received, in which case the content shows as null.
		log.debug("[" + _appName + "] Message Got : [" +responseMsg+  "] from queue ["+QName+"]" );
		
		return mqMsg;
	}

	/**
	 * Like getMessage, but the body is decoded with the charset named by encode and then
	 * transformed again with decode before being stored.
	 */
	public synchronized MQStringMessageReport getMessageWithEncodeDecode( MQQueueManager mqMgr, String QName , String encode, String decode)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug( "[" + _appName + "] Getting message from queue [" +QName+ "]" );
		MQMessage responseMQMessage = mqAdapter.getMQMessage( mqMgr, QName );
		String responseMsg = null;
		MQStringMessageReport mqMsg = null;
		
		if( responseMQMessage != null ) {
			mqMsg = new MQStringMessageReport(responseMQMessage);
			
			responseMsg = mqMsg.getMesseageContentWithEncoding(encode);
			// The decoded text is turned into bytes in the decode charset, then rebuilt into a
			// String with the platform default charset. An unknown charset name throws
			// UnsupportedEncodingException, which is an IOException.
			responseMsg = new String( responseMsg.getBytes(decode) );
			
			mqMsg.setMesseageContent( responseMsg );
			mqMsg.setMessageID( responseMQMessage.messageId );
			mqMsg.setReplyToQueueName( responseMQMessage.replyToQueueName );
			mqMsg.setReplyToQueueManager( responseMQMessage.replyToQueueManagerName );
			mqMsg.setCorrelationID( responseMQMessage.correlationId );
			mqMsg.setFeedback( responseMQMessage.feedback );
			mqMsg.setFormat( responseMQMessage.format );
			mqMsg.setReport( responseMQMessage.report );
			mqMsg.setMsgType( responseMQMessage.messageType );
		}
		
		log.debug("[" + _appName + "] Message Got : [" +responseMsg+  "] from queue ["+QName+"]" );
		
		return mqMsg;
	}
	
	/**
	 * Returns a description of the message the adapter put, not a reply; the put itself, including
	 * the correlation id and report reply-to settings, is done inside the adapter.
	 */
	public synchronized MQStringMessageReport sendMessageWithCorrelationWithEncoding( MQQueueManager mqMgr, String replyQname, String replyToQManager, 
			String msg, byte[] correlationId, int expireAfter, String reportReplyToQueueName, String reportReplyToQueueManagerName , int encoding)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug( "[" + _appName + "] Sending MQ Message : ["+msg+"] to queue ["+replyQname+"], Correlation ID, ["+correlationId+"]" );
		
		MQMessage responseMQMessage = mqAdapter.putStringMessageWithEncoding(mqMgr, replyQname, replyToQManager, msg, correlationId, expireAfter,
				    																					   reportReplyToQueueName, reportReplyToQueueManagerName, encoding);
		MQStringMessageReport mqMsg = null;
		
		// A null from the adapter yields a null result rather than an empty wrapper.
		if( responseMQMessage != null) {
			mqMsg = new MQStringMessageReport(responseMQMessage);
			mqMsg.setMessageID( responseMQMessage.messageId );
			mqMsg.setReplyToQueueName( responseMQMessage.replyToQueueName );
			mqMsg.setReplyToQueueManager( responseMQMessage.replyToQueueManagerName );
			mqMsg.setCorrelationID( responseMQMessage.correlationId );
			mqMsg.setFeedback( responseMQMessage.feedback );
			mqMsg.setFormat( responseMQMessage.format );
			mqMsg.setReport( responseMQMessage.report );
			mqMsg.setMsgType( responseMQMessage.messageType );
		}
		
		return mqMsg;
	}

	/**
	 * Delegates fully, so unlike the encoding variant there is no null check or field copying
	 * here; the adapter's result is returned as is.
	 */
	public synchronized MQStringMessageReport sendMessageWithCorrelation( MQQueueManager mqMgr, String replyQname, String replyToQManager, 
			String msg, byte[] correlationId, int expireAfter, String reportReplyToQueueName, String reportReplyToQueueManagerName )
			throws MQException, IOException {
		log.debug( "[" + _appName + "] sending MQ message ["+msg+"] to queue ["+replyQname+"], with correlation is ["+correlationId+"]" );
		
		return mqAdapter.putStringMessage( mqMgr, replyQname, replyToQManager, msg, correlationId, expireAfter, 
				 reportReplyToQueueName, reportReplyToQueueManagerName );
	}

	/**
	 * Builds a report message for the request queue with the given reply-to settings and content.
	 * @param requestQname request queue name
	 * @param replyQName reply-to queue name, may be null
	 * @param replyQMgrName reply-to queue manager name, may be null
	 * @param msg message content
	 * @return the prepared message
	 */
	private synchronized MQStringMessageReport createMQStringMessage(String requestQname,
				String replyQName, String replyQMgrName, String msg) throws MQQueueCreationException {

		// The wrapper is built around the new message before any field is set, so it shares the
		// same MQMessage object and later field assignments are visible through it.
		MQMessage requestMQMessage = new MQMessage();
		MQStringMessageReport mqStringMessage = new MQStringMessageReport(requestMQMessage);
		
		// Read before any put, so this is the fresh message's initial id, not one the queue
		// manager assigns when it is put.
		mqStringMessage.setMessageID( requestMQMessage.messageId );
		if( replyQName != null ) {
			requestMQMessage.replyToQueueName = replyQName;
			mqStringMessage.setReplyToQueueName( replyQName );
		}
		
		if( replyQMgrName != null ) {
			requestMQMessage.replyToQueueManagerName = replyQMgrName;
			mqStringMessage.setReplyToQueueManager( replyQMgrName );
		}
		
		try {
			requestMQMessage.writeString( msg );
		}
		catch(IOException e) {
			// The IOException is wrapped so callers only handle the single checked exception this
			// helper declares.
			throw new MQQueueCreationException("IOException", e);
		}
		
		mqStringMessage.setMesseageContent( msg );
		mqStringMessage.setRequestQueueName( requestQname );
				
		return mqStringMessage;
	}

	/**
	 * Puts a prepared wrapper, such as one from createMQStringMessage, without waiting for a
	 * reply. The request queue comes from the wrapper, so it must have been set beforehand.
	 */
	public synchronized void sendMessageNoReply( MQQueueManager mqMgr, MQStringMessageReport mqStringMessage,
			 int expireAfter, String reportReplyToQueueName,String reportReplyToQueueManagerName)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
				
		// These writes change the caller's wrapped MQMessage, so the report reply-to settings
		// replace any set when the wrapper was built and remain on it after the call.
		mqStringMessage.getMQMessage().replyToQueueManagerName = reportReplyToQueueManagerName;
		mqStringMessage.getMQMessage().replyToQueueName = reportReplyToQueueName;
		
		log.debug("["+_appName+"] MQ Request : ["+mqStringMessage.getMesseageContent()+"] to queue ["+mqStringMessage.getRequestQueueName()+"]" );
		mqAdapter.putMQMessage( mqMgr, mqStringMessage.getRequestQueueName(), mqStringMessage.getMQMessage(), expireAfter);
		log.debug("Message Sent to queue ["+mqStringMessage.getRequestQueueName()+"] " );
	}

	/**
	 * Request/reply: puts the request, then waits on the reply queue for the matching message and
	 * returns that reply, not the request.
	 */
	public synchronized MQStringMessageReport sendMessageWithEncoding( MQQueueManager mqMgr, String requestQname, 
											  String replyQName, String replyQMgrName, String msg,
											 int expireAfter , int encoding)
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug( "[" + _appName + "] MQ Request : [" +msg+ "] on queue [" +requestQname+ "]" );
		MQMessage requestMQMessage = new MQMessage();
		// Assigned without null checks, so a null argument replaces the MQMessage default.
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		
		mqAdapter.putStringMessageWithExpiry( mqMgr, requestQname, replyQMgrName, requestMQMessage, 
					expireAfter, replyQName, replyQName);
		
		// The returned message is the one read from the reply queue by the request's message id,
		// so that id must be read after the put, not before.
		MQMessage responseMQMessageReport = mqAdapter.getMQMessage(mqMgr, replyQName, requestMQMessage.messageId);
		
		String responseMsg = null;
		MQStringMessageReport mqMsg = null;
		
		// A null reply, for example none arriving, makes the method return null, and the log line
		// below prints a null response.
		if( responseMQMessageReport != null) {
			mqMsg = new MQStringMessageReport( responseMQMessageReport );
			
			// Content is derived from the reply's body by the wrapper and then stored explicitly,
			// as in getMessage.
			responseMsg = mqMsg.getMesseageContent();
	
			mqMsg.setMesseageContent( responseMsg );
			mqMsg.setMessageID( responseMQMessageReport.messageId );
			mqMsg.setReplyToQueueName( responseMQMessageReport.replyToQueueName );
			mqMsg.setReplyToQueueManager( responseMQMessageReport.replyToQueueManagerName );
			mqMsg.setCorrelationID( responseMQMessageReport.correlationId );
			mqMsg.setFeedback( responseMQMessageReport.feedback );
			mqMsg.setFormat( responseMQMessageReport.format );
			mqMsg.setReport( responseMQMessageReport.report );
			mqMsg.setMsgType( responseMQMessageReport.messageType );
		}
		log.debug("[" + _appName + "] MQ Response : [" +responseMsg+  "] from queue ["+replyQName+"]" );
		
		return mqMsg;
	}


	/**
	 * Sends <code>msg</code> to the request queue <code>requestQname</code>, then reads
	 *    the response matching the request's message id from the reply queue.
	 * @param requestQname request queue name
	 * @param replyQName reply queue name
	 * @param replyQMgrName reply queue manager name
	 * @param msg message content
	 * @param expireAfter message expiry
	 * @return the response message, or null if none was received
	 */
	public synchronized MQStringMessageReport sendMessage( MQQueueManager mqMgr, String requestQname, 
											  String replyQName, String replyQMgrName, String msg, int expireAfter )
			throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		// Same request/reply sequence as the encoding variant above, with no encoding argument in
		// the signature.
		log.debug( "[" + _appName + "] MQ Request : [" +msg+ "] on queue [" +requestQname+ "]" );
		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		
		mqAdapter.putStringMessageWithExpiry( mqMgr, requestQname, replyQMgrName, requestMQMessage, 
					expireAfter, replyQName, replyQName);
		
		// This follows the same rule as the sibling method: the reply is matched by the request's
		// message id read after the put.
		MQMessage responseMQMessageReport = mqAdapter.getMQMessage(mqMgr, replyQName, requestMQMessage.messageId);
		
		String responseMsg = null;
		MQStringMessageReport mqMsg = null;
		
		// With no reply the result stays null; otherwise every descriptor field listed below is
		// copied from the reply.
		if( responseMQMessageReport != null) {
			mqMsg = new MQStringMessageReport( responseMQMessageReport );
			
			responseMsg = mqMsg.getMesseageContent();
	
			mqMsg.setMesseageContent( responseMsg );
			mqMsg.setMessageID( responseMQMessageReport.messageId );
			mqMsg.setReplyToQueueName( responseMQMessageReport.replyToQueueName );
			mqMsg.setReplyToQueueManager( responseMQMessageReport.replyToQueueManagerName );
			mqMsg.setCorrelationID( responseMQMessageReport.correlationId );
			mqMsg.setFeedback( responseMQMessageReport.feedback );
			mqMsg.setFormat( responseMQMessageReport.format );
			mqMsg.setReport( responseMQMessageReport.report );
			mqMsg.setMsgType( responseMQMessageReport.messageType );
		}
		// Logged whether or not a reply came back, so a null response is still recorded with the
		// reply queue name.
		log.debug("[" + _appName + "] MQ Response : [" +responseMsg+  "] from queue ["+replyQName+"]" );
		
		return mqMsg;
	}

}
