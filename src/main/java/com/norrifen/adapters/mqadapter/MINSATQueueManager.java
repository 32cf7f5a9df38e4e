/*
 * Keeps a pool of IBM MQ connections for one application and lends out their queue handles. Each
 * connection owns one queue opened for output on the request queue and one opened for input on the
 * reply queue. Handles live in two parallel sets of maps: the connection maps link each queue to
 * the MQQueueManager that opened it, and the put and get maps record whether each queue is lent
 * out. The static flag one picks the active set; borrow calls take an idle queue from it or open a
 * new connection there, and they close idle queues left in the other set. Callers borrow a queue,
 * use it, then hand it back through the matching return method, which marks it idle or, if it
 * belongs to the inactive set, closes it. The constructor reads the connection properties and
 * fills set 1 before any borrow.
 */
package com.norrifen.adapters.mqadapter;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.norrifen.adapters.mqadapter.exception.AdapterMQException;
import com.norrifen.adapters.mqadapter.exception.MQParameterException;
import com.norrifen.adapters.mqadapter.exception.QueueFullException;
import com.norrifen.adapters.mqadapter.util.ListedHashMap;

import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MINSATQueueManager {
private static Logger log = Logger.getLogger(MINSATQueueManager.class);
	
	/**
	 * Property keys read by the constructor; MQ_TRACE accepts ON or OFF, and WAIT_TIME_OUT_NAME
	 * sets the shared QUEUE_WAIT_TIME_OUT rather than an instance field.
	 */
	public static final String HOST_NAME = "HOST_NAME";
    public static final String CHANNEL = "CHANNEL";
    public static final String PORT = "PORT";
    public static final String POOL_SIZE = "POOL_SIZE";
    public static final String MQ_MANAGER_NAME = "MQ_MANAGER_NAME";
    public static final String WAIT_TIME_OUT_NAME = "WAIT_TIME_OUT_NAME";
    public static final String MQ_TRACE = "MQ_TRACE";
    public static final String MQ_TRACE_FILE = "MQ_TRACE_FILE";
    public static final String MQ_TRACE_LEVEL = "MQ_TRACE_LEVEL";

    /**
     * Number of connections opened at start-up, replaced by POOL_SIZE; borrow calls can grow a set
     * beyond it because they open a new connection whenever no queue is idle.
     */
    private int _poolSize = 2;
    private String _hostName = null;
    private String _channel;
    private String _mqmName;
    /**
     * -1 means no port was given, so initConnections leaves MQEnvironment.port as it is.
     */
    private int _port = -1;
    private boolean _mqTrace;
    private String _mqTraceFile;
    /**
     * Trace level passed to MQEnvironment.enableTracing when tracing is on; MQ_TRACE_LEVEL
     * replaces it.
     */
    private int _mqTraceLevel = 2;
    /**
     * The constructor replaces both queue names with its arguments before any connection is
     * opened.
     */
    private String _requestQueue = "PREPAID.BALANCE.INQUIRY.REQUEST";
    private String _replyQueue = "PREPAID.BALANCE.INQUIRY.AR.REPLY";
    /**
     * Static, so a WAIT_TIME_OUT_NAME property given to any instance changes the value seen by
     * every instance.
     */
    public static int QUEUE_WAIT_TIME_OUT = 30000;

    private String _appName = "";

    /**
     * Connection maps: each key is an open queue and each value the MQQueueManager that opened it,
     * so a manager appears twice while both of its queues are pooled and is disconnected once no
     * key maps to it.
     */
    private ListedHashMap connectionsMap1 = new ListedHashMap();
    private ListedHashMap connectionsMap2 = new ListedHashMap();
    /**
     * Put and get maps: the key is the queue, and the value is a Boolean that is true while the
     * queue is lent out and false while it is idle.
     */
    private ListedHashMap putQueuesMap1 = new ListedHashMap();
    private ListedHashMap getQueuesMap1 = new ListedHashMap();
    private ListedHashMap putQueuesMap2 = new ListedHashMap();
    private ListedHashMap getQueuesMap2 = new ListedHashMap();
    /**
     * Static selector of the active set: true means set 1 is lent from and set 2 is drained, false
     * the reverse; every instance sees the same value.
     */
    public static boolean one = true;
    
    /**
     * Validates the properties before opening any connection, then builds the pool. A null prop, a
     * missing MQ_MANAGER_NAME, an MQ_TRACE other than ON or OFF (case and surrounding blanks
     * ignored), or ON without MQ_TRACE_FILE each throw MQParameterException. A non-numeric PORT,
     * MQ_TRACE_LEVEL, POOL_SIZE or WAIT_TIME_OUT_NAME makes Integer.parseInt throw
     * NumberFormatException.
     */
    public MINSATQueueManager(Properties prop, String appName, 
    		String requestQueue, String replyQueue) 
            throws MQParameterException, AdapterMQException {
    	_requestQueue = requestQueue;
        _replyQueue = replyQueue;
        _appName = appName;
        
        if (prop != null) {
            // prop.get sees only entries stored directly in this Properties object, while
            // getProperty also consults its defaults; a non-String value makes the cast fail.
            _hostName = (String) prop.get(HOST_NAME);
            _channel = (String) prop.get(CHANNEL);
            String portStr = prop.getProperty(PORT);
            if (portStr != null)
                _port = Integer.parseInt(portStr);
            _mqmName = (String) prop.get(MQ_MANAGER_NAME);
            if (_mqmName == null)
                throw new MQParameterException("MQManager Name is not defined");

            String mqTrace = (String) prop.get(MQ_TRACE);
            _mqTraceFile = (String) prop.get(MQ_TRACE_FILE);
           
            String traceLeveltStr = prop.getProperty(MQ_TRACE_LEVEL);
            if (traceLeveltStr != null)
                _mqTraceLevel = Integer.parseInt(traceLeveltStr);

            // An absent MQ_TRACE leaves tracing off without error.
            if (mqTrace != null && mqTrace.trim().equalsIgnoreCase("ON")) {
                _mqTrace = true;
                if (_mqTraceFile == null)
                    throw new MQParameterException("MQ Trace File is not set");

            }
            else if (mqTrace != null && mqTrace.trim().equalsIgnoreCase("OFF"))
                _mqTrace = false;
            else if (mqTrace != null)
                throw new MQParameterException("MQ Trace setting is in valide [" + mqTrace + "]");
            
            if (prop.getProperty(POOL_SIZE) != null)
                _poolSize = Integer.parseInt(prop.getProperty(POOL_SIZE));
            
            String timeOutStr = prop.getProperty(WAIT_TIME_OUT_NAME);
            if (timeOutStr != null)
            	QUEUE_WAIT_TIME_OUT = Integer.parseInt(timeOutStr) ;
      
            // Must run last, since initConnections reads the host, channel, port, trace and pool
            // size fields set above.
            initConnections();
        }
        else
            throw new MQParameterException("No properties has been supplied to connect to MQ");
    }

    /**
     * Lends a put queue from the active set. It first drains the inactive set: each idle put queue
     * there is closed and removed, and its manager is disconnected once neither of its queues
     * remains in that connection map; lent-out ones stay until returned. It then marks the first
     * idle put queue in the active set as lent and returns it, or opens a new connection in the
     * active set. Being synchronized, the scan and the marking cannot interleave with another
     * borrow or return on this instance. Any exception is logged and wrapped in
     * AdapterMQException.
     */
    public synchronized MQQueue borrowPutQueueObject() throws AdapterMQException {
        try {
        	if(one) {
                // This drain runs on every borrow while set 2 is inactive, so idle queues there
                // are released as soon as they are seen.
                if(!putQueuesMap2.isEmpty()) {
	                for(int i = 0; i < putQueuesMap2.size(); i++) {
	                    log.debug("[" + _appName + "] within putQueue 2, queues size is:" + 
	                    		putQueuesMap2.size() + " while i is " + i);
	                    boolean inUse = ((Boolean) putQueuesMap2.getValueAt(i)).booleanValue();
	                    if(!inUse) {
	                        log.debug("[" + _appName + "] removing one idle put queue from putQueue 2");
	                        MQQueue queue = (MQQueue)putQueuesMap2.getKeyAt(i);
	                        queue.close();
	                        putQueuesMap2.remove(queue);
                        // Steps back so the index just vacated by the removal is checked again on
                        // the next pass.
                        i--;
                        // The queue's own entry is removed first, so containsValue only finds the
                        // other queue of the same connection; when that partner was already
                        // closed, the manager is disconnected here.
                        MQQueueManager connect = (MQQueueManager)connectionsMap2.remove(queue);
                        if(!connectionsMap2.containsValue(connect)) {
                            connect.disconnect();
                            log.debug("[" + _appName + "] connection within connection map 2 has" + " no more put or get queues and so closed");
                        } 
                    }
                }
            }
            // First idle entry wins; for example, with values true, false, false the queue at
            // index 1 is lent.
            for(int i = 0; i < putQueuesMap1.size(); i++) {
                boolean inUse = ((Boolean) putQueuesMap1.getValueAt(i)).booleanValue();
                if(!inUse) {
                    log.debug("[" + _appName + "] taking queue from putQueue 1 at location " + i);
                    putQueuesMap1.setValueAt(i, new Boolean(true));
                    return (MQQueue)putQueuesMap1.getKeyAt(i);
                }
            }

            log.debug("[" + _appName + "] no put queues are available with in putQueues 1" + " so going to create new queue set");
                // Passing put as true stores the new put queue as already lent, while its paired
                // get queue is added idle; index 0 of the result is the put queue. With a pool of
                // 2 both lent, this call leaves putQueuesMap1 at size 3, and getQueuesMap1 gains
                // one idle queue.
                return createNewConnectionObjects(connectionsMap1, putQueuesMap1, getQueuesMap1, true, false)[0];
        } 
        else {
            // Mirror of the branch above with the sets swapped: set 1 is drained and set 2 is lent
            // from.
            if(!putQueuesMap1.isEmpty()) {
                for(int i = 0; i < putQueuesMap1.size(); i++) {
                    log.debug("[" + _appName + "] within putQueue 1, queues size is:" + 
                    		putQueuesMap1.size() + " while i is " + i);
                    boolean inUse = ((Boolean) putQueuesMap1.getValueAt(i)).booleanValue();
                    if(!inUse) {
                        log.debug("[" + _appName + "] removing one idle put queue from putQueue 1");
                        MQQueue queue = (MQQueue)putQueuesMap1.getKeyAt(i);
                        queue.close();
                        putQueuesMap1.remove(queue);
                        i--;
                        MQQueueManager connect = (MQQueueManager)connectionsMap1.remove( queue);
                        if(!connectionsMap1.containsValue(connect)) {
                            connect.disconnect();
                            log.debug("[" + _appName + "] connection within connection map 1 has" + " no more put or get queues and so closed");
                        } 
                    }
                }

            }
            for(int i = 0; i < putQueuesMap2.size(); i++) {
                boolean inUse = ((Boolean) putQueuesMap2.getValueAt(i)).booleanValue();
                if(!inUse) {
                    log.debug("[" + _appName + "] taking queue from putQueue 2 at location " + i);
                    putQueuesMap2.setValueAt(i, new Boolean(true));
                    return (MQQueue)putQueuesMap2.getKeyAt(i); 
                }
            }
            log.debug("[" + _appName + "] no put queues are available with in putQueues 2" + " so going to create new queue set");
            // Connections opened here go to set 2, so they are drained once the flag is true
            // again.
            return createNewConnectionObjects(connectionsMap2, putQueuesMap2, getQueuesMap2, true, false)[0];
        }
	}
	catch(MQException mqe) {
        log.error("[" + _appName + "] " + "Unable to close connection", mqe);
        throw new AdapterMQException("Unable to close connection", mqe);
    }
    catch(Exception e) {
        log.error("[" + _appName + "] " + "Unable to close connection", e);
        throw new AdapterMQException("Unable to close connection", e);
    }
  }
    /**
     * Same scheme as borrowPutQueueObject for get queues: drain idle get queues from the inactive
     * set, lend the first idle one from the active set, or open a new connection whose get queue,
     * index 1 of the result, is lent while its put queue is added idle.
     */
    public synchronized MQQueue borrowGetQueueObject() throws AdapterMQException {
        try {
            if(one) {
                if(!getQueuesMap2.isEmpty()) {
                    for(int i = 0; i < getQueuesMap2.size(); i++) {
                        log.debug("[" + _appName + "] within getQueue 2, queues size is:" + getQueuesMap2.size() + " while i is " + i);
                        boolean inUse = ((Boolean) getQueuesMap2.getValueAt(i)).booleanValue();
                        if(!inUse) {
                            log.debug("[" + _appName + "] removing one idle get queue from getQueue 2");
                            MQQueue queue = (MQQueue)getQueuesMap2.getKeyAt(i);
                            queue.close();
                            getQueuesMap2.remove(queue); 
                            i--;
                            MQQueueManager connect = (MQQueueManager)connectionsMap2.remove(queue);
                            if(!connectionsMap2.containsValue(connect)) {
                                connect.disconnect();
                                log.debug("[" + _appName + "] connection within connection map 2" + " has no more get or put queues and so closed");
                            } 
                        }
                    }
                }
                for(int i = 0; i < getQueuesMap1.size(); i++) {
                    boolean inUse = ((Boolean) getQueuesMap1.getValueAt(i)).booleanValue();
                    if(!inUse) {
                        log.debug("[" + _appName + "] taking queue from getQueue 1 at location " + i);
                        getQueuesMap1.setValueAt(i, new Boolean(true));
                        return (MQQueue)getQueuesMap1.getKeyAt(i);
                    }
                }
                log.debug("[" + _appName + "] no get queues are available with in getQueues 1" + " so going to create new queue set");
                return createNewConnectionObjects(connectionsMap1, putQueuesMap1, getQueuesMap1, false, true)[1];
            }
            else {
                if(!getQueuesMap1.isEmpty()) {
                    for(int i = 0; i < getQueuesMap1.size(); i++) {
                        log.debug("[" + _appName + "] within getQueue 1, queues size is:" + getQueuesMap1.size() + " while i is " + i);
                        boolean inUse = ((Boolean) getQueuesMap1.getValueAt(i)).booleanValue();
                        if(!inUse) {
                            log.debug("[" + _appName + "] removing one idle get queue from getQueue 1");
                            MQQueue queue = (MQQueue)getQueuesMap1.getKeyAt(i);
                            queue.close();
                            getQueuesMap1.remove(queue);
                            i--;
                            MQQueueManager connect = (MQQueueManager)connectionsMap1.remove(queue);
                            if(!connectionsMap1.containsValue(connect)) {
                                connect.disconnect();
                                log.debug("[" + _appName + "] connection within connection map 1" + " has no more get or put queues and so closed");
                            } 
                        }
                    }
                }
                for(int i = 0; i < getQueuesMap2.size(); i++) {
                    boolean inUse = ((Boolean) getQueuesMap2.getValueAt(i)).booleanValue();
                    if(!inUse) {
                        log.debug("[" + _appName + "] taking queue from getQueue 2 at location " + i);
                        getQueuesMap2.setValueAt(i, new Boolean(true));
                        return (MQQueue)getQueuesMap2.getKeyAt(i);
                    }
                }
                log.debug("[" + _appName + "] no get queues are available with in getQueues 2" + " so going to create new queue set");
                return createNewConnectionObjects(connectionsMap2, putQueuesMap2, getQueuesMap2, false, true)[1];
            }
        } 
        catch(MQException mqe) {
            log.error("[" + _appName + "] " + "Unable to close connection", mqe);
            throw new AdapterMQException("Unable to close connection", mqe);
        }
        catch(Exception e) {
            log.error("[" + _appName + "] " + "Unable to close connection", e);
            throw new AdapterMQException("Unable to close connection", e);
        }
    }
    /**
     * Gives a borrowed put queue back. If the queue is a key in the inactive set, it is closed and
     * dropped, and its manager is disconnected once no queue maps to it there; otherwise it goes
     * into the active set's put map as idle. A queue borrowed before the flag changed therefore
     * ends its life when returned, while one from the active set goes back into use.
     */
    public synchronized void returnPutQueueObject(MQQueue queue) throws AdapterMQException {
        try {
            if(one) {
                // A queue found here was lent from the set that is now being drained.
                if(!putQueuesMap2.isEmpty() && putQueuesMap2.containsKey(queue)) {
                    log.debug("[" + _appName + "] removing one used put queue from putQueue 2");
                    queue.close();
                    putQueuesMap2.remove(queue);
                    MQQueueManager connect = (MQQueueManager)connectionsMap2.remove(queue);
                    if(!connectionsMap2.containsValue(connect)) {
                        connect.disconnect();
                        log.debug("[" + _appName + "] connection within connection map 2" + " has no more put or get queues and so closed");
                    } 
                }
                else {
                    log.debug("[" + _appName + "] returning queue to putQueues 1");
                    // put overwrites the true stored at borrow time with false, making the queue
                    // lendable again.
                    putQueuesMap1.put(queue, new Boolean(false));
                }
            }
            else {
                if(!putQueuesMap1.isEmpty() && putQueuesMap1.containsKey(queue)) {
                    log.debug("[" + _appName + "] removing one used put queue from putQueue 1");
                    queue.close();
                    putQueuesMap1.remove(queue);
                    MQQueueManager connect = (MQQueueManager)connectionsMap1.remove(queue);
                    if(!connectionsMap1.containsValue(connect)) {
                        connect.disconnect();
                        log.debug("[" + _appName + "] connection within connection map 1" + " has no more put or get queues and so closed");
                    } 
                }
                else {
                    log.debug("[" + _appName + "] returning queue to putQueues 2");
                    putQueuesMap2.put(queue, new Boolean(false));
                }
            } 
        } 
        catch(MQException mqe) {
            log.error("[" + _appName + "] " + "Unable to close connection", mqe);
            throw new AdapterMQException("Unable to close connection", mqe);
        }
        catch(Exception e) {
            log.error("[" + _appName + "] " + "Unable to close connection", e);
            throw new AdapterMQException("Unable to close connection", e);
        }

    } 
    /**
     * Same as returnPutQueueObject, applied to get queues and the get maps.
     */
    public synchronized void returnGetQueueObject(MQQueue queue) throws AdapterMQException {
        try {
            if(one) {
                if(!getQueuesMap2.isEmpty() 
                         && getQueuesMap2.containsKey(queue)) {
                    log.debug("[" + _appName + "] removing one used get queue from getQueue 2");
                    queue.close();
                    getQueuesMap2.remove(queue);
                    MQQueueManager connect = (MQQueueManager)connectionsMap2.remove(queue);
                    if(!connectionsMap2.containsValue(connect)) {
                        connect.disconnect();
                        log.debug("[" + _appName + "] connection within connection map 2" + " has no more get or put queues and so closed");
                    } 
                }
                else {
                    log.debug("[" + _appName + "] returning queue to getQueues 1");
                    getQueuesMap1.put(queue, new Boolean(false));
                }
            }
            else {
                if(!getQueuesMap1.isEmpty() && getQueuesMap1.containsKey(queue)) {
                    log.debug("[" + _appName + "] removing one used get queue from getQueue 1");
                    queue.close();
                    getQueuesMap1.remove(queue);
                    MQQueueManager connect = (MQQueueManager)connectionsMap1.remove(queue);
                    if(!connectionsMap1.containsValue(connect)) {
                        connect.disconnect();
                        log.debug("[" + _appName + "] connection within connection map 1" + " has no more put or get queues and so closed");
                    } 
                }
                else {
                    log.debug("[" + _appName + "] returning queue to getQueues 2");
                    getQueuesMap2.put(queue, new Boolean(false));
                }
            } 
        } 
        catch(MQException mqe) {
            log.error("[" + _appName + "] " + "Unable to close connection", mqe);
            throw new AdapterMQException("Unable to close connection", mqe);
        }
        catch(Exception e) {
            log.error("[" + _appName + "] " + "Unable to close connection", e);
            throw new AdapterMQException("Unable to close connection", e);
        }
    } 
    /**
     * Copies the connection settings into MQEnvironment, whose fields are static and so apply to
     * every MQQueueManager created afterwards in this process, including those of other instances;
     * settings left unset keep whatever MQEnvironment already held. It then opens _poolSize
     * connections in set 1 with both queues idle. A POOL_SIZE of 2 yields two managers, four
     * connection map entries and two entries in each of putQueuesMap1 and getQueuesMap1, while 0
     * or less opens none and leaves borrows to create connections on demand.
     */
    private void initConnections() throws AdapterMQException, MQParameterException {
    	
    	log.debug("[" + _appName + "] Going to connect to MQM: " + _mqmName + " Host : [" + _hostName + "] , channel : [" + _channel + "] , port [" + _port + "]");
       
        if (_hostName != null)
            MQEnvironment.hostname = _hostName;
        if (_channel != null)
            MQEnvironment.channel = _channel;
        if (_port != -1)
            MQEnvironment.port = _port;
        // Tracing is set up before the pool is filled; a trace file that cannot be opened for
        // writing is reported as MQParameterException.
        if (_mqTrace) {
            try {
                FileOutputStream fos = new FileOutputStream(_mqTraceFile);
                MQEnvironment.enableTracing(_mqTraceLevel, fos);
            }
            catch(Exception ex) {
                log.error("Can't Open File [" + _mqTraceFile + "]", ex);
                throw new MQParameterException("Can't Open File [" + _mqTraceFile + "]");
            }
        }
        for (int i = 0; i < _poolSize; i++) {
            createNewConnectionObjects(connectionsMap1, putQueuesMap1, getQueuesMap1, false, false);
            log.info("[" + _appName + "] MINSAT queue has been add, and the pool size now " + i);
        }
        log.info("[" + _appName + "] MINSAT MQ has been initialized with Connection Pool size " + _poolSize);
    }
    /**
     * Opens one MQQueueManager and, on it, an output queue on the request queue and an input queue
     * on the reply queue, then records both in the maps passed in, using put and get as their lent
     * state. The caller chooses the set by passing that set's three maps. Maps are touched only
     * after both queues open, so a failure leaves them unchanged and surfaces as
     * AdapterMQException. The result holds the put queue at index 0 and the get queue at index 1.
     */
    private MQQueue[] createNewConnectionObjects(ListedHashMap connections,
            ListedHashMap putQueues, ListedHashMap getQueues, boolean put,
            boolean get) throws AdapterMQException {
    	MQQueue putQueue = null;
    	MQQueue getQueue = null;
        try {
        	// The manager takes host, channel and port from the MQEnvironment fields set in
        	// initConnections.
        	MQQueueManager manager = new MQQueueManager(_mqmName);
        	try {
        		putQueue = createPutQueueObject(manager, _requestQueue, new MQMessage());
        		getQueue = createGetQueueObject(manager, _replyQueue, new MQMessage());
        	} catch (Exception e) {
        		// Nothing holds the manager yet, so it is disconnected here, which closes an opened
        		// put queue too.
        		manager.disconnect();
        		throw e;
        	}
        	
        	// Both queues map to the same manager, which lets the drain and return code disconnect
        	// it only after the second queue of the pair is removed.
        	connections.put(putQueue, manager);
            connections.put(getQueue, manager);
            putQueues.put(putQueue, new Boolean(put));
            getQueues.put(getQueue, new Boolean(get));
            // Logs every map size, whichever set was passed in.
            log.debug("[" + _appName + "] new connection objects added, now sizes are:" 
                    + "\n connectionsMap1: " + connectionsMap1.size()
                    + "\n connectionsMap2: " + connectionsMap2.size() 
                    + "\n putQueuesMap1: " + putQueuesMap1.size()
                    + "\n getQueuesMap1: " + getQueuesMap1.size()
                    + "\n putQueuesMap2: " + putQueuesMap2.size()
                    + "\n getQueuesMap2: " + getQueuesMap2.size());
        } catch(MQException mqe) {
        	log.error("[" + _appName + "] " + "Unable to create connection to MQM: " + _mqmName + " Host : [" + _hostName + "] , channel : [" + _channel + "] , port [" + _port + "]", mqe);
        	throw new AdapterMQException("Unable to create connection to MQM: " + _mqmName + " Host : [" + _hostName + "] , channel : [" + _channel + "] , port [" + _port + "]", mqe);
        } catch(Exception e) {
        	log.error("[" + _appName + "] " + "Unable to create connection to MQM: " + _mqmName + " Host : [" + _hostName + "] , channel : [" + _channel + "] , port [" + _port + "]", e);
        	throw new AdapterMQException("Unable to create connection to MQM: " + _mqmName + " Host : [" + _hostName + "] , channel : [" + _channel + "] , port [" + _port + "]", e);
        }  
        return new MQQueue[] {putQueue, getQueue};
    }
    /**
     * MQOO_INPUT_AS_Q_DEF opens the reply queue for getting, with shared or exclusive access taken
     * from the queue's definition.
     */
    private MQQueue createGetQueueObject(MQQueueManager manager, 
    		String replyQueue, MQMessage message) throws Exception {
        return createQueueObject(manager, replyQueue, message, CMQC.MQOO_INPUT_AS_Q_DEF);
    }
    /**
     * MQOO_OUTPUT opens the request queue only for putting messages.
     */
    private MQQueue createPutQueueObject(MQQueueManager manager, String requestQueue, MQMessage message) throws Exception {
        return createQueueObject(manager, requestQueue, message, CMQC.MQOO_OUTPUT);
    }
    /**
     * Opens queueName on manager with the given options, passing null for the queue manager name,
     * dynamic queue name and alternate user id so their defaults apply. MQ failures are logged by
     * reason code and rethrown, except a queue-full reason, which becomes QueueFullException;
     * createNewConnectionObjects then wraps whichever exception arrives.
     */
    private MQQueue createQueueObject(MQQueueManager manager, String queueName, MQMessage message, int openOptions)
                                       throws Exception {

        MQQueue tmpQueue;
        try {
        	log.debug( "[" + _appName + "] " + "trying to access queue: " + queueName);
            tmpQueue = manager.accessQueue(queueName, openOptions, null, null, null);
            log.debug( "[" + _appName + "] " + "access queue: " + queueName + " successfully");
            return tmpQueue;
        }
        catch (MQException ex) {
            // Queue-manager stopping and connection-broken reasons are logged as fatal, and the
            // original MQException is rethrown.
            if (ex.reasonCode == CMQC.MQRC_Q_MGR_STOPPING) {//Check queuemanager stopped 
            	log.fatal("queue manager " + manager.name + " is stopped: " + ex.reasonCode);
            	throw (ex);
            }
            else if (ex.reasonCode == CMQC.MQRC_CONNECTION_BROKEN) {   //Check for broken connection to queue manager
            	log.fatal("connection to queue manager " + manager.name + " is broken: " + ex.reasonCode);
                throw (ex);

            } else if (ex.reasonCode == CMQC.MQRC_Q_FULL) {   //Check for QueueFullException
            	log.error("Queue Full Exception: " + ex.reasonCode);
            	throw (new QueueFullException("Queue is full."));
            }
            else {  
                log.error("An MQSeries error occurred on put message: Completion code " + ex.completionCode + " Reason code " + ex.reasonCode, ex);
                throw (ex);
            }
        }
        catch (Exception ex) {
        	log.error("An MQSeries error occurred on put message " + ex.getMessage());
            throw (ex);
        }
    }
}
