package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * This class is a default {@link SQL_IExistsPredicateConverter} implementation, which wraps the inner filterset in an
 * exists filter on the given subselect.
 */
public class SQL_TDefaultExistsPredicateConverter implements SQL_IExistsPredicateConverter {
  /**
   * The subselect used as the left operand of every exists filter this instance creates.
   */
  private String mSelectClause;

  /**
   * Creates a new instance of this class.
   * 
   * @param selectClause The subselect.
   */
  public SQL_TDefaultExistsPredicateConverter(String selectClause) {
    mSelectClause = selectClause;
  }

  /** {@inheritDoc} */
  @Override
  public Object createFilter(String tableName, String query, DB_TFilterSet filterSet) {
    // The table name and query are ignored. Every call wraps the given inner filter set under the
    // same subselect.
    return new DB_TFilter(mSelectClause, "EXI", filterSet);
  }

}
