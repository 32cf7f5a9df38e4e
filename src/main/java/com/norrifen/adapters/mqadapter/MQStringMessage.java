package com.norrifen.adapters.mqadapter;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

/**
 * Wraps one MQMessage. The message id, correlation id, reply-to and backout count accessors read
 * and write the wrapped message's fields and keep no copies. A message taken without commit also
 * carries its queue's backout threshold and backout queue, and the connection on which the caller
 * commits or backs it out.
 */
public class MQStringMessage {

	protected MQMessage mqMessage;

	/**
	 * Until content is set, the text comes from the wrapped message's body.
	 */
	private String messeageContent;
	private boolean contentSet;
	private String requestQueueName;
	private String backoutQueue;
	private int backoutThreShold;
	private MQQueueManager conn;

	public MQStringMessage() {
		this(new MQMessage());
	}

	public MQStringMessage(MQMessage mqMessage) {
		this.mqMessage = mqMessage;
	}

	public MQMessage getMQMessage() {
		return mqMessage;
	}

	public void setMQMessage(MQMessage mqMessage) {
		this.mqMessage = mqMessage;
	}

	public String getMesseageContent() throws IOException {
		if (contentSet) {
			return messeageContent;
		}
		mqMessage.seek(0);
		String body = mqMessage.readStringOfByteLength(mqMessage.getMessageLength());
		mqMessage.seek(0);
		return body;
	}

	public void setMesseageContent(String messeageContent) {
		this.messeageContent = messeageContent;
		contentSet = true;
	}

	/**
	 * The body's bytes decoded with the named charset.
	 */
	public String getMesseageContentWithEncoding(String charsetName) throws IOException {
		byte[] body = new byte[mqMessage.getMessageLength()];
		mqMessage.seek(0);
		mqMessage.readFully(body);
		mqMessage.seek(0);
		return new String(body, charsetName);
	}

	public String getUTF8MesseageContent() throws IOException {
		return getMesseageContentWithEncoding("UTF-8");
	}

	public byte[] getMessageID() {
		return mqMessage.messageId;
	}

	public void setMessageID(byte[] messageID) {
		mqMessage.messageId = messageID;
	}

	public void setCorrelationID(byte[] correlationID) {
		mqMessage.correlationId = correlationID;
	}

	public void setReplyToQueueName(String replyToQueueName) {
		mqMessage.replyToQueueName = replyToQueueName;
	}

	public void setReplyToQueueManager(String replyToQueueManager) {
		mqMessage.replyToQueueManagerName = replyToQueueManager;
	}

	public int getBackoutCount() {
		return mqMessage.backoutCount;
	}

	public String getRequestQueueName() {
		return requestQueueName;
	}

	public void setRequestQueueName(String requestQueueName) {
		this.requestQueueName = requestQueueName;
	}

	public String getBackoutQueue() {
		return backoutQueue;
	}

	public void setBackoutQueue(String backoutQueue) {
		this.backoutQueue = backoutQueue;
	}

	public int getBackoutThreShold() {
		return backoutThreShold;
	}

	public void setBackoutThreShold(int backoutThreShold) {
		this.backoutThreShold = backoutThreShold;
	}

	public MQQueueManager getConn() {
		return conn;
	}

	public void setConn(MQQueueManager conn) {
		this.conn = conn;
	}

	public String toString() {
		return "content [" + messeageContent + "], request queue [" + requestQueueName
				+ "], reply-to queue [" + mqMessage.replyToQueueName
				+ "], reply-to queue manager [" + mqMessage.replyToQueueManagerName
				+ "], backout count [" + mqMessage.backoutCount
				+ "], backout threshold [" + backoutThreShold
				+ "], backout queue [" + backoutQueue + "]";
	}
}
