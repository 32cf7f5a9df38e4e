import com.ibm.mq.MQQueueManager;
import com.norrifen.adapters.mqadapter.MQStringMessage;
import com.norrifen.adapters.mqadapter.StringMsgTransceiver;

/**
 * Example: a request/reply round trip through the library for each command-line argument. A
 * responder built from the library's receive and correlated send answers each request with its
 * text upper-cased, on the request's reply-to queue, correlated by the request's message id.
 */
public class RoundTrip {

	public static void main(final String[] args) throws Exception {
		final MQQueueManager responderConnection = new MQQueueManager("QM1");
		final StringMsgTransceiver responder = new StringMsgTransceiver("responder");
		Thread responderThread = new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < args.length; i++) {
						MQStringMessage request = responder.getMessage(responderConnection, "EXAMPLE.REQUEST");
						responder.sendMessageWithCorrelation(responderConnection,
								request.getMQMessage().replyToQueueName,
								request.getMesseageContent().toUpperCase(), request.getMessageID());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		responderThread.setDaemon(true);
		responderThread.start();

		MQQueueManager connection = new MQQueueManager("QM1");
		StringMsgTransceiver client = new StringMsgTransceiver("client");
		for (String text : args) {
			String reply = client.sendMessageRemote(connection, "EXAMPLE.REQUEST", "EXAMPLE.REPLY", "QM1", text);
			System.out.println(text + " -> " + reply);
		}
		connection.disconnect();
		responderConnection.disconnect();
	}
}
