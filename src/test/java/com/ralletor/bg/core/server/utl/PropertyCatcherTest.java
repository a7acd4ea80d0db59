/*
 * Feeds a mixed argument array to PropertyCatcher.CatchProperties and checks which entries become
 * system properties and which come back in order, then checks null and empty input.
 */
package com.ralletor.bg.core.server.utl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * PropertyCatcher.CatchProperties as the mains use it (args = CatchProperties(args), then
 * System.getProperty("bgm.servername", default) and a loop over the rest, e.g. "--offline").
 */
public class PropertyCatcherTest
  {
  private static final String[] sKeys = {"bgm.servername", "pctest.flag", "pctest.quoted", "pctest.eq"};

  /**
   * System properties are JVM-wide, so each key the tests may set is cleared after every test;
   * otherwise the second test's default check on bgm.servername would depend on the order the
   * tests run in.
   */
  @After
  public void clear()
    {
    for (String k : sKeys)
      System.clearProperty(k);
    }

  @Test
  public void propertiesAreSetAndTheRestKeepsItsOrder()
    {
    // Worked case: "-Dpctest.flag" without "=" gives an empty value, the quotes around "a b" are
    // dropped, only the first "=" splits "k=v", and a bare "-D" stays in the rest together with
    // "name=value".
    String[] rest = PropertyCatcher.CatchProperties(new String[] {
      "--host=x", "-Dbgm.servername=HotFolders", "file.txt", "-Dpctest.flag",
      "--offline", "-Dpctest.quoted=\"a b\"", "-Dpctest.eq=k=v", "-D", "name=value"});
    assertArrayEquals(new String[] {"--host=x", "file.txt", "--offline", "-D", "name=value"}, rest);
    assertEquals("HotFolders", System.getProperty("bgm.servername", "FtpTask"));
    assertEquals("", System.getProperty("pctest.flag"));
    assertEquals("a b", System.getProperty("pctest.quoted"));
    assertEquals("k=v", System.getProperty("pctest.eq"));
    }

  @Test
  public void noArgumentsGiveAnEmptyArray()
    {
    assertArrayEquals(new String[0], PropertyCatcher.CatchProperties(null));
    assertArrayEquals(new String[0], PropertyCatcher.CatchProperties(new String[0]));
    assertEquals("FtpTask", System.getProperty("bgm.servername", "FtpTask"));
    }
  }
