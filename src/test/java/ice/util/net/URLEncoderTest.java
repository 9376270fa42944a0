/*
 * Checks URLEncoder.encode: a space becomes "+", other bytes in the named charset become %XX, and
 * a null or unknown charset matches the platform-default java.net.URLEncoder.
 */
package ice.util.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class URLEncoderTest
{
  @Test
  public void encodesInNamedCharset()
  {
    assertEquals("a+b%26%C3%A9", URLEncoder.encode("a b&\u00e9", "UTF-8"));
    assertEquals("a+b%26%E9", URLEncoder.encode("a b&\u00e9", "ISO-8859-1"));
    // The surrogate pair is one code point, so it encodes as four UTF-8 bytes rather than as two
    // separate halves.
    assertEquals("x%F0%9F%98%80y", URLEncoder.encode("x\ud83d\ude00y", "UTF-8"));
  }

  @Test
  @SuppressWarnings("deprecation")
  public void nullOrUnknownCharsetFallsBack()
  {
    String s = "a b&\u00e9";
    assertEquals(java.net.URLEncoder.encode(s), URLEncoder.encode(s, null));
    assertEquals(java.net.URLEncoder.encode(s), URLEncoder.encode(s, "no-such-charset"));
  }

  @Test
  public void unchangedStringIsSameObject()
  {
    String s = "Az09-_.*";
    assertSame(s, URLEncoder.encode(s, "UTF-8"));
  }
}
