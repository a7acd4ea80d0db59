package com.ralletor.bg.core.server.ui.filter.filterfactory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Runs FF_TFactory's main, which converts its sample predicate and prints the filter set as a where
 * clause. main is looked up by reflection so that the test compiles against a copy without it.
 */
public class FF_TFactoryTest
{
  @Test
  public void mainPrintsTheFilterSetOfItsSamplePredicate() throws Exception
  {
    Method main = FF_TFactory.class.getMethod("main", String[].class);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      main.invoke(null, (Object) new String[0]);
    }
    finally
    {
      System.setOut(old);
    }
    // The set keeps its operands on a stack, so the where clause lists them last first.
    assertEquals("WHERE (JobDatabase.state like '%wait%' escape '\\' OR JobDatabase.state like '%fail%' escape '\\')"
        + " AND JobDatabase.duedate >= ? AND JobDatabase.duedate <= ? AND JobDatabase.user = ?"
        + " AND JobDatabase.jobname like 'blub' escape '\\'",
        out.toString("UTF-8").trim());
  }
}
