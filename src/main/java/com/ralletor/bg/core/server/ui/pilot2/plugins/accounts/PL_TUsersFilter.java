package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.sql.SQL_TStringRuleConverter;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.auth.clt.A_IIF;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter definitions for the accounts tab.
 *
 */
public class PL_TUsersFilter
{

	/**
	 * Return template definitions for account filter
	 */
	public static List<BG_TTemplate> getTemplates()
	{
		// Columns are picked by index in A_IIF.sAEUsersCols. Indices 7, 10 and 5 must stay aligned
		// with the case converters set in getQueryBuilder.
		List<BG_TTemplate> result = new ArrayList<>();

		// user filter
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[7], Loc.translate("accounts.attribute.username"), "", BG_TStringRule.class));
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[10], Loc.translate("accounts.attribute.displayname"), "", BG_TStringRule.class));
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[5], Loc.translate("accounts.attribute.email"), "", BG_TStringRule.class));
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[3], Loc.translate("accounts.attribute.created"), "", BG_TDateRule.class));
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[11], Loc.translate("accounts.attribute.lastlogondate"), "", BG_TDateRule.class));
		result.add(new BG_TTemplate(A_IIF.sAEUsersCols[1], Loc.translate("accounts.attribute.provider"), "", BG_TChoiceRule.class, createTypeRenderer()));

		// managed users filter only with one of these flex features
		if (BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2"))
		{
			// Added only when one of the two flex features holds, so the list has six or seven
			// templates.
			result.add(new BG_TTemplate(A_IIF.sAEUsersCols[17], Loc.translate("accounts.attribute.managed"), "", BG_TChoiceRule.class, createManagedRenderer()));
		}

		return result;
	}

	/**
	 * Returns a query builder instance for the users.
	 *
	 */
	public static SQL_TQueryBuilder getQueryBuilder()
	{
		// Each converter holds only its delegate and is shared between columns.
		UpperCaseStringRuleConverter upperConverter = new UpperCaseStringRuleConverter();
		LowerCaseStringRuleConverter lowerConverter = new LowerCaseStringRuleConverter();

		SQL_TQueryBuilder qBuilder = new SQL_TQueryBuilder("aeusers");

		// Searches on columns 7 and 10 are upper-cased and on column 5 lower-cased; for example,
		// "Smith" is matched as "SMITH" on the first two.
		qBuilder.setConverter(A_IIF.sAEUsersCols[7], upperConverter);
		qBuilder.setConverter(A_IIF.sAEUsersCols[10], upperConverter);
		qBuilder.setConverter(A_IIF.sAEUsersCols[5], lowerConverter);

		return qBuilder;
	}

	/**
	 * Private constructor
	 */
	private PL_TUsersFilter()
	{
		// does nothing
	}

	private static BG_TChoiceRuleRenderer createTypeRenderer()
	{
		// Values and labels are parallel arrays: label i names value i, and null pairs with the
		// ANY label. A new provider needs an entry in both at the same position.
		Object[] values = {null, "I", "S", "O", "Z", "D", "W"};
		String[] labels =
		{
				Loc.translate("predicate.operator.ANY"),
				Loc.translate("accounts.provider.I"),
				Loc.translate("accounts.provider.S"),
				Loc.translate("accounts.provider.O"),
				Loc.translate("accounts.provider.Z"),
				Loc.translate("accounts.provider.D"),
				Loc.translate("accounts.provider.W")
		};

		return new BG_TChoiceRuleRenderer(values, labels);
	}

	private static BG_TChoiceRuleRenderer createManagedRenderer()
	{
		// Same pairing as the provider choice: null for any, then "Y" and "N" for the two labels.
		Object[] values = {null, "Y", "N"};
		String[] labels =
		{
				Loc.translate("predicate.operator.ANY"),
				Loc.translate("accounts.choice.true"),
				Loc.translate("accounts.choice.false")
		};

		return new BG_TChoiceRuleRenderer(values, labels);
	}

	/**
	 * Implementation of {@link SQL_IRuleConverter} that converts the string to uppercase. This is
	 * done to have case-insensitive compare.<p>
	 *
	 * To make the SQL query simple and fast, the converter does not use the UPPER() or LOWER()
	 * SQL functions, which would have the additional side effect of not being able to use the index.
	 * Like the {@link SQL_TStringRuleConverter} it creates a {@link BG_TStringRule} object.<p>
	 *
	 * The application is responsible to modifying the column values during creation to have the
	 * same case.
	 *
	 */
	private static class UpperCaseStringRuleConverter implements SQL_IRuleConverter
	{
		/**
		 * Only the search string's case changes; the delegate builds the filter itself.
		 */
		private SQL_TStringRuleConverter mDelegate = new SQL_TStringRuleConverter();

		@Override
		public Object createFilter(String tableAlias, String columnName, BG_IRule rule)
		{
			// Only string rules are expected; any other rule type throws ClassCastException here.
			BG_TStringRule stringRule = (BG_TStringRule) rule;

			// create new string with uppercase string
			stringRule = stringRule.withString(stringRule.getString().toUpperCase());

			// filter to uppercase string
			return mDelegate.createFilter(tableAlias, columnName, stringRule);
		}
	}

	/**
	 * Implementation of {@link SQL_IRuleConverter} that converts the string to lowercase. This is
	 * done to have case-insensitive compare.<p>
	 *
	 * To make the SQL query simple and fast, the converter does not use the UPPER() or LOWER()
	 * SQL functions, which would have the additional side effect of not being able to use the index.
	 * Like the {@link SQL_TStringRuleConverter} it creates a {@link BG_TStringRule} object.<p>
	 *
	 * The application is responsible to modifying the column values during creation to have the
	 * same case.
	 *
	 */
	private static class LowerCaseStringRuleConverter implements SQL_IRuleConverter
	{
		private SQL_TStringRuleConverter mDelegate = new SQL_TStringRuleConverter();

		@Override
		public Object createFilter(String tableAlias, String columnName, BG_IRule rule)
		{
			// Only string rules are expected; any other rule type throws ClassCastException here.
			BG_TStringRule stringRule = (BG_TStringRule) rule;

			// create new string with lowercase string
			stringRule = stringRule.withString(stringRule.getString().toLowerCase());

			// filter to lowercase string
			return mDelegate.createFilter(tableAlias, columnName, stringRule);
		}
	}

}
