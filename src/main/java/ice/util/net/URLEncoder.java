/*
 * Percent-encodes a string for use in a URL, in a character encoding the caller chooses. When no
 * encoding is given, or the named one is unsupported, it falls back to java.net.URLEncoder's
 * platform-default form. doEncode copies letters, digits and "-_.*" as they are and turns spaces
 * into '+'. Every other char goes through an OutputStreamWriter into a byte buffer, and each
 * resulting byte becomes an uppercase %XX pair. The static dontNeedEncoding set is only read after
 * class initialization.
 */
package ice.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class URLEncoder   {
    //don't instanciate me.
    private URLEncoder() {}

    /**
    * The Java.net.URLEncoder does not provide support for specifying the
    * character encoding.
    *
    * The encode method does.
    */
    public static String encode (String target, String encoding) {
        if (encoding != null) {
            try {
                return doEncode(target, encoding);
            } catch (UnsupportedEncodingException uee) {
                return java.net.URLEncoder.encode(target);
            }
        } else {
            return java.net.URLEncoder.encode(target);
        }
    }
        
    /**
     * Equals 32. Subtracting it from a lowercase hex letter such as 'c' gives 'C'.
     */
    private static final int CASE_DIFF = ('a' - 'A');
    private static final BitSet dontNeedEncoding;
    static {
        // Only ASCII codes are set. BitSet.get returns false for any larger index, so every
        // non-ASCII char takes the encoding branch.
        dontNeedEncoding = new BitSet(128);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    * in the doEncode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    private static String doEncode(String s, String encoding)
    throws UnsupportedEncodingException
    {
        // Stays false only when every char was copied unchanged; the original string object is
        // then returned as is.
        boolean needToChange = false;
        boolean wroteUnencodedChar = false;
        int maxBytesPerChar = 10;
        int length = s.length();
        StringBuffer out = new StringBuffer(length);

        ByteArrayOutputStream buf =
            new ByteArrayOutputStream(maxBytesPerChar);

        OutputStreamWriter writer =
            new OutputStreamWriter(buf, encoding);

        for (int i = 0; i < length; i++) {
            int c = s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }
                out.append((char)c);
                wroteUnencodedChar = true;
            } else {
                // convert to external encoding before hex conversion
                try {
                    if (wroteUnencodedChar) { // start a fresh writer after unencoded chars
                        writer =
                            new OutputStreamWriter(buf, encoding);
                        wroteUnencodedChar = false;
                    }
                    writer.write(c);

                    /*
                     * If this character represents the start of a Unicode
                     * surrogate pair, then pass the next character too.
                     */
                    if ((c >= 0xd800) && (c <= 0xdbff)) {
                        if ((i+1) < length) {
                            int d = s.charAt(i+1);
                            if ((d >= 0xdc00) && (d <= 0xdfff)) {
                                writer.write(d);
                                i++;
                            }
                        }
                    }
                    // Flushing pushes the writer's buffered chars into buf, so toByteArray sees
                    // all bytes of this char or surrogate pair.
                    writer.flush();
                } catch (IOException e) {
                    // A char the writer fails on is left out of the output. The reset keeps its
                    // partial bytes from being emitted with the next char.
                    buf.reset();
                    continue;
                }
                byte [] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // Example: 'é' in UTF-8 is bytes C3 A9. For 0xC3, the signed byte -61 shifted
                    // right gives -4; masked, that is 0xC, which forDigit turns into 'c',
                    // uppercased to 'C'. The low nibble 3 gives '3', so the output is %C3%A9.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= CASE_DIFF;
                    }
                    out.append(ch);
                }
                // Empties buf so the next encoded char starts from an empty byte buffer.
                buf.reset();
                needToChange = true;
            }
        }

        return (needToChange? out.toString() : s);
    }
}
