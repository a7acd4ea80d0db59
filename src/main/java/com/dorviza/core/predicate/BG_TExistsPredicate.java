/*
 * Holds an exists condition: an operator, the name of a collection and an inner predicate applied
 * to its elements. Instances change only through the with methods, which return this when nothing
 * differs, so BG_TPredicateConverter can tell an unchanged tree by identity. The pack and
 * human-readable forms write the three fields in one order and read them back in that same order.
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
 * A condition on a collection of the object: EXISTS holds when an element of the collection
 * satisfies the inner predicate, NOT_EXISTS when none does. The collection is named as the data
 * model names it (a relationship, a table, ...).
 */
public class BG_TExistsPredicate implements BG_IPredicate
{
  public enum Operator
  {
    EXISTS,
    NOT_EXISTS
  }

  private Operator mOperator;
  private String mCollection;
  private BG_IPredicate mPredicate;

  /**
   * Leaves every field null, for the streams to fill in when a predicate is read back.
   */
  public BG_TExistsPredicate()
  {
  }

  public BG_TExistsPredicate(Operator operator, String collection, BG_IPredicate predicate)
  {
    mOperator = operator;
    mCollection = collection;
    mPredicate = predicate;
  }

  public Operator getOperator()
  {
    return mOperator;
  }

  public String getCollection()
  {
    return mCollection;
  }

  public BG_IPredicate getPredicate()
  {
    return mPredicate;
  }

  public BG_TExistsPredicate withOperator(Operator operator)
  {
    // Returns this for an equal operator and a new instance otherwise; the current instance is
    // never changed.
    return operator == mOperator ? this : new BG_TExistsPredicate(operator, mCollection, mPredicate);
  }

  public BG_TExistsPredicate withCollection(String collection)
  {
    // A null current collection always gives a new instance, even when the new collection is null
    // too.
    return mCollection != null && mCollection.equals(collection) ? this
        : new BG_TExistsPredicate(mOperator, collection, mPredicate);
  }

  public BG_TExistsPredicate withPredicate(BG_IPredicate predicate)
  {
    // Compared by identity, so an equal but distinct predicate still gives a new instance.
    return predicate == mPredicate ? this : new BG_TExistsPredicate(mOperator, mCollection, predicate);
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    // Operator, collection, then the inner predicate wrapped as an any, as the comparison
    // predicate writes its rule.
    outputStream.WriteObject(mOperator.name());
    outputStream.WriteObject(mCollection);
    // A missing inner predicate is written as a bare null, without the any wrapper.
    if (mPredicate == null)
    {
      outputStream.WriteObject(null);
    }
    else
    {
      outputStream.WriteBG_TAnyPrefix(mPredicate);
      outputStream.WriteObject(mPredicate);
      outputStream.WriteBG_TAnyPostfix();
    }
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    // The operator is stored by name; an unknown name makes valueOf throw
    // IllegalArgumentException.
    mOperator = Operator.valueOf((String) inputStream.ReadObject());
    mCollection = (String) inputStream.ReadObject();
    mPredicate = (BG_IPredicate) inputStream.ReadObject();
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(mOperator.name(), false);
    stream.WriteObject(mCollection, false);
    stream.WriteObject(mPredicate, false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mOperator = Operator.valueOf((String) stream.ReadObject());
    mCollection = (String) stream.ReadObject();
    mPredicate = (BG_IPredicate) stream.ReadObject();
  }

  @Override
  public String toString()
  {
    // A missing inner predicate shows as null inside the parentheses.
    return mOperator + " " + mCollection + " (" + mPredicate + ")";
  }
}
