/*
 * Holds an operator and two text operands and decides whether a value matches them. Text operators
 * compare the value's toString with the first operand. Number operators parse the value and the
 * operands with toNumber and compare them as doubles. canEvaluate guards evaluate, which throws
 * BG_TCannotEvaluateException when it is false. Both the packed form and the human-readable form
 * write and read the same three fields in one order.
 */
package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * The rule of SmartName conditions. Its operands are texts that may refer to other SmartNames;
 * they are resolved to plain values (withString1/withString2) before the rule is evaluated against
 * the value of a SmartName.
 * <p>
 * The text operators compare exactly, case included, and need a non-empty operand. The number operators (EQUALS, LESS_THAN,
 * GREATER_THAN, BETWEEN with both ends included) read value and operands as decimal numbers, with
 * "." or "," as decimal separator; they can only be evaluated when the operands are numbers, and a
 * value that is no number does not match.
 */
public class BG_TSmartNameRule extends BG_IRule
{
  public enum Operator
  {
    CONTAINS,
    BEGINS_WITH,
    ENDS_WITH,
    IS,
    EMPTY,
    EQUALS,
    LESS_THAN,
    GREATER_THAN,
    BETWEEN
  }

  /**
   * A constructor turns a null operand into "". mString2 affects matching only for BETWEEN.
   */
  private Operator mOperator;
  private String mString1;
  private String mString2;

  /**
   * The default rule: CONTAINS with empty operands.
   */
  public BG_TSmartNameRule()
  {
    this(Operator.CONTAINS, "", "");
  }

  public BG_TSmartNameRule(Operator operator, String string1, String string2)
  {
    mOperator = operator;
    mString1 = string1 != null ? string1 : "";
    mString2 = string2 != null ? string2 : "";
  }

  public Operator getOperator()
  {
    return mOperator;
  }

  public String getString1()
  {
    return mString1;
  }

  public String getString2()
  {
    return mString2;
  }

  /**
   * The with methods return new rules instead of changing this one. withOperator returns this when
   * the operator does not change.
   */
  public BG_TSmartNameRule withOperator(Operator operator)
  {
    return operator == mOperator ? this : new BG_TSmartNameRule(operator, mString1, mString2);
  }

  public BG_TSmartNameRule withString1(String string1)
  {
    return new BG_TSmartNameRule(mOperator, string1, mString2);
  }

  public BG_TSmartNameRule withString2(String string2)
  {
    return new BG_TSmartNameRule(mOperator, mString1, string2);
  }

  @Override
  public boolean canEvaluate()
  {
    switch (mOperator)
    {
      case EMPTY:
        return true;
      case EQUALS:
      case LESS_THAN:
      case GREATER_THAN:
        // Only the first operand has to parse here. For example, "3,5" can be evaluated and "abc"
        // cannot.
        return toNumber(mString1) != null;
      case BETWEEN:
        return toNumber(mString1) != null && toNumber(mString2) != null;
      default:
        // A text operator with an empty first operand cannot be evaluated.
        return mString1 != null && !mString1.isEmpty();
    }
  }

  @Override
  public boolean evaluate(Object object)
  {
    if (!canEvaluate())
    {
      // BG_TPredicateEvaluator catches this exception and treats the rule as setting no condition.
      throw new BG_TCannotEvaluateException();
    }
    // Non-string values are compared through toString, so Integer 42 matches IS "42".
    String value = object == null ? null : object.toString();
    switch (mOperator)
    {
      case EMPTY:
        return value == null || value.isEmpty();
      case CONTAINS:
        return value != null && value.contains(mString1);
      case BEGINS_WITH:
        return value != null && value.startsWith(mString1);
      case ENDS_WITH:
        return value != null && value.endsWith(mString1);
      case IS:
        return value != null && value.equals(mString1);
      default:
        break;
    }
    // For example, value "abc" against GREATER_THAN "3" gives false here.
    Double number = toNumber(value);
    if (number == null)
    {
      return false;
    }
    double v = number.doubleValue();
    // canEvaluate already proved that this operand parses, so toNumber returns a number here.
    double operand = toNumber(mString1).doubleValue();
    switch (mOperator)
    {
      case EQUALS:
        return v == operand;
      case LESS_THAN:
        return v < operand;
      case GREATER_THAN:
        return v > operand;
      case BETWEEN:
        double end = toNumber(mString2).doubleValue();
        // min and max let the ends come in either order. For example, BETWEEN "10" AND "2" with
        // value 5 gives 2 ≤ 5 ≤ 10, so true.
        return v >= Math.min(operand, end) && v <= Math.max(operand, end);
      default:
        return false;
    }
  }

  private static Double toNumber(String text)
  {
    if (text == null)
    {
      return null;
    }
    // Blanks are trimmed first, so " 7 " reads as 7.
    String s = text.trim();
    // A comma becomes the decimal point only when there is no dot. "1,5" gives 1.5, while
    // "1.000,5" keeps its comma, fails to parse and gives null.
    if (s.indexOf('.') < 0)
    {
      s = s.replace(',', '.');
    }
    try
    {
      // Double.valueOf also accepts exponent forms, so "1e3" gives 1000.
      return Double.valueOf(s);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    // The order is operator name, then string1, then string2. BG_UnPack and BG_ReadFrom read them
    // back in that order.
    outputStream.WriteObject(mOperator.name());
    outputStream.WriteObject(mString1);
    outputStream.WriteObject(mString2);
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    // valueOf throws IllegalArgumentException for a name that is not an operator.
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    mString1 = (String) inputStream.ReadObject();
    mString2 = (String) inputStream.ReadObject();
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(mOperator.name(), false);
    stream.WriteObject(mString1, false);
    stream.WriteObject(mString2, false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    mString1 = (String) stream.ReadObject();
    mString2 = (String) stream.ReadObject();
  }

  @Override
  public String toString()
  {
    // Gives, for example, "EMPTY", "IS abc" or "BETWEEN 1 AND 5".
    switch (mOperator)
    {
      case EMPTY:
        return mOperator.name();
      case BETWEEN:
        return mOperator + " " + mString1 + " AND " + mString2;
      default:
        return mOperator + " " + mString1;
    }
  }
}
