import ice.util.net.URLEncoder;
import ice.util.net.URLResolver;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.unit.CmUnit;

import java.net.URL;

/**
 * Resolves REF against BASE, prints the parts of the result, REF form-encoded in UTF-8, and
 * 2.54 cm in points.
 */
public class Example
{
  public static void main(String[] args)
  {
    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
    String resolved = URLResolver.resolve(args[0], args[1]);
    System.out.println("resolved: " + resolved);
    System.out.println("protocol: " + URLResolver.getProtocol(resolved));
    System.out.println("host:     " + URLResolver.getHost(resolved));
    System.out.println("port:     " + URLResolver.getPort(resolved));
    System.out.println("path:     " + URLResolver.getPath(resolved));
    System.out.println("encoded:  " + URLEncoder.encode(args[1], "UTF-8"));
    System.out.println("2.54 cm:  " + new CmUnit(2.54).getPoints() + " points");
  }
}
