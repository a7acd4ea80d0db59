/*
 * Iterates over a BG_TList by index through elementAt, which moves the list's cursor; next holds
 * the list's lock for both the bounds check and the read, and throws NoSuchElementException once
 * past the end.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class BG_TListIterator<E> implements Iterator<E>
{
	BG_TList<E> iList;
	int iCount;

	BG_TListIterator(BG_TList<E> aList)
	{
		iList= aList;
		iCount= 0;
	}

	@Override
	public boolean hasNext()
	{
		return iCount < iList.iElementCount;
	}

	@Override
	public E next()
	{
		synchronized(iList) {
			if(iCount < iList.iElementCount) {
				return iList.elementAt(iCount++);
			}
		}
		throw new NoSuchElementException("BG_TListIterator");
	}
}
