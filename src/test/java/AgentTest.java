/*
 * Drives a centerBackAgent applet end to end. Each test starts a CTIServer on a new socket and
 * opens an AgentPage with fixed agent parameters and named JavaScript handlers. It then calls
 * applet methods or server commands and waits for the text they print. Everything any thread
 * prints goes through System.out into the shared buffer out. expect consumes that buffer in order
 * from seen, so each test lists its events in the sequence they must appear. JSObject prints
 * handler calls as "JS name(args)" and CTIServer prints each request as "request type: params",
 * and these are the lines the tests wait for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The applet as the page stand-in hosts it, linked to the CTI server stand-in */
public class AgentTest {
    /**
     * Shared by all tests and written by the server, agent and applet threads at once, hence the
     * synchronized StringBuffer; it is never cleared, so each test reads from its own starting
     * index seen.
     */
    static final StringBuffer out = new StringBuffer();

    static {
        PrintStream console = System.out;
        // Installed once per class: every byte printed also goes to the real console, and each
        // byte becomes one char, so text beyond ASCII would appear here split into several chars.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.append((char) b);
                console.write(b);
            }
        }, true));
    }

    /**
     * Index in out just past the last text matched by expect; later searches start here.
     */
    int seen;
    ServerSocket listener;
    CTIServer server;
    AgentPage page;
    centerBackAgent agent;

    @Before
    public void startServer() throws IOException {
        // Output of earlier tests stays in out, so the search starts at its current end.
        seen = out.length();
        // Port 0 lets the system pick a free port, which open reads back with getLocalPort.
        startServer(0);
    }

    /**
     * Also used to restart on a port already known, so a reconnecting applet finds the new server
     * at the same address.
     */
    void startServer(int port) throws IOException {
        listener = new ServerSocket(port);
        server = new CTIServer(listener);
        new Thread(server).start();
    }

    @After
    public void stop() throws IOException {
        // agent is null only when open was not reached. The handlers are cleared before the link
        // is closed, then the window is disposed; closing the listener last ends CTIServer.run's
        // accept loop, which closes every agent socket still open.
        if (agent != null) {
            agent.setAgentEventHandler(null);
            agent.setCallEventHandler(null);
            agent.setOtherMediaEventHandler(null);
            agent.setLinkEventHandler(null);
            agent.ctiDisconnect();
            page.frame.dispose();
        }
        listener.close();
    }

    /* The page with the agent's parameters, the given ones last, and its handlers */
    void open(String... params) {
        // Defaults first: AgentPage stores the arguments in a map, so a later "name=value" among
        // params replaces the default, e.g. "agentLevel=" gives agentLevel an empty value. Each
        // argument needs an '=', or AgentPage's substring throws.
        List<String> all = new ArrayList<>(Arrays.asList("CTIHost=localhost", "CTIPort=" + listener.getLocalPort(),
                "agentId=7", "agentGroup=3", "agentLevel=1", "agentLogin=jdoe", "agentName=John",
                "agentGroupName=Sales", "agentPasswd=secret", "agentExt=201", "agentPbxGroup=pbx1"));
        all.addAll(Arrays.asList(params));
        page = new AgentPage(all.toArray(new String[0]));
        agent = page.applet;
        // These names appear in the printed script, so a handler call shows as "JS onAgent(1)".
        agent.setAgentEventHandler("onAgent");
        agent.setCallEventHandler("onCall");
        agent.setOtherMediaEventHandler("onMedia");
        agent.setLinkEventHandler("onLink");
    }

    void login(String... params) throws InterruptedException {
        open(params);
        agent.ctiConnect();
        // Returns only after the login result has reached the page's handler.
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_LOGIN + ")");
    }

    void expect(String text) throws InterruptedException {
        expect(text, 5);
    }

    /* Waits for text to be printed after what was seen already */
    void expect(String text, int seconds) throws InterruptedException {
        // Polls every 20 ms until the deadline; fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(20)) {
            // A match moves seen past the text, so the same text printed twice must be awaited
            // twice, and text printed before an earlier match is not found; e.g. a 12-char text
            // matched at 150 sets seen to 162.
            int at = out.indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                return;
            }
            // On timeout the message shows all unread output after seen.
            if (System.currentTimeMillis() > end)
                fail("no '" + text + "' in: " + out.substring(seen));
        }
    }

    @Test
    public void startShowsThePanelWithTheParameters() throws InterruptedException {
        // The empty agentLevel gives level 0, as asserted below; the other values come from the
        // defaults of open.
        open("agentLevel=");
        expect("centerBack Applet version 2.2.1.0 started");
        assertTrue(agent.isShowing());
        // Before any connect the labels show no agent status and an idle call.
        assertEquals("NULL", agent.lblAgentStatus.getText());
        assertEquals("IDLE", agent.lblCallStatus.getText());
        assertEquals(7, agent.getAgentId());
        assertEquals(3, agent.getAgentGroup());
        assertEquals(0, agent.getAgentLevel());
        assertEquals("2.2.1.0", agent.getVersion());
    }

    @Test
    public void connectLogsInWithTheParametersAndSendsHeartbeats() throws InterruptedException {
        open();
        // The skill set before connecting is sent last in the login request, after the id,
        // extension, group, level, PBX group, password, login, name and group name, as the
        // expected request shows.
        agent.setAgentSkill(4);
        agent.ctiConnect();
        expect("JS onLink(1)");
        expect("request 2: 7 201 3 1 pbx1 secret jdoe John Sales 4");
        expect("JS onAgent(1)");
        assertEquals("Link Connected", agent.lblLinkStatus.getText());
        agent.ctiConnect();  // again: the first link is closed, not read by a second thread
        expect("agent gone");
        // Type 1 is also the type CTIServer.heartbeat sends; the long wait gives the applet time
        // to send one on its own.
        expect("request 1: 7", 25);
    }

    @Test
    public void linkReconnectsAndTheLoginRestoresTheAgentState() throws Exception {
        // The same port is reused for each restart so the reconnecting applet reaches the new
        // server.
        int port = listener.getLocalPort();
        // With no listener the first connect fails, so the link reports NotConnected and then
        // retries.
        listener.close();
        open("debugLevel=1");
        agent.ctiConnect();
        expect("Link NotConnected");
        expect("JS onLink(0)");
        expect("Link Reconnecting");
        startServer(port);
        expect("JS onLink(1)");
        expect("JS onAgent(1)");
        agent.agentSetReady();
        expect("JS onAgent(2)");

        // Closing the listener makes CTIServer.run close every agent link, which the applet sees
        // as a drop.
        listener.close();
        expect("JS onLink(0)");
        startServer(port);
        expect("JS onLink(1)");
        // On the new link the applet logs in again (type 2) and then restores Ready (type 6), in
        // that order.
        expect("request 2: 7");
        expect("JS onAgent(1)");
        expect("request 6: 7");
        expect("JS onAgent(2)");

        // A link that sends a length prefix in two pieces, then drops in the middle of a message
        listener.close();
        expect("JS onLink(0)");
        // A bare socket takes the next connection so the test can write the raw stream itself.
        listener = new ServerSocket(port);
        try (Socket link = listener.accept()) {
            SCMessage media = new SCMessage();
            media.setSource(SCMessage.SRC_CC_CTI);
            media.setType(SCMessage.OTHERMEDIAEVENT_ALERTING);
            media.addParam(1, 3);
            media.addParam(2, 77);
            int length = media.Encode();
            OutputStream to = link.getOutputStream();
            // write(int) keeps only the low 8 bits: first the high byte of the 2-byte big-endian
            // length, then after a pause the low byte; e.g. a length of 300 goes out as 1, then
            // 44.
            to.write(length >> 8);
            Thread.sleep(200);
            to.write(length);
            to.write(media.getBuffer(), 0, length);
            expect("JS onMedia(3, 77)");
            // A length prefix of 30 followed by only two body bytes, after which
            // try-with-resources closes the socket mid-message.
            to.write(new byte[] {0, 30, 1, 0});
        }
        // A server on the same listener takes the next reconnect, where the applet logs in and
        // restores Ready again.
        server = new CTIServer(listener);
        new Thread(server).start();
        expect("JS onLink(0)");
        expect("JS onAgent(1)");
        expect("JS onAgent(2)");
    }

    @Test
    public void loginAndLogout() throws InterruptedException {
        login();
        assertEquals("LOGIN", agent.lblAgentStatus.getText());
        agent.agentLogout();
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_NULL + ")");
        assertEquals("NULL", agent.lblAgentStatus.getText());
        // Logs in again on the link that is still open, without a new ctiConnect.
        agent.agentLogin();
        expect("JS onAgent(1)");
    }

    @Test
    public void refusedLoginLeavesTheStatusAndTellsThePage() throws InterruptedException {
        // An empty extension makes CTIServer answer the login with result 1; the double space in
        // the expected request is that empty string.
        open("agentExt=");
        agent.ctiConnect();
        expect("request 2: 7  3");
        expect("JS onAgent(0)");
        // The refusal still reaches the page as onAgent(0) while the status stays NULL.
        assertEquals(0, agent.getAgentStatus());
        assertEquals("NULL", agent.lblAgentStatus.getText());
    }

    @Test
    public void agentStatesFollowTheServerResults() throws InterruptedException {
        open();
        // Without a link these calls change nothing, so the reason stays 0.
        agent.agentSetReady();
        agent.agentSetNotReady(3);
        assertEquals(0, agent.getAgentStatusReason());
        agent.ctiConnect();
        expect("JS onAgent(1)");
        agent.agentSetReady();
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_READY + ")");
        // CTIServer echoes the reason in parameter 1 of its answer to ACW and not ready, and
        // getAgentStatusReason returns that value.
        agent.agentSetNotReady(3);
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_NOTREADY + ")");
        assertEquals(3, agent.getAgentStatusReason());
        agent.agentSetACW(5);
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_ACW + ")");
        assertEquals(5, agent.getAgentStatusReason());
        agent.agentSetOutbound();
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_OUTBOUND + ")");
        assertEquals("OUTBOUND", agent.lblAgentStatus.getText());
    }

    @Test
    public void busyKeepsTheEarlierStatus() throws InterruptedException {
        login();
        agent.agentSetReady();
        expect("JS onAgent(2)");
        // Busy comes from the switch side: the label and reason change, but getAgentStatus still
        // reports the READY set before.
        server.command("busy 9");
        expect("JS onAgent(" + AgentConstants.AGENTSTATUS_BUSY + ")");
        assertEquals("BUSY", agent.lblAgentStatus.getText());
        assertEquals(9, agent.getAgentStatusReason());
        assertEquals(AgentConstants.AGENTSTATUS_READY, agent.getAgentStatus());
    }

    @Test
    public void outboundCall() throws InterruptedException {
        login();
        agent.callDial("0", "5551234", "pw");
        // CTIServer answers a dial with four events in this order; SK1001 is the first key from a
        // new server's counter, which starts at 1000.
        expect("request 14: 7 0 5551234 pw 0");
        expect("JS onCall(" + CallConstants.CALLSTATUS_SERVICEINITIATED + ")");
        expect("JS onCall(" + CallConstants.CALLSTATUS_ORIGINATING + ")");
        expect("JS onCall(" + CallConstants.CALLSTATUS_TRUNKSEIZED + ")");
        expect("JS onCall(" + CallConstants.CALLSTATUS_ANSWERED + ")");
        assertEquals("TALKING", agent.lblCallStatus.getText());
        assertEquals("5551234", agent.getCallerId());
        assertEquals(CTIServer.OUTBOUND, agent.getCallDirection());
        assertEquals("SK1001", agent.getCallSessionKey());

        // The last argument is the assignment id; a plain callDial sends 0 there.
        agent.callDialCustomer("0", "5550000", "pw", "42");
        expect("request 14: 7 0 5550000 pw 42");
        expect("JS onCall(4)");
        assertEquals(42, agent.getAssignmentId());
    }

    @Test
    public void inboundCallIsShownAndKeptForThePage() throws InterruptedException {
        login();
        // CTIServer splits the line into at most four words, so everything after the menu id,
        // spaces included, is the IVR data; a server's first ring gets assignment id 1 and key
        // SK1001.
        server.command("ring 5559876 12 lang=fr account 88");
        expect("JS onCall(" + CallConstants.CALLSTATUS_ALERTING + ")");
        assertEquals("RING", agent.lblCallStatus.getText());
        assertEquals("5559876", agent.lblPhoneNumber.getText());
        assertEquals("5559876", agent.getCallerId());
        assertEquals("SK1001", agent.getCallSessionKey());
        assertEquals(CTIServer.INBOUND, agent.getCallDirection());
        assertEquals(1, agent.getAssignmentId());
        assertEquals("lang=fr account 88", agent.getIVRData());
        assertEquals(12, agent.getIVRMenuId());
        // answer reuses the ringing call's session key.
        server.command("answer");
        expect("JS onCall(" + CallConstants.CALLSTATUS_CONNECTED + ")");
        assertEquals(CallConstants.CALLSTATUS_CONNECTED, agent.getCallStatus());
        assertEquals("SK1001", agent.getCallSessionKey());
    }

    @Test
    public void phoneNumberIsBlankUnlessDisplayed() throws InterruptedException {
        // displayPhoneNumber=no blanks only the label; the caller id is still kept.
        login("displayPhoneNumber=no");
        server.command("ring 5559876");
        expect("JS onCall(1)");
        assertEquals("", agent.lblPhoneNumber.getText());
        assertEquals("5559876", agent.getCallerId());
    }

    @Test
    public void callControl() throws InterruptedException {
        login();
        server.command("ring 5559876");
        server.command("answer");
        expect("JS onCall(2)");
        agent.setAssignmentId(5);
        // Setting the assignment id during a call sends type 2577 with the session key; CTIServer
        // sends nothing back for it, so only the request is awaited.
        expect("request 2577: 7 SK1001 5");
        agent.callHold();
        expect("JS onCall(" + CallConstants.CALLSTATUS_HELD + ")");
        agent.callRetrieve();
        // CTIServer answers retrieve with a reconnected event, which shows as status 2 again.
        expect("JS onCall(2)");
        agent.callHangup();
        expect("JS onCall(" + CallConstants.CALLSTATUS_IDLE + ")");
        assertEquals("IDLE", agent.lblCallStatus.getText());
        // Hangup also clears the assignment id.
        assertEquals(0, agent.getAssignmentId());

        // Transfer and split to IVR are both answered with a disconnect, so each ends idle.
        agent.callTransfer("2002", "0", "pw");
        expect("request 11: 7 2002 0 pw");
        expect("JS onCall(0)");
        agent.callSplitToIVR("800", "801", "9");
        expect("request 81: 7 800 801 9");
        expect("JS onCall(0)");
    }

    @Test
    public void otherMedia() throws InterruptedException {
        login();
        server.command("media 3 77");
        expect("JS onMedia(3, 77)");
        assertEquals(77, agent.getMediaId());
    }

    @Test
    public void serverHeartbeatIsAnswered() throws InterruptedException {
        login();
        // A type 1 message from the server is answered by the applet with a type 1 request
        // carrying its agent id.
        server.heartbeat();
        expect("request 1: 7");
    }

    @Test
    public void pageHandlersAreCalledByName() throws Exception {
        open();
        // page.call finds the public method by name and argument count through reflection, and int
        // parameters are parsed from the words.
        page.call("setAgentEventHandler agentChanged");
        page.call("setCallEventHandler callChanged");
        page.call("setOtherMediaEventHandler mediaChanged");
        page.call("setLinkEventHandler linkChanged");
        page.call("ctiConnect");
        expect("JS linkChanged(1)");
        expect("JS agentChanged(1)");
        page.call("agentSetNotReady 3");
        expect("JS agentChanged(3)");
        page.call("getAgentStatusReason");
        // AgentPage.call prints a non-void result on a line of its own, so the reason appears
        // between two newlines.
        expect("\n3\n");
        server.command("ring 555");
        expect("JS callChanged(1)");
        server.command("media 1 2");
        expect("JS mediaChanged(1, 2)");
    }

    @Test
    public void disconnectAndDestroyCloseTheLink() throws InterruptedException {
        login();
        agent.ctiDisconnect();
        // Once ctiDisconnect has closed the link, CTIServer's reader for that agent ends and
        // prints "agent gone".
        server.command("busy 1");
        expect("agent gone");

        agent.ctiConnect();
        expect("JS onAgent(1)");
        agent.destroy();
        // destroy logs out first, sending the extension and password, then closes the link.
        expect("request 3: 7 201 secret");
        expect("agent gone");
        Thread.sleep(3000);  // the link thread stays stopped, with no login 2 s later
        assertFalse(out.substring(seen).contains("agent connected"));
    }
}
