/*
 * Inch length that converts its stored value to and from points at 72 per inch.
 */
package ice.util.unit;

public class InchUnit extends Unit
{
  private final static int POINTS_PER_INCH = 72;

  public InchUnit()
  {
  }

  public InchUnit(double parValue)
  {
    super(parValue);
  }


  public double getPoints()
  {
    return getUnits() * POINTS_PER_INCH;
  }

  public void setPoints(double parPoints)
  {
    // For example, 36 points store 0.5 inches.
    setUnits(parPoints / POINTS_PER_INCH);
  }
}
