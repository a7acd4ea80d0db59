package com.ralletor.bg.core.server.filter.es;

import static org.junit.Assert.assertEquals;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TMeasureRule;

import javax.json.JsonObject;

import org.junit.Test;

/**
 * Size rules of the cloud file filter, entered in kilobytes and queried in bytes.
 */
public class ES_TMeasureRuleConverterTest
{
  @Test
  public void rangeKeepsTheWholeConvertedValue()
  {
    ES_TMeasureRuleConverter converter = new ES_TMeasureRuleConverter(Unit.getByteUnit());
    // 3 GB is 3221225472 bytes, more than an int holds.
    JsonObject clause = converter.createQueryClause("contentLength-S3-content",
        new BG_TMeasureRule(BG_TMeasureRule.Operator.GREATER_THAN, new Measure(3 * 1024 * 1024, Unit.getKilobyteUnit())));
    assertEquals(3221225472.0,
        clause.getJsonObject("range").getJsonObject("contentLength-S3-content").getJsonNumber("gt").doubleValue(), 0.0);
  }
}
