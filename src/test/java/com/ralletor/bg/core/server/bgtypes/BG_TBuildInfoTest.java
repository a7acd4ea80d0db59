/*
 * Captures standard output while the build info main runs and compares the trimmed text with a
 * fixed build line.
 */
package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BG_TBuildInfoTest
  {
  @Test
  public void printsTheBuildLine() throws Exception
    {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The true flag turns on autoflush, so all that main prints reaches buf before it is read.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
      {
      BG_TBuildInfo.main(new String[0]);
      }
    finally
      {
      // Restoring in finally keeps System.out from staying redirected for later tests if main
      // throws.
      System.setOut(out);
      }
    // build number, product tree, date, major version
    assertEquals("144 BG_PROG_FASTSERVER_V260 Apr  7 2026 26.0", buf.toString("UTF-8").trim());
    }
  }
