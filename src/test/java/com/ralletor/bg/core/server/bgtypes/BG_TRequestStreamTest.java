/*
 * Builds one client request holding a value of each type the client sends, writes it to a byte
 * buffer with BG_TOutputStream and reads it back with BG_TInputStream. The second test writes
 * three objects one after another on one stream and reads them back in the same order. Each test
 * builds its own buffer and streams, so the tests share no state.
 */
package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.ralletor.bg.core.server.ticket.AT_TUnitType;

/**
 * A request as the BGM client builds it ({"M": method, "P1".."Pn": arguments}) goes through
 * BG_TOutputStream.WriteObject (as BGM_TSupport.WriteBlock writes it) and comes back from
 * BG_TInputStream.ReadObject (as BGM_TServer reads it) equal.
 */
public class BG_TRequestStreamTest
  {
  /**
   * Each call returns fresh tables. The same nested table is put both as the third element of P6
   * and as P7, so equality has to hold for it in both places.
   */
  private static Hashtable<String, Object> request()
    {
    Hashtable<String, Object> nested = new Hashtable<String, Object>();
    nested.put("name", "job 1");
    nested.put("copies", Integer.valueOf(3));
    Vector<Object> args = new Vector<Object>();
    args.add("a");
    args.add(Integer.valueOf(-7));
    args.add(nested);

    Hashtable<String, Object> req = new Hashtable<String, Object>();
    req.put("M", "GetJobList");
    // A string with accented letters, a euro sign and embedded double quotes must come back
    // character for character.
    req.put("P1", "h\u00e9llo \"w\u20acrld\"");
    req.put("P2", Integer.valueOf(42));
    // 1L << 40 is 1099511627776, beyond the int range, so the value must come back as a Long: an
    // Integer would not equal it.
    req.put("P3", Long.valueOf(1L << 40));
    req.put("P4", Double.valueOf(2.5));
    req.put("P5", Boolean.TRUE);
    req.put("P6", args);
    req.put("P7", nested);
    // 4000000000 is more than Integer.MAX_VALUE (2147483647), so it fits only as an unsigned
    // 32-bit value.
    req.put("P8", new BG_TUInt32(4000000000L));
    req.put("P9", new AT_TUnitType(AT_TUnitType.Unit.INCH, true));
    return req;
    }

  private static Object roundTrip(Object o) throws Exception
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BG_TOutputStream out = new BG_TOutputStream(bytes);
    out.WriteObject(o);
    // Flushing the data stream before toByteArray makes sure any bytes it still holds are in the
    // array the reader gets.
    out.GetDataOutputStream().flush();
    return new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray())).ReadObject();
    }

  @Test
  public void requestComesBackEqual() throws Exception
    {
    Hashtable<String, Object> req = request();
    Object back = roundTrip(req);
    assertTrue(back instanceof Hashtable);
    assertEquals(req, back);
    // same bytes as BG_TStreamer gives, and they read back the same
    byte[] streamed = BG_TStreamer.Stream(req);
    assertEquals(req, new BG_TInputStream(new ByteArrayInputStream(streamed)).ReadObject());
    }

  @Test
  public void listArgumentAndSeveralObjectsOnOneStream() throws Exception
    {
    // BG_TList has no equals: compare its elements
    BG_TList<Object> list = new BG_TList<Object>();
    list.addElement("x");
    list.addElement(new BG_TUInt32(5));
    list.addElement(new AT_TUnitType(AT_TUnitType.Unit.MM, false));
    Hashtable<String, Object> req = new Hashtable<String, Object>();
    req.put("M", "SetList");
    req.put("P1", list);

    // several objects one after another, as WriteBlock(socket, buffer, objects, len) writes them
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BG_TOutputStream out = new BG_TOutputStream(bytes);
    out.WriteObject(Boolean.TRUE);
    out.WriteObject(req);
    out.WriteObject("end");
    out.GetDataOutputStream().flush();
    // Nothing separates the objects on the stream, so each ReadObject must consume exactly its own
    // bytes for the next read to start at the next object.
    BG_TInputStream in = new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(Boolean.TRUE, in.ReadObject());
    Hashtable<?, ?> back = (Hashtable<?, ?>) in.ReadObject();
    assertEquals("end", in.ReadObject());

    assertEquals("SetList", back.get("M"));
    assertTrue(back.get("P1") instanceof BG_TList);
    // toVector gives plain vectors, whose equals compares the elements one by one.
    assertEquals(list.toVector(), ((BG_TList<?>) back.get("P1")).toVector());
    }
  }
