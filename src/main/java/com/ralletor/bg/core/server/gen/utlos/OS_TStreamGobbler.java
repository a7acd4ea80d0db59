/*
 * Thread that reads a stream line by line until it ends and echoes each line to standard output
 * with its type as a prefix. It can also copy the text into a given stream. As a daemon thread, an
 * unfinished reader does not keep the JVM running.
 */
package com.ralletor.bg.core.server.gen.utlos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Thread that reads and dumps input stream to stdout
 */
public class OS_TStreamGobbler extends Thread
{

  private String iType;
  private InputStream iIs;
  /**
   * Optional copy target; when it is null, lines are only echoed.
   */
  private OutputStream iOs;

  public OS_TStreamGobbler(InputStream is,String type)
  {
    this(is,type,null);
  }

  public OS_TStreamGobbler(InputStream is, String type, OutputStream os)
  {
    super("StreamGobbler-" + type);
    iIs = is;
    iType = type;
    iOs = os;
    setDaemon(true);
  }

  public void run()
  {
    PrintWriter os = null;

    try
    {
      if (iOs != null)
      {
        os = new PrintWriter(iOs);
      }
      InputStreamReader isr = new InputStreamReader(iIs);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      // Line breaks go only between lines, so input "a\nb\n" is copied as "a\nb", with no trailing
      // newline.
      boolean first=true;
      while ((line = br.readLine()) != null)
      {
        if (os != null)
        {
          if (first)
          {
            first=false;
          }
          else
          {
            os.println();
          }
          os.print(line);
        }
        System.out.println(iType + ">" + line);
      }
      if (os != null)
      {
        // The flush is needed because PrintWriter buffers; the target stream itself is not closed.
        os.flush();
      }
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }

    System.out.println(getName() + " finished.");
  }

}
