package nl.cyrofen.cea.connection;

import nl.cyrofen.cea.chunk.ObjValItem;

/**
 * A reply object returned from a connection when sending a request.
 *
 * TODO move error codes to request
 */
public class Reply
{
	/**
	 * NOTRECEIVED used as state before a status is received.
	 */
	public static final int NOTRECEIVED = -1;

	/**
	 * OK response if no error occured during the processing of the request.
	 */
	public static final int  OK	           = 0;

	/**
	 * ERROR response is something did MISERABLY wrong in communication
	 * between server and client.
	 */
	public static final int  ERROR	       = 1;

	/**
	 * UNKNOWN response is something did not want to be replied at all.
	 */
	public static final int  UNKNOWN	   = 2;

	/**
	 * TIMEOUT response if no response within given time limit.
	 */
	public static final int  TIMEOUT	   = 3;

	/**
	 * DELETE response if all retries failed.
	 */
	public static final int  DELETE	       = 4;

	/**
	 * ILLEGAL DEST
	 */
	public static final int  ILLEGAL_DEST  = 10;

	/**
	 * ILLEGAL REPLY
	 */
	public static final int  ILLEGAL_REPLY = 11;

	/**
	 * PERM_DENIED response if no permission to execute given request.
	 */
	public static final int  PERM_DENIED = 20;

	/**
	 * WRONG_REQUEST
	 */
	public static final int WRONG_REQUEST = 30;

	/**
	 * Datadictionary ILLEGAL_DIM
	 */
	public static final int ILLEGAL_DIM = 31;

	/**
	 * Datadictionary ILLEGAL_CMD 
	 */
	public static final int ILLEGAL_CMD = 32;

	/**
	 * Datadictionary WRONG_TYPE 
	 */
	public static final int WRONG_TYPE = 33;

	/**
	 * Extern not available DUMMY WRITE code to indicate that external is
	 * not available.
	 */
	public static final int EXT_NOT_AVAIL  = 40;

	/**
	 * Extern could not initialize. DUMMY WRITE code to indicate that
	 * the external was not capable of establishing connection, yet the
	 * external was important or mandatory...
	 */
	public static final int EXT_INIT_FAILED = 41;

	/**
	 * Return code for instance reference requests
	 * To indicate that the action queue will be informed later
	 */
	public static final int WAIT_FOR_NOTIFY = 50;

    /* 
     * Somehow BackBoard should have separate status codes
	 * otherwise it is hard to combine functionalities.
     */		

	public static final int BBREPLY_GROUP_DELETEERROR	= 1001;
	public static final int BBREPLY_GROUP_INVALID		= 1004;

	public static final int BBREPLY_REM_NOT_ACCESSIBLE	= 1601;
	public static final int BBREPLY_REM_SCHEDULER_DOWN	= 1602;
	public static final int BBREPLY_REM_TASK_FAILED		= 1603;
	public static final int BBREPLY_REM_NOT_ADMIN		= 1604;

	public static final int BBREPLY_DB_USER_EXISTS		= 1901;
	public static final int BBREPLY_DB_USER_INVALID		= 1902;
	public static final int BBREPLY_DB_USER_UNKNOWN		= 1904;

	public static final int BBREPLY_DB_NOTEXISTS		= 1921;
	public static final int BBREPLY_DB_SIZEINVALID		= 1923;

	public static final int BBREPLY_DB_PASSWORD_REJECTED= 1931;

	public static final int BBREPLY_TABLESPACE_NOT_FOUND = 1962;

    //************* end General BackBoard error codes **********************

	/**
	 * This code is for reproducing login failed dialogue
	 */
    public final static int LOGINFAILED = 13004;

	/**
	 * Becomes true only once, through setReceived; every getter blocks on it until then.
	 */
	Condition d_received = new Condition(false);
	/**
	 * Stays NOTRECEIVED after a connection error, since setError does not record a server status.
	 */
	int d_status = NOTRECEIVED;
	int d_connectionStatus = OK;
	final int d_id;
	ObjValItem d_value = null;
	final Request d_request;

	/**
	 * Create a new response object
	 * @param id The unique response identifier
	 */
	Reply( int id, Request request )
	{
		d_id = id;
		d_request = request;
	}

	/**
	 * Returns the status of the request. If the status is not yet received
	 * this routine will block until this has changed
	 * @return the statuscode of this reply
	 */
	public int getStatus() throws InterruptedException
	{
		d_received.waitForTruth();
		return this.d_status;
	}

	/**
	 * Returns the value of the request. If the value is not yet received
	 * this routine will block until this has changed
	 * @return the value of this reply
	 */
	public ObjValItem getValue() throws InterruptedException
	{
		d_received.waitForTruth();
		return this.d_value;
	}

	/**
	 * Returns the status of the connection for this reply.
	 * If the status is not yet received, this routine will block until this
	 * has changed
	 * @return the connectionstatus
	 */
	public int getConnectionStatus() throws InterruptedException
	{
		d_received.waitForTruth();
		return this.d_connectionStatus;
	}

	/**
	 * @Deprecated
	 * Returns a boolean indicating if a reply has been received and
	 * returns the connection exception status if this is
	 * received. Return values which can be returned are :
	 *	ILLEGAL_DEST
	 * 	ILLEGAL_REPLY
	 * @return the connectionstatus if received otherwise 0
	 */
	public boolean isError()
	{
		// Reports an error as soon as a connection status is set; a server status counts only once
		// the reply has been received, so this call never blocks.
		return this.d_connectionStatus != 0 || (this.isReceived() && this.d_status != 0);
	}

	/**
	 * Set the status for the request in case of a connection error. The
	 * value is not filled in.
	 * Return values which should be filled in are:
	 *	ILLEGAL_DEST
	 * 	ILLEGAL_REPLY
	 * DESCR IS OSOLETE
	 */
	void setError( int constatus )
	{
		// The value is left as it is, normally null.
		d_connectionStatus = constatus;
		d_status = NOTRECEIVED;
		this.setReceived();
	}

	/**
	 * Set the result value of this reply.
	 * @param val the value of this reply
 	 */
 	void setValue(ObjValItem val)
	{
		d_value = val;
	}

	/**
	 * Set the result status of this reply.
	 * @param status statusCode of this reply
	 */
	void setStatus(int status)
	{
		d_status = status;
	}

	/**
	 * Returns the request object for which this is a reply.
	 * @return the request for which I am a reply
	 */
	public final Request getRequest()
	{
		return d_request;
	}

	/**
	 * Set the reply status and value. If this routine is used
	 * the connection status will be set to 0.
	 * @params The status of the reply
	 * @params the actual value of this reply as ObjValItem
	 */
	synchronized public void setReply(final int status, final ObjValItem val)
	{
		// Value and status are stored before setReceived releases the waiters, so a woken getter
		// sees both of them.
		this.setValue(val);
		this.setStatus(status);
		this.setReceived();
	}

	/**
	 * Set internal status that reply is received.
	 */
	void setReceived()
	{
		// The waiters are released first, and only after that is the request told through the
		// callback.
		d_received.set(true);
		d_request.replyReceived(this);
	}

	/**
	 * Returns a boolean if a reply has been received.
	 * taged as deprecated, so beware,  do not use this routine, 
	 * it will be removed as soon as waitfor's contains callbacks.
	 * Still not sure if that will be a good idea
	 * @ deprecated
	 */
	public boolean isReceived()
	{
		return d_received.isTrue();
	}

	/**
	 * wait for truth of the reply
	 * @ deprecated
	 */
	public boolean waitFor() throws InterruptedException
	{
		// Returns the result of waitForTruth, which with a timeout is false when time runs out.
		return d_received.waitForTruth();
	}

	/**
	 * wait timeout milliseconds for truth of the reply
	 * @ deprecated
	 */
	public boolean waitFor(final long timeout) throws InterruptedException
	{
		return d_received.waitForTruth(timeout);
	}
}
