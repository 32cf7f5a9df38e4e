/*
 * Exposes the wrapped MQMessage's feedback, format, message type and report fields through getters
 * and setters that read and write the inherited mqMessage directly.
 */
package com.norrifen.adapters.mqadapterreport;

import com.ibm.mq.MQMessage;
import com.norrifen.adapters.mqadapter.MQStringMessage;

public class MQStringMessageReport extends MQStringMessage{

	
	public MQStringMessageReport()
	{
		super();
	}
	
	public MQStringMessageReport(MQMessage mqMsg)
	{
		super(mqMsg);
	}

	 
	/**
	 * Each accessor works on the inherited field directly, so every change shows on the MQMessage
	 * itself.
	 */
	public int getFeedback() {
		return mqMessage.feedback;
	}

	public void setFeedback(int feedback) {
		mqMessage.feedback = feedback;
	}

	public String getFormat() {
		return mqMessage.format;
	}

	public void setFormat(String format) {
		mqMessage.format = format;
	}

	public int getMsgType() {
		return mqMessage.messageType;
	}

	public void setMsgType(int messageType) {
		mqMessage.messageType = messageType;
	}

	public int getReport() {
		return mqMessage.report;
	}

	public void setReport(int report) {
		mqMessage.report = report;
	}

}
