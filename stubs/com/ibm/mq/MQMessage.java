/*
 * Stand-in for IBM MQ (stubs/): a message, its descriptor fields and a body with one read/write
 * position. Text converts with the characterSet: 0 (the queue manager's) and 1208 as UTF-8,
 * others as the Java charset of that code page. On a real host the IBM MQ client jar takes the
 * place of stubs/.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class MQMessage {
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";
	public int feedback = 0;
	public String format = "        ";
	public int report = CMQC.MQRO_NONE;
	public int messageType = CMQC.MQMT_DATAGRAM;
	public int backoutCount = 0;
	public int characterSet = CMQC.MQCCSI_Q_MGR;
	public int encoding = CMQC.MQENC_NATIVE;
	public int expiry = CMQC.MQEI_UNLIMITED;
	public int persistence = 0;
	public String userId = "";

	private byte[] body = new byte[0];
	private int length;
	private int position;

	public void write(byte[] bytes) {
		if (position + bytes.length > body.length) {
			body = Arrays.copyOf(body, Math.max(2 * body.length, position + bytes.length));
		}
		System.arraycopy(bytes, 0, body, position, bytes.length);
		position += bytes.length;
		length = Math.max(length, position);
	}

	public void writeString(String text) throws IOException {
		write(text.getBytes(charsetName()));
	}

	public String readStringOfByteLength(int byteLength) throws IOException {
		byte[] bytes = new byte[byteLength];
		readFully(bytes);
		return new String(bytes, charsetName());
	}

	public void readFully(byte[] bytes) throws IOException {
		if (position + bytes.length > length) {
			throw new EOFException("fewer than " + bytes.length + " bytes left in the message");
		}
		System.arraycopy(body, position, bytes, 0, bytes.length);
		position += bytes.length;
	}

	public void seek(int offset) throws EOFException {
		if (offset < 0 || offset > length) {
			throw new EOFException("offset " + offset + " is outside the message");
		}
		position = offset;
	}

	public int getMessageLength() {
		return length;
	}

	private String charsetName() {
		return characterSet == CMQC.MQCCSI_Q_MGR || characterSet == 1208 ? "UTF-8" : "Cp" + characterSet;
	}

	/** Copies the descriptor and the body of another message into this one, read position at the start. */
	void copyFrom(MQMessage other) {
		messageId = other.messageId.clone();
		correlationId = other.correlationId.clone();
		replyToQueueName = other.replyToQueueName;
		replyToQueueManagerName = other.replyToQueueManagerName;
		feedback = other.feedback;
		format = other.format;
		report = other.report;
		messageType = other.messageType;
		backoutCount = other.backoutCount;
		characterSet = other.characterSet;
		encoding = other.encoding;
		expiry = other.expiry;
		persistence = other.persistence;
		userId = other.userId;
		body = Arrays.copyOf(other.body, other.length);
		length = other.length;
		position = 0;
	}
}
