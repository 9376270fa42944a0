package ice.debug;

/**
 * Tracing and error reporting for the library. Tracing is off unless a caller sets trace.
 */
public class Debug
{
  public static boolean trace = false;

  public static void trace(String parMessage)
  {
    if(trace)
    {
      System.err.println(parMessage);
    }
  }

  /**
   * Marks a broken precondition.
   */
  public static void bug()
  {
    throw new RuntimeException("Internal error: precondition failed");
  }

  public static void ex(Throwable parThrowable)
  {
    parThrowable.printStackTrace();
  }
}
