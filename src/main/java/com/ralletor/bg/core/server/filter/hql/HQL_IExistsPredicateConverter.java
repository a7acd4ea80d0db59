package com.ralletor.bg.core.server.filter.hql;

/**
 * Represents a BG_TExistsPredicate to filter converter.
 * The HQL query is generated is on this model: (<code>mTableName</code> is the value of <code>tableName</code> parameter AKA the right table of the comparison, <code>aliasCollection</code> is the name of the collection (left table/attribute) and <code>criteria</code> the create criteria for this collection):<br/>
 * <code>exists(select tmpCollection.id from aliasCollection as tmpCollection where tmpCollection.mTableName.id = <code>aliasTableName</code>.id and (criteria))</code>
 * 
 */
public interface HQL_IExistsPredicateConverter
{
  /**
   * Generates the HQL query from the <code>criteria</code>.
   * @param tableName not <code>null</code> nor empty name of the main table.
   * @param collection not <code>null</code> nor empty name of the collection to switch to.
   * @param criteria not <code>null</code> HQL query which filter in the <code>aliasCollection</code> table.
   * @return an not <code>null</code> HQL query.
   */
  String createFilter(String tableName, String collection, String criteria);
}
