/*
 * Builds like-filters for a string rule: CONTAINS ORs groups of ANDed terms, while BEGINS_WITH,
 * ENDS_WITH and IS OR one filter per term. EMPTY tests for null or the empty string. One filter is
 * returned unwrapped, and several go into a DB_TFilterSet with one connector between each pair.
 * getValue encodes each term with the optional Encoder, escapes it with a backslash and adds %
 * wildcards, and each wildcard filter is told that escape character.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.List;

public class SQL_TStringRuleConverter implements SQL_IRuleConverter {

  @FunctionalInterface
  public interface Encoder {
    String encode(String string);
  }

  /**
   * Must be the same character given to DB_TFilter.escape and setEscape, so the escaped pattern
   * and the filter agree on it.
   */
  private static final char ESCAPE_CHARACTER = '\\';
  /**
   * Optional term transformer; when null, terms are used unchanged.
   */
  private Encoder mEncoder;

  public SQL_TStringRuleConverter() {
    this(null);
  }

  public SQL_TStringRuleConverter(Encoder encoder) {
    setEncoder(encoder);
  }

  public void setEncoder(Encoder encoder) {
    mEncoder = encoder;
  }

  @Override
  public Object createFilter(String tableName, String columnName, BG_IRule rule) {
    if (!(rule instanceof BG_TStringRule)) {
      return null;
    }
    BG_TStringRule stringRule = (BG_TStringRule) rule;
    switch (stringRule.getOperator()) {
      case CONTAINS: {
        if (stringRule.getString().length() == 0) {
          return null;
        }

        // For example, groups [[a,b],[c]] give an OR set holding an AND set for a and b, each
        // wrapped as %term%, and a single filter for c.
        List<List<String>> splitValues = BG_TStringRule.split2(stringRule.getString());
        if (splitValues.isEmpty()) {
          return null;
        }
        if (splitValues.size() == 1) {
          return createAndFilter(tableName, columnName, stringRule.getOperator(), splitValues.get(0));
        }
        DB_TFilterSet orSet = new DB_TFilterSet();
        for (List<String> values : splitValues) {
          Object partialFilter = createAndFilter(tableName, columnName, stringRule.getOperator(), values);
          // A one-term group comes back as a DB_TFilter and a larger one as an AND set, so both
          // Add overloads are needed.
          if (partialFilter instanceof DB_TFilter) {
            orSet.Add((DB_TFilter) partialFilter);
          } else {
            orSet.Add((DB_TFilterSet) partialFilter);
          }
        }
        for (int i = 1; i < splitValues.size(); i++) {
          orSet.AddOr();
        }
        return orSet;
      }
      case BEGINS_WITH:
      case ENDS_WITH:
      case IS: {
        if (stringRule.getString().length() == 0) {
          return null;
        }
        List<String> values = BG_TStringRule.split(stringRule.getString());
        if (values.isEmpty()) {
          return null;
        }
        // A single term needs no set; for IS it gives one filter whose pattern has no wildcards.
        if (values.size() == 1) {
          DB_TFilter filter = new DB_TFilter(columnName, " like ", getValue(stringRule.getOperator(), values
              .get(0)));
          filter.SetTableName(tableName);
          filter.setEscape(ESCAPE_CHARACTER);
          return filter;
        }
        DB_TFilterSet orSet = new DB_TFilterSet();
        for (String value : values) {
          DB_TFilter filter = new DB_TFilter(columnName, " like ", getValue(stringRule.getOperator(), value));
          filter.SetTableName(tableName);
          filter.setEscape(ESCAPE_CHARACTER);
          orSet.Add(filter);
        }
        for (int i = 1; i < values.size(); i++) {
          orSet.AddOr();
        }
        return orSet;
      }
      case EMPTY: {
        // empty means either an empty string or null
        DB_TFilter filterLike = new DB_TFilter(columnName, " like ", "");
        filterLike.SetTableName(tableName);
        DB_TFilter filter = new DB_TFilter(columnName, " IS NULL ", null);
        filter.SetTableName(tableName);
        DB_TFilterSet orSet = new DB_TFilterSet();
        orSet.Add(filterLike);
        orSet.Add(filter);
        orSet.AddOr();
        return orSet;
      }
      default:
        return null;
    }
  }

  private Object createAndFilter(String tableName, String columnName, BG_TStringRule.Operator operator,
      List<String> values) {
    if (values.isEmpty()) {
      return null;
    }
    if (values.size() == 1) {
      DB_TFilter filter = new DB_TFilter(columnName, " like ", getValue(operator, values.get(0)));
      filter.SetTableName(tableName);
      filter.setEscape(ESCAPE_CHARACTER);
      return filter;
    }
    DB_TFilterSet andSet = new DB_TFilterSet();
    for (String value : values) {
      DB_TFilter filter = new DB_TFilter(columnName, " like ", getValue(operator, value));
      filter.SetTableName(tableName);
      filter.setEscape(ESCAPE_CHARACTER);
      andSet.Add(filter);
    }
    for (int i = 1; i < values.size(); i++) {
      andSet.AddAnd();
    }
    return andSet;
  }

  private String getValue(BG_TStringRule.Operator operator, String string) {
    String value = null;
    // Encoding runs before escaping, so the escape applies to the encoder's output. The operator
    // then picks the wildcards, so ENDS_WITH wraps the escaped term as %term.
    string = DB_TFilter.escape(encode(string), ESCAPE_CHARACTER);
    switch (operator) {
      case BEGINS_WITH:
        value = string + "%";
        break;
      case CONTAINS:
        value = "%" + string + "%";
        break;
      case ENDS_WITH:
        value = "%" + string;
        break;
      case IS:
        value = string;
        break;
    }
    return value;
  }

  private String encode(String string) {
    if (mEncoder == null) {
      return string;
    }
    return mEncoder.encode(string);
  }
}
