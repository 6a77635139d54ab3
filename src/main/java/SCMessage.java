import java.nio.charset.StandardCharsets;

/**
 * Holds a message as a source, a type and up to MAX_PARAM indexed parameters, each either a string
 * or an int, kept in three parallel slot arrays. Encode writes it into the shared buffer in a
 * fixed layout and returns the length, which getBuffer callers must use. Both Decode methods read
 * that same layout back into the fields, replacing source, type and count. One instance can be
 * reused, since every slot a decode reaches is reset first.
 */
public class SCMessage{
    //source
    public static final int SRC_CC_CTI = 1;
    public static final int SRC_CC_AGENT = 10;
    public static final int SRC_CC_ADMIN = 11;
    //event
    public static final int AGENTEVENT_BUSY = 18;

    public static final int CALLEVENT_ALERTING = 34;
    public static final int CALLEVENT_CONNECTED = 35;
    public static final int CALLEVENT_DISCONNECTED = 36;
    public static final int CALLEVENT_HELD = 39;
    public static final int CALLEVENT_RECONNECTED = 40;
    public static final int CALLEVENT_ORIGINATING = 41;
    public static final int CALLEVENT_TRUNKSEIZED = 42;

    public static final int CALLEVENT_SERVICEINITIATED = 45;
    public static final int CALLEVENT_ANSWERED = 46;

    public static final int OTHERMEDIAEVENT_ALERTING = 64;
    //request
    public static final int REQ_DIAL = 14;
    public static final int REQ_SPLIT_TO_IVR = 81;

    /**
     * A param index must be below this, and both Decode methods cap the count read from a message
     * at it.
     */
    private static final int MAX_PARAM = 50;
    private static final int TYPE_NUMERIC = 0;
    private static final int TYPE_STRING = 1;
    private int m_Source;
    private int m_Type;
    /**
     * One more than the highest index set, not the number of addParam calls.
     */
    private int m_Count;
    private String[] paramStr = new String[MAX_PARAM];      //parameter string
    private int[] paramInt = new int[MAX_PARAM];            //parameter integer
    /**
     * Chooses which value array holds slot i; unset slots default to 0, so they count as numeric.
     */
    private int[] paramType = new int[MAX_PARAM];           //parameter type
    /**
     * Each Encode overwrites this array from index 0.
     */
    private byte[] buffer;                                  //byte array message

    public SCMessage()
    {
        m_Count = 0;
        buffer = new byte[64000];
    }

    private int max(int a, int b)
    {
        return a > b? a : b;
    }

    public void setSource(int source)
    {
        m_Source = source;
    }

    public int getSource()
    {
        return m_Source;
    }

    public void setType(int type)
    {
        m_Type = type;
    }

    public int getType()
    {
        return m_Type;
    }

    public int getCount()
    {
        return m_Count;
    }

    public void addParam(int idx, String value)
    {
        // Grows the count to cover idx and never shrinks it: with m_Count 3, idx 1 keeps 3, while
        // idx 5 gives 6 and leaves slots 3 and 4 as numeric zeros if they were never set.
        m_Count = max(m_Count-1, idx) + 1;
        paramType[idx] = TYPE_STRING;
        paramStr[idx] = value;
    }

    public void addParam(int idx, int value)
    {
        m_Count = max(m_Count - 1, idx) + 1;
        paramType[idx] = TYPE_NUMERIC;
        paramInt[idx] = value;
    }

    public String getParamString(int idx)
    {
        // An index at or past the count gives null instead of an old slot.
        if (idx >= m_Count) return null;

        return paramStr[idx];
    }

    public int getParamInt(int idx)
    {
        // An out-of-range index gives 0, which cannot be told apart from a stored 0.
        if (idx >= m_Count) return 0;

        return paramInt[idx];
    }

    public int Encode()
    {
        int idx = 0;

        // The header is 7 bytes: this version byte, then source, type and count as 2-byte
        // big-endian values.
        buffer[idx++] = 1; //version

        // High byte first, so source 10 writes 0x00, 0x0A.
        buffer[idx++] = (byte)((m_Source >> 8) & 0xFF);
        buffer[idx++] = (byte)(m_Source & 0xFF);
        buffer[idx++] = (byte)((m_Type >> 8) & 0xFF);
        buffer[idx++] = (byte)(m_Type & 0xFF);

        buffer[idx++] = (byte)((m_Count >> 8) & 0xFF);
        buffer[idx++] = (byte)(m_Count & 0xFF);

        for (int i=0;i<m_Count;i++)
        {
            buffer[idx++] = (byte)((paramType[i] >> 8) & 0xFF);
            buffer[idx++] = (byte)(paramType[i] & 0xFF);

            int datalen;
            if (paramType[i] == TYPE_STRING)
            {
                // Null and empty strings both encode with length 0, so neither keeps its
                // difference on decode.
                if (paramStr[i] == null || paramStr[i].length() <= 0)
                    datalen = 0;
                else
                    datalen = paramStr[i].length();
            }else
                datalen = 4;    //int

            buffer[idx++] = (byte)((datalen >> 8) & 0xFF);
            buffer[idx++] = (byte)(datalen & 0xFF);

            switch (paramType[i]){
                case TYPE_NUMERIC:
                    // Big-endian: 300 (0x0000012C) writes 00 00 01 2C.
                    buffer[idx++] = (byte)((paramInt[i] >> 24) & 0xFF);
                    buffer[idx++] = (byte)((paramInt[i] >> 16) & 0xFF);
                    buffer[idx++] = (byte)((paramInt[i] >> 8) & 0xFF);
                    buffer[idx++] = (byte)((paramInt[i]) & 0xFF);
                    break;
                case TYPE_STRING:
                    if (paramStr[i] == null || paramStr[i].length() <= 0)
                        break;
                    int len = paramStr[i].length();
                    char[] bc = new char[len];
                    paramStr[i].getChars(0, paramStr[i].length(), bc, 0);
                    for (int n=0;n<len;n++) {
                        // Only the low 8 bits of each char are kept, so the length counted in
                        // chars equals the bytes written.
                        buffer[idx++] = (byte)(bc[n] & 0xFF);
                    }
                    break;
            }

        }
        // One int param, for example, gives 7 header bytes plus 2 + 2 + 4, so 15.
        return idx;
    }

    /**
     * Each char carries one byte value; at most length or data.length items are read, whichever is
     * smaller.
     */
    public void Decode(char[] data, int length)
    {
        int idx = 0;
        int datalen;
        int limit = Math.min(length, data.length);

        // Fewer than 7 items cannot hold the header, so the message is left with no params.
        if (limit < 7)
        {
            m_Count = 0;
            return;
        }

        // The version is skipped and never checked.
        idx++; //version on idx = 0

        m_Source = data[idx] << 8 | data[idx+1];
        idx += 2;
        m_Type = data[idx] << 8 | data[idx+1];
        idx += 2;

        m_Count = Math.min(data[idx] << 8 | data[idx+1], MAX_PARAM);
        idx += 2;

        for (int i=0;(idx < limit) && (i < m_Count);i++)
        {
            // A param needs 4 items for its type and length before its data, so a cut-off param
            // ends the loop.
            if (idx + 4 > limit) break;

            paramType[i] = data[idx] << 8 | data[idx+1];
            idx += 2;

            datalen = data[idx] << 8 | data[idx +1];
            idx += 2;

            // Data running past the limit ends the loop before this slot is changed.
            if (datalen > limit - idx) break;

            // Unlike Decode(byte[]), the string slot resets to an empty string, not null.
            paramStr[i] = "";
            paramInt[i] = 0;

            switch (paramType[i])
            {
                case TYPE_NUMERIC:
                    int k = 0;
                    // Adds datalen items, with the last item as the lowest byte: 00 00 01 2C gives
                    // 0x2C + (0x01 << 8) = 300. Any datalen is read this way, not only 4.
                    for (int j=datalen -1;j>=0;j--) {
                        paramInt[i] += data[idx+j] << k;
                        k += 8;
                    }
                    break;
                case TYPE_STRING:
                    paramStr[i] = new String(data, idx, datalen);
                    break;
            }
            idx += datalen;
        }
    }

    /**
     * Parses like Decode(char[]), but each byte is masked with 0xFF so bytes 0x80 and up read as
     * 128 to 255, not negative.
     */
    public void Decode(byte[] data, int length)
    {
        int idx = 0;
        int datalen;
        int limit = Math.min(length, data.length);

        if (limit < 7)
        {
            m_Count = 0;
            return;
        }

        idx++; //version on idx = 0

        m_Source = (data[idx] & 0xFF) << 8 | (data[idx+1] & 0xFF);
        idx += 2;
        m_Type = (data[idx] & 0xFF) << 8 | (data[idx+1] & 0xFF);
        idx += 2;

        // A count of 0x0064 (100) in the message is capped to 50 here.
        m_Count = Math.min((data[idx] & 0xFF) << 8 | (data[idx+1] & 0xFF), MAX_PARAM);
        idx += 2;

        for (int i=0;(idx < limit) && (i < m_Count);i++)
        {
            if (idx + 4 > limit) break;

            paramType[i] = (data[idx] & 0xFF) << 8 | (data[idx+1] & 0xFF);
            idx += 2;

            datalen = (data[idx] & 0xFF) << 8 | (data[idx + 1] & 0xFF);
            idx += 2;

            if (datalen > limit - idx) break;

            // Both slots are reset as in a new message, so a reused one keeps nothing of the last.
            paramStr[i] = null;
            paramInt[i] = 0;

            // A type other than 0 or 1 matches no case, so its slot stays reset and its data is
            // skipped by datalen.
            switch (paramType[i])
            {
                case TYPE_NUMERIC:
                    int k = 0;
                    for (int j=datalen -1;j>=0;j--) {
                        paramInt[i] += (data[idx+j] & 0xFF) << k;
                        k += 8;
                    }
                    break;
                case TYPE_STRING:
                    // Each byte is the one char it was encoded from, as in Decode(char[]).
                    paramStr[i] = new String(data, idx, datalen, StandardCharsets.ISO_8859_1);
                    break;
            }
            idx += datalen;
        }
    }

    /**
     * Returns the internal array itself; only its first bytes, as many as the last Encode
     * returned, hold the message.
     */
    public byte[] getBuffer() {return buffer;};
}
