package ice.util.alg;

public class CharKit
{
  /**
   * Returns the value of the decimal digits in s[from, to), or -1 when the range is empty, holds
   * anything but a digit, or is too large for an int.
   */
  public static long parseInt(String s, int from, int to)
  {
    if(from >= to)
    {
      return -1;
    }
    long value = 0;
    for(int i = from; i < to; i++)
    {
      char c = s.charAt(i);
      if(c < '0' || c > '9')
      {
        return -1;
      }
      value = value * 10 + (c - '0');
      if(value > Integer.MAX_VALUE)
      {
        return -1;
      }
    }
    return value;
  }
}
