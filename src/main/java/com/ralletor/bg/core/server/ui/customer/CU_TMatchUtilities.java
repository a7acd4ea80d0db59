/*
 * Builds the first cloud-partner filter from a local customer: an OR of contains-rules on partner
 * id, partner name, address and contacts, plus an exact node-id rule when the customer is already
 * linked. getSearchQuery turns each text into words separated by semicolons, and
 * cleanupSearchString then drops words that repeat regardless of case. The class holds only static
 * methods and cannot be instantiated.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CU_TMatchUtilities
{
	public static BG_IPredicate getDefaultPredicate(J_TCustomerWrapper customer)
	{
		// Street, second street, city and country are joined with semicolons; unlike the dialog's
		// display address, the zip code is left out.
		StringBuilder address = new StringBuilder();
		
		if (customer.getStreet1() != null && !customer.getStreet1().isEmpty())
		{
			address.append(getSearchQuery(customer.getStreet1()));
		}
		if (customer.getStreet2() != null && !customer.getStreet2().isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(";");
			}
			address.append(getSearchQuery(customer.getStreet2()));
		}
		if (customer.getCity() != null && !customer.getCity().isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(";");
			}
			address.append(getSearchQuery(customer.getCity()));
		}
		if (customer.getCountry() != null && !customer.getCountry().isEmpty())
		{
			if (address.length() > 0)
			{
				address.append(";");
			}
			address.append(getSearchQuery(customer.getCountry()));
		}
		
		StringBuilder contacts = new StringBuilder();

		// Checks contact slots 0 to 2. Contact names are split into words, but e-mail addresses
		// are appended unchanged, so their hyphens and underscores are kept.
		for (int i = 0; i < 3; i++)
		{
			if (customer.getContact(i) != null)
			{
				if (contacts.length() > 0)
				{
					contacts.append(";");
				}
				contacts.append(getSearchQuery(customer.getContact(i)));
			}
			if (customer.getEMail(i) != null)
			{
				if (contacts.length() > 0)
				{
					contacts.append(";");
				}
				contacts.append(customer.getEMail(i));
			}
		}
		
		// A null id or name passes through getSearchQuery as null and becomes "" here, so each of
		// the four contains-rules always gets a non-null string.
		String customerId  	= cleanupSearchString(getSearchQuery(customer.getId()));
		String customerName = cleanupSearchString(getSearchQuery(customer.getName()));
		String customerAddr = cleanupSearchString(address.toString());
		String cloudId		= customer.getCloudId();
		String contactStr   = cleanupSearchString(contacts.toString());

		List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>();
		predicates.add(new BG_TComparisonPredicate("ec_s@partnerId", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, customerId)));
		predicates.add(new BG_TComparisonPredicate("ec_s@partnerName", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, customerName)));
		predicates.add(new BG_TComparisonPredicate("address", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, customerAddr)));
		predicates.add(new BG_TComparisonPredicate("contacts", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, contactStr)));
		
		if (cloudId != null)
		{
			predicates.add(new BG_TComparisonPredicate("nodeId", new BG_TStringRule(BG_TStringRule.Operator.IS, cloudId)));
		}
		
		BG_IPredicate[] cloudPredicates = new BG_IPredicate[predicates.size()];
		predicates.toArray(cloudPredicates);
		
		// OR means a partner is listed if it matches any one of the rules.
		BG_IPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, cloudPredicates);

		return predicate;
	}

	/**
	 * Example: "Smith-Jones, Ltd" turns into "Smith Jones  Ltd" after the replacements, then
	 * "Smith Jones Ltd" once whitespace is collapsed, then "Smith;Jones;Ltd". The text is not
	 * trimmed, so a leading or trailing space becomes a semicolon.
	 */
	private static String getSearchQuery(String str)
	{
		if (str == null)
		{
			return str;
		}

		str = str.replace("-", " ");
		str = str.replace("_", " ");
		str = str.replace(",", " ");
		str = str.replaceAll("\\s+", " ");
		str = str.replaceAll(" +", ";");

		return str;
	}
	
	/**
	 * Example: "Main;main;St" returns "Main;St", keeping the first spelling of each word. A single
	 * word is returned as it is, and null becomes "".
	 */
	private static String cleanupSearchString(String in)
	{
		if (in == null)
		{
			return "";
		}
		
		String[] words = in.split(";");
		
		if (words.length == 1)
		{
			return words[0];
		}
		
		StringBuilder buffer = new StringBuilder();
		
		Set<String> addedWords = new HashSet<String>();
		
		for (String word : words)
		{
			String lower = word.toLowerCase();
		
			if (!addedWords.contains(lower))
			{
				addedWords.add(lower);
				
				if (buffer.length() > 0)
				{
					buffer.append(";");
				}
				
				buffer.append(word);
			}
		}
		
		return buffer.toString();
	}
	
	private CU_TMatchUtilities()
	{

	}
}
