package com.dorviza.server.auth.clt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when the AAServer refuses a password (adding a user, changing or resetting a password)
 * because it does not meet the password policy. The server answers with the list of the rules the
 * password breaks: each entry is a localization key (String) or a key followed by its arguments
 * (Object[]). The message is the key of the first entry, so callers can pass getMessage() to
 * Loc.translate.
 */
public class A_EPasswordException extends Exception
{
	private final List<?> iMessages;

	public A_EPasswordException(List<?> pMessages)
	{
		super(FirstKey(pMessages));
		iMessages = pMessages == null ? Collections.emptyList() : pMessages;
	}

	/**
	 * @return the entries as the server sent them (String or Object[])
	 */
	public List<?> getMessages()
	{
		return iMessages;
	}

	/**
	 * @return the localization key of each entry
	 */
	public List<String> getMessageKeys()
	{
		List<String> lKeys = new ArrayList<String>(iMessages.size());
		for (Object lEntry : iMessages)
			lKeys.add(KeyOf(lEntry));
		return lKeys;
	}

	private static String FirstKey(List<?> pMessages)
	{
		if (pMessages == null || pMessages.isEmpty())
			return "EXC-PASSWORDPOLICY";
		return KeyOf(pMessages.get(0));
	}

	private static String KeyOf(Object pEntry)
	{
		if (pEntry instanceof Object[])
		{
			Object[] lArr = (Object[]) pEntry;
			return lArr.length > 0 ? String.valueOf(lArr[0]) : "";
		}
		return String.valueOf(pEntry);
	}
}
