/*
 * Pins how URLResolver.resolve joins a reference to a base, including its cases for a missing base
 * and for jar, file and script schemes, plus a property-controlled backslash rule; then checks the
 * getters that split a URL into parts.
 */
package ice.util.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class URLResolverTest
{
  /**
   * The base carries both a query and a fragment so each case shows which of them survive.
   */
  private static final String BASE = "http://h/a/b/c?q#s";

  @Test
  public void resolvesRelativeReferences()
  {
    assertEquals("http://h/a/b/d", URLResolver.resolve(BASE, "d"));
    assertEquals("http://h/a/d", URLResolver.resolve(BASE, "../d"));
    assertEquals("http://h/a/b/d", URLResolver.resolve(BASE, "./d"));
    assertEquals("http://h/d", URLResolver.resolve(BASE, "/d"));
    assertEquals("http://x/y", URLResolver.resolve(BASE, "//x/y"));
    // A query-only reference keeps the base path, replaces the query and drops the fragment.
    assertEquals("http://h/a/b/c?r", URLResolver.resolve(BASE, "?r"));
    assertEquals("http://h/a/b/c?r", URLResolver.resolve("http://h/a/b/c", "?r"));
    // A fragment-only reference keeps the base path and query "q", replacing only "s".
    assertEquals("http://h/a/b/c?q#t", URLResolver.resolve(BASE, "#t"));
  }

  @Test
  public void absoluteReferenceOrMissingBaseIsKept()
  {
    // Surrounding spaces are trimmed, and a reference with its own scheme comes back unchanged.
    assertEquals("ftp://x/y", URLResolver.resolve(BASE, " ftp://x/y "));
    assertEquals("d/e", URLResolver.resolve(null, "d/e"));
    assertEquals("d/e", URLResolver.resolve("no/scheme", "d/e"));
  }

  @Test
  public void otherSchemesResolveThroughJavaURL()
  {
    assertEquals("jar:file:/x.jar!/a/c.class",
                 URLResolver.resolve("jar:file:/x.jar!/a/b.class", "c.class"));
  }

  @Test
  public void fileBaseIsCanonicalized()
  {
    assertEquals("file:/a/c", URLResolver.resolve("file:/a/b/", "../c"));
  }

  @Test
  public void scriptBaseKeepsItsScheme()
  {
    // The reference replaces everything after the base's scheme, so "alert(1)" gets the
    // "javascript:" prefix.
    assertEquals("javascript:alert(1)", URLResolver.resolve("javascript:void(0)", "alert(1)"));
    assertEquals("ecmascript:y", URLResolver.resolve("ecmascript:x", "y"));
  }

  @Test
  public void httpBackslashesConvertOnlyWhenPropertySet()
  {
    assertEquals("http://h/a/c\\d", URLResolver.resolve("http://h/a/b/", "../c\\d"));
    // An upper-case "TRUE" is enough to turn the conversion on.
    System.setProperty("ice.util.net.convertURLBackslashes", "TRUE");
    try
    {
      assertEquals("http://h/a/c/d", URLResolver.resolve("http://h/a/b/", "../c\\d"));
    }
    finally
    {
      // Cleared in finally so a failing assertion cannot leave the property set for later tests.
      System.clearProperty("ice.util.net.convertURLBackslashes");
    }
  }

  @Test
  public void splitsURLIntoParts()
  {
    String url = "http://h:8080/p/q?x=1#f";
    assertEquals("http", URLResolver.getProtocol(url));
    assertEquals("h", URLResolver.getHost(url));
    assertEquals(8080, URLResolver.getPort(url));
    // The path includes the query but not the fragment.
    assertEquals("/p/q?x=1", URLResolver.getPath(url));
  }

  @Test
  public void unknownSchemeSplitsByText()
  {
    String url = "foo://h:80/x/y#z";
    assertEquals("foo", URLResolver.getProtocol(url));
    assertEquals("h", URLResolver.getHost(url));
    assertEquals(80, URLResolver.getPort(url));
    assertEquals("/x/y", URLResolver.getPath(url));
    assertEquals(-1, URLResolver.getPort("foo://h:70000/x"));
    assertEquals(-1, URLResolver.getPort("foo://h:8a/x"));
    // A port above 65535, one with a non-digit, or one beyond int range all give -1.
    assertEquals(-1, URLResolver.getPort("foo://h:99999999999/x"));
    assertNull(URLResolver.getHost("no scheme"));
  }

  @Test(expected = RuntimeException.class)
  public void nullURLIsABug()
  {
    URLResolver.getHost(null);
  }
}
