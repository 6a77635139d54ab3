/*
 * Connects an applet in a web page to a CTI server over TCP, sends agent and call commands as
 * length-prefixed SCMessage frames, and turns the server's events into status labels and
 * JavaScript calls in the page. init reads page parameters, builds four labels and looks up
 * JSObject's getWindow and eval by reflection. ctiConnect runs _ctiConnect on the Swing event
 * thread, which opens the socket, logs the agent in, starts a 20-second heartbeat timer and starts
 * run on a new thread. run reads frames and hands each to processMessage; when the link drops it
 * retries every two seconds and logs in again. The command methods share outBuf with the link
 * thread and do nothing while it is null.
 */
import java.awt.Color;
import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Implements Runnable so that the applet itself is the body of the link thread that _ctiConnect
 * starts.
 */
public class centerBackAgent extends JApplet implements Runnable {
	static final long serialVersionUID = 0L;

	final static String version     = "2.2.1.0";
	
	/**
	 * Values for m_linkStatus, passed as the only argument to the page's link handler; run acts on
	 * CONNECTED and treats any other value as a link to re-open.
	 */
	final static int LINKSTATUS_DISCONNECTED = 0;
	final static int LINKSTATUS_CONNECTED    = 1;
	final static int LINKSTATUS_CONNECTING   = 2;

	/**
	 * Uses a null layout, so init gives every label a fixed size and position.
	 */
	JPanel mainPanel = new JPanel();
	JLabel lblAgentStatus;
	JLabel lblLinkStatus;
	JLabel lblCallStatus;
	JLabel lblPhoneNumber;

	/* Connection data */
    private String CTIHost;
    /**
     * Stays 0 when the CTIPort parameter is absent or empty.
     */
    private int CTIPort;
	private Socket SockCTI;
	/**
	 * Written by the connect paths and by run on failure, and read by run on each loop pass to
	 * choose between reading a frame and reconnecting.
	 */
	private int m_linkStatus;
	private Thread theThread;
	/**
	 * Loop condition of run; destroy, ctiConnect and ctiDisconnect clear it to end the link
	 * thread, and _ctiConnect sets it just before starting a new one.
	 */
	private boolean ctiRunning = false;

	/**
	 * One timer at a time: _ctiConnect cancels the previous one before scheduling, and destroy
	 * cancels it.
	 */
	private Timer timerHB;
    private int m_agentId;
    private int m_agentGroup;
    private int m_agentLevel;
    /**
     * Last agent status set from a server event; it survives a reconnect so the login result can
     * send the matching request again.
     */
    private int m_agentStatus;
    /**
     * Set both when a not-ready or ACW request is sent and when the server's event arrives, so it
     * can briefly hold a requested reason not yet confirmed.
     */
    private int m_agentStatusReason;
    private String m_agentLogin;
    private String m_agentName;
    private String m_agentGroupName;
    private String m_agentPasswd;
    private String m_agentExt;
    String m_agentExtPasswd;
    String m_agentPbxId;
    private String m_agentPbxGroup;
    String m_agentPbxPasswd;
    /**
     * Sent only as parameter 9 of the login message, so a value set by setAgentSkill takes effect
     * at the next login, including an automatic one after reconnect.
     */
    private int m_agentSkill;
    int m_callStatus;
    int m_callDirection;
    /**
     * Taken from the alerting, connected and answered events and sent by setAssignmentId; null
     * until one of those events arrives.
     */
    String m_callSessionKey;
    String m_callerId;
    String m_ivrData;
    int m_ivrMenuId;
    /**
     * Kept as a string; the empty string means no assignment and makes getAssignmentId return 0.
     * Set by the dial, split and setAssignmentId methods and by the alerting event, and emptied on
     * disconnect.
     */
    String m_assignmentId;
    int m_mediaType;
    int m_mediaId;

    boolean m_displayPhoneNumber; // TRUE if call phone numebr must be displayed on phone number label

    /**
     * Names of JavaScript functions in the page; each event builds a call such as name(3) and
     * evaluates it. A null name means the event is not passed to the page.
     */
    String m_ExtAgentEventHandler;
    String m_ExtCallEventHandler;
    String m_ExtOtherMediaEventHandler;
    String m_ExtLinkEventHandler;

    /**
     * Sets defaults that init keeps when a parameter is missing; m_assignmentId must start as the
     * empty string because getAssignmentId calls isEmpty on it.
     */
    public centerBackAgent() {
        m_agentId = 0;
        m_agentGroup = 0;
        m_agentLevel = 0;
        m_agentStatus = AgentConstants.AGENTSTATUS_NULL;
        m_callStatus = CallConstants.CALLSTATUS_IDLE;
        m_linkStatus = LINKSTATUS_DISCONNECTED;
        m_assignmentId = "";
        m_ExtCallEventHandler = null;
        m_ExtAgentEventHandler = null;
        m_displayPhoneNumber = true;
    }

	public void init() {
		super.init();

		/* Handle parameters */
    	CTIHost = getParameter("CTIHost");
    	// Each numeric parameter is parsed only when present and non-empty, otherwise the
    	// constructor default stays; a non-numeric value throws NumberFormatException out of init.
    	if(getParameter("CTIPort") != null && getParameter("CTIPort").length() > 0)
    		CTIPort = Integer.parseInt(getParameter("CTIPort"));
        if(getParameter("agentId") != null && getParameter("agentId").length() > 0)
            m_agentId = Integer.parseInt(getParameter("agentId"));
        if(getParameter("agentGroup") != null && getParameter("agentGroup").length() > 0)
            m_agentGroup = Integer.parseInt(getParameter("agentGroup"));
        if(getParameter("agentLevel") != null && getParameter("agentLevel").length() > 0)
            m_agentLevel = Integer.parseInt(getParameter("agentLevel"));
        if(getParameter("debugLevel") != null && getParameter("debugLevel").length() > 0)
            debugLevel = Integer.parseInt(getParameter("debugLevel"));

        // String parameters are null when absent and go into the login message as they are.
        m_agentLogin = getParameter("agentLogin");
        m_agentName = getParameter("agentName");
        m_agentGroupName = getParameter("agentGroupName");
        m_agentPasswd = getParameter("agentPasswd");

        m_agentExt = getParameter("agentExt");
        m_agentExtPasswd = getParameter("agentExtPasswd");
        m_agentPbxId = getParameter("agentPbxId");
        m_agentPbxGroup = getParameter("agentPbxGroup");
        m_agentPbxPasswd = getParameter("agentPbxPasswd");

        // Any value other than "true", ignoring case, turns the number display off; an absent
        // parameter leaves it on.
        if(getParameter("displayPhoneNumber") != null)
            m_displayPhoneNumber = (getParameter("displayPhoneNumber").equalsIgnoreCase("true"));

		/* Build GUI */ 
		mainPanel.setLayout(null);
		
		// The initial texts match what processMessage writes for the starting agent and call
		// states, NULL and IDLE.
		lblAgentStatus = new JLabel("NULL");
		lblLinkStatus = new JLabel("");
        lblCallStatus = new JLabel("IDLE");
        lblPhoneNumber = new JLabel();
		
		// Two rows of fixed boxes: agent status and link status at y 5, call status and phone
		// number at y 30.
		mainPanel.add(lblAgentStatus);
		lblAgentStatus.setSize(80, 20);
		lblAgentStatus.setLocation(5,5);
        lblAgentStatus.setBorder(BorderFactory.createLineBorder(Color.black));
		lblAgentStatus.setVerticalAlignment(SwingConstants.CENTER);
		lblAgentStatus.setHorizontalAlignment(SwingConstants.CENTER);
		mainPanel.add(lblLinkStatus);
		lblLinkStatus.setSize(120, 20);
		lblLinkStatus.setLocation(90,5);
        lblLinkStatus.setBorder(BorderFactory.createLineBorder(Color.black));
		lblLinkStatus.setVerticalAlignment(SwingConstants.CENTER);
		lblLinkStatus.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(lblCallStatus);
        lblCallStatus.setSize(60, 20);
        lblCallStatus.setLocation(5,30);
        lblCallStatus.setBorder(BorderFactory.createLineBorder(Color.black));
        lblCallStatus.setVerticalAlignment(SwingConstants.CENTER);
        lblCallStatus.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(lblPhoneNumber);
        lblPhoneNumber.setSize(140, 20);
        lblPhoneNumber.setLocation(70,30);
        lblPhoneNumber.setBorder(BorderFactory.createLineBorder(Color.black));
        lblPhoneNumber.setVerticalAlignment(SwingConstants.CENTER);
        lblPhoneNumber.setHorizontalAlignment(SwingConstants.CENTER);

		/* Load main panel */
        Container content = getContentPane();
        content.add(mainPanel);

        /* Get JSObject class and methods */
        try {
            // Loaded by name rather than imported, so the applet still starts where the class is
            // absent; mtdGetW and mtdEval then stay null.
            jsObjectClass = Class.forName("netscape.javascript.JSObject");
            Method[] methods = jsObjectClass.getMethods();

            // Matches on method name only; if a name appeared more than once the last match would
            // be kept.
            for(int i=0; i<methods.length; i++) {
                if(methods[i].getName().compareTo("getWindow") == 0)
                    mtdGetW = methods[i];
                else if(methods[i].getName().compareTo("eval") == 0)
                    mtdEval = methods[i];
            }
        } catch (ClassNotFoundException cnfe) {
            System.out.println("Class netscape.javascript.JSObject not found");
        }
        
        System.out.println("centerBack Applet version "+version+" started");		
	}
		
	/**
	 * Filled once by init and used by every jsExec call.
	 */
	Class    jsObjectClass = null;
	Method   mtdGetW = null;
	Method   mtdEval = null;	

	/**
	 * Calls the static JSObject.getWindow with this applet to get the page's window, then eval on
	 * that window with the command text; for example a handler named onAgent and status 2 give the
	 * text onAgent(2). Reflection errors are printed and the call is dropped.
	 */
	public void jsExec(String cmd) {
	    Object jsWin = null;
	    Object args[] = new Object[1];
	  
	    args[0] = this;
	    try {
	    	jsWin = mtdGetW.invoke(jsObjectClass, args);
	        args[0] = cmd;
	        mtdEval.invoke(jsWin, args);
	    } catch (IllegalAccessException iae) {
	    	System.out.println("jsExec IllegalAccessException: "+iae.getMessage());
	    } catch (InvocationTargetException ite) {
	    	System.out.println("jsExec InvocationTargetException: "+ite.getMessage());
	    }
    }

	public void destroy() {
		// Logs out before closing the socket, so the logout message can still be written. The link
		// thread and the heartbeat timer stop with the page.
		ctiRunning = false;
		if(timerHB != null) timerHB.cancel();
		if(SockCTI != null) {
			agentLogout();
			try { SockCTI.close(); } catch (IOException e) {
			}
		}
	}

    /**
     * 0 by default; any positive debugLevel parameter makes DebugOut print to standard output.
     */
    private int debugLevel = 0;
    private void DebugOut(String arg)
    {
    	if(debugLevel > 0)
            System.out.println(arg);
    }

    /* Link status, told to the page's link handler */
    private void setLinkStatus(int status)
    {
        // The field is updated before the page is told, so a handler that reads state back sees
        // the new status.
        m_linkStatus = status;
        if(m_ExtLinkEventHandler != null) {
            String cmd = m_ExtLinkEventHandler+"("+m_linkStatus+")";
            jsExec(cmd);
        }
    }

    /* Connect */
    private synchronized void _ctiConnect()
    {
    	// Runs on the Swing event thread through ctiConnect. The link thread is started whether or
    	// not the socket opened; after a failure m_linkStatus is DISCONNECTED, so run goes
    	// straight to its reconnect branch.
    	boolean connectSuccess = false;

    	DebugOut("Connecting...");
    	lblLinkStatus.setText("Connecting...");
	    try {
	    	SockCTI = new Socket(CTIHost, CTIPort);
	    	connectSuccess = true;
	    } catch (IOException e) {
	    	lblLinkStatus.setText("Link NotConnected");
	    	DebugOut("Link NotConnected");
	    	connectSuccess = false;
	    	setLinkStatus(LINKSTATUS_DISCONNECTED);
	    }
		if(connectSuccess) {
	    	lblLinkStatus.setText("Link Connected");
	    	DebugOut("Link Connected");
	    	setLinkStatus(LINKSTATUS_CONNECTED);
	    	try {
	    		// The streams must be set before agentLogin, which returns without sending while
	    		// outBuf is null.
	    		outBuf = new DataOutputStream(SockCTI.getOutputStream());
	    		inBuf = new BufferedInputStream(SockCTI.getInputStream());
                agentLogin();
		        // Cancelling the earlier timer keeps repeated connects from stacking heartbeat
		        // tasks.
		        if(timerHB != null) timerHB.cancel();
		        timerHB=new Timer();
		        // The first heartbeat goes 20000 ms after connecting, then every 20000 ms, on the
		        // timer's own thread; sendHeartbeatReply is synchronized like the other commands,
		        // so its frame and theirs are not written at the same time.
		        timerHB.schedule(new TimerTask() {
		        	public void run()
		        	{
		                sendHeartbeatReply();
		        	}}, 20000, 20000);
	    	} catch(IOException e) {
	    		DebugOut("_ctiConnect(): IOException: " + e.getMessage());
	    	}
		}
		DebugOut("Starting main thread");
        ctiRunning = true;
    	theThread = new Thread(this);
    	theThread.start();
    }
    
    /* External call. A link thread still running is stopped first: its socket is closed to end
       its read, and it is waited for before the new link is made. */
    public void ctiConnect() {
    	// Cleared here at once as well as inside the queued task, so the running link thread can
    	// stop at its next loop check before the task runs.
    	ctiRunning = false;
		SwingUtilities.invokeLater 
	  		( new Runnable()
  			{ public void run()
 				{ Thread oldThread = theThread;
 				  Socket oldSock = SockCTI;
 				  ctiRunning = false;
 				  try {
 				      if(oldSock != null) oldSock.close();
 				      // join blocks the event thread until the old run returns, which can include
 				      // the rest of a two-second reconnect pause and one connect attempt.
 				      if(oldThread != null) oldThread.join();
 				  } catch(Exception e) {
 				  }
 				  _ctiConnect(); }}
		);
    }

    /* Disconnect */
	public synchronized void ctiDisconnect()
    {
    	// Only clears the flag: run ends at its next loop check, which while connected happens
    	// after a read returns, and its cleanup then closes the socket.
    	ctiRunning = false;
		System.out.println("Disconnecting");
    }

    /* Send a message to the CTI, prefixed with its 2-byte big-endian length */
    public void sendToCTI(byte buf[], int length)
    {
        // The link thread may drop the stream at any time, so it is read once.
        DataOutputStream out = outBuf;
        // With no open link the message is dropped without notice.
        if(out == null)
            return;
        try {
        	// Big-endian 2-byte length, for example 300 gives 0x01 and 0x2C; only the low 16 bits
        	// of length go out, so a frame body is at most 65535 bytes.
        	byte bLen[] = new byte[2];
        	bLen[0] = (byte) ((length >> 8) & 0xff);
        	bLen[1] = (byte) (length & 0xff);
    		out.write(bLen, 0, 2);
    		out.write(buf, 0, length);
    		out.flush();
        } catch(IOException e) {
        	// Write errors are swallowed; run notices a dead link through its own read and
        	// reconnects.
        	;
        }
    }
    
    /* Communication buffers */
    DataOutputStream outBuf;
	/**
	 * Assigned together with outBuf on connect and set to null together on failure.
	 */
	BufferedInputStream inBuf;


    /**************************************************************************
     *
     * Agent commands
     *
     **************************************************************************/
	final synchronized void sendHeartbeatReply()
    {
        // Called by the heartbeat timer and in reply to each heartbeat the server sends.
        if(outBuf == null)
            return;

        // Every command follows this pattern: source and type, numbered parameters, Encode
        // returning the byte count, then getBuffer and that count to sendToCTI.
        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(1);
        msg.addParam(0, m_agentId);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

	/* Agent login */
    public synchronized void agentLogin()
    {
        // Also called by _ctiConnect and by run after each reconnect, so the agent is logged in
        // again every time the link opens.
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(2);
        // Parameter indexes fix each field's position in the frame, so the order here must not
        // change independently of the server side.
        msg.addParam(0, m_agentId);              // Agent id
        msg.addParam(1, m_agentExt);             // Extensin number
        msg.addParam(2, m_agentGroup);           // Agent group
        msg.addParam(3, m_agentLevel);           // Agent level
        msg.addParam(4, m_agentPbxGroup);        // PBX group
        msg.addParam(5, m_agentPasswd);          // Agent Password
        msg.addParam(6, m_agentLogin);           // Agent login
        msg.addParam(7, m_agentName);            // Agent name
        msg.addParam(8, m_agentGroupName);       // Agent group's name
        msg.addParam(9, m_agentSkill);           // Agent's initial skill
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

    /* Agent logout */
    public synchronized void agentLogout()
    {
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        // destroy sends this before it closes the socket.
        msg.setType(3);
        msg.addParam(0, m_agentId);              // Agent Id
        msg.addParam(1, m_agentExt);             // Extension number
        msg.addParam(2, m_agentPasswd);          // Agent Password
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

    /* Agent ready */
    public synchronized void agentSetReady()
    {
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(6);
        msg.addParam(0, m_agentId);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

    /* Agent not ready */
    public synchronized void agentSetNotReady(int Reason)
    {
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(5);
        msg.addParam(0, m_agentId);
        msg.addParam(1, Reason);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);

        // Stored before the server confirms; the type 5 event later overwrites it with the reason
        // the server sends back.
        m_agentStatusReason = Reason;
    }

    /* Agent ACW */
    public synchronized void agentSetACW(int Reason)
    {
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(4);
        msg.addParam(0, m_agentId);
        msg.addParam(1, Reason);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);

        // As with not-ready, the reason is kept locally before the type 4 event confirms it.
        m_agentStatusReason = Reason;
    }

    /* Agent outbound */
    public synchronized void agentSetOutbound()
    {
        if(outBuf == null)
            return;

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(17);
        msg.addParam(0, m_agentId);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

    /**************************************************************************
     *
     * Call commands 
     *
     **************************************************************************/
  
    /* Dial */
    public synchronized void callDial(String tac,String destno,String passwd)
    {
        if(outBuf == null)
            return;

        // Delegates with assignment id 0, which is stored as the string "0", not as the empty
        // string.
        callDialCustomer(tac, destno, passwd, 0);
    }

	/* Dial a customer */
    public synchronized void callDialCustomer(String tac, String destno, String passwd, int assignmentId)
    {
        if(outBuf == null)
            return;
  
        // Stores the decimal text of the id; getAssignmentId parses it back, so 42 becomes "42"
        // and then 42.
        m_assignmentId = Integer.toString(assignmentId);

        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(SCMessage.REQ_DIAL);
        msg.addParam(0, m_agentId);
        msg.addParam(1, tac);
        msg.addParam(2, destno);
        msg.addParam(3, passwd);
        msg.addParam(4, assignmentId);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

    /* Dial a customer */
    public synchronized void callDialCustomer(String tac, String destno, String passwd, String assignmentId)
    {
        if(outBuf == null)
            return;
  
        // Stored as given; getAssignmentId parses it, so a non-numeric string makes that getter
        // throw NumberFormatException.
        m_assignmentId = assignmentId;
      
        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(SCMessage.REQ_DIAL);
        msg.addParam(0, m_agentId);
        msg.addParam(1, tac);
        msg.addParam(2, destno);
        msg.addParam(3, passwd);
        msg.addParam(4, assignmentId);
        int encodedLength = msg.Encode();
        sendToCTI(msg.getBuffer(), encodedLength);
    }

   /* Split to IVR */
   public synchronized void callSplitToIVR(String ivrTargetCustomer, String ivrTargetAgent, String assignmentId)
   {
       if(outBuf == null)
           return;
 
      // Overwrites the current assignment before sending, in the same way as the dial methods.
      m_assignmentId = assignmentId;
    
      SCMessage msg = new SCMessage();
      msg.setSource(SCMessage.SRC_CC_AGENT);
      msg.setType(SCMessage.REQ_SPLIT_TO_IVR);
      msg.addParam(0, m_agentId);
      msg.addParam(1, ivrTargetCustomer);
      msg.addParam(2, ivrTargetAgent);
      msg.addParam(3, assignmentId);
      int encodedLength = msg.Encode();
      sendToCTI(msg.getBuffer(), encodedLength);
   }

  /* Hang call */
  public synchronized void callHangup()
  {
    if(outBuf == null)
        return;
    
    // Printed whatever debugLevel is, unlike the DebugOut messages.
    System.out.println("Sending Hangup Request");
    SCMessage msg = new SCMessage();
    msg.setSource(SCMessage.SRC_CC_AGENT);
    msg.setType(10);
    msg.addParam(0, m_agentId);
    int encodedLength = msg.Encode();
    sendToCTI(msg.getBuffer(), encodedLength);
  }
  /* Hold call */
  public synchronized void callHold()
  {
    if(outBuf == null)
        return;

    SCMessage msg = new SCMessage();
    msg.setSource(SCMessage.SRC_CC_AGENT);
    msg.setType(8);
    msg.addParam(0, m_agentId);
    int encodedLength = msg.Encode();
    sendToCTI(msg.getBuffer(), encodedLength);
  }

  /* Retrieve call */
  public synchronized void callRetrieve()
  {
    if(outBuf == null)
        return;

    SCMessage msg = new SCMessage();
    msg.setSource(SCMessage.SRC_CC_AGENT);
    msg.setType(9);
    msg.addParam(0, m_agentId);
    int encodedLength = msg.Encode();
    sendToCTI(msg.getBuffer(), encodedLength);
  }

  /* Transfer call */
  public synchronized void callTransfer(String destNo, String tac, String password)
  {
    if(outBuf == null)
        return;

    SCMessage msg = new SCMessage();
    msg.setSource(SCMessage.SRC_CC_AGENT);
    msg.setType(11);
    msg.addParam(0, m_agentId);
    msg.addParam(1, destNo);
    msg.addParam(2, tac);
    msg.addParam(3, password);
    int encodedLength = msg.Encode();
    sendToCTI(msg.getBuffer(), encodedLength);
  }

  public synchronized int getAgentId() {
    return m_agentId;
  }

  public synchronized int getAgentGroup() {
    return m_agentGroup;
  }

  public synchronized int getAgentLevel() {
    return m_agentLevel;
  }

  public synchronized int getAgentStatus() {
    return m_agentStatus;
  }

  public synchronized int getAgentStatusReason() {
    return m_agentStatusReason;
  }

  public synchronized String getCallSessionKey() {
    return m_callSessionKey;
  }

  public synchronized int getCallStatus() {
    return m_callStatus;
  }

  public synchronized int getCallDirection() {
    return m_callDirection;
  }

  public synchronized String getCallerId() {
    return m_callerId;
  }

  /**
   * While no call holds an id (m_assignmentId is the empty string), the id is 0, as for a plain dial.
   */
  public synchronized int getAssignmentId() {
    // For example "" gives 0 and "17" gives 17.
    return m_assignmentId.isEmpty() ? 0 : Integer.parseInt(m_assignmentId);
  }

  public synchronized int getMediaId() {
    return m_mediaId;
  }

  /* IVR data */
  public synchronized String getIVRData() {
    return m_ivrData;
  }

  /* IVR menu id */
  public synchronized int getIVRMenuId() {
    return m_ivrMenuId;
  }

  public synchronized int setAssignmentId(int id) {

    // Stored before the link check, so the local value changes and 0 is returned even when nothing
    // is sent.
    this.m_assignmentId = Integer.toString(id);

    if(outBuf == null)
        return 0;

    System.out.println("SetAssignmentId");
    SCMessage msg = new SCMessage();
    msg.setSource(SCMessage.SRC_CC_AGENT);
    msg.setType(2577);
    msg.addParam(0, m_agentId);
    // Uses the session key of the latest call event, which may be null if no alerting, connected
    // or answered event has arrived.
    msg.addParam(1, m_callSessionKey);
    msg.addParam(2, id);
    int encodedLength = msg.Encode();
    sendToCTI(msg.getBuffer(), encodedLength);
    return 0;
  }

  /**************************************************************************
   *
   * Inbound Message handler
   *
   **************************************************************************/

  /* Parse message from CTI */
  private void processMessage(byte buf[], int len)
  {
    // Runs on the link thread for each complete frame; only frames whose source is SRC_CC_CTI are
    // acted on, and within those the message type chooses the case. Labels and JavaScript calls
    // are made from this thread.
    SCMessage msg = new SCMessage();
    msg.Decode(buf, len);
    switch(msg.getSource()) {
      case SCMessage.SRC_CC_CTI:
        switch(msg.getType()) {
          case 1:
            /* Heartbeat from the CTI */
            DebugOut(System.currentTimeMillis()+": Got heartbeat");
            sendHeartbeatReply();
            break;
          case 2:
            /* Login result */
            if(msg.getParamInt(1) == 0) {
                lblAgentStatus.setText("LOGIN");
                /* Restore the state the agent had before logging in again */
                switch(m_agentStatus) { 
                  case AgentConstants.AGENTSTATUS_READY:
                    agentSetReady();
                    break;
                  case AgentConstants.AGENTSTATUS_NOTREADY:
                    agentSetNotReady(0);
                    break;
                  case AgentConstants.AGENTSTATUS_ACW:
                    agentSetACW(0);
                    break;
                  case AgentConstants.AGENTSTATUS_OUTBOUND:
                    agentSetOutbound();
                    break;
                }
                m_agentStatus = AgentConstants.AGENTSTATUS_LOGIN;
            }
            // Called whatever parameter 1 was, so the page also hears about a login that did not
            // change the status.
            if(m_ExtAgentEventHandler != null) {
                String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                jsExec(cmd);
            }
            break;
          case 6:
            /* Agent is now ready */
            if(msg.getParamInt(1) == 0) {
              lblAgentStatus.setText("READY");
              m_agentStatus = AgentConstants.AGENTSTATUS_READY;
              if(m_ExtAgentEventHandler != null) {
                  String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                  jsExec(cmd);
              }
            }
            break;
          case 5:
            /* Agent is now not ready */
            if(msg.getParamInt(2) == 0) {
              lblAgentStatus.setText("NOTREADY");
              m_agentStatus = AgentConstants.AGENTSTATUS_NOTREADY;
              m_agentStatusReason = msg.getParamInt(1);
              if(m_ExtAgentEventHandler != null) {
                  String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                  jsExec(cmd);
              }
            }
            break;
          case SCMessage.AGENTEVENT_BUSY:
            /* Agent is now busy */
            lblAgentStatus.setText("BUSY");
            // m_agentStatus is left unchanged here; the handler gets the BUSY constant directly,
            // so getAgentStatus still returns the status held before this event.
            m_agentStatusReason = msg.getParamInt(1);
            if(m_ExtAgentEventHandler != null) {
                String cmd = m_ExtAgentEventHandler+"("+AgentConstants.AGENTSTATUS_BUSY+")";
                jsExec(cmd);
            }
            break;
          case 4:
            /* Agent is now ACW */
            if(msg.getParamInt(2) == 0) {
              lblAgentStatus.setText("ACW");
              m_agentStatus = AgentConstants.AGENTSTATUS_ACW;
              m_agentStatusReason = msg.getParamInt(1);
              if(m_ExtAgentEventHandler != null) {
                  String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                  jsExec(cmd);
              }
            }
            break;
		  case 3:
			/* Agent is now logged out */
			if(msg.getParamInt(1) == 0) {
              lblAgentStatus.setText("NULL");
  			  m_agentStatus = AgentConstants.AGENTSTATUS_NULL;
			  if(m_ExtAgentEventHandler != null) {
                  String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                  jsExec(cmd);
              }
			}
			break;
          case 17:
            /* Agent is now on Outbound */
            if(msg.getParamInt(1) == 0) {
              lblAgentStatus.setText("OUTBOUND");
              m_agentStatus = AgentConstants.AGENTSTATUS_OUTBOUND;
              if(m_ExtAgentEventHandler != null) {
                  String cmd = m_ExtAgentEventHandler+"("+m_agentStatus+")";
                  jsExec(cmd);
              }
            }
            break;
          case SCMessage.CALLEVENT_ORIGINATING:
            /* Show that we're dialing */
            lblCallStatus.setText("DIALING");
            m_callStatus = CallConstants.CALLSTATUS_ORIGINATING;
            // Parameter positions differ by event: call direction is parameter 7 here, 11 for
            // alerting and connected, 6 for answered and 5 for service initiated.
            m_callerId = msg.getParamString(1);
            m_callDirection = msg.getParamInt(7);
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_ALERTING:
            /* Show that we're ringing */
            lblCallStatus.setText("RING");
            /* Display the phone number if it needs to */
            if(m_displayPhoneNumber) {
              // The label shows the number only when display is enabled, but m_callerId below is
              // set either way.
              lblPhoneNumber.setText(msg.getParamString(1));
            } else {
              lblPhoneNumber.setText("");
            }
            m_callerId = msg.getParamString(1);
            m_callStatus = CallConstants.CALLSTATUS_ALERTING;
            m_callSessionKey = msg.getParamString(6);
            m_callDirection = msg.getParamInt(11);
            // Replaces any assignment set locally with the server's string, which getAssignmentId
            // later parses.
            m_assignmentId = msg.getParamString(12);
            m_ivrData = msg.getParamString(13);
            m_ivrMenuId = msg.getParamInt(15);
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_CONNECTED:
            /* Show that call is connected */
            lblCallStatus.setText("TALKING");
            m_callStatus = CallConstants.CALLSTATUS_CONNECTED;
            m_callDirection = msg.getParamInt(11);
            m_callSessionKey = msg.getParamString(6);
            // Logs the assignment held from the dial or alerting step; this event does not change
            // it.
            DebugOut("Call connected, assignment: "+ m_assignmentId);
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_HELD:
            /* Show that we're on hold */
            lblCallStatus.setText("HELD");
            m_callStatus = CallConstants.CALLSTATUS_HELD;
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_RECONNECTED:
            /* Call retrieved, back to talking */
            lblCallStatus.setText("TALKING");
            m_callStatus = CallConstants.CALLSTATUS_CONNECTED;
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          // Shows TALKING like connected, but keeps a separate status value and reads direction
          // and session key from different parameter positions.
          case SCMessage.CALLEVENT_ANSWERED:
            lblCallStatus.setText("TALKING");
            m_callStatus = CallConstants.CALLSTATUS_ANSWERED;
            m_callDirection = msg.getParamInt(6);
            m_callSessionKey = msg.getParamString(3);
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_SERVICEINITIATED:
            lblCallStatus.setText("OFFHOOK");
            m_callStatus = CallConstants.CALLSTATUS_SERVICEINITIATED;
            m_callDirection = msg.getParamInt(5);
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_DISCONNECTED:
            /* Call ended */
            lblCallStatus.setText("IDLE");
            m_callStatus = CallConstants.CALLSTATUS_IDLE;
            // Emptying the assignment makes getAssignmentId return 0; caller id, session key and
            // IVR data keep their last values.
            m_assignmentId = "";
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.CALLEVENT_TRUNKSEIZED:
            lblCallStatus.setText("DIALING");
            m_callStatus = CallConstants.CALLSTATUS_TRUNKSEIZED;
            if(m_ExtCallEventHandler != null) {
                String cmd = m_ExtCallEventHandler+"("+m_callStatus+")";
                jsExec(cmd);
            }
            break;
          case SCMessage.OTHERMEDIAEVENT_ALERTING:
            /* New media of another type */
            m_mediaType = msg.getParamInt(1);
            m_mediaId = msg.getParamInt(2);
            if(m_ExtOtherMediaEventHandler != null) {
                String cmd = m_ExtOtherMediaEventHandler+"("+m_mediaType+", "+m_mediaId +")";
                jsExec(cmd);
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reads frames until ctiRunning is cleared. header, nreceive and ntoread keep their values
   * across loop passes so a frame can arrive over several reads; the 64000-byte buffer holds one
   * frame body at a time.
   */
  public void run() {
    byte[]      buffer = new byte[64000];
    int         nreceive = 0;
    int         ntoread = 0;
    int         msglength = 0;
    int         header = 0;

    while (ctiRunning)  {
      if (m_linkStatus == LINKSTATUS_CONNECTED) {
        try {
          int rc;
          // A header of 0 means the next bytes are a length prefix.
          if (header <= 0) {
            /* Read the 2-byte message length, which can come in two pieces */
            rc = inBuf.read(buffer, 0, 2);
            // If only one prefix byte arrives the second is read at once; rc then holds the second
            // read's result.
            if (rc == 1) rc = inBuf.read(buffer, 1, 1);
	      if (rc > 0) {
              // For example bytes 0x00 and 0x2A give a body length of 42.
              header = ((buffer[0] & 0xFF) << 8);
              header |= (buffer[1] & 0xFF);
              msglength = header;
              ntoread = header;
	      }
	    } else {
		// Appends up to the remaining count at nreceive; a 42-byte body read as 30 then 12 leaves
		// ntoread at 12 and then 0.
		rc = inBuf.read(buffer, nreceive, ntoread);
	      nreceive += rc;
	      ntoread -= rc;
	    }

	      if (rc > 0) {
            // A frame is dispatched only once its whole body is in; a prefix of 0 leaves header at
            // 0, so nothing is dispatched and the next pass reads a new prefix.
            if ( (header > 0) && (nreceive == header) ) {
			processMessage(buffer, msglength);
              header = 0;
              nreceive = 0;
              ntoread = 0;
            }
          } else if (rc < 0) {
            lblLinkStatus.setText("Link NotConnected");
            SockCTI.close();
            SockCTI = null;
            outBuf = null;
            inBuf = null;
            setLinkStatus(LINKSTATUS_DISCONNECTED);
          }
        } catch (IOException e) {
    		// Also reached when ctiConnect closes the socket under a blocked read; with ctiRunning
    		// already false the loop then ends.
    		DebugOut("Link IOException: " + e.getMessage());
      		lblLinkStatus.setText("Link NotConnected");
      		try { SockCTI.close(); } catch (IOException e2) {
      		}
      	    SockCTI = null;
      	    outBuf = null;
      	    inBuf = null;
      	    setLinkStatus(LINKSTATUS_DISCONNECTED);
        }
      } else {
        lblLinkStatus.setText("Link Reconnecting");
        DebugOut("Link Reconnecting");
        try {
          // Two-second pause before each attempt, so a down server is retried about every two
          // seconds plus the connect time.
          Thread.sleep(2000);
          try {
        	  // On failure SockCTI stays null from the drop handling, so the check below fails and
        	  // the next pass retries.
        	  SockCTI = new Socket(CTIHost, CTIPort);
          } catch (IOException e) {
        	  lblLinkStatus.setText("Link NotConnected");
        	  DebugOut("Link NotConnected");
        	  DebugOut("Link IOException: " + e.getMessage());
          }
        } catch (InterruptedException e) {
            DebugOut("Link InterruptedException: " + e.getMessage());
        }
        
        if(SockCTI != null && SockCTI.isConnected()) {
	        lblLinkStatus.setText("Link Connected");
	        DebugOut("Link Connected");
	        setLinkStatus(LINKSTATUS_CONNECTED);
	        // A message cut off by the drop is lost with it: the new link starts on a length prefix.
	        header = 0;
	        nreceive = 0;
	        ntoread = 0;
	        try {
	      		outBuf = new DataOutputStream(SockCTI.getOutputStream());
	      		inBuf = new BufferedInputStream(SockCTI.getInputStream());
	            // Sent after both streams exist, because agentLogin needs outBuf.
	            agentLogin();
	        } catch(IOException e) {
	            DebugOut("SetBuffer: Link IOException: " + e.getMessage());
	      	    // The loop stays in the reconnect branch; SockCTI still holds the new socket,
	      	    // which is replaced by the next attempt.
	      	    setLinkStatus(LINKSTATUS_DISCONNECTED);
	        }
        }
      }
    }
    // Reached only after ctiRunning is cleared; closes whatever socket the loop left open.
    DebugOut("Cleaning up socket");
    if(SockCTI != null && SockCTI.isConnected()) {
      try {
        SockCTI.close();
      } catch(IOException e) {
          DebugOut("Link IOException: " + e.getMessage());
      }
	    SockCTI = null;
    }
    DebugOut("Connection thread done.");
  }

  /**************************************************************************
   *
   * Routine to be called by 3rd party software to manage agent event
   *
   **************************************************************************/

  public synchronized void setAgentEventHandler(String handlerName) {
      // Takes effect for the next event; null stops agent events from reaching the page.
      m_ExtAgentEventHandler = handlerName;
  }

  public synchronized void setCallEventHandler(String handlerName) {
      m_ExtCallEventHandler = handlerName;
  }

    /**
     * The named function must take two arguments, media type and media id.
     */
    public synchronized void setOtherMediaEventHandler(String handlerName) {
        m_ExtOtherMediaEventHandler = handlerName;
    }

    /**
     * The link handler gets one of the LINKSTATUS values as its only argument.
     */
    public synchronized void setLinkEventHandler(String handlerName) {
        m_ExtLinkEventHandler = handlerName;
    }


    /**
     * Only stored; it is sent at the next login.
     */
    public synchronized void setAgentSkill(int skillId) {
        m_agentSkill = skillId;
    }

    public synchronized int getAgentSkill() {
        return m_agentSkill;
    }

    public synchronized String getVersion() {
        return version;
    }
}
