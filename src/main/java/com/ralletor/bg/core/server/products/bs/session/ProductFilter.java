/*
 * Holds a product search's criteria as a string-keyed map, where each typed getter and setter
 * reads or writes one entry and setting null removes it, so an absent key means no restriction on
 * that field. Date helpers compute from/until pairs for calendar periods and write them through
 * the same setters, and the has...Restriction checks report which groups of criteria are set. A
 * list of sort columns is kept beside the map, and both are packed after a version marker or
 * printed in labeled form, while the predicate object is left out of both. The static builder
 * factory wires the private rule converters, which turn scope, linked-job-count and part-count
 * rules into HQL conditions over product.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.filter.hql.HQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.hql.HQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.hql.HQL_TParameters;
import com.ralletor.bg.core.server.filter.hql.HQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.hql.HQL_TQueryContext;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class ProductFilter implements IProductFilter, BG_IPackable, BG_IHumanReadable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Version marker written first by BG_Pack and BG_WriteTo; BG_UnPack reads it without checking
	 * its value.
	 */
	private static final Short sVersion1 = (short)1;

	/**
	 * <b>Deprecated.</b> Use {@link #addOrder} instead of manually manipulating
	 * the specified order.
	 */
	@Deprecated
	public static final int ORDER_PRODUCT_NAME = 0;

	/**
	 * <b>Deprecated.</b> Use {@link #addOrder} instead of manually manipulating
	 * the specified order.
	 */
	@Deprecated
	public static final int ORDER_CUSTOMER_NAME = 1;

	/**
	 * Hibernate query definitions for the product filter attributes, to be used in the
	 * construction of an HQL query using a query builder.
	 */
	public enum ProductColumn
	{
		/**
		 * Each constant carries an HQL property path rooted at product and returns it from
		 * toString, so a constant can be concatenated straight into query text.
		 */
		PRODUCT_NAME("product.name"),
		PRODUCT_CUSTOMER_NAME("product.customer.name"),
		PRODUCT_CUSTOMER_ID("product.customer.id"),
		PRODUCT_PRODID("product.prodid"),
		PRODUCT_ORDERMATERIAL_NAME("product.orderMaterial.name"),
		PRODUCT_CUSREF("product.cusref"),
		PRODUCT_DESC("product.descr"),
		PRODUCT_CATEGORY1("product.category1"),
		PRODUCT_CATEGORY2("product.category2"),
		PRODUCT_CATEGORY3("product.category3"),
		PRODUCT_CREATED("product.created"),
		PRODUCT_LOCATION_CATEGORY("product.locationCategory");
		;

		private final String	iHQLName;

		private ProductColumn(String hqlName)
		{
			iHQLName = hqlName;
		}

		@Override
		public String toString()
		{
			return iHQLName;
		}
	}

	/**
	 * Creates an HQL query builder for the ProductFilter class.
	 * It makes sure the query builder is built with the correct attributes, and it makes
	 * making changes easier.
	 *
	 * @return An HQL query builder for this class.
	 */
	public static HQL_TQueryBuilder getHqlQueryBuilder()
	{
		// Converters are keyed by rule path: the three custom keys get the private converters
		// below, and the two order-material paths get measure converters built with millimeter and
		// gram units. Each call returns a new builder, so callers can configure it further without
		// affecting others.
		HQL_TQueryBuilder queryBuilder = new HQL_TQueryBuilder("Product");

		queryBuilder.setConverter("Scope", new ScopeConverter());
		queryBuilder.setConverter("JobsLinked", new JobsLinkedConverter());
		queryBuilder.setConverter("Parts", new PartsConverter());

		queryBuilder.setConverter("Product.orderMaterial.thickness", new HQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
		queryBuilder.setConverter("Product.orderMaterial.weight", new HQL_TMeasureRuleConverter(Unit.getGramUnit()));

		return queryBuilder;
	}

	/**
	 * Kept in the mask as the constant's name string, not as the enum itself; see
	 * setPartStatusSelection.
	 */
	public enum PartStatusSelection
	{
		/**
		 * Job is selected if all parts' statuses match this filter.
		 */
		All,

		/**
		 * Job is selected if at least one part's status match this filter.
		 */
		AtLeastOne;
	}

	/**
	 * A Hashtable cannot hold null values, which is why put removes the key instead of storing
	 * null; every getter casts the entry back to the type its setter stores.
	 */
	private Hashtable<String, Object> mask = new Hashtable<String, Object>();
	/**
	 * Sort columns in the order they were added, each encoded as described at addOrder.
	 */
	private Vector<Integer> order = new Vector<Integer>();
	/**
	 * Transient and written by neither BG_Pack nor BG_WriteTo; BG_UnPack leaves it as it was.
	 */
	private transient Object predicate = null;

	// ---------------------------------------------------------------------------

	public boolean matchesAll(boolean ignoreJobs)
	{
		// true only if every mask entry is a job entry that is being ignored
		return mask.keySet().stream().allMatch(key -> ignoreJobs && key.startsWith("job"));
	}

	// ---------------------------------------------------------------------------
	// collective

	@Override
	public String getQuickSearch()
	{
		return (String)mask.get("quick");
	}

	@Override
	public void setQuickSearch(String value)
	{
		put("quick", value);
	}
	/**
	 * Only held in memory; no other method of this class reads the value.
	 */
	public void setPredicate(Object object)
	{
		predicate = object;
	}
	public Object getPredicate()
	{
		return predicate;
	}

	// ---------------------------------------------------------------------------
	// advanced HQL

	public String getQuery()
	{
		return (String)mask.get("query");
	}

	public void setQuery(String value)
	{
		put("query", value);
	}

	/**
	 * Unchecked cast: whatever is stored under parameters comes back typed as a Hashtable, or null
	 * when unset.
	 */
	public Hashtable<String, Object> getParameters()
	{
		return (Hashtable<String, Object>)mask.get("parameters");
	}

	public void setParameters(Hashtable<String, Object> value)
	{
		put("parameters", value);
	}

	// ---------------------------------------------------------------------------
	// properties

	public String getName()
	{
		return (String)mask.get("name");
	}
	public void setName(String value)
	{
		put("name", value);
	}

	public String getProdid()
	{
		return (String)mask.get("prodid");
	}

	public void setProdid(String value)
	{
		put("prodid", value);
	}

	public String getDescr()
	{
		return (String)mask.get("descr");
	}

	public void setDescr(String value)
	{
		put("descr", value);
	}

	public String getCategory1()
	{
		return (String)mask.get("category1");
	}

	public void setCategory1(String value)
	{
		put("category1", value);
	}

	public String getCategory2()
	{
		return (String)mask.get("category2");
	}

	public void setCategory2(String value)
	{
		put("category2", value);
	}

	public String getCategory3()
	{
		return (String)mask.get("category3");
	}

	public void setCategory3(String value)
	{
		put("category3", value);
	}

	public Date getCreatedFrom()
	{
		return (Date)mask.get("createdFrom");
	}

	public void setCreatedFrom(Date value)
	{
		put("createdFrom", value);
	}

	public Date getCreatedUntil()
	{
		return (Date)mask.get("createdUntil");
	}

	public void setCreatedUntil(Date value)
	{
		put("createdUntil", value);
	}

	/**
	 * Sets from to midnight today and until to midnight tomorrow; at 15:42 on the 10th this gives
	 * the 10th 00:00 and the 11th 00:00, so until is the start of the next day rather than the
	 * last instant of this one.
	 */
	public void createdToday()
	{
		Calendar now = new GregorianCalendar();
		startOfDay(now);
		setCreatedFrom(now.getTime());
		// add carries over month and year, so on the 31st of a month until becomes the 1st of the
		// next month.
		now.add(Calendar.DAY_OF_MONTH, 1);
		setCreatedUntil(now.getTime());
	}

	/**
	 * Reuses one midnight: until is set first to today 00:00, then the calendar steps back a day
	 * for from, giving the previous whole day.
	 */
	public void createdYesterday()
	{
		Calendar now = new GregorianCalendar();
		startOfDay(now);
		setCreatedUntil(now.getTime());
		now.add(Calendar.DAY_OF_MONTH, -1);
		setCreatedFrom(now.getTime());
	}

	public void createdThisWeek()
	{
		GregorianCalendar today = new GregorianCalendar();
		// The week start is the calendar's first day of week, which follows the default locale;
		// with Monday first, a Wednesday the 10th gives from Monday the 8th 00:00 and until Monday
		// the 15th 00:00.
		today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
		startOfDay(today);
		setCreatedFrom(today.getTime());
		today.add(Calendar.WEEK_OF_YEAR, 1);
		setCreatedUntil(today.getTime());
	}

	public void createdLastWeek()
	{
		// Same week start as createdThisWeek, but it becomes until and the week before becomes
		// from.
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
		startOfDay(today);
		setCreatedUntil(today.getTime());
		today.add(Calendar.WEEK_OF_YEAR, -1);
		setCreatedFrom(today.getTime());
	}

	public void createdThisMonth()
	{
		Calendar now = new GregorianCalendar();
		// Moving to day 1 before truncating makes from the month's first midnight, and adding a
		// month gives the next month's first midnight; 17 March yields 1 March and 1 April.
		now.set(Calendar.DAY_OF_MONTH, 1);
		startOfDay(now);
		setCreatedFrom(now.getTime());
		now.add(Calendar.MONTH, 1);
		setCreatedUntil(now.getTime());
	}

	public void createdLastMonth()
	{
		// From 17 March this yields from 1 February and until 1 March; day 1 exists in every
		// month, so stepping back a month never clamps the day.
		Calendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		startOfDay(now);
		setCreatedUntil(now.getTime());
		now.add(Calendar.MONTH, -1);
		setCreatedFrom(now.getTime());
	}

	public void createdThisYear()
	{
		GregorianCalendar today = new GregorianCalendar();
		// Day-of-year 1 is 1 January, so from is New Year's midnight and until the following New
		// Year's midnight.
		today.set(Calendar.DAY_OF_YEAR, 1);
		startOfDay(today);
		setCreatedFrom(today.getTime());
		today.add(Calendar.YEAR, 1);
		setCreatedUntil(today.getTime());
	}

	public void createdLastYear()
	{
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_YEAR, 1);
		startOfDay(today);
		setCreatedUntil(today.getTime());
		today.add(Calendar.YEAR, -1);
		setCreatedFrom(today.getTime());
	}

	public void createdOn(Date createdOn)
	{
		// Truncates the given instant to its local midnight and spans one day from there; a null
		// date makes setTime throw NullPointerException.
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(createdOn);
		startOfDay(when);
		setCreatedFrom(when.getTime());
		when.add(Calendar.DAY_OF_MONTH, 1);
		setCreatedUntil(when.getTime());
	}

	/**
	 * Keeps the exact instant without truncation and clears until, leaving the range open at the
	 * end; getTime hands back a new Date, not the caller's object.
	 */
	public void createdSince(Date since)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(since);
		setCreatedFrom(when.getTime());
		setCreatedUntil(null);
	}

	/**
	 * Mirror of createdSince: until takes the exact instant and from is cleared.
	 */
	public void createdBefore(Date before)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(before);
		setCreatedUntil(when.getTime());
		setCreatedFrom(null);
	}

	/**
	 * Both instants are stored untruncated, with no check that from comes before until.
	 */
	public void createdBetween(Date from, Date until)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(from);
		setCreatedFrom(when.getTime());
		when.setTime(until);
		setCreatedUntil(when.getTime());
	}

	public Date getPartStatusCreatedFrom()
	{
		return (Date)mask.get("partStatusCreatedFrom");
	}
	public void setPartStatusCreatedFrom(Date value)
	{
		put("partStatusCreatedFrom", value);
	}
	public Date getPartStatusCreatedUntil()
	{
		return (Date)mask.get("partStatusCreatedUntil");
	}
	public void setPartStatusCreatedUntil(Date value)
	{
		put("partStatusCreatedUntil", value);
	}

	public PartStatusSelection getPartStatusSelection()
	{
		String value = (String)mask.get("partStatusSelection");
		// valueOf throws IllegalArgumentException for a stored name with no matching constant.
		return value == null ? null : PartStatusSelection.valueOf(value);
	}

	public void setPartStatusSelection(PartStatusSelection value)
	{
		// A null selection removes the entry through put; otherwise the constant's name is stored.
		String stringValue = null;
		if (value != null)
		{
			stringValue = value.name();
		}
		put("partStatusSelection", stringValue);
	}

	/**
	 * The partStatusCreated helpers compute the same ranges as the created helpers above, but
	 * write the part-status from/until entries instead.
	 */
	public void partStatusCreatedToday()
	{
		Calendar now = new GregorianCalendar();
		startOfDay(now);
		setPartStatusCreatedFrom(now.getTime());
		now.add(Calendar.DAY_OF_MONTH, 1);
		setPartStatusCreatedUntil(now.getTime());
	}

	public void partStatusCreatedYesterday()
	{
		Calendar now = new GregorianCalendar();
		startOfDay(now);
		setPartStatusCreatedUntil(now.getTime());
		now.add(Calendar.DAY_OF_MONTH, -1);
		setPartStatusCreatedFrom(now.getTime());
	}

	public void partStatusCreatedThisWeek()
	{
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
		startOfDay(today);
		setPartStatusCreatedFrom(today.getTime());
		today.add(Calendar.WEEK_OF_YEAR, 1);
		setPartStatusCreatedUntil(today.getTime());
	}

	public void partStatusCreatedLastWeek()
	{
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
		startOfDay(today);
		setPartStatusCreatedUntil(today.getTime());
		today.add(Calendar.WEEK_OF_YEAR, -1);
		setPartStatusCreatedFrom(today.getTime());
	}

	public void partStatusCreatedThisMonth()
	{
		Calendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		startOfDay(now);
		setPartStatusCreatedFrom(now.getTime());
		now.add(Calendar.MONTH, 1);
		setPartStatusCreatedUntil(now.getTime());
	}

	public void partStatusCreatedLastMonth()
	{
		Calendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		startOfDay(now);
		setPartStatusCreatedUntil(now.getTime());
		now.add(Calendar.MONTH, -1);
		setPartStatusCreatedFrom(now.getTime());
	}

	public void partStatusCreatedThisYear()
	{
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_YEAR, 1);
		startOfDay(today);
		setPartStatusCreatedFrom(today.getTime());
		today.add(Calendar.YEAR, 1);
		setPartStatusCreatedUntil(today.getTime());
	}

	public void partStatusCreatedLastYear()
	{
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.DAY_OF_YEAR, 1);
		startOfDay(today);
		setPartStatusCreatedUntil(today.getTime());
		today.add(Calendar.YEAR, -1);
		setPartStatusCreatedFrom(today.getTime());
	}

	public void partStatusCreatedOn(Date createdOn)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(createdOn);
		startOfDay(when);
		setPartStatusCreatedFrom(when.getTime());
		when.add(Calendar.DAY_OF_MONTH, 1);
		setPartStatusCreatedUntil(when.getTime());
	}

	public void partStatusCreatedSince(Date since)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(since);
		setPartStatusCreatedFrom(when.getTime());
		setPartStatusCreatedUntil(null);
	}

	public void partStatusCreatedBefore(Date before)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(before);
		setPartStatusCreatedUntil(when.getTime());
		setPartStatusCreatedFrom(null);
	}

	public void partStatusCreatedBetween(Date from, Date until)
	{
		GregorianCalendar when = new GregorianCalendar();
		when.setTime(from);
		setPartStatusCreatedFrom(when.getTime());
		when.setTime(until);
		setPartStatusCreatedUntil(when.getTime());
	}

	public String getCusid()
	{
		return (String)mask.get("cusid");
	}
	public void setCusid(String value)
	{
		put("cusid", value);
	}

	public String getCusname()
	{
		return (String)mask.get("cusname");
	}
	public void setCusname(String value)
	{
		put("cusname", value);
	}

	public String getCusref()
	{
		return (String)mask.get("cusref");
	}
	public void setCusref(String value)
	{
		put("cusref", value);
	}

	public String getOrderMaterialName()
	{
		return (String)mask.get("ordermaterial");
	}
	public void setOrderMaterialName(String value)
	{
		put("ordermaterial", value);
	}

	public boolean hasJobRestriction()
	{
		// The two Boolean flags count whenever set, even to false, while the strings count only
		// when non-empty; every key behind these getters begins with job, the prefix matchesAll
		// tests.
		return (notEmpty(getJid()) ||
			getJobLinked()!= null ||
			getJobLocal() != null ||
			notEmpty(getJobname()) ||
			notEmpty(getJobOrderid()) ||
			notEmpty(getJobSuborderid()));
	}

	public String getJobname()
	{
		return (String)mask.get("jobname");
	}
	public void setJobname(String value)
	{
		put("jobname", value);
	}

	public String getJobOrderid()
	{
		return (String)mask.get("jobOrderid");
	}
	public void setJobOrderid(String value)
	{
		put("jobOrderid", value);
	}

	public String getJobSuborderid()
	{
		return (String)mask.get("jobSuborderid");
	}
	public void setJobSuborderid(String value)
	{
		put("jobSuborderid", value);
	}

	@Override
	public String getJid()
	{
		return (String)mask.get("jobid");
	}

	@Override
	public void setJid(String value)
	{
		put("jobid", value);
	}

	/**
	 * Boolean rather than boolean so null can mean unset; a stored false is still a criterion.
	 */
	public Boolean getJobLinked()
	{
		return (Boolean)mask.get("joblinked");
	}

	public void setJobLinked(Boolean jobLinked)
	{
		put("joblinked", jobLinked);
	}

	public Boolean getJobLocal()
	{
		return (Boolean)mask.get("joblocal");
	}

	public void setJobLocal(Boolean jobLocal)
	{
		put("joblocal", jobLocal);
	}

	/**
	 * Returns whether some properties of this filter are part restrictions.
	 */
	public boolean hasPartRestriction()
	{
		// Only part name, URL and category entries count; part-status criteria are reported
		// separately by hasPartStatusRestriction.
		return notEmpty(getPartName())
			|| notEmpty(getPartUrl())
			|| notEmpty(getPartCategory1())
			|| notEmpty(getPartCategory2())
			|| notEmpty(getPartCategory3());
	}

	public String getPartName()
	{
		return (String)mask.get("partName");
	}
	public void setPartName(String value)
	{
		put("partName", value);
	}
	public String getPartUrl()
	{
		return (String)mask.get("partUrl");
	}
	public void setPartUrl(String value)
	{
		put("partUrl", value);
	}
	public String getPartCategory1()
	{
		return (String)mask.get("partCategory1");
	}
	public void setPartCategory1(String value)
	{
		put("partCategory1", value);
	}
	public String getPartCategory2()
	{
		return (String)mask.get("partCategory2");
	}
	public void setPartCategory2(String value)
	{
		put("partCategory2", value);
	}
	public String getPartCategory3()
	{
		return (String)mask.get("partCategory3");
	}
	public void setPartCategory3(String value)
	{
		put("partCategory3", value);
	}

	// ---------------------------------------------------------------------------

	public boolean hasPartStatusRestriction()
	{
		// The selection mode from setPartStatusSelection is not counted, so a filter holding only
		// a selection mode reports no part-status restriction.
		return (notEmpty(getPartStatusValue()) ||
			notEmpty(getPartStatusUser()) ||
			notEmpty(getPartStatusNotes()) ||
			getPartStatusCreatedFrom() != null ||
			getPartStatusCreatedUntil() != null);
	}

	public String getPartStatusValue()
	{
		return (String)mask.get("partStatusValue");
	}
	public void setPartStatusValue(String value)
	{
		put("partStatusValue", value);
	}
	public String getPartStatusUser()
	{
		return (String)mask.get("partStatusUser");
	}
	public void setPartStatusUser(String value)
	{
		put("partStatusUser", value);
	}
	public String getPartStatusNotes()
	{
		return (String)mask.get("partStatusNotes");
	}
	public void setPartStatusNotes(String value)
	{
		put("partStatusNotes", value);
	}

	// ---------------------------------------------------------------------------
	// order

	public void addOrder(int column, boolean endToStart)
	{
		// With endToStart the column is stored as it is; otherwise it becomes -(column + 1), so
		// column 0 maps to -1 and column 2 to -3, which for non-negative columns keeps these
		// entries negative and apart from the stored ones.
		if ( endToStart)
		{
			order.add(column);
		}
		else
		{
			order.add(-(column + 1));
		}
	}

	public void clearOrder()
	{
		order.clear();
	}

	public Integer[] getOrder()
	{
		// Returns a new array, so changing it leaves the stored order alone; entries stay in the
		// encoded form from addOrder.
		return order.toArray(new Integer[0]);
	}

	// ---------------------------------------------------------------------------
	// serializable

	@Override
	public void BG_Pack(BG_IOutputStream stream) throws IOException
	{
		// This write order, version then mask then order, is the read order BG_UnPack expects.
		stream.WriteObject(sVersion1);
		stream.WriteObject(mask);
		stream.WriteObject(order);
	}

	@Override
	public void BG_UnPack(BG_IInputStream stream) throws IOException
	{
		// Consumes the version marker so the next two reads line up with mask and order.
		@SuppressWarnings("unused")
		Object tmp = stream.ReadObject();

		// Both fields are replaced by the unpacked objects through unchecked casts.
		mask = (Hashtable<String, Object>)stream.ReadObject();
		order = (Vector<Integer>)stream.ReadObject();
	}

	// ---------------------------------------------------------------------------
	// readable

	@Override
	public void BG_WriteTo(PrintWriter writer) throws IOException
	{
		 // Prints the same three values BG_Pack writes, each after the indent and a bracketed
		 // label.
		 BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(writer);
		 String indent = output.IndentString();

		 output.WriteRawln("");
		 output.WriteRaw(indent); output.WriteRaw("[ Version ] = "); output.WriteObject(sVersion1);
		 output.WriteRaw(indent); output.WriteRaw("[ Mask ] = "); output.WriteObject(mask);
		 output.WriteRaw(indent); output.WriteRaw("[ Order ] = "); output.WriteObject(order);
	}

	@Override
	public void BG_ReadFrom(StreamTokenizer stream) throws IOException, BG_EHRSyntaxError
	{
		 // The labeled form cannot be read back; any call throws UnsupportedOperationException.
		 throw(new UnsupportedOperationException());
	}

	// ---------------------------------------------------------------------------
	// object

	@Override
	public String toString()
	{
		// Shows the mask map followed by the encoded order list.
		return "{" + mask + ";" + order + "}";
	}

	/**
	 * Clears the time-of-day fields in the calendar's own time zone and keeps the date; callers
	 * move to the period's first day before calling it.
	 */
	private void startOfDay(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	// ---------------------------------------------------------------------------
	// implementation

	private void put(String name, Object value)
	{
		// Removing on null lets setters clear a criterion and avoids the NullPointerException that
		// Hashtable.put throws for null values.
		if ((value == null))
		{
			mask.remove(name);
		}
		else
		{
			mask.put(name, value);
		}
	}

	private boolean notEmpty(String value)
	{
		// Null and the empty string both count as unset; a string of only spaces counts as set.
		return (value != null && !value.equals(""));
	}

	// ---------------------------------------------------------------------------
	// Specialized query converters

	private static class ScopeConverter implements HQL_IRuleConverter
	{
		@Override
		public String createFilter(String path, String type, BG_IRule rule,
			HQL_TParameters parameters, HQL_TQueryContext queryContext)
		{
			// Only choice rules are handled; any other rule type, or a choice rule with no choice,
			// yields null.
			if (rule instanceof BG_TChoiceRule == false)
			{
				return null;
			}

			// The choice is cast to String, so a choice of another type throws ClassCastException.
			String choice = (String)((BG_TChoiceRule)rule).getChoice();
			if (choice == null)
			{
				return null;
			}

			// Exactly job selects products with a parent job; every other choice, whatever its
			// text, selects products without one.
			if (choice.equals("job"))
			{
				return "product.parentJob is not null";
			}
			else
			{
				return "product.parentJob is null";
			}
		}
	}

	private static class JobsLinkedConverter implements HQL_IRuleConverter
	{
		@Override
		public String createFilter(String path, String type, BG_IRule rule,
			HQL_TParameters parameters, HQL_TQueryContext queryContext)
		{
			// Unlike ScopeConverter there is no type check here, so a rule of another type throws
			// ClassCastException.
			BG_TMeasureRule measureRule = (BG_TMeasureRule)rule;
			Measure scalar = measureRule.getMeasure();
			if (scalar == null)
			{
				return null;
			}
			// Only unitless counts are accepted; a measure with a physical unit yields null.
			if (scalar.getUnit().isScalar() == false)
			{
				return null;
			}
			// Each branch compares the number of ProductUsage rows pointing at the product with
			// the measure value cast to int, which truncates: 2.9 becomes 2, so GREATER_THAN 2.9
			// matches counts of 3 or more.
			switch (measureRule.getOperator())
			{
				case EQUALS:
					return "(select count(productUsage)" +
							" from ProductUsage productUsage" +
							" where productUsage.product.id = product.id)"
						+ " = " + (int)scalar.getValue();
				case LESS_THAN:
					return "(select count(productUsage)" +
							" from ProductUsage productUsage" +
							" where productUsage.product.id = product.id)"
						+ " < " + (int)scalar.getValue();
				case GREATER_THAN:
					return "(select count(productUsage)" +
							" from ProductUsage productUsage" +
							" where productUsage.product.id = product.id)"
						+ " > " + (int)scalar.getValue();
				case BETWEEN:
				{
						// BETWEEN also needs a unitless end measure, repeats the count subquery
						// for each bound and includes both ends; bounds 1 and 3 match counts 1, 2
						// and 3.
						Measure end = measureRule.getEndMeasure();
						if (end == null)
						{
							return null;
						}
						if (end.getUnit().isScalar() == false)
						{
							return null;
						}
						return "(select count(productUsage)" +
								" from ProductUsage productUsage" +
								" where productUsage.product.id = product.id)"
							+ " >= " + (int)scalar.getValue() + " and " +
							"(select count(productUsage)" +
								" from ProductUsage productUsage" +
								" where productUsage.product.id = product.id)"
							+ " <= " + (int)end.getValue();
				}
		}
		// Operators without a case leave the switch and give null.
		return null;
	}
}

	private static class PartsConverter implements HQL_IRuleConverter
	{
		@Override
		public String createFilter(String path, String type, BG_IRule rule,
			HQL_TParameters parameters, HQL_TQueryContext queryContext)
		{
			// Same checks and int truncation as JobsLinkedConverter, but the count is HQL size()
			// over the product's parts collection rather than a subquery.
			BG_TMeasureRule measureRule = (BG_TMeasureRule)rule;
			Measure scalar = measureRule.getMeasure();
			if (scalar == null)
			{
				return null;
			}
			if (scalar.getUnit().isScalar() == false)
			{
				return null;
			}
			switch (measureRule.getOperator())
			{
				case EQUALS:
					return "size(product.parts)"
						+ " = " + (int)scalar.getValue();
				case LESS_THAN:
					return "size(product.parts)"
						+ " < " + (int)scalar.getValue();
				case GREATER_THAN:
					return "size(product.parts)"
						+ " > " + (int)scalar.getValue();
				case BETWEEN:
				{
						Measure end = measureRule.getEndMeasure();
						if (end == null)
						{
							return null;
						}
						if (end.getUnit().isScalar() == false)
						{
							return null;
						}
						// Inclusive at both ends; bounds 2 and 4 match products with 2, 3 or 4
						// parts.
						return "size(product.parts)"
							+ " >= " + (int)scalar.getValue() + " and " +
							"size(product.parts)"
							+ " <= " + (int)end.getValue();
				}
		}
		// Operators without a case give null here too.
		return null;
	}
}
}
