package ice.util;

/**
 * Access to system properties and to classes named at run time.
 */
public class Defs
{
  /**
   * Returns a new instance made through the public no-argument constructor, or null when the
   * class is missing or can't be made.
   */
  public static Object newClassInstance(String className)
  {
    try
    {
      return Class.forName(className).getConstructor().newInstance();
    }
    catch(Exception | LinkageError e)
    {
      return null;
    }
  }

  public static void setProperty(String name, String value)
  {
    System.setProperty(name, value);
  }

  /**
   * True when the system property is "true", in any case.
   */
  public static boolean booleanProperty(String name)
  {
    return Boolean.getBoolean(name);
  }
}
