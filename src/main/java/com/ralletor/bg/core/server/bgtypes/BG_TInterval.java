/*
 * Holds a time span as whole seconds plus microseconds. It packs as two tagged numbers (long, then
 * int) and reads and writes the human-readable form as a single double of seconds. FromDouble
 * splits a double with floor, so negative spans get negative seconds and non-negative micros.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

public class BG_TInterval implements Serializable, BG_IPackable, BG_IHumanReadable {
  private static final long serialVersionUID = -4427856512465214897L;

  private long iSeconds;
  /**
   * The setters and the two-value constructor do not normalise this, and doubleValue simply adds
   * micros / 1e6 to the seconds.
   */
  private int iMicros;

  BG_TInterval() {
    iSeconds = 0;
    iMicros = 0;
  }

  public BG_TInterval(long pSeconds, int pMicros) {
    iSeconds = pSeconds;
    iMicros = pMicros;
  }

  public BG_TInterval(double pDouble) {
    FromDouble(pDouble);
  }

  public long GetSeconds() {
    return iSeconds;
  }

  public int GetMicros() {
    return iMicros;
  }

  public void SetSeconds(long pSeconds) {
    iSeconds = pSeconds;
  }

  public void SetMicros(int pMicros) {
    iMicros = pMicros;
  }

  public double doubleValue() {
    return (double) iSeconds + (double) iMicros / 1000000.0d;
  }

// BG_Pack and BG_UnPack
// seconds (long), then microseconds (int)
  @Override
  public final void BG_Pack(BG_IOutputStream pOutputStream) throws IOException {
    pOutputStream.WriteObject(iSeconds);
    pOutputStream.WriteObject(iMicros);
  }

  @Override
  public final void BG_UnPack(BG_IInputStream pInputStream) throws IOException {
    // Any numeric object is accepted, for example an Integer for seconds; a null (tag 0) makes the
    // cast chain throw NullPointerException.
    iSeconds = ((Number) pInputStream.ReadObject()).longValue();
    iMicros = ((Number) pInputStream.ReadObject()).intValue();
  }

// BG_ReadFrom/WriteTo (Human Readable Format)
// <Interval> ::== double:Seconds
  @Override
  public void BG_WriteTo(PrintWriter pPrinter) throws IOException {
    BG_THumanReadableOutputStream lStream = new BG_THumanReadableOutputStream(pPrinter);
    lStream.WriteObject(Double.valueOf(doubleValue()), false);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer pInput) throws IOException, BG_EHRSyntaxError {
    BG_THumanReadableInputStream lStream = new BG_THumanReadableInputStream(pInput);
    // The token must decode to a Double, otherwise the cast throws ClassCastException.
    double lSeconds = ((Double) lStream.ReadObject()).doubleValue();
    FromDouble(lSeconds);
    return;
  }

  private void FromDouble(double pSeconds) {
    // For -1.25 this gives seconds -2 and micros floor(0.75 * 1e6) = 750000.
    long lSeconds = (long) Math.floor(pSeconds);
    iSeconds = lSeconds;
    int lMicros = (int) Math.floor((pSeconds - (double) lSeconds) * 1000000.0);
    iMicros = lMicros;
  }
}
