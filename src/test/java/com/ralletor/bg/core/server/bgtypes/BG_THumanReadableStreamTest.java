package com.ralletor.bg.core.server.bgtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.ralletor.bg.core.server.ticket.AT_TUnitType;

/**
 * The text BG_THumanReadableOutputStream writes parses back with BG_THumanReadableInputStream, and
 * text that is not in that form raises BG_EHRSyntaxError.
 */
public class BG_THumanReadableStreamTest
  {
  private static Object parse(String aText) throws Exception
    {
    return new BG_THumanReadableInputStream(new StringReader(aText)).ReadObject();
    }

  @Test
  public void writtenTextParsesBack() throws Exception
    {
    Vector<Object> v = new Vector<Object>();
    v.add("a b");
    v.add(Integer.valueOf(12));
    Hashtable<String, Object> h = new Hashtable<String, Object>();
    h.put("text", "tab\there \"quoted\" \u00e9");
    h.put("int", Integer.valueOf(-5));
    h.put("long", Long.valueOf(1L << 40));
    h.put("double", Double.valueOf(0.25));
    h.put("bool", Boolean.FALSE);
    h.put("uint", new BG_TUInt32(4000000000L));
    h.put("vector", v);
    h.put("unit", new AT_TUnitType(AT_TUnitType.Unit.KiloByte, true));
    // a time keeps its milliseconds (55.592 s is read back as 55.592, not 55.591)
    h.put("time", new java.util.Date(1700000055592L));

    String text = BG_THumanReadableOutputStream.AsString(h);
    assertEquals(text, h, parse(text));
    // a BG_IHumanReadable on its own: name { BG_WriteTo } and back through BG_ReadFrom
    AT_TUnitType unit = new AT_TUnitType(AT_TUnitType.Unit.POINT, false);
    assertEquals(unit, parse(BG_THumanReadableOutputStream.AsString(unit)));
    }

  @Test
  public void literalNonAsciiTextParses() throws Exception
    {
    // a string typed with literal non-ASCII characters, as in a hand-edited file, reads back as is
    assertEquals("caf\u00e9 10\u20ac", parse("\"caf\u00e9 10\u20ac\""));
    }

  @Test
  public void writtenSpaceCharacterParsesBack() throws Exception
    {
    // the writer puts a space character as ' ' between its quotes
    Vector<Object> v = new Vector<Object>();
    v.add(Character.valueOf(' '));
    v.add(Character.valueOf('x'));
    String text = BG_THumanReadableOutputStream.AsString(v);
    assertEquals(text, v, parse(text));
    }

  @Test
  public void badTextRaisesSyntaxError() throws Exception
    {
    String[] bad = {
      "\"not closed",
      "AT_TUnitType { Colour = \"red\" }",
      "AT_TUnitType { Unit \"MM\" }",
      "}",
      "BG_TDict { [ \"a\" ] 1 }",
    };
    for (String b : bad)
      {
      try
        {
        Object o = parse(b);
        fail("no BG_EHRSyntaxError for <" + b + ">, got " + o);
        }
      catch (BG_EHRSyntaxError expected)
        {
        // expected
        }
      }
    }

  @Test
  public void volumeInfoParsesBack() throws Exception
    {
    // a loaded volume with 40 of 100 bytes free: its text "available/size" reads back as written
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    BG_TOutputStream out = new BG_TOutputStream(bytes);
    out.WriteObject(new BG_TUInt8(BG_TVolumeInfo.DeviceType_Fixed));
    out.WriteObject(new BG_TUInt8(BG_TVolumeInfo.DeviceState_Loaded));
    out.WriteObject(Double.valueOf(100));
    out.WriteObject(Double.valueOf(40));
    out.WriteObject("Local Disk");
    out.WriteObject("240726864");
    out.WriteObject("NTFS");
    BG_TVolumeInfo v = new BG_TVolumeInfo();
    v.BG_UnPack(new BG_TInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));

    BG_TVolumeInfo back = (BG_TVolumeInfo) parse(BG_THumanReadableOutputStream.AsString(v));
    assertEquals(100.0, back.Size(), 0.0);
    assertEquals(40.0, back.Available(), 0.0);
    assertEquals("NTFS", back.FileSystem());
    }
  }
