/*
 * Checks conversion between each length unit and points (72 per inch) and that arithmetic leaves
 * the receiver unchanged and returns a new object of the receiver's class.
 */
package ice.util.unit;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnitTest
{
  @Test
  public void convertsToAndFromPoints()
  {
    assertEquals(72.0, new CmUnit(2.54).getPoints(), 0.001);
    assertEquals(72.0, new MmUnit(25.4).getPoints(), 0.001);
    assertEquals(144.0, new InchUnit(2).getPoints(), 0.001);
    assertEquals(12.0, new PointUnit(12).getPoints(), 0.001);

    Unit inch = new InchUnit();
    inch.setPoints(144);
    assertEquals(2.0, inch.getUnits(), 0.001);
    Unit cm = new CmUnit();
    cm.setPoints(72);
    assertEquals(2.54, cm.getUnits(), 0.001);
    Unit mm = new MmUnit();
    mm.setPoints(72);
    assertEquals(25.4, mm.getUnits(), 0.001);
    Unit point = new PointUnit();
    point.setPoints(7);
    assertEquals(7.0, point.getUnits(), 0.001);
  }

  @Test
  public void arithmeticReturnsNewObjectOfSameClass()
  {
    Unit cm = new CmUnit(3);
    Unit sum = cm.add(new MmUnit(2));
    assertSame(CmUnit.class, sum.getClass());
    // The argument's number is used without converting its unit: 3 cm plus 2 mm gives 5 in CmUnit.
    assertEquals(5.0, sum.getUnits(), 0);
    assertEquals(1.0, cm.substract(2).getUnits(), 0);
    assertEquals(6.0, cm.multiply(new PointUnit(2)).getUnits(), 0);
    assertEquals(1.5, cm.divide(2).getUnits(), 0);
    assertEquals(3.0, cm.getUnits(), 0);
    // Dividing by zero, whether as a number or as a zero unit, yields null.
    assertNull(cm.divide(0));
    assertNull(cm.divide(new InchUnit(0)));
  }
}
