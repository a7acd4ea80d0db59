package com.ralletor.bg.core.server.utl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Redirects System.out or System.err: once started, everything written still reaches the original
 * stream, and each completed line is also handed to the forwarder set with SetForwarder. Reset
 * puts the original stream back. There is one redirector per stream, from GetStdOutRedirector and
 * GetStdErrRedirector.
 * <p>
 * A forwarder that itself prints while it handles a line does not get that output again, so it
 * cannot loop.
 */
public final class OutRedirector
{
  private static OutRedirector sStdOut;
  private static OutRedirector sStdErr;

  private final boolean iIsErr;
  private PrintStream iOriginal;
  private PrintStream iRedirected;
  private TLineSplitter iSplitter;
  private volatile OutForwarder iForwarder;

  /**
   * Set on the thread that is inside a forwarder, so the forwarder's own output is not forwarded.
   */
  private static final ThreadLocal<Boolean> sForwarding = new ThreadLocal<Boolean>();

  private OutRedirector(boolean aIsErrA)
  {
    iIsErr=aIsErrA;
  }

  public static synchronized OutRedirector GetStdOutRedirector()
  {
    if (sStdOut==null)
      sStdOut=new OutRedirector(false);
    return sStdOut;
  }

  public static synchronized OutRedirector GetStdErrRedirector()
  {
    if (sStdErr==null)
      sStdErr=new OutRedirector(true);
    return sStdErr;
  }

  /**
   * A null forwarder keeps the redirection but forwards nothing.
   */
  public void SetForwarder(OutForwarder aForwarderA)
  {
    iForwarder=aForwarderA;
  }

  public OutForwarder GetForwarder()
  {
    return iForwarder;
  }

  public synchronized boolean IsStarted()
  {
    return iRedirected!=null;
  }

  /**
   * Installs the redirecting stream. Starting twice has no further effect.
   */
  public synchronized void Start()
  {
    if (iRedirected!=null)
      return;
    iOriginal=iIsErr ? System.err : System.out;
    iSplitter=new TLineSplitter(iOriginal);
    iRedirected=new PrintStream(iSplitter, true);
    if (iIsErr)
      System.setErr(iRedirected);
    else
      System.setOut(iRedirected);
  }

  /**
   * Puts back the stream that was current at Start, if the redirecting stream is still installed;
   * a partial last line is forwarded first.
   */
  public synchronized void Reset()
  {
    if (iRedirected==null)
      return;
    iRedirected.flush();
    iSplitter.FlushLine();
    if (iIsErr) {
      if (System.err==iRedirected)
        System.setErr(iOriginal);
    } else {
      if (System.out==iRedirected)
        System.setOut(iOriginal);
    }
    iRedirected=null;
    iSplitter=null;
    iOriginal=null;
  }

  private void Forward(String aLineA)
  {
    OutForwarder lForwarder=iForwarder;
    if (lForwarder==null || Boolean.TRUE.equals(sForwarding.get()))
      return;
    sForwarding.set(Boolean.TRUE);
    try {
      lForwarder.println(aLineA);
    } catch (Throwable t) {
      // a failing forwarder must not break the program's output
    } finally {
      sForwarding.remove();
    }
  }

  /**
   * Passes all bytes on to the original stream and collects them per thread into lines.
   */
  private final class TLineSplitter extends OutputStream
  {
    private final PrintStream iTarget;
    private final ThreadLocal<ByteArrayOutputStream> iLine = new ThreadLocal<ByteArrayOutputStream>() {
      protected ByteArrayOutputStream initialValue()
      {
        return new ByteArrayOutputStream(128);
      }
    };

    TLineSplitter(PrintStream aTargetA)
    {
      iTarget=aTargetA;
    }

    public void write(int aByte) throws IOException
    {
      iTarget.write(aByte);
      Collect(aByte);
    }

    public void write(byte[] aBuf, int aOff, int aLen) throws IOException
    {
      iTarget.write(aBuf, aOff, aLen);
      for (int i=aOff; i<aOff+aLen; i++)
        Collect(aBuf[i]);
    }

    public void flush() throws IOException
    {
      iTarget.flush();
    }

    private void Collect(int aByte)
    {
      ByteArrayOutputStream lLine=iLine.get();
      if (aByte=='\n') {
        String lText=lLine.toString();
        lLine.reset();
        // "\r\n" line ends lose their '\r' as well
        if (lText.endsWith("\r"))
          lText=lText.substring(0, lText.length()-1);
        Forward(lText);
      } else {
        lLine.write(aByte);
      }
    }

    void FlushLine()
    {
      ByteArrayOutputStream lLine=iLine.get();
      if (lLine.size()>0) {
        String lText=lLine.toString();
        lLine.reset();
        Forward(lText);
      }
    }
  }
}
