/*
 * Stand-in for IBM MQ (stubs/): the constants of the IBM MQ classes for Java that the library
 * uses, with their real values. On a real host the IBM MQ client jar takes the place of stubs/.
 */
package com.ibm.mq.constants;

public interface CMQC {
	int MQCC_FAILED = 2;

	int MQRC_CONNECTION_BROKEN = 2009;
	int MQRC_HCONN_ERROR = 2018;
	int MQRC_HOBJ_ERROR = 2019;
	int MQRC_MISSING_REPLY_TO_Q = 2027;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_Q_FULL = 2053;
	int MQRC_Q_MGR_NAME_ERROR = 2058;
	int MQRC_SELECTOR_ERROR = 2067;
	int MQRC_UNKNOWN_OBJECT_NAME = 2085;
	int MQRC_UNKNOWN_REMOTE_Q_MGR = 2087;
	int MQRC_Q_MGR_STOPPING = 2162;

	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQOO_SET = 64;
	int MQOO_SAVE_ALL_CONTEXT = 128;
	int MQOO_FAIL_IF_QUIESCING = 8192;

	int MQGMO_WAIT = 1;
	int MQGMO_SYNCPOINT = 2;
	int MQGMO_NO_SYNCPOINT = 4;
	int MQGMO_FAIL_IF_QUIESCING = 8192;
	int MQWI_UNLIMITED = -1;

	int MQMO_NONE = 0;
	int MQMO_MATCH_MSG_ID = 1;
	int MQMO_MATCH_CORREL_ID = 2;

	int MQPMO_SYNCPOINT = 2;
	int MQPMO_NO_SYNCPOINT = 4;
	int MQPMO_FAIL_IF_QUIESCING = 8192;

	int MQRO_NONE = 0;
	int MQRO_ACTIVITY = 4;
	int MQRO_PASS_MSG_ID = 128;
	int MQRO_COA = 256;
	int MQRO_COD = 2048;
	int MQRO_EXPIRATION = 2097152;

	int MQMT_REQUEST = 1;
	int MQMT_REPLY = 2;
	int MQMT_REPORT = 4;
	int MQMT_DATAGRAM = 8;

	int MQFB_QUIT = 256;
	int MQFB_EXPIRATION = 258;
	int MQFB_COA = 259;
	int MQFB_COD = 260;

	int MQPER_PERSISTENT = 1;
	int MQEI_UNLIMITED = -1;
	int MQ_Q_NAME_LENGTH = 48;
	int MQENC_NATIVE = 273;
	int MQCCSI_Q_MGR = 0;
	String MQFMT_STRING = "MQSTR   ";

	int MQIA_BACKOUT_THRESHOLD = 22;
	int MQCA_BACKOUT_REQ_Q_NAME = 2019;
}
