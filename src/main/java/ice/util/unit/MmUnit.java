/*
 * Millimetre length that converts to and from points with one tenth of the centimetre factor.
 */
package ice.util.unit;

public class MmUnit extends Unit
{
  private final static double POINTS_PER_MM = 2.83465;

  public MmUnit()
  {
  }

  public MmUnit(double parValue)
  {
    super(parValue);
  }

  public double getPoints()
  {
    return getUnits() * POINTS_PER_MM;
  }

  public void setPoints(double parPoints)
  {
    // For example, 10 points store about 3.528 mm.
    setUnits(parPoints /POINTS_PER_MM);
  }
}
