/*
 * Matches an object when it equals any element of a fixed array of choices, and writes that array
 * to both stream formats as a count followed by each element. canEvaluate computes its answer once
 * and caches it in mCanEvaluate, while evaluate checks the array again on every call.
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
import java.util.Arrays;

public class BG_TCompoundChoiceRule extends BG_IRule
{
  private Object[] mChoices;
  /**
   * Null means not yet computed. Nothing resets it, so a value cached before BG_UnPack or
   * BG_ReadFrom replaces the choices is kept.
   */
  private Boolean mCanEvaluate; // cached result of canEvaluate()

  public BG_TCompoundChoiceRule()
  {
    this(new Object[0]);
  }

  public BG_TCompoundChoiceRule(Object[] choices)
  {
    mChoices = choices;
  }

  public Object[] getChoices()
  {
    return mChoices;
  }

  public BG_TCompoundChoiceRule withChoices(Object[] choices)
  {
    return new BG_TCompoundChoiceRule(choices);
  }

  @Override
  public void BG_Pack(BG_IOutputStream outputStream) throws IOException
  {
    outputStream.WriteObject(mChoices.length);
    for (Object e : mChoices)
    {
      outputStream.WriteObject(e);
    }
  }

  @Override
  public void BG_UnPack(BG_IInputStream inputStream) throws IOException
  {
    // Reads the count first to size the array, then exactly that many elements, in the same order
    // BG_Pack wrote them.
    Integer n = (Integer) inputStream.ReadObject();
    mChoices = new Object[n];
    for (int i = 0; i < n; ++i)
    {
      mChoices[i] = inputStream.ReadObject();
    }
  }

  @Override
  public void BG_WriteTo(PrintWriter printWriter) throws IOException
  {
    BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream(printWriter);
    stream.WriteObject(Integer.valueOf(mChoices.length));
    for (Object e : mChoices)
    {
      stream.WriteObject(e);
    }
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer streamTokenizer) throws IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(streamTokenizer);
    Integer n = (Integer) stream.ReadObject();
    mChoices = new Object[n];
    for (int i = 0; i < n; ++i)
    {
      mChoices[i] = stream.ReadObject();
    }
  }

  @Override
  public boolean canEvaluate()
  {
    // A null or empty array, or any null element, makes the rule not evaluable; otherwise the loop
    // leaves the field null and it becomes true below.
    if (mCanEvaluate == null)
    {
      if (mChoices == null || mChoices.length == 0)
      {
        mCanEvaluate = false;
      }
      else
      {
        for (Object choice : mChoices)
        {
          if (choice == null)
          {
            mCanEvaluate = false;
            break;
          }
        }
      }
      if (mCanEvaluate == null)
      {
        mCanEvaluate = true;
      }
    }
    return mCanEvaluate.booleanValue();
  }

  @Override
  public boolean evaluate(Object object)
  {
    if (mChoices == null || mChoices.length == 0)
    {
      throw new BG_TCannotEvaluateException();
    }
    // Choices are tested in order, so a null element throws only if no earlier choice matched:
    // with choices A and null, A returns true while B throws.
    for (Object choice : mChoices)
    {
      if (choice == null)
      {
        throw new BG_TCannotEvaluateException();
      }
      if (choice.equals(object))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Choices A and B print as IS [A, B].
    sb.append("IS ");
    sb.append(Arrays.toString(mChoices));
    return sb.toString();
  }
}
