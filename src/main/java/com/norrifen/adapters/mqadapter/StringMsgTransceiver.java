/*
 * Sends and receives text messages over IBM MQ by building or delegating `MQMessage` objects to a
 * per-instance `MQAdapter`, logging each request and response tagged with the application name.
 * Request/reply methods follow one path: set the reply-to queue and queue manager, write the
 * string body, put it, then ask the adapter for a reply on the reply queue using the request's
 * message id, and read the whole reply body as a string. One-way methods only put, and get methods
 * only fetch and optionally re-encode the content. Most methods are synchronized, so calls on one
 * instance run one at a time; the three `sendMessage` overloads that wait for a reply are not.
 */
package com.norrifen.adapters.mqadapter;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.exception.BackoutQueueFullException;
import com.norrifen.adapters.mqadapter.exception.BackoutThresholdException;
import com.norrifen.adapters.mqadapter.exception.MQQueueCreationException;
import com.norrifen.adapters.mqadapter.exception.TerminationException;
import com.norrifen.adapters.mqadapter.exception.TimeOutException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class StringMsgTransceiver {

	/**
	 * Shared by every instance; all request and response bodies are written at debug level, so
	 * message contents appear in the log when debug is enabled.
	 */
	private static Logger log = Logger
	.getLogger(StringMsgTransceiver.class);

	/**
	 * Used only as the bracketed tag at the start of log lines; it has no effect on what is sent
	 * or received.
	 */
	private String _appName = "";

	/**
	 * Each transceiver creates and owns its own adapter in its constructor, so separate instances
	 * share no adapter state.
	 */
	private final MQAdapter mqAdapter;


	/**
	 * With no name, log lines start with an empty tag "[]".
	 */
	public StringMsgTransceiver(){
		mqAdapter = new MQAdapter();
		this._appName = "";
	}

	/**
	 * The name is stored as given; a null name appears as "[null]" in the log.
	 */
	public StringMsgTransceiver(String appName){
		mqAdapter = new MQAdapter();
		this._appName = appName;
	}

	/**
	 * Uses `putMQMessage` rather than the local variants, with the reply-to fields set on the
	 * message so the reply can be routed back to another queue manager. The message id passed to
	 * the get is read after the put, so it carries whatever id the put left on the message.
	 */
	public synchronized String sendMessageRemote (MQQueueManager mqMgr,
			String requestQname,
			String replyQName,
			String replyQMgrName,
			String msg)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception {

		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "], reply queue [" + replyQName + "], reply queue manager[" + replyQMgrName + "]");


		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		mqAdapter.putMQMessage(mqMgr,requestQname,requestMQMessage);
		
		MQMessage responseMQMessage = mqAdapter.getMQMessage(mqMgr,replyQName, requestMQMessage.messageId);
		
		String responseMsg = null;
		if(responseMQMessage != null){
			// `getMessageLength` gives the full body length in bytes, so the whole reply is read
			// as one string; if the adapter returns no reply, the method returns null and logs
			// "[null]".
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");

		return responseMsg;
	}

	/**
	 * Not synchronized. The adapter builds the message from the string and returns a wrapper, and
	 * the reply is looked up by that wrapper's message id; this form passes no timeout to the get.
	 */
	public String sendMessage(
			MQQueueManager mqMgr,
			String requestQname, String replyQName, String replyQMgrName, String msg) throws MQException, IOException {


		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");

		
		MQStringMessage mqMessage = mqAdapter.putMQMessageLocal(mqMgr, requestQname, msg, replyQName, replyQMgrName);
		
		MQMessage responseMQMessage = mqAdapter.getMQMessage(mqMgr,replyQName, mqMessage.getMessageID());
		
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");
		return responseMsg;
	}
	
	/**
	 * Same as the previous overload except that `timeout` is handed to the adapter's get; what
	 * unit it uses and what happens when it runs out are decided there.
	 */
	public String sendMessage(
			MQQueueManager mqMgr,
			String requestQname, String replyQName, String replyQMgrName, String msg,int timeout) throws MQException, IOException {
		
		
		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");

		
		MQStringMessage mqMessage = mqAdapter.putMQMessageLocal(mqMgr, requestQname, msg, replyQName, replyQMgrName);
		
		MQMessage responseMQMessage = mqAdapter.getMQMessage(mqMgr,replyQName, mqMessage.getMessageID(),timeout);
		
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");
		return responseMsg;
	}


	//using minsat queue manager via pool
	public String sendMessage (
			MINSATQueueManager queueCache,			
			String replyQName,
			String replyQMgrName,			
			String msg) throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {

		// The request is built and written before any queue is borrowed, so a failure in
		// `writeString` leaves the pool untouched.
		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		MQQueue queue = null;
		try{
			// The put queue is borrowed from the pool for the put only and handed back in the
			// finally block, so the pool gets it back even when the put throws.
			queue = queueCache.borrowPutQueueObject();
			log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + queue.name + "]");
			mqAdapter.putMinsatMQMessageLocal(queue,requestMQMessage);
		}finally{
			// `queue` stays null if `borrowPutQueueObject` throws, and the check keeps a queue
			// that was never borrowed from being returned.
			if (queue != null) queueCache.returnPutQueueObject(queue);
		}

		MQMessage responseMQMessage = null;
		// Reset so that if borrowing the get queue fails, the finally below does not return the
		// put queue to the get pool.
		queue = null;
		try{
			queue = queueCache.borrowGetQueueObject();
			// The reply is matched by the request's `messageId` as it stands after the put. The
			// get queue comes from the pool, not from `replyQName`, which is used here only in the
			// log line.
			responseMQMessage= mqAdapter.getMinsatMQMessage(queue,requestMQMessage.messageId);
		}finally{
			if (queue != null) queueCache.returnGetQueueObject(queue);
		}
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");
		return responseMsg;
	}

	/**
	 * Like `sendMessageRemote`, but the request is put with `expireAfter`, so an unread request
	 * can lapse on the request queue; the wait for the reply takes no timeout.
	 */
	public synchronized String sendMessageWithExpiry (MQQueueManager mqMgr,
			String requestQname,
			String replyQName,
			String replyQMgrName,
			String msg,
			int expireAfter)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception {

		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");



		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		mqAdapter.putMQMessageLocalWithExpiry(mqMgr,requestQname,requestMQMessage,expireAfter);
		
		MQMessage responseMQMessage = mqAdapter.getMQMessage(mqMgr,replyQName, requestMQMessage.messageId);
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");

		return responseMsg;
	}
	/**
	 * Adds a `timeout` to the reply get; `expireAfter` applies only to the request, so the two
	 * limits are independent.
	 */
	public synchronized String sendMessageWithExpiry (MQQueueManager mqMgr,
			String requestQname,
			String replyQName,
			String replyQMgrName,
			String msg,
			int expireAfter,int timeout )
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception {

		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");



		MQMessage requestMQMessage = new MQMessage();
		requestMQMessage.replyToQueueName = replyQName;
		requestMQMessage.replyToQueueManagerName = replyQMgrName;
		requestMQMessage.writeString(msg);
		mqAdapter.putMQMessageLocalWithExpiry(mqMgr,requestQname,requestMQMessage,expireAfter);
		
		MQMessage responseMQMessage = mqAdapter.getMQMessage(mqMgr,replyQName, requestMQMessage.messageId,timeout);
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.readStringOfByteLength(responseMQMessage.getMessageLength());
		}
		log.debug("[" + this._appName + "] MQ Response : [" + responseMsg + "] from queue [" + replyQName + "]");

		return responseMsg;
	}


	/**
	 * Fire-and-forget: the request carries reply-to details for some other consumer, and the
	 * wrapper the adapter returns is dropped, so the caller gets neither the message id nor a
	 * reply.
	 */
	public synchronized void sendMessageWithReplyTo(MQQueueManager mqMgr, String requestQname, String replyQName, String replyQMgrName, String msg)
	throws BackoutQueueFullException, MQException, IOException, BackoutThresholdException, TimeOutException, Exception {
		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");
		mqAdapter.putMQMessageLocal(mqMgr, requestQname, msg, replyQName, replyQMgrName);
	}

	/**
	 * Returns the adapter's wrapper without waiting, so the caller can keep its message id and
	 * fetch the reply later by its own means.
	 */
	public synchronized MQStringMessage sendMessageOnly (MQQueueManager mqMgr,
			String requestQname,
			String replyQName,
			String replyQMgrName,
			String msg)
	throws MQException,
	IOException {

		log.debug("[" + this._appName + "] MQ request : [" + msg + "] on queue [" + requestQname + "]");
		return mqAdapter.putMQMessageLocal(mqMgr,requestQname,msg,replyQName,replyQMgrName);


	}

	/**
	 * No reply-to queue or manager is set (both null). The int returned is the backout count of
	 * the wrapper the adapter hands back, not a reply or status code.
	 */
	public synchronized int sendMessage (MQQueueManager mqMgr,
			String requestQname,
			String msg)
	throws MQException,
	IOException {

		log.debug ("[" + this._appName + "] sending MQ Message : [" + msg + "] to queue [" + requestQname + "]");

		return mqAdapter.putMQMessageLocal(mqMgr,requestQname,msg,null,null).getBackoutCount();

	}

	/**
	 * The adapter's name suggests the get stays uncommitted; what that means, and when
	 * `TerminationException` is thrown, is decided in `MQAdapter`.
	 */
	public synchronized MQStringMessage getMessageWithoutCommit (
			MQQueueManager mqMgr, String qName
	) throws MQException, TerminationException {
		log.debug("[" + this._appName + "] getting message from queue [" + qName + "]");
		return mqAdapter.getMQMessageLocalWithoutCommit(mqMgr, qName);
	}

	/**
	 * Returns the adapter's wrapper as is; its content is not re-encoded here.
	 */
	public synchronized MQStringMessage getMessage(
			MQQueueManager mqMgr, String qName
	) throws MQException
	{
		log.debug("[" + this._appName + "] getting message from queue [" + qName + "]");
		return mqAdapter.getMQMessageLocal(mqMgr, qName);
	}

	/**
	 * Puts a reply-style message with the given correlation id and no reply-to manager (null third
	 * argument). The log shows the byte array's identity string, not its bytes.
	 */
	public synchronized void sendMessageWithCorrelation (
			MQQueueManager mqMgr,
			String replyQname, String msg,
			byte[] correlationId)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] Sending MQ Message : [" + msg + "] to queue [" + replyQname + "]," +
				" Correlation ID, [" + correlationId + "]");
		mqAdapter.putStringMessage(mqMgr,replyQname,null,msg,correlationId);
	}

	/**
	 * Pure delegation with logging; `bytMsgId` and the reply-to names pass straight to the
	 * adapter, which builds and puts the message on `requestQueue` at `requestQM`.
	 */
	public synchronized void copyStringMessageRemote(MQQueueManager pobjQMgr, String requestQueue, String pstrConfirmMsg, byte[] bytMsgId, String requestQM, String replyQN, String replyQM)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{

		log.debug("[" + this._appName + "] Sending MQ Message : [" + pstrConfirmMsg + "] to queue [" + requestQueue + "]," +
				" on Queue Manager [" + requestQM + "]" +
				" messageID, [" + bytMsgId + "]");
		mqAdapter.copyStringMessageRemote(pobjQMgr, requestQueue, pstrConfirmMsg, bytMsgId, requestQM, replyQN, replyQM);


	}

	/**
	 * Same as the two-queue overload above, but the put is addressed to `replyToQManager` through
	 * the adapter's remote put.
	 */
	public synchronized void sendMessageWithCorrelation (
			MQQueueManager mqMgr,
			String replyQname,
			String replyToQManager,
			String msg,
			byte[] correlationId)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] Sending MQ Message : [" + msg + "] to queue [" + replyQname + "],"+
				" on Queue Manager [" + replyToQManager + "]"  +
				" Correlation ID, [" + correlationId + "]");
		mqAdapter.putStringMessageRemote(mqMgr,replyQname,msg,correlationId, replyToQManager);
	}
	/**
	 * Remote correlated put that also passes `expireAfter`, so the reply can lapse if nobody reads
	 * it in time.
	 */
	public synchronized void sendMessageWithCorrelationRemoteWithExpiry(
			MQQueueManager mqMgr,
			String replyQname,
			String replyToQManager,
			String msg,
			byte[] correlationId,
			int expireAfter)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] Sending MQ Message : [" + msg + "] to queue [" + replyQname + "],"+
				" on Queue Manager [" + replyToQManager + "]"  +
				" Correlation ID, [" + correlationId + "]");
		mqAdapter.putStringMessageRemoteWithExpiry(mqMgr,replyQname,msg,correlationId, replyToQManager,expireAfter);
	}


	/**
	 * Builds the message here instead of in the adapter, so it can be put with a caller-chosen id
	 * through `putMQMessageLocalWithCorrel` and still be returned as a wrapper.
	 */
	public synchronized MQStringMessage sendMessageOnlyWithCorrel(
			MQQueueManager mqMgr,
			String requestQname,
			String replyQName,
			String replyQMgrName,
			String msg,
			byte[] bytMsgId)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception {

		log.debug("[" + this._appName + "] MQ Request : [" + msg + "] on queue [" + requestQname + "]");



		MQMessage requestMQMessage = new MQMessage();
		// Reply-to fields are set only when given, so a null leaves the `MQMessage` default in
		// place instead of overwriting it with null.
		if (replyQName != null) {
			requestMQMessage.replyToQueueName = replyQName;
		}
		if (replyQMgrName != null) {
			requestMQMessage.replyToQueueManagerName = replyQMgrName;
		}
		requestMQMessage.writeString(msg);
		int returnCode = mqAdapter.putMQMessageLocalWithCorrel(
				mqMgr,requestQname,requestMQMessage, bytMsgId);

		// The return code is only logged; nothing branches on it, and failures show up only as
		// exceptions from the adapter.
		log.debug("...Message Sent to queue [" + requestQname + "] with return Code [" + returnCode + "]");

		MQStringMessage mqStrMsg = new MQStringMessage(requestMQMessage);
		// Read after the put, so the wrapper records the id the message holds once the put has
		// finished. The wrapper wraps the same `MQMessage` object that was sent.
		mqStrMsg.setMessageID(requestMQMessage.messageId);
		mqStrMsg.setRequestQueueName(requestQname);
		mqStrMsg.setReplyToQueueName(replyQName);
		mqStrMsg.setReplyToQueueManager(replyQMgrName);
		mqStrMsg.setMesseageContent(msg);

		return mqStrMsg;


	}

	/**
	 * Unlike the `replyQname` overloads, it declares only `MQException` and `IOException`; it
	 * calls the same `putStringMessageRemote` with target queue and queue manager.
	 */
	public synchronized void sendMessageWithCorrelationRemote (
			MQQueueManager mqMgr,			
			String qName,
			String qManager,
			String msg,
			byte[] correlationId)
	throws MQException,
	IOException{
		
		log.debug("[" + this._appName + "] sending MQ message\n" + msg + 
				"\nto queue[" + qName +
				"] on queue manager[" + qManager + 
				"] with correlation id[" + correlationId + "]");
		mqAdapter.putStringMessageRemote(mqMgr,qName,msg,correlationId,qManager);
	}

	/**
	 * Prepares a message without sending it, for later use with `sendMessageNoReply`. The message
	 * id is captured before any put, so it holds the value of a fresh `MQMessage`, not one a put
	 * would assign.
	 */
	public synchronized MQStringMessage createMQStringMessage(String requestQname, String replyQName,
			String replyQMgrName, String msg) throws MQQueueCreationException {

		MQMessage requestMQMessage = new MQMessage();
		MQStringMessage mqStringMessage = new MQStringMessage(requestMQMessage);
		mqStringMessage.setMessageID (requestMQMessage.messageId);
		if (replyQName != null) {
			requestMQMessage.replyToQueueName = replyQName;
			mqStringMessage.setReplyToQueueName(replyQName);
		}
		if (replyQMgrName != null) {
			requestMQMessage.replyToQueueManagerName = replyQMgrName;
			mqStringMessage.setReplyToQueueManager(replyQMgrName);
		}
		try {
			requestMQMessage.writeString(msg);
		} catch (IOException e) {
			// A failed body write is rethrown as `MQQueueCreationException`, with the
			// `IOException` as its cause, so callers need not handle `IOException` here.
			throw new MQQueueCreationException("IOException", e);
		}
		mqStringMessage.setMesseageContent(msg);
		mqStringMessage.setRequestQueueName(requestQname);

		return mqStringMessage;
	}


	/**
	 * Expects a wrapper whose request queue name and `MQMessage` are filled in, as
	 * `createMQStringMessage` does. It puts the wrapped message as is and waits for no reply.
	 */
	public synchronized void sendMessageNoReply(MQQueueManager mqMgr, MQStringMessage mqStringMessage)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{

		log.debug("[" + this._appName + "] MQ Request : [" + mqStringMessage.getMesseageContent() + "] to queue [" + mqStringMessage.getRequestQueueName() + "]");
		mqAdapter.putMQMessage(mqMgr, mqStringMessage.getRequestQueueName(),
				mqStringMessage.getMQMessage());
		log.debug("Message Sent to queue [" + mqStringMessage.getRequestQueueName() + "] ");

	}




	/**
	 * Round-trips the content through `encodingName`: it encodes the string to bytes in that
	 * charset and decodes them back. Characters the charset cannot map come back as its
	 * replacement character; for example, "é" through "US-ASCII" becomes "?".
	 */
	public synchronized MQStringMessage getMessageWithEconding (
			MQQueueManager mqMgr, String QName, String encodingName
	) throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] getting message from queue [" + QName + "]");


		MQStringMessage responseMQMessage = mqAdapter.getMQMessageLocal(mqMgr, QName);
		String responseMsg = null;
		if(responseMQMessage != null){

			// Re-encode the content with the given encoding and decode it back
			try {

				responseMsg = new String (
						(responseMQMessage.getMesseageContent()).getBytes(encodingName)
				,encodingName);
				// Inside the try, so an unsupported encoding name leaves the content exactly as it
				// came from the adapter.
				responseMQMessage.setMesseageContent(responseMsg);


			} catch (UnsupportedEncodingException usee) {
				// If the encoding name was unsupported, the content is kept as it came.
				log.warn("Problem with message encoding", usee);

			}

		}

		return responseMQMessage;

	}
	
	/**
	 * Same role as the `encodingName` get above, but uncommitted; the conversion is done by the
	 * wrapper's `getMesseageContentWithEncoding`, and any exception it throws is only logged.
	 */
	public synchronized MQStringMessage getMessageWithEcondingWithoutcommit (
			MQQueueManager mqMgr, String QName,String encodingName
	) throws MQException, TerminationException{
		log.debug("[" + this._appName + "] getting message from queue [" + QName + "]");


		MQStringMessage responseMQMessage = mqAdapter.getMQMessageLocalWithoutCommit(mqMgr, QName);
		String responseMsg = null;
		if(responseMQMessage != null){

			try {

				// Any exception keeps the content as it came.
				responseMsg =responseMQMessage.getMesseageContentWithEncoding(encodingName);
				responseMQMessage.setMesseageContent(responseMsg);


			} catch (Exception usee) {
				log.warn("Problem with message encoding", usee);

			}

		}

		return responseMQMessage;

	}

	/**
	 * Replaces the content with the wrapper's own UTF-8 view of it; a null result from the adapter
	 * is returned unchanged.
	 */
	public synchronized MQStringMessage getMessageWithEconding (
			MQQueueManager mqMgr, String QName
	) throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] getting message from queue [" + QName + "]");

		MQStringMessage responseMQMessage = mqAdapter.getMQMessageLocal(mqMgr, QName);
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg =	responseMQMessage.getUTF8MesseageContent();
			log.debug("10. " + responseMsg);
			responseMQMessage.setMesseageContent(responseMsg);

		}
		return responseMQMessage;

	}
	/**
	 * Fixed round trip through Cp1256. Unlike the `encodingName` overload, the set below runs
	 * outside the try, so if Cp1256 were unsupported the content would be replaced with null.
	 */
	public synchronized MQStringMessage getMessageWithCP1256Econding (
			MQQueueManager mqMgr, String QName
	) throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{
		log.debug("[" + this._appName + "] getting message from queue [" + QName + "]");


		MQStringMessage responseMQMessage = mqAdapter.getMQMessageLocal(mqMgr, QName);
		String responseMsg = null;
		if(responseMQMessage != null){

			String encodingName = "Cp1256";

			// Re-encode the content as Cp1256 and decode it back
			try {

				responseMsg = new String (
						(responseMQMessage.getMesseageContent()).getBytes(encodingName)
				,encodingName);


			} catch (UnsupportedEncodingException usee) {
				log.warn("Problem with message encoding", usee);

			}

			responseMQMessage.setMesseageContent(responseMsg);

		}

		return responseMQMessage;

	}

	/**
	 * The `charset` is handed to the adapter's remote put, which decides how the string is turned
	 * into bytes for the target queue manager.
	 */
	public synchronized void sendMessageWithCorrelationRemote(MQQueueManager mqMgr, String replyQname,
			String replyToQManager, String msg, byte[] correlationId, String charset)
	throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception {

		log.debug("[" + this._appName + "] Sending MQ Message : [" + msg + "] to queue [" + replyQname + "],"+
				" on Queue Manager [" + replyToQManager + "]"  +
				" Correlation ID, [" + correlationId + "]");
		mqAdapter.putStringMessageRemote(mqMgr,replyQname,msg,correlationId, replyToQManager,charset);

	}

	/**
	 * Same round trip as the `encodingName` variant, but with no catch, so an unsupported
	 * `charsetName` throws `UnsupportedEncodingException` to the caller and the content is left
	 * unchanged. A null result from the adapter is returned as is.
	 */
	public synchronized MQStringMessage getMessage(
			MQQueueManager mqMgr, String QName, String charsetName
	) throws BackoutQueueFullException,
	MQException,
	IOException,
	BackoutThresholdException,
	TimeOutException,
	Exception{

		log.debug("[" + this._appName + "] fetching message from queue [" + QName + "]");

		MQStringMessage responseMQMessage = mqAdapter.getMQMessageLocal(mqMgr, QName);
		String responseMsg = null;
		if(responseMQMessage != null){
			responseMsg = new String(responseMQMessage.getMesseageContent().getBytes(charsetName), charsetName);
			responseMQMessage.setMesseageContent(responseMsg);

		}
		return responseMQMessage;
	}
}
