/*
 * Checks the SCMessage round trip and how it decodes short, cut and overlong input. A message is
 * built with setSource, setType and indexed addParam calls. Encode returns the length of the bytes
 * in getBuffer. Decode reads such bytes back from a byte array or from a char array holding one
 * byte per char.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class SCMessageTest {
    @Test
    public void encodedMessageDecodesFromBytesAndFromChars() {
        SCMessage msg = new SCMessage();
        msg.setSource(SCMessage.SRC_CC_AGENT);
        msg.setType(2577);
        msg.addParam(0, 7);
        msg.addParam(1, "Müller");
        msg.addParam(3, -5);
        msg.addParam(4, "");
        // Indices 0, 1, 3 and 4 give a count of 5: the unset index 2 reads back as int 0, and
        // index 5, past the count, as a null string.
        assertEquals(5, msg.getCount());
        int length = msg.Encode();
        byte[] bytes = Arrays.copyOf(msg.getBuffer(), length);
        char[] chars = new char[length];
        // The mask keeps each byte in 0..255, e.g. byte -4 becomes char 252 rather than 65532.
        for (int i = 0; i < length; i++)
            chars[i] = (char) (bytes[i] & 0xFF);

        SCMessage fromBytes = new SCMessage();
        fromBytes.Decode(bytes, length);
        SCMessage fromChars = new SCMessage();
        fromChars.Decode(chars, length);
        for (SCMessage decoded : new SCMessage[] {fromBytes, fromChars}) {
            assertEquals(SCMessage.SRC_CC_AGENT, decoded.getSource());
            assertEquals(2577, decoded.getType());
            assertEquals(5, decoded.getCount());
            assertEquals(7, decoded.getParamInt(0));
            assertEquals("Müller", decoded.getParamString(1));
            assertEquals(0, decoded.getParamInt(2));
            assertEquals(-5, decoded.getParamInt(3));
            assertEquals("", decoded.getParamString(4));
            assertNull(decoded.getParamString(5));
        }
    }

    @Test
    public void shortTruncatedAndOverlongInput() {
        SCMessage msg = new SCMessage();
        msg.addParam(0, 7);
        msg.addParam(1, "abc");
        int length = msg.Encode();
        byte[] bytes = Arrays.copyOf(msg.getBuffer(), length);

        SCMessage decoded = new SCMessage();
        decoded.Decode(bytes, 6);             // no room for the header: empty
        assertEquals(0, decoded.getCount());

        decoded.Decode(bytes, length - 1);    // the string runs past the input: not read
        assertEquals(2, decoded.getCount());
        assertEquals(7, decoded.getParamInt(0));
        assertNull(decoded.getParamString(1));

        bytes[5] = bytes[6] = (byte) 0xFF;    // a count of 65535, and a length past the array
        decoded.Decode(bytes, length + 100);
        // The count is capped at 50, a length past the array does not throw, and the string is
        // still read.
        assertEquals(50, decoded.getCount());
        assertEquals("abc", decoded.getParamString(1));
    }
}
