/*
 * A node for a doubly linked list, holding one element and links to the nodes before and after it.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

class Link<E> implements Serializable
{
	protected E		element;
	protected Link<E>	prev;
	protected Link<E>	next;

	Link( E element, Link<E> prev, Link<E> next )
	{
		this.element = element;
		this.prev = prev;
		this.next = next;
	}
}
