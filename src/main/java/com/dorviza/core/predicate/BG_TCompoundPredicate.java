/*
 * Each form stores the operator by name, followed by its child predicates. BG_Pack writes the
 * name, the child count and each child framed by prefix and postfix markers, and BG_UnPack reads
 * name, count and children back in that order. The human-readable form writes the name and then
 * each child on an indented line with no count. BG_ReadFrom therefore keeps reading children until
 * it peeks a closing brace. toString builds an infix text form with parentheses.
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
import java.util.ArrayList;
import java.util.List;

/**
 * A predicate combining other predicates with AND, OR or NOT.
 */
public class BG_TCompoundPredicate implements BG_IPredicate
{
  public enum Operator
  {
    AND,
    OR,
    NOT
  }

  private Operator mOperator;
  /**
   * The array is stored as given without copying, and getPredicates returns that same array.
   */
  private BG_IPredicate[] mPredicates;

  public BG_TCompoundPredicate()
  {
  }

  public BG_TCompoundPredicate(Operator operator, BG_IPredicate[] predicates)
  {
    this.mOperator = operator;
    this.mPredicates = predicates;
  }

  public Operator getOperator()
  {
    return this.mOperator;
  }

  public BG_IPredicate[] getPredicates()
  {
    return this.mPredicates;
  }

  public BG_TCompoundPredicate withOperator(Operator operator)
  {
    return mOperator != null && mOperator.equals(operator) ? this : new BG_TCompoundPredicate(operator, mPredicates);
  }

  public BG_TCompoundPredicate withPredicates(BG_IPredicate[] predicates)
  {
    return new BG_TCompoundPredicate(mOperator, predicates);
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    outputStream.WriteObject(mOperator.name());
    outputStream.WriteObject(mPredicates.length);
    for (BG_IPredicate predicate : mPredicates)
    {
      outputStream.WriteBG_TAnyPrefix(predicate);
      outputStream.WriteObject(predicate);
      outputStream.WriteBG_TAnyPostfix();
    }
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    // Operator.valueOf throws IllegalArgumentException for a name that is not AND, OR or NOT.
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    Integer numberPredicates = (Integer) inputStream.ReadObject();
    mPredicates = new BG_IPredicate[numberPredicates];
    for (int i = 0; i < numberPredicates; ++i)
    {
      mPredicates[i] = (BG_IPredicate) inputStream.ReadObject();
    }
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteRawln("");
    stream.IncrementIndent();
    stream.WriteRaw(stream.IndentString());
    stream.WriteObject(mOperator.name());
    for (BG_IPredicate predicate : mPredicates)
    {
      stream.WriteRaw(stream.IndentString());
      // Comparison predicates are written with indentation switched off, then it is switched back
      // on so later children, including nested compounds, are written indented.
      if (predicate instanceof BG_TComparisonPredicate)
      {
        stream.SetIndentEnabled(false);
        stream.WriteObject(predicate);
        stream.SetIndentEnabled(true);
      }
      else
      {
        stream.WriteObject(predicate);
      }
    }
    stream.DecrementIndent();
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    List<BG_IPredicate> predicateList = new ArrayList<>();
    while (true)
    {
      // Peeks one token and pushes it back, so a closing brace is left unread for the caller and
      // any other token is read again by ReadObject as the start of the next child.
      int nextToken = streamTokenizer.nextToken();
      streamTokenizer.pushBack();
      if (nextToken == '}')
      {
        break;
      }
      else
      {
        final BG_IPredicate nextPredicate = (BG_IPredicate) stream.ReadObject();
        predicateList.add(nextPredicate);
      }
    }
    mPredicates = new BG_IPredicate[predicateList.size()];
    predicateList.toArray(mPredicates);
  }

  @Override
  public String toString()
  {
    // Parentheses around each child appear only with two or more children. With children a X and b
    // Y, AND gives (a X) AND (b Y) and NOT gives NOT ((a X) OR (b Y)), while a single child under
    // NOT gives NOT a X.
    boolean varied = mPredicates.length > 1;

    StringBuilder sb = new StringBuilder();

    if (mOperator.equals(Operator.NOT))
    {
      sb.append(mOperator);
      sb.append(" ");
      if (varied)
      {
        sb.append("(");
      }
    }

    boolean first = true;
    for (final BG_IPredicate predicate : mPredicates)
    {
      if (!first)
      {
        sb.append(" ");
        // Children of NOT are joined by the word OR in the printed form.
        sb.append(mOperator.equals(Operator.NOT) ? Operator.OR : mOperator);
        sb.append(" ");
      }
      if (varied)
      {
        sb.append("(");
      }
      sb.append(predicate);
      if (varied)
      {
        sb.append(")");
      }
      first = false;
    }

    if (mOperator.equals(Operator.NOT) && varied)
    {
      sb.append(")");
    }

    return sb.toString();
  }
}
