/**
 * Integer codes for an agent's status, running 0 to 7, and for an agent's level, running 1 to 3,
 * each group marked by its name prefix.
 */
public class AgentConstants {
    //Agent status
    public static final int AGENTSTATUS_NULL = 0;
    public static final int AGENTSTATUS_LOGIN = 1;
    public static final int AGENTSTATUS_READY = 2;
    public static final int AGENTSTATUS_NOTREADY = 3;
    public static final int AGENTSTATUS_ACW = 4;
    public static final int AGENTSTATUS_OUTBOUND = 5;
    public static final int AGENTSTATUS_PREDICTIVE = 6;
    public static final int AGENTSTATUS_BUSY = 7;

    //Agent level
    public static final int AGENTLEVEL_AGENT = 1;
    public static final int AGENTLEVEL_SPV = 2;
    public static final int AGENTLEVEL_ADMIN = 3;

}
