/*
 * Keeps a doubly linked list of elements with a cursor, made of the current link and its index,
 * that remembers the last position reached. Index-based reads, writes, inserts and removals first
 * move the cursor with setCursor, which walks from the cursor, the head or the tail, whichever is
 * nearest. The enumerator and iterator go through elementAt too, so a full pass steps the cursor
 * forward one link at a time. The list packs to a binary stream as a count followed by its
 * elements, and to a readable form with one indented element per line. Almost every public method
 * locks the list.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public final class BG_TList<E> implements Serializable, BG_IPackable, BG_IHumanReadable, Iterable<E>
{
	private static final long	serialVersionUID= 1378557232342388909L;

	protected Link<E>	iHead= null;	/* the first element of the list*/
	protected Link<E>	iTail= null;	/* the last element of the list */
	protected Link<E>	iCurrent= null; /* the Link of the current element*/
	/**
	 * Index of iCurrent, or -1 when the list is empty; every method that moves iCurrent keeps this
	 * index equal to its position.
	 */
	protected int			iCursor= -1;	/* pivot element index*/
	/**
	 * size() reads this without taking the lock.
	 */
	protected int			iElementCount= 0;

	public BG_TList()
	{
	}

	public BG_TList(Vector<? extends E> aVector)
	{
		// Locking the vector keeps other holders of its lock from changing it while it is copied;
		// each addElement leaves the cursor on the last copied element.
		synchronized(aVector) {
			int vSize= aVector.size();
			for(int i= 0; i < vSize; i++) {
				addElement(aVector.elementAt(i));
			}
		}
	}

	/**
	 * Appends the given object at the end of the list and moves the cursor onto it.
	 */
	public final synchronized void addElement(E aElem)
	{
		// The cursor moves onto the new element, so after appending to three elements it is at
		// index 3.
		iElementCount++;
		iCursor= iElementCount - 1;
		iCurrent= new Link<>(aElem, iTail, null);
		if(iTail == null)
		// If we were empty.
			iHead= iCurrent;
		else
		// Tack this elem onto the end
			iTail.next= iCurrent;
		iTail= iCurrent;
	}

	/**
	 * Returns a reference to the component at the specified index.
	 * 
	 * @return element at aIdx
	 * @exception ArrayIndexOutOfBoundsException
	 */

	public final synchronized E elementAt(int aIdx) throws ArrayIndexOutOfBoundsException
	{
		// Moves the cursor as a side effect, so a later getElement, setElement or remove acts on
		// this same index.
		setCursor(aIdx);
		return iCurrent.element;
	}

	/**
	 * Same as elementAt, under the name List uses.
	 */
	public final synchronized E get(int aIdx) throws ArrayIndexOutOfBoundsException
	{
		return elementAt(aIdx);
	}

	public final synchronized Enumeration<E> elements()
	{
		return new BG_TListEnumerator<E>(this);
	}

	public final synchronized E firstElement()
	{
		return iHead == null ? null : iHead.element;
	}

	public final synchronized int getCursor()
	{
		return iCursor;
	}

	public final synchronized E getElement()
	{
		return (iCurrent == null) ? null : iCurrent.element;
	}

	/**
	 * Matches by identity (==), so an equal but distinct object gives -1; the first match from the
	 * head wins and the cursor is not moved.
	 */
	public final synchronized int indexOf(Object aElem)
	{
		Link<E> lCurLink= iHead;
		for(int i= 0; i < iElementCount; i++) {
			if(lCurLink.element == aElem) {
				return i;
			}
			lCurLink= lCurLink.next;
		}
		return -1;
	}

	/**
	 * Matches with aElem.equals, so unlike indexOf an equal copy is found; a null aElem throws
	 * NullPointerException.
	 */
	public final synchronized int indexOf2(Object aElem)
	{
		Link<E> lCurLink= iHead;
		for(int i= 0; i < iElementCount; i++) {
			if(aElem.equals(lCurLink.element)) {
				return i;
			}
			lCurLink= lCurLink.next;
		}
		return -1;
	}

	/**
	 * Inserts the given object before the element at the cursor, or appends it if there is none.
	 */

	public final synchronized void insertElement(E aElem)
	{
		// An empty list has no current link, so the element is simply appended.
		if(iCurrent == null) {
			addElement(aElem);
		}
		else {
			// The new link takes the cursor's index and the old current element shifts up by one,
			// so iCursor stays valid: in [A,B,C] with the cursor on 2, inserting X gives [A,B,X,C]
			// with the cursor on X at 2.
			iElementCount++;
			Link<E> lNext= iCurrent;
			Link<E> lPrev= iCurrent.prev;
			iCurrent= new Link<>(aElem, lPrev, lNext);
			lNext.prev= iCurrent;
			if(lPrev != null) {
				lPrev.next= iCurrent;
			}
			else {
				iHead= iCurrent;
			}
		}
	}

	public final synchronized void insertElementAt(E aElem, int aIdx) throws ArrayIndexOutOfBoundsException
	{
		// Index iElementCount is one past the end, which setCursor rejects, so it is handled as an
		// append; with three elements, index 3 appends.
		if(aIdx == iElementCount) {
			addElement(aElem);
		}
		else {
			setCursor(aIdx);
			insertElement(aElem);
		}
	}

	public final synchronized boolean isEmpty()
	{
		return (iElementCount == 0);
	}

	public final synchronized E lastElement()
	{
		return iTail == null ? null : iTail.element;
	}

	/**
	 * Identity scan from the tail, giving the highest matching index.
	 */
	public final synchronized int lastIndexOf(Object aElem)
	{
		Link<E> lCurLink= iTail;
		for(int i= iElementCount - 1; i >= 0; i--) {
			if(lCurLink.element == aElem) {
				return i;
			}
			lCurLink= lCurLink.prev;
		}
		return -1;
	}

	/**
	 * Removes the object at the cursor.
	 */
	public final synchronized void remove()
	{
		// Does nothing when there is no current element, which happens only on an empty list.
		if(iCurrent == null) {
			return;
		}
		iElementCount--;
		Link<E> lPrev= iCurrent.prev;
		if(lPrev == null)
			iHead= iCurrent.next;
		else
			lPrev.next= iCurrent.next;

		Link<E> lNext= iCurrent.next;
		// When the removed link was the tail, the cursor steps back to the previous element; in
		// [A,B,C] with the cursor on 2, removing gives [A,B] with the cursor on B at 1. Removing
		// the only element leaves head, tail and current null and the cursor at -1.
		if(lNext == null) {
			iTail= iCurrent.prev;
			iCurrent= lPrev;
			iCursor--;
		}
		else {
			// Otherwise the next element slides into the removed index, so iCursor keeps its value
			// and now names that element.
			lNext.prev= iCurrent.prev;
			iCurrent= lNext;
		}
	}

	public final synchronized void removeAllElements()
	{
		iHead= null;
		iTail= null;
		iCurrent= null;
		iCursor= -1;
		iElementCount= 0;
	}

	public final synchronized void removeElementAt(int aIdx) throws ArrayIndexOutOfBoundsException
	{
		setCursor(aIdx);
		remove();
	}

	/**
	 * Moves the cursor to the specified element. The cursor position is not changed if the specified index is
	 * wrong.
	 * 
	 * @exception ArrayIndexOutOfBoundsException
	 */
	public final synchronized void setCursor(int aIdx) throws ArrayIndexOutOfBoundsException
	{
		// The range check runs before any move, so a bad index throws and leaves the cursor where
		// it was.
		if(aIdx < 0 || aIdx >= iElementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if(aIdx == iCursor) {
			return;
		}

		if(aIdx < iCursor) {
			// A single step back is the common case during backward walks.
			if(aIdx == iCursor - 1)
			{
				iCurrent= iCurrent.prev;
				iCursor= aIdx;
			}
			else if(aIdx < iCursor / 2) // closer to the head
			{
				// When the target lies in the first half of the span before the cursor, it is
				// fewer steps from the head: with the cursor at 8, index 3 is below 8/2=4, so
				// three steps from the head beat five back from the cursor.
				iCurrent= iHead;
				iCursor= 0;
				while(iCursor < aIdx) {
					iCurrent= iCurrent.next;
					iCursor++;
				}

			}
			else {
				while(iCursor > aIdx) {
					iCurrent= iCurrent.prev;
					iCursor--;
				}
			}
		}
		else { // use recollection to start search
			// A single step forward is the case hit by sequential access such as toArray and the
			// iterator.
			if(aIdx == iCursor + 1) {
				iCurrent= iCurrent.next;
				iCursor= aIdx;

			}
			else if(aIdx < iCursor + (iElementCount - iCursor) / 2) {
				while(iCursor < aIdx) {
					iCurrent= iCurrent.next;
					iCursor++;
				}
			}
			else {
				iCurrent= iTail;
				iCursor= iElementCount - 1;
				while(iCursor > aIdx) {
					iCurrent= iCurrent.prev;
					iCursor--;
				}
			}
		}
	}

	/**
	 * Sets the object pointed to the cursor to the given aElem.
	 */
	public final synchronized void setElement(E aElem) throws ArrayIndexOutOfBoundsException
	{
		// Throws only when there is no current element, which is the case only on an empty list.
		if(iCurrent == null) {
			throw new ArrayIndexOutOfBoundsException();
		}
		iCurrent.element= aElem;
	}

	public final synchronized void setElementAt(E aElem, int aIdx) throws ArrayIndexOutOfBoundsException
	{
		setCursor(aIdx);
		setElement(aElem);
	}

	/**
	 * Checks the links of the list and prints any inconsistency found.
	 */

	public final void consistency()
	{
		// Walks from the head and prints a message for each link whose prev is not the link before
		// it, or whose missing next does not coincide with iTail; it repairs nothing and takes no
		// lock.
		if(iElementCount == 0)
			return;
		Link<E> lCurLink= iHead;
		Link<E> lPrevLink= null;
		for(int i= 0; i < iElementCount; i++) {
			if(lCurLink.prev != lPrevLink) {
				System.out.println("bad prev pointer");
			}
			lPrevLink= lCurLink;
			if(lCurLink.next == null && iTail != lCurLink) {
				System.out.println("bad tail");
			}
			lCurLink= lCurLink.next;
		}
	}

	/**
	 * Returns the number of elements.
	 */
	public final int size()
	{
		return iElementCount;
	}

	// ==========================================================================
	// List API Supplement

	public final synchronized Vector<E> toVector()
	{
		Vector<E> result= new Vector<>(iElementCount);
		for(Enumeration<E> it= this.elements(); it.hasMoreElements();) {
			result.addElement(it.nextElement());
		}
		return result;
	}

	public final synchronized Object[] toArray()
	{
		Object resultArray[]= null;
		// An empty list returns null, not an empty array.
		if(iElementCount > 0) {
			resultArray= new Object[iElementCount];

			for(int i= 0; i < iElementCount; i++) {
				// Each call moves the cursor one step forward, so the whole copy is a single pass
				// over the links.
				resultArray[i]= this.elementAt(i);
			}
			return resultArray;
		}
		return resultArray;
	}

	@Override
	public String toString()
	{
		String result= null;

		try {
			ByteArrayOutputStream awBytes= new ByteArrayOutputStream();
			PrintWriter aOutStream= new PrintWriter(new OutputStreamWriter(awBytes));
			for(Enumeration<E> eh= this.elements(); eh.hasMoreElements();) {
				Object aObj= eh.nextElement();
				// Writes one element per line, with the text NULL for null elements.
				aOutStream.println(((aObj != null) ? aObj.toString() : "NULL"));
			}
			aOutStream.flush();
			aOutStream.close();
			result= awBytes.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// If writing failed, the default Object description is returned instead.
		if(result == null) {
			result= super.toString();
		}

		return result;
	}

	@Override
	public final void BG_Pack(BG_IOutputStream aStream) throws IOException
	{
		// The element count comes first so BG_UnPack knows how many objects to read back.
		aStream.WriteObject(new BG_TUInt32(this.size()));
		for(Enumeration<E> eh= this.elements(); eh.hasMoreElements();) {
			Object nextElem= eh.nextElement();
			// A BG_TAnyNull element is written bare; any other element is framed by the any-prefix
			// and postfix.
			if(nextElem instanceof BG_TAnyNull) {
				aStream.WriteObject(nextElem);
			}
			else {
				aStream.WriteBG_TAnyPrefix(nextElem);
				aStream.WriteObject(nextElem);
				aStream.WriteBG_TAnyPostfix();
			}
		}
	}

	@Override
	public final void BG_UnPack(BG_IInputStream aStream) throws IOException
	{
		// Existing contents are dropped first, so the list ends up holding exactly the unpacked
		// elements.
		this.removeAllElements();
		long toRead= aStream.PullBG_TUInt32();
		// The count is read as a long, so the loop counter is a long as well.
		for(long i= 0; i < toRead; i++) {
			this.addElement((E) aStream.ReadObject());
		}
	}


	@Override
	public void BG_WriteTo(PrintWriter aOut) throws IOException
	{
		BG_THumanReadableOutputStream aStream= new BG_THumanReadableOutputStream(aOut);
		String aIndent= aStream.IndentString();

		int loopNr= 0;
		for(Enumeration<E> eh= this.elements(); eh.hasMoreElements();) {
			// A line break is written only before the first element, so an empty list writes
			// nothing; each element is preceded by the stream's indent.
			if(loopNr == 0) {
				aStream.WriteRawln("");
			}
			loopNr++;
			aStream.WriteRaw(aIndent);
			aStream.WriteObject(eh.nextElement());
		}
	}


	@Override
	public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError
	{
		BG_THumanReadableInputStream aStream= new BG_THumanReadableInputStream(aIn);

		boolean goOn= true;
		while(goOn) {
			switch (aIn.nextToken()) {
				case StreamTokenizer.TT_EOF:
					// Input ending before the closing brace is an error.
					throw new EOFException();

				case '}': // all members read
					// The closing brace is pushed back so the caller can consume it; elements read
					// here are appended to whatever the list already holds.
					aIn.pushBack();
					goOn= false;
					break;

				default:
					// The token is pushed back so ReadObject sees the element from its first
					// token.
					aIn.pushBack();
					this.addElement((E) aStream.ReadObject());
					break;

				case '\n':
					// skip line ends
					break;
			}
		}
	}

	@Override
	public Iterator<E> iterator()
	{
		// Iterates by index through elementAt, so it moves this list's cursor.
		return new BG_TListIterator<E>(this);
	}
}
