/*
 * Abstract length that stores one number in its own unit and leaves conversion to points to
 * subclasses. Each arithmetic method clones the receiver first, so the result keeps the receiver's
 * concrete type and the receiver stays unchanged. Operations between two Units combine their raw
 * stored numbers, not their point values.
 */
package ice.util.unit;

import ice.debug.Debug;

public abstract class Unit implements Cloneable
{
  private double units = 0;

  public Unit()
  {
  }

  public Unit(double parUnits)
  {
    units = parUnits;
  }

  public void setUnits(double parUnits)
  {
    units = parUnits;
  }

  public double getUnits()
  {
    return units;
  }

  abstract public double getPoints();
  abstract public void setPoints(double parPoints);

  public Unit add(Unit parUnits)
  {
    Unit tempUnit = (Unit)clone();
    // Mixed types are not converted: CmUnit(1) plus InchUnit(1) gives a CmUnit of 2, not about
    // 3.54.
    tempUnit.setUnits(tempUnit.getUnits() + parUnits.getUnits());
    return tempUnit;
  }

  public Unit add(double parUnits)
  {
    Unit tempUnit = (Unit)clone();
    tempUnit.setUnits(getUnits() + parUnits);
    return tempUnit;
  }

  public Unit substract(Unit parUnits)
  {
    Unit tempUnit = (Unit)clone();
    tempUnit.setUnits(tempUnit.getUnits() - parUnits.getUnits());
    return tempUnit;
  }

  public Unit substract(double parUnits)
  {
    Unit tempUnit = (Unit)clone();
    tempUnit.setUnits(getUnits() - parUnits);
    return tempUnit;
  }

  public Unit multiply(Unit parUnits)
  {
    Unit tempUnit = (Unit)clone();
    tempUnit.setUnits(tempUnit.getUnits() * parUnits.getUnits());
    return tempUnit;
  }

  public Unit multiply(double parUnits)
  {
    Unit tempUnit = (Unit)clone();
    tempUnit.setUnits(getUnits() * parUnits);
    return tempUnit;
  }

  public Unit divide(Unit parUnits)
  {
    // Callers of either divide method must handle a null result when the divisor is zero.
    if(parUnits.getUnits() != 0)
    {
      Unit tempUnit = (Unit)clone();
      tempUnit.setUnits(tempUnit.getUnits() / parUnits.getUnits());
      return tempUnit;
    }
    else
    {
      // division by zero yields no result
      return null;
    }
  }

  public Unit divide(double parUnits)
  {
    if(parUnits != 0)
    {
      Unit tempUnit = (Unit)clone();
      tempUnit.setUnits(tempUnit.getUnits() / parUnits);
      return tempUnit;
    }
    else
    {
      // division by zero yields no result
      return null;
    }
  }

  public boolean equals(Object parUnit)
  {
    // Only stored numbers are compared, so CmUnit(1) equals InchUnit(1), and a null argument fails
    // instanceof and gives false.
    if((parUnit instanceof Unit) && (((Unit)parUnit).getUnits() == getUnits()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public Object clone()
  {
    try
    {
      // Because Unit implements Cloneable, Object.clone returns a shallow copy of the same
      // subclass with the same units value.
      return super.clone();
    }
    catch(CloneNotSupportedException cnse)
    {
      Debug.ex(cnse);
      return null;
    }
  }

  public String toString()
  {
    return String.valueOf(units);
  }
}
