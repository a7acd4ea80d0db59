/*
 * Builds a Hibernate query over Product from a ProductFilter and binds its named parameters. When
 * the filter carries a predefined HQL string, that string is rewritten in place: its leading "from
 * Product product" is swapped for a fetch-join or outer-join prefix, and an optional job
 * restriction is appended. Otherwise the from and where clauses are assembled from the individual
 * filter fields through HQLUtils, with EXISTS subqueries for job and part conditions. Both paths
 * then append group by and order by, in that order, and bind every entry of one shared parameter
 * table by name. The public fetch overload never groups, and the column overload never fetches.
 */
package com.ralletor.bg.core.server.products.bs.session;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class ProductFilterSrv {
	private ProductFilterSrv() {}

	/**
	 * With fetch true, usages, jobs, expansion params, customer, parent job, parts and order
	 * material are loaded in the same statement; "select distinct" folds the duplicate product
	 * rows that the collection joins produce.
	 */
	public static Query createQuery(ProductFilter pf, boolean fetch, Session s) {
		return createQuery(pf, fetch, null, s);
	}

	/**
	 * A non-null columns list turns the result into a grouped query: group by is added, the
	 * product.id tiebreaker is left out of order by, and the predefined path adds no outer joins.
	 */
	private static Query createQuery(ProductFilter pf, boolean fetch, Collection<Integer> columns, Session s)
	{
		String hql;
		String from = null;
		String where = null;
		Hashtable queryParams; //saves the values for the prepared statement

		if (pf.getQuery()!=null) {
			//predefined query, no parametric search
			hql = pf.getQuery();
			// Each rewrite cuts off the first 20 characters, so the predefined query must begin
			// with exactly "from Product product".
			if (fetch)
				hql = "select distinct product" +
						" from Product product" +
						" left join fetch product.productUsage productUsage" +
						" left join fetch productUsage.job" +
						" left join fetch productUsage.expansionParams" +
						" left join fetch product.customer" +
						" left join fetch product.parentJob" +
						" left join fetch product.parts parts" +
						" left join fetch parts.part" +
						" left join fetch product.orderMaterial"+
						hql.substring("from Product product".length());
			else
			{
				if (columns==null){
					// The test is textual: any occurrence of "customer" in the predefined query
					// adds the join.
					if (hql.contains("customer") || needsCustomerJoin(pf))
						hql = "from Product product left join product.customer" + hql.substring("from Product product".length());
					// This runs after the customer rewrite, and the cut keeps that earlier join,
					// giving "from Product product left join product.orderMaterial left join
					// product.customer ..." when both are needed.
					if (hql.contains("orderMaterial") || needsOrderMaterialJoin(pf))
						hql = "from Product product left join product.orderMaterial" + hql.substring("from Product product".length());
				}
			}
			//params
			queryParams = pf.getParameters();
			// When the filter supplies its own table, the "jid" entry below is written into that
			// same table.
			if (queryParams==null) queryParams = new Hashtable();
			//job id
			if (pf.getJid()!=null){
				// The clause is glued on with " and", so the predefined query must already end
				// inside a where clause.
				hql += " and exists " +
						"(select productUsage.id from ProductUsage productUsage" +
						" where productUsage.product.id = product.id" +
						" and productUsage.job.id = :jid)";
				queryParams.put("jid", pf.getJid());
			}
			hql = appendGroupBy(columns, hql);
			hql = appendOrderBy(pf, hql, (columns==null));
		}
		else {
			if (fetch) {
				from = "select distinct product" +
				" from Product product" +
				" left join fetch product.productUsage pu" +
				" left join fetch pu.job" +
				" left join fetch pu.expansionParams" +
				" left join fetch product.customer" +
				" left join fetch product.parentJob" +
				" left join fetch product.parts prt" +
				" left join fetch prt.part" +
				" left join fetch product.orderMaterial";
			} else {
				from = "from Product product";
				if (needsCustomerJoin(pf))
					from += " left join product.customer";
				if (needsOrderMaterialJoin(pf))
					from += " left join product.orderMaterial";
			}
			// Every field is ANDed, while the quick search ORs its four columns and binds one
			// :quick value, e.g. "abc" becomes "%abc%".
			queryParams = new Hashtable();
			where = "" ;
			//quick search ORed
			if (pf.getQuickSearch()!=null){
				where = HQLUtils.addWhere(where, "(product.cusref like :quick or product.name like :quick or product.descr like :quick or product.prodid like :quick)");
				queryParams.put("quick", "%" + pf.getQuickSearch() + "%");
			}
			//product table ANDed
			where = HQLUtils.addWhere(where, queryParams, "product.name like",like(pf.getName()));
			where = HQLUtils.addWhere(where, queryParams, "product.prodid like",like(pf.getProdid()));
			where = HQLUtils.addWhere(where, queryParams, "product.descr like",like(pf.getDescr()));
			where = HQLUtils.addWhere(where, queryParams, "product.category1 like",like(pf.getCategory1()));
			where = HQLUtils.addWhere(where, queryParams, "product.category2 like",like(pf.getCategory2()));
			where = HQLUtils.addWhere(where, queryParams, "product.category3 like",like(pf.getCategory3()));
			where = HQLUtils.addWhere(where, queryParams, "product.cusref like",like(pf.getCusref()));
			where = HQLUtils.addWhere(where, queryParams, "product.created >=",pf.getCreatedFrom());
			where = HQLUtils.addWhere(where, queryParams, "product.created <",pf.getCreatedUntil());
			where = HQLUtils.addWhere(where, queryParams, "product.customer.id =",pf.getCusid());
			where = HQLUtils.addWhere(where, queryParams, "product.customer.name like",like(pf.getCusname()));
			where = HQLUtils.addWhere(where, queryParams, "product.orderMaterial.name like",like(pf.getOrderMaterialName()));

			//job
			String linkedClause=null;
			//job linked - complicated
			if (Boolean.TRUE.equals(pf.getJobLinked()))
			{
				// The job conditions live inside the subquery, so they test the linked job, and
				// only products without a parent job count as linked.
				linkedClause="pu.product.id = product.id and pu.product.parentJob is null";
				linkedClause = HQLUtils.addWhere(linkedClause, queryParams, "pu.job.id =",pf.getJid());
				linkedClause = HQLUtils.addWhere(linkedClause, queryParams, "pu.job.name like",like(pf.getJobname()));
				linkedClause = HQLUtils.addWhere(linkedClause, queryParams, "pu.job.orderid like",like(pf.getJobOrderid()));
				linkedClause = HQLUtils.addWhere(linkedClause, queryParams, "pu.job.suborderid like",like(pf.getJobSuborderid()));
				// This branch chain is exclusive: jobLinked wins, jobLocal is read only when
				// jobLinked is null, and a bare jid is used only when both are null.
				linkedClause=HQLUtils.closeWhere(linkedClause);
				where = HQLUtils.addWhere(where, "exists (select pu.id from ProductUsage pu"+linkedClause+")");
			}
			else if(Boolean.FALSE.equals(pf.getJobLinked())){
				where = HQLUtils.addWhere(where,"product.parentJob is null");
				where = HQLUtils.addWhere(where,"not exists (select pu.id from ProductUsage pu where pu.product.id = product.id)");
			}
			else if(Boolean.TRUE.equals(pf.getJobLocal())){
				where = HQLUtils.addWhere(where,"product.parentJob is not null");
				where = HQLUtils.addWhere(where, queryParams, "product.parentJob.id =",pf.getJid());
				where = HQLUtils.addWhere(where, queryParams, "product.parentJob.name like",like(pf.getJobname()));
				where = HQLUtils.addWhere(where, queryParams, "product.parentJob.orderid like",like(pf.getJobOrderid()));
				where = HQLUtils.addWhere(where, queryParams, "product.parentJob.suborderid like",like(pf.getJobSuborderid()));
			}
			else if(Boolean.FALSE.equals(pf.getJobLocal())){
				where = HQLUtils.addWhere(where,"product.parentJob is null");
			}
			//for selected jid, no need to check parent (local)
			else if (pf.getJid() != null){
				where = HQLUtils.addWhere(where,"exists (select pu.id from ProductUsage pu" +
						" where pu.product.id = product.id" +
						" and pu.job.id = :jid)");
				// The other branches pass jid through HQLUtils instead; only this branch binds it
				// under the fixed name "jid".
				queryParams.put("jid", pf.getJid());
			}


			//part
			if (pf.hasPartRestriction()){
				// The product matches when at least one of its parts meets every given part
				// condition together.
				String partClause="pp.product.id = product.id";
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.name like",like(pf.getPartName()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.urlHelper like",like(pf.getPartUrl()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.category1 like",like(pf.getPartCategory1()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.category2 like",like(pf.getPartCategory2()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.category3 like",like(pf.getPartCategory3()));
				where = HQLUtils.addWhere(where,"exists (select pp.id from ProductPart pp where "+partClause+")");
			}

			//part status
			if (pf.hasPartStatusRestriction()){
				String partClause="pp.product.id = product.id";
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.status.value like",like(pf.getPartStatusValue()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.status.user like",like(pf.getPartStatusUser()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.status.notes like",like(pf.getPartStatusNotes()));
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.status.creationDate >=",pf.getPartStatusCreatedFrom());
				partClause = HQLUtils.addWhere(partClause, queryParams, "pp.part.status.creationDate <",pf.getPartStatusCreatedUntil());
				// For all-parts selection the matching count must equal the part count; with 3
				// parts and 2 matches, 3 = 2 fails. The size > 0 test drops products with no
				// parts, which would otherwise pass as 0 = 0.
				if (pf.getPartStatusSelection()==ProductFilter.PartStatusSelection.AtLeastOne)
					where = HQLUtils.addWhere(where,"exists (select pp.id from ProductPart pp where "+partClause+")");
				else{
					where = HQLUtils.addWhere(where,"size(product.parts) > 0");
					where = HQLUtils.addWhere(where,"size(product.parts) = " +
							"(select count(pp) from ProductPart pp where "+partClause+")");
				}
			}
			where = HQLUtils.closeWhere(where);
			//order
			hql = from+where;
			hql = appendGroupBy(columns, hql);
			hql = appendOrderBy(pf, hql, (columns==null));
		}
		// Parameters are bound by key, in whatever order the table enumerates them.
		Query stmt = s.createQuery(hql);
		//now set params
		for(Enumeration en=queryParams.keys();en.hasMoreElements();){
			String name=(String)en.nextElement();
			stmt.setParameter(name,queryParams.get(name));
		}
		return stmt;
	}

	/**
	 * Each entry is an ordinal into ProductColumn, whose toString text is put into the HQL as is.
	 * For example, [2, 0] appends " group by <column 2>, <column 0>"; a null or empty list leaves
	 * hql unchanged.
	 */
	private static String appendGroupBy(Collection<Integer> columns, String hql) {
		String line="";
		if (columns!=null) {
			for (Integer iCol : columns) {
				if (line.length()>0)
					line+=", "+ProductFilter.ProductColumn.values()[iCol].toString();
				else
					line+=ProductFilter.ProductColumn.values()[iCol].toString();
			}
		}
		if (line.length()>0) {
			hql += " group by " + line;
		}
		return hql;
	}

	/**
	 * A sign encodes the direction: a value >= 0 sorts that ordinal ascending, while a negative
	 * value v sorts ordinal -(v+1) descending. So -1 means column 0 desc, and -3 means column 2
	 * desc.
	 */
	private static String appendOrderBy(ProductFilter pf, String hql, boolean appendIdToOrder) {
		String line="";
		Integer[] cols = pf.getOrder();
		for (int iCol : cols){
			int col = iCol>=0?iCol:-(iCol+1);
			line = addOrder(line, ProductFilter.ProductColumn.values()[col].toString(), (iCol>=0));
		}
		//default to get consistent output
		if (appendIdToOrder)
			line=addOrder(line,"product.id",true);
		if (line.length()>0)
			hql+=" order by "+line;
		return hql;
	}

	public static Query createQuery(ProductFilter pf, Collection<Integer> columns, Session s) {
		return createQuery(pf, false, columns, s);
	}

	/**
	 * An outer join to customer is needed when filtering by customer id or name, or when sorting
	 * by the customer-name column in either direction; the decode matches appendOrderBy.
	 */
	private static boolean needsCustomerJoin(ProductFilter pf) {
		if ((pf.getCusid()!=null) || (pf.getCusname()!=null))
			return true;
		Integer[] cols = pf.getOrder();
		for (int iCol : cols) {
			int col = iCol>=0?iCol:-(iCol+1);
			if (col==ProductFilter.ProductColumn.PRODUCT_CUSTOMER_NAME.ordinal())
				return true;
		}
		return false;
	}

	/**
	 * Same rule as needsCustomerJoin, for the order-material name filter and sort column.
	 */
	private static boolean needsOrderMaterialJoin(ProductFilter pf) {
		if (pf.getOrderMaterialName()!=null)
			return true;
		Integer[] cols = pf.getOrder();
		for (int iCol : cols) {
			int col = iCol>=0?iCol:-(iCol+1);
			if (col==ProductFilter.ProductColumn.PRODUCT_ORDERMATERIAL_NAME.ordinal())
				return true;
		}
		return false;
	}

	private static String addOrder(String line, String col, boolean ascending)
	{
		String part=col+" "+(ascending?"asc":"desc");
		if (line.length()>0)
			line+=", "+part;
		else
			line=part;
		return line;
	}


	/**
	 * Null and empty input both yield null; any other text is wrapped for a substring match, e.g.
	 * "ab" becomes "%ab%".
	 */
	private static String like(String s){
		if (s==null) return null;
		if (s.equals("")) return null;		
		return '%' + s + '%';
	}
}
