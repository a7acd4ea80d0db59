package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

/**
 * Doubly linked node. Serializing one node also writes its neighbours through prev and next.
 */
class Link implements Serializable
{
	protected Object	element;
	protected Link		prev;
	protected Link		next;

	Link( Object element, Link prev, Link next )
	{
		this.element = element;
		this.prev = prev;
		this.next = next;
	}
}
