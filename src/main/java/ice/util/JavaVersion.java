package ice.util;

/**
 * Tells which Java the library runs on, from the java.specification.version property.
 */
public class JavaVersion
{
  /**
   * Versions before 9 read "1.x"; later ones read "9", "17" and so on.
   */
  public static boolean isV12orGreater()
  {
    String version = System.getProperty("java.specification.version");
    return !version.startsWith("1.") || Integer.parseInt(version.substring(2)) >= 2;
  }
}
