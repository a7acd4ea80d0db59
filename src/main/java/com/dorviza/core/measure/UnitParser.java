package com.dorviza.core.measure;

import java.util.List;

import org.codehaus.jparsec.Parser;
import org.codehaus.jparsec.Parsers;
import org.codehaus.jparsec.Scanners;
import org.codehaus.jparsec.pattern.Pattern;

/**
 * Reads a unit written with the symbols, names or plural names of a symbol table. When several
 * texts fit, the longest one is taken, so "min" is the minute and not the metre followed by "in".
 */
public final class UnitParser
{
  private UnitParser()
  {
  }

  /**
   * A parser for a whole text holding one unit, with optional blanks around it. parse() gives a Unit
   * and throws ParserException, whose location tells where the text stopped fitting.
   */
  public static Parser<Unit> getInstance(UnitFormatSymbols symbols)
  {
    Parser<Void> blanks = Scanners.WHITESPACES.optional();
    return blanks.next(createParser(symbols)).followedBy(blanks).followedBy(Parsers.EOF);
  }

  /**
   * The parser of one unit symbol, without blanks, for use inside larger grammars.
   */
  static Parser<Unit> createParser(final UnitFormatSymbols symbols)
  {
    return Scanners.pattern(new SymbolPattern(symbols.getParseTexts()), "unit").source().map(symbols::getUnit);
  }

  /**
   * Matches the longest text of the table at the position.
   */
  private static final class SymbolPattern extends Pattern
  {
    private final List<String> mTexts;

    SymbolPattern(List<String> texts)
    {
      mTexts = texts;
    }

    @Override
    public int match(CharSequence source, int begin, int end)
    {
      for (String text : mTexts)
      {
        int length = text.length();
        if (begin + length <= end && text.contentEquals(source.subSequence(begin, begin + length)))
        {
          return length;
        }
      }
      return MISMATCH;
    }
  }
}
