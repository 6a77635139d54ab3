/*
 * Stand-in for the CTI server, which drives the telephone switch and can't be had here. It serves
 * each agent that connects on its own thread, prints each request it gets and answers it with
 * the events that centerBackAgent.processMessage reads; lines typed on its standard input play
 * the switch's side (ring, answer, hangup, busy, media) towards every connected agent. Messages
 * are a 2-byte big-endian length, then an SCMessage body. No accounts, no call routing.
 *
 *   java -cp target/classes:target/test-classes CTIServer PORT
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CTIServer implements Runnable {
    static final int INBOUND = 1;
    static final int OUTBOUND = 2;

    private final ServerSocket listener;
    private final List<Agent> agents = new CopyOnWriteArrayList<>();
    private int lastSessionKey = 1000;
    private int lastAssignmentId = 0;
    private String ringingSessionKey;

    CTIServer(ServerSocket listener) {
        this.listener = listener;
    }

    /* Accepts agents until the listener is closed, then drops their links */
    public void run() {
        try {
            while (true) {
                Agent agent = new Agent(listener.accept());
                agents.add(agent);
                new Thread(agent).start();
            }
        } catch (IOException e) {
            for (Agent agent : agents)
                agent.close();
        }
    }

    private synchronized String newSessionKey() {
        return "SK" + (++lastSessionKey);
    }

    /* A line of the switch's side, sent to every connected agent */
    synchronized void command(String line) {
        String[] words = line.trim().split(" +", 4);
        switch (words[0]) {
            case "ring":
                ringingSessionKey = newSessionKey();
                String assignmentId = Integer.toString(++lastAssignmentId);
                String data = words.length > 3 ? words[3] : "";
                int menu = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                sendAll(SCMessage.CALLEVENT_ALERTING, 1, words[1], 6, ringingSessionKey, 11, INBOUND,
                        12, assignmentId, 13, data, 15, menu);
                break;
            case "answer":
                sendAll(SCMessage.CALLEVENT_CONNECTED, 6, ringingSessionKey, 11, INBOUND);
                break;
            case "hangup":
                sendAll(SCMessage.CALLEVENT_DISCONNECTED);
                break;
            case "busy":
                sendAll(SCMessage.AGENTEVENT_BUSY, 1, Integer.parseInt(words[1]));
                break;
            case "media":
                sendAll(SCMessage.OTHERMEDIAEVENT_ALERTING, 1, Integer.parseInt(words[1]), 2, Integer.parseInt(words[2]));
                break;
            default:
                System.out.println("unknown: " + line);
        }
    }

    void heartbeat() {
        sendAll(1);
    }

    private void sendAll(int type, Object... params) {
        for (Agent agent : agents)
            agent.send(type, params);
    }

    /* One connected agent: reads its requests and answers them */
    class Agent implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private int agentId;

        Agent(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        public void run() {
            System.out.println("agent connected");
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] body = new byte[65535];
                while (true) {
                    int length = in.readUnsignedShort();
                    in.readFully(body, 0, length);
                    SCMessage request = new SCMessage();
                    request.Decode(body, length);
                    if (request.getSource() == SCMessage.SRC_CC_AGENT)
                        answer(request);
                }
            } catch (IOException e) {
                agents.remove(this);
                close();
                System.out.println("agent gone");
            }
        }

        private void answer(SCMessage request) {
            StringBuilder text = new StringBuilder("request " + request.getType() + ":");
            for (int i = 0; i < request.getCount(); i++) {
                String value = request.getParamString(i);
                text.append(' ').append(value != null ? value : Integer.toString(request.getParamInt(i)));
            }
            System.out.println(text);
            agentId = request.getParamInt(0);

            switch (request.getType()) {
                case 2:  // login: refused without an extension
                    send(2, 1, request.getParamString(1).isEmpty() ? 1 : 0);
                    break;
                case 3:  // logout
                case 6:  // ready
                case 17: // outbound
                    send(request.getType(), 1, 0);
                    break;
                case 4:  // ACW
                case 5:  // not ready
                    send(request.getType(), 1, request.getParamInt(1), 2, 0);
                    break;
                case SCMessage.REQ_DIAL:
                    send(SCMessage.CALLEVENT_SERVICEINITIATED, 5, OUTBOUND);
                    send(SCMessage.CALLEVENT_ORIGINATING, 1, request.getParamString(2), 7, OUTBOUND);
                    send(SCMessage.CALLEVENT_TRUNKSEIZED);
                    send(SCMessage.CALLEVENT_ANSWERED, 3, newSessionKey(), 6, OUTBOUND);
                    break;
                case 8:  // hold
                    send(SCMessage.CALLEVENT_HELD);
                    break;
                case 9:  // retrieve
                    send(SCMessage.CALLEVENT_RECONNECTED);
                    break;
                case 10: // hangup
                case 11: // transfer
                case SCMessage.REQ_SPLIT_TO_IVR:
                    send(SCMessage.CALLEVENT_DISCONNECTED);
                    break;
            }
        }

        /* An event: p0 the agent id, then the (index, value) pairs given */
        synchronized void send(int type, Object... params) {
            SCMessage msg = new SCMessage();
            msg.setSource(SCMessage.SRC_CC_CTI);
            msg.setType(type);
            msg.addParam(0, agentId);
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] instanceof String)
                    msg.addParam((Integer) params[i], (String) params[i + 1]);
                else
                    msg.addParam((Integer) params[i], (Integer) params[i + 1]);
            }
            int length = msg.Encode();
            try {
                out.writeShort(length);
                out.write(msg.getBuffer(), 0, length);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        CTIServer server = new CTIServer(new ServerSocket(Integer.parseInt(args[0])));
        new Thread(server).start();
        new Timer().schedule(new TimerTask() {
            public void run() {
                server.heartbeat();
            }
        }, 10000, 10000);
        System.out.println("CTI server stand-in on port " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank())
                    server.command(line);
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
    }
}
