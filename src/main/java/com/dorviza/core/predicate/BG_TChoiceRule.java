/*
 * Matches an object against one stored choice by equals and carries that choice through the binary
 * pack/unpack and human-readable streams. A null choice marks the rule as not evaluable:
 * canEvaluate reports false and evaluate throws BG_TCannotEvaluateException.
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
import java.util.Objects;

public class BG_TChoiceRule extends BG_IRule
{
  private Object mChoice;

  public BG_TChoiceRule()
  {
    this(null);
  }

  public BG_TChoiceRule(Object choice)
  {
    mChoice = choice;
  }

  public Object getChoice()
  {
    return mChoice;
  }

  /**
   * Returns a new rule and leaves this one unchanged, whereas BG_UnPack and BG_ReadFrom replace
   * the choice in place.
   */
  public BG_TChoiceRule withChoice(Object choice)
  {
    return new BG_TChoiceRule(choice);
  }

  @Override
  public boolean canEvaluate()
  {
    return mChoice != null;
  }

  @Override
  public boolean evaluate(Object object)
  {
    if (mChoice == null)
    {
      throw new BG_TCannotEvaluateException();
    }
    // The stored choice's equals decides the match, so for example Integer 5 does not match Long
    // 5.
    return mChoice.equals(object);
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    outputStream.WriteObject(mChoice);
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    mChoice = inputStream.ReadObject();
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    new BG_THumanReadableOutputStream(printWriter).WriteObject(mChoice);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    mChoice = new BG_THumanReadableInputStream(streamTokenizer).ReadObject();
  }

  @Override
  public String toString()
  {
    return Objects.toString(mChoice);
  }
}
