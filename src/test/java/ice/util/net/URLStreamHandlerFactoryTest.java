/*
 * Registers handler classes by scheme in the factory's static table and checks that the factory
 * makes a new handler on each call and null for an unknown scheme or class.
 */
package ice.util.net;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

public class URLStreamHandlerFactoryTest
{
  public static class SomeTestHandler extends URLStreamHandler
  {
    protected URLConnection openConnection(URL u)
    {
      return null;
    }
  }

  @Test
  public void createsRegisteredHandlers() throws Exception
  {
    URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
    URLStreamHandlerFactory.addStreamHandler("x-test", SomeTestHandler.class);
    URLStreamHandler first = factory.createURLStreamHandler("x-test");
    assertTrue(first instanceof SomeTestHandler);
    assertNotSame(first, factory.createURLStreamHandler("x-test"));

    // The JVM accepts a factory only once; a second setURLStreamHandlerFactory call in the same
    // run throws an Error.
    URL.setURLStreamHandlerFactory(factory);
    assertEquals("h", new URL("x-test://h/p").getHost());

    URLStreamHandlerFactory.removeStreamHandler("x-test");
    assertNull(factory.createURLStreamHandler("x-test"));
  }

  @Test
  public void unknownSchemeOrClassGivesNull()
  {
    URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
    assertNull(factory.createURLStreamHandler("x-none"));
    // Registering by name succeeds even for a missing class; creating a handler then gives null
    // rather than throwing.
    URLStreamHandlerFactory.addStreamHandler("x-missing", "no.such.Handler");
    assertNull(factory.createURLStreamHandler("x-missing"));
    URLStreamHandlerFactory.removeStreamHandler("x-missing");
  }
}
