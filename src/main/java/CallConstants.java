/**
 * Integer codes for the states of a call, numbered 0 to 7, with CALLSTATUS_IDLE as 0.
 */
public class CallConstants {
    public static final int CALLSTATUS_IDLE = 0;
    public static final int CALLSTATUS_ALERTING = 1;
    public static final int CALLSTATUS_CONNECTED = 2;
    public static final int CALLSTATUS_SERVICEINITIATED = 3;
    public static final int CALLSTATUS_ANSWERED = 4;
    public static final int CALLSTATUS_HELD = 5;
    public static final int CALLSTATUS_ORIGINATING = 6;
    public static final int CALLSTATUS_TRUNKSEIZED = 7;
}
