/*
 * Serves as the JVM's URL stream handler factory, backed by a static, class-wide Hashtable that
 * maps protocol names to handler class names. createURLStreamHandler looks up the protocol and
 * creates a new handler instance by name on each call. It returns null for unregistered protocols,
 * which lets java.net.URL use its default handlers. The static block registers the built-in
 * mappings and sets two icon-size properties.
 */
package ice.util.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.URLStreamHandler;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory  {
   private static final Hashtable handlers = new Hashtable();

   /**
    * Its body is empty, but calling it triggers class initialization and so runs the static
    * registrations below.
    */
   public static void init() {}
   public static void unload() {}

   public URLStreamHandler createURLStreamHandler(String protocol) {
      URLStreamHandler result = null;

      // Lookups are case-sensitive exact matches on the protocol name.
      String className = (String) handlers.get(protocol);
      if (className != null) {
         result = (URLStreamHandler) Defs.newClassInstance(className);
         if (Debug.trace && result == null) {
            Debug.trace("Error: can not find " + className + " to handle " + protocol);
         }
      }
      return result;
   }

   public static void addStreamHandler(String protocolName, String className) {
      // Hashtable.put replaces any earlier mapping for the same protocol and rejects null keys or
      // values.
      handlers.put(protocolName, className);
   }

   public static void addStreamHandler(String protocolName, Class cl) {
      // Only the class name is stored; an instance is created each time a handler is requested.
      addStreamHandler(protocolName, cl.getName());
   }

   public static void removeStreamHandler(String protocol) {
      handlers.remove(protocol);
   }

   static {
      URLStreamHandlerFactory.addStreamHandler("http", "ice.net.HttpURLStreamHandler");
      URLStreamHandlerFactory.addStreamHandler("https", "ice.https.HttpsURLStreamHandler");
      URLStreamHandlerFactory.addStreamHandler("mailto", "ice.net.mailto.Handler");
      // "news" is served by the same handler class as "mailto".
      URLStreamHandlerFactory.addStreamHandler("news", "ice.net.mailto.Handler");
      URLStreamHandlerFactory.addStreamHandler("dom", "ice.pilots.domviewer.Handler");
      URLStreamHandlerFactory.addStreamHandler("about", "ice.storm.AboutHandler");
      URLStreamHandlerFactory.addStreamHandler("doc", "ice.net.doc.Handler");
      Defs.setProperty("hotjava.file.iconwidth", "30");
      Defs.setProperty("hotjava.file.iconheight", "24");
   }   
   
}
