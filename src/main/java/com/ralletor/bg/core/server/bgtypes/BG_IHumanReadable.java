package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * A value with a text form. BG_THumanReadableOutputStream writes the simple class name and "{",
 * then BG_WriteTo, then "}". BG_THumanReadableInputStream reads the name and "{", makes the class
 * through BG_TBGTypes with its no-argument constructor, calls BG_ReadFrom on the tokenizer (set up
 * by BG_THumanReadableInputStream.InstallSyntax) and then takes the tokens up to the matching "}".
 */
public interface BG_IHumanReadable
{
  public void BG_WriteTo(PrintWriter aWriter) throws IOException;
  /**
   * @throws BG_EHRSyntaxError when the text is not in the form BG_WriteTo writes.
   */
  public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError;
}
