/*
 * Length already held in points, so both conversions pass the stored value through unchanged.
 */
package ice.util.unit;

public class PointUnit extends Unit
{
  public PointUnit()
  {
  }

  public PointUnit(double parValue)
  {
    super(parValue);
  }


  public double getPoints()
  {
    return super.getUnits();
  }

  public void setPoints(double parPoints)
  {
    setUnits(parPoints);
  }
}
