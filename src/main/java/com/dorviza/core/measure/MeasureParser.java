package com.dorviza.core.measure;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Parsers;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.functors.Pair;
import org.codehaus.jparsec.functors.Tuples;
import org.codehaus.jparsec.pattern.Pattern;

/**
 * Reads a measure typed as a number with an optional unit ("12.5 mm"), or as arithmetic over such
 * measures: "1 in + 3 mm", "2 * (10 mm - 1 pt)", "210 mm / 2". Blanks are allowed between the
 * parts.
 * <p>
 * A number without unit is a scalar. Added to or subtracted from a measure with a unit, it is taken
 * in the default unit when that unit fits, else in the unit of the other measure; multiplied or
 * divided, it scales. Adding measures of different dimensions, or dividing by zero, fails the parse.
 * The result of a bare number stays scalar: the caller decides which unit it stands for.
 */
public final class MeasureParser
{
  private MeasureParser()
  {
  }

  /**
   * A parser with a locale neutral number format (decimal point, no grouping) and the plain English
   * and UCUM unit symbols.
   */
  public static Parser<Measure> getInstance(Unit defaultUnit)
  {
    DecimalFormat format = new DecimalFormat("0.###############", DecimalFormatSymbols.getInstance(Locale.ROOT));
    format.setGroupingUsed(false);
    return getInstance(format, UnitFormatSymbols.getDefaultInstance(), defaultUnit);
  }

  /**
   * A parser reading numbers with the given format and units with the given symbols. The whole text
   * must fit: parse() gives a Measure or throws ParserException.
   */
  public static Parser<Measure> getInstance(NumberFormat numberFormat, UnitFormatSymbols symbols, final Unit defaultUnit)
  {
    final NumberFormat format = (NumberFormat) numberFormat.clone();
    final Parser<Void> blanks = Scanners.WHITESPACES.optional();
    final Parser<Unit> unit = UnitParser.createParser(symbols);
    final Parser.Reference<Measure> expression = Parser.newReference();

    Parser<Measure> number = Scanners.pattern(new NumberPattern(format), "number").source()
        .map(text -> new Measure(parseNumber(format, text), new Unit()));
    Parser<Measure> group = Scanners.isChar('(').next(blanks).next(expression.lazy()).followedBy(blanks)
        .followedBy(Scanners.isChar(')'));
    // The unit after a number or group is optional; the blanks before it are only taken with it.
    Parser<Unit> unitSuffix = blanks.next(unit).atomic().optional();
    Parser<Measure> primary = Parsers.sequence(Parsers.or(number, group), unitSuffix,
        (Measure m, Unit u) -> u == null ? m : new Measure(m.getValue(), u).multiply(new Measure(1.0, m.getUnit())));

    Parser.Reference<Measure> factor = Parser.newReference();
    Parser<Measure> negated = Scanners.isChar('-').next(blanks).next(factor.lazy()).map(Measure::negate);
    factor.set(Parsers.or(negated, primary));

    Parser<Character> multiplyOperator = blanks.next(Parsers.or(Scanners.isChar('*').retn('*'),
        Scanners.isChar('/').retn('/'), Scanners.isChar('\u00D7').retn('*'))).followedBy(blanks);
    Parser<Measure> term = Parsers.sequence(factor.lazy(),
        Parsers.sequence(multiplyOperator, factor.lazy(), Tuples::pair).atomic().many(),
        (Measure first, List<Pair<Character, Measure>> rest) -> Tuples.pair(first, rest))
        .next(p -> fold(p.a, p.b, defaultUnit));

    Parser<Character> addOperator = blanks.next(Parsers.or(Scanners.isChar('+').retn('+'),
        Scanners.isChar('-').retn('-'))).followedBy(blanks);
    Parser<Measure> sum = Parsers.sequence(term,
        Parsers.sequence(addOperator, term, Tuples::pair).atomic().many(),
        (Measure first, List<Pair<Character, Measure>> rest) -> Tuples.pair(first, rest))
        .next(p -> fold(p.a, p.b, defaultUnit));
    expression.set(sum);

    return blanks.next(expression.lazy()).followedBy(blanks).followedBy(Parsers.EOF);
  }

  /**
   * Applies the operators from left to right; a failing step fails the parse.
   */
  private static Parser<Measure> fold(Measure first, List<Pair<Character, Measure>> rest, Unit defaultUnit)
  {
    Measure result = first;
    for (Pair<Character, Measure> step : rest)
    {
      Measure operand = step.b;
      switch (step.a.charValue())
      {
        case '*':
          result = result.multiply(operand);
          break;
        case '/':
          if (operand.getValue() == 0.0)
          {
            return Parsers.fail("non-zero divisor");
          }
          result = result.divide(operand);
          break;
        default:
          // '+' and '-'
          if (result.getUnit().isScalar() && !operand.getUnit().isScalar())
          {
            result = new Measure(result.getValue(), unitFor(defaultUnit, operand.getUnit()));
          }
          else if (operand.getUnit().isScalar() && !result.getUnit().isScalar())
          {
            operand = new Measure(operand.getValue(), unitFor(defaultUnit, result.getUnit()));
          }
          if (!result.canConvert(operand.getUnit()))
          {
            return Parsers.fail("measure compatible with " + result.getUnit());
          }
          result = step.a.charValue() == '+' ? result.add(operand) : result.subtract(operand);
          break;
      }
    }
    return Parsers.constant(result);
  }

  private static Unit unitFor(Unit defaultUnit, Unit other)
  {
    return defaultUnit != null && defaultUnit.canConvert(other) ? defaultUnit : other;
  }

  private static double parseNumber(NumberFormat format, String text)
  {
    synchronized (format)
    {
      return ((Number) format.parseObject(text, new ParsePosition(0))).doubleValue();
    }
  }

  /**
   * Matches what the number format can read at the position. Signs are left to the grammar.
   */
  private static final class NumberPattern extends Pattern
  {
    private final NumberFormat mFormat;

    NumberPattern(NumberFormat format)
    {
      mFormat = format;
    }

    @Override
    public int match(CharSequence source, int begin, int end)
    {
      if (begin >= end)
      {
        return MISMATCH;
      }
      char first = source.charAt(begin);
      if (!Character.isDigit(first) && first != '.' && first != ',')
      {
        return MISMATCH;
      }
      ParsePosition position = new ParsePosition(0);
      Object number;
      synchronized (mFormat)
      {
        number = mFormat.parseObject(source.subSequence(begin, end).toString(), position);
      }
      if (!(number instanceof Number) || position.getIndex() == 0)
      {
        return MISMATCH;
      }
      return position.getIndex();
    }
  }
}
