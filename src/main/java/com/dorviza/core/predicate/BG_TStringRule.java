package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches text. The search string may hold several alternatives:
 * <ul>
 * <li>for IS, BEGINS_WITH and ENDS_WITH, alternatives are separated by ";" (see split);</li>
 * <li>for CONTAINS, groups are separated by ";" or by the word OR, and the words of a group, which
 * must all be contained, by blanks (see split2).</li>
 * </ul>
 * Double quotes keep blanks, ";" and OR inside one word, and a backslash takes the next character
 * literally; escape() writes a text in that syntax. Matching ignores case. EMPTY matches a null or
 * empty value and needs no string.
 */
public class BG_TStringRule extends BG_IRule
{
  public enum Operator
  {
    CONTAINS,
    BEGINS_WITH,
    ENDS_WITH,
    IS,
    EMPTY
  }

  private static final String OR_WORD = "OR";

  private Operator mOperator;
  private String mString;

  /**
   * The default rule: CONTAINS with an empty string, which cannot be evaluated until a string is
   * typed.
   */
  public BG_TStringRule()
  {
    this(Operator.CONTAINS, "");
  }

  public BG_TStringRule(Operator operator, String string)
  {
    mOperator = operator;
    mString = string != null ? string : "";
  }

  public Operator getOperator()
  {
    return mOperator;
  }

  public String getString()
  {
    return mString;
  }

  public BG_TStringRule withOperator(Operator operator)
  {
    return operator == mOperator ? this : new BG_TStringRule(operator, mString);
  }

  public BG_TStringRule withString(String string)
  {
    return mString.equals(string) ? this : new BG_TStringRule(mOperator, string);
  }

  @Override
  public boolean canEvaluate()
  {
    switch (mOperator)
    {
      case EMPTY:
        return true;
      case CONTAINS:
        return !split2(mString).isEmpty();
      default:
        return !split(mString).isEmpty();
    }
  }

  @Override
  public boolean evaluate(Object object)
  {
    if (!canEvaluate())
    {
      throw new BG_TCannotEvaluateException();
    }
    String value = object == null ? null : object.toString();
    if (mOperator == Operator.EMPTY)
    {
      return value == null || value.isEmpty();
    }
    if (value == null)
    {
      return false;
    }
    value = value.toLowerCase(Locale.ROOT);
    if (mOperator == Operator.CONTAINS)
    {
      // Any group whose words are all contained.
      for (List<String> group : split2(mString))
      {
        boolean all = true;
        for (String word : group)
        {
          if (!value.contains(word.toLowerCase(Locale.ROOT)))
          {
            all = false;
            break;
          }
        }
        if (all)
        {
          return true;
        }
      }
      return false;
    }
    for (String alternative : split(mString))
    {
      String pattern = alternative.toLowerCase(Locale.ROOT);
      boolean match;
      switch (mOperator)
      {
        case BEGINS_WITH:
          match = value.startsWith(pattern);
          break;
        case ENDS_WITH:
          match = value.endsWith(pattern);
          break;
        default:
          match = value.equals(pattern);
          break;
      }
      if (match)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The alternatives of an IS, BEGINS_WITH or ENDS_WITH string: the parts between unquoted ";",
   * without their outer blanks, quotes and escapes. Empty parts are left out, so "a; b;" gives [a,
   * b] and "\"x;y\"" gives [x;y].
   */
  public static ArrayList<String> split(String string)
  {
    ArrayList<String> result = new ArrayList<String>();
    if (string == null)
    {
      return result;
    }
    StringBuilder current = new StringBuilder();
    // Length of current up to its last character that is not an unquoted blank.
    int kept = 0;
    boolean quoted = false;
    for (int i = 0; i < string.length(); ++i)
    {
      char c = string.charAt(i);
      if (c == '\\' && i + 1 < string.length())
      {
        current.append(string.charAt(++i));
        kept = current.length();
      }
      else if (c == '"')
      {
        quoted = !quoted;
      }
      else if (c == ';' && !quoted)
      {
        addPart(result, current, kept);
        current.setLength(0);
        kept = 0;
      }
      else if (Character.isWhitespace(c) && !quoted)
      {
        if (current.length() > 0)
        {
          current.append(c);
        }
      }
      else
      {
        current.append(c);
        kept = current.length();
      }
    }
    addPart(result, current, kept);
    return result;
  }

  private static void addPart(List<String> result, StringBuilder current, int kept)
  {
    if (kept > 0)
    {
      result.add(current.substring(0, kept));
    }
  }

  /**
   * The groups of a CONTAINS string: groups are separated by unquoted ";" or by the unquoted word
   * OR, words by unquoted blanks. "a b OR c; \"d e\"" gives [[a, b], [c], [d e]]. Empty groups are
   * left out.
   * <p>
   * The element type follows the variable the result is assigned to: a list of ArrayList or of
   * List. The elements are ArrayLists of String in both cases.
   */
  @SuppressWarnings("unchecked")
  public static <L extends List<String>> ArrayList<L> split2(String string)
  {
    ArrayList<L> result = new ArrayList<L>();
    if (string == null)
    {
      return result;
    }
    ArrayList<String> group = new ArrayList<String>();
    StringBuilder word = new StringBuilder();
    boolean inWord = false;
    // Whether the word has a quoted or escaped part, which keeps an "OR" from separating groups.
    boolean literal = false;
    boolean quoted = false;
    for (int i = 0; i <= string.length(); ++i)
    {
      char c = i < string.length() ? string.charAt(i) : ';';
      boolean end = i == string.length();
      if (!end && c == '\\' && i + 1 < string.length())
      {
        word.append(string.charAt(++i));
        inWord = true;
        literal = true;
      }
      else if (!end && c == '"')
      {
        quoted = !quoted;
        inWord = true;
        literal = true;
      }
      else if (!end && quoted)
      {
        word.append(c);
      }
      else if (c == ';' || Character.isWhitespace(c))
      {
        if (inWord)
        {
          if (!literal && OR_WORD.equals(word.toString()))
          {
            addGroup(result, group);
            group = new ArrayList<String>();
          }
          else if (word.length() > 0)
          {
            group.add(word.toString());
          }
          word.setLength(0);
          inWord = false;
          literal = false;
        }
        if (c == ';')
        {
          addGroup(result, group);
          group = new ArrayList<String>();
        }
      }
      else
      {
        word.append(c);
        inWord = true;
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <L extends List<String>> void addGroup(List<L> result, ArrayList<String> group)
  {
    if (!group.isEmpty())
    {
      result.add((L) group);
    }
  }

  /**
   * Writes a text so that the split of the operator gives it back as one part: for CONTAINS a text
   * with blanks, or the word OR, is quoted; otherwise backslash, double quote and ";" are escaped.
   */
  public static String escape(String string, Operator operator)
  {
    if (string == null)
    {
      return null;
    }
    boolean quote = string.isEmpty() || Character.isWhitespace(string.charAt(0))
        || Character.isWhitespace(string.charAt(string.length() - 1));
    if (operator == Operator.CONTAINS)
    {
      quote = quote || OR_WORD.equals(string);
      for (int i = 0; i < string.length() && !quote; ++i)
      {
        quote = Character.isWhitespace(string.charAt(i));
      }
    }
    StringBuilder sb = new StringBuilder(string.length() + 2);
    if (quote)
    {
      sb.append('"');
    }
    for (int i = 0; i < string.length(); ++i)
    {
      char c = string.charAt(i);
      if (c == '\\' || c == '"' || (c == ';' && !quote))
      {
        sb.append('\\');
      }
      sb.append(c);
    }
    if (quote)
    {
      sb.append('"');
    }
    return sb.toString();
  }

  /**
   * Escapes a text for every operator, as for CONTAINS.
   */
  public static String escape(String string)
  {
    return escape(string, Operator.CONTAINS);
  }

  /**
   * The IS string that matches any of the texts: the escaped texts joined by "; ".
   */
  public static String toSearchString(String[] strings)
  {
    StringBuilder sb = new StringBuilder();
    for (String string : strings)
    {
      if (sb.length() > 0)
      {
        sb.append("; ");
      }
      sb.append(escape(string, Operator.IS));
    }
    return sb.toString();
  }

  /**
   * The CONTAINS string of the groups: words escaped and joined by blanks, groups joined by "; ".
   */
  public static String toSearchString2(String[][] groups)
  {
    StringBuilder sb = new StringBuilder();
    for (String[] group : groups)
    {
      if (group.length == 0)
      {
        continue;
      }
      if (sb.length() > 0)
      {
        sb.append("; ");
      }
      for (int i = 0; i < group.length; ++i)
      {
        if (i > 0)
        {
          sb.append(' ');
        }
        sb.append(escape(group[i], Operator.CONTAINS));
      }
    }
    return sb.toString();
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    // Operator name, then string; BG_UnPack reads them in this order.
    outputStream.WriteObject(mOperator.name());
    outputStream.WriteObject(mString);
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    mString = (String) inputStream.ReadObject();
    if (mString == null)
    {
      mString = "";
    }
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(mOperator.name(), false);
    stream.WriteObject(mString, false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    mString = (String) stream.ReadObject();
    if (mString == null)
    {
      mString = "";
    }
  }

  @Override
  public String toString()
  {
    return mOperator == Operator.EMPTY ? mOperator.name() : mOperator.name() + " " + mString;
  }
}
