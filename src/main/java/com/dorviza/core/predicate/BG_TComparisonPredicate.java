/*
 * Pairs an attribute name with a rule and writes both, attribute first, to each stream format. The
 * readers take them back in the same order, so writers and readers must change together. The with
 * methods return this when the value is equal and a new predicate otherwise, leaving the original
 * untouched.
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

public class BG_TComparisonPredicate implements BG_IPredicate
{
  private String mAttribute;
  private BG_IRule mRule;

  public BG_TComparisonPredicate()
  {
  }

  public BG_TComparisonPredicate(String mAttribute, BG_IRule mRule)
  {
    this.mAttribute = mAttribute;
    this.mRule = mRule;
  }

  public String getAttribute()
  {
    return this.mAttribute;
  }

  public BG_IRule getRule()
  {
    return this.mRule;
  }

  public BG_TComparisonPredicate withAttribute(String attribute)
  {
    // Equality is tested with equals, so an equal but distinct string also returns this, while a
    // null current attribute always yields a new predicate.
    return mAttribute != null && mAttribute.equals(attribute) ? this : new BG_TComparisonPredicate(attribute, mRule);
  }

  public BG_TComparisonPredicate withRule(BG_IRule rule)
  {
    return mRule != null && mRule.equals(rule) ? this : new BG_TComparisonPredicate(mAttribute, rule);
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    outputStream.WriteObject(mAttribute);
    outputStream.WriteBG_TAnyPrefix(mRule);
    outputStream.WriteObject(mRule);
    outputStream.WriteBG_TAnyPostfix();
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    mAttribute = (String) inputStream.ReadObject();
    mRule = (BG_IRule) inputStream.ReadObject();
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.SetIndentEnabled(false);
    stream.WriteObject(mAttribute, false);
    stream.WriteObject(mRule, false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    mAttribute = (String) stream.ReadObject();
    mRule = (BG_IRule) stream.ReadObject();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(mAttribute);
    sb.append(" ");
    // A null rule throws NullPointerException here, while a null attribute prints as null.
    // Attribute status with a choice rule on Open prints as status Open.
    sb.append(mRule.toString());
    return sb.toString();
  }
}
