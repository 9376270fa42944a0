/*
 * Centimetre length that converts its stored value to and from typographic points.
 */
package ice.util.unit;

public class CmUnit extends Unit
{
  private static final double POINTS_PER_CM = 28.3465;
  public CmUnit()
  {
  }
  public CmUnit(double parValue)
  {
    super(parValue);
  }
  public double getPoints()
  {
    // For example, 2 cm gives 56.693 points.
    return getUnits() * POINTS_PER_CM;
  }

  public void setPoints(double parPoints)
  {
    setUnits(parPoints / POINTS_PER_CM);
  }
}
