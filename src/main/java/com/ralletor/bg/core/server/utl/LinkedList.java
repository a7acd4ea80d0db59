/*
 * Singly linked node holding one element and the next node.
 */
package com.ralletor.bg.core.server.utl;

class LinkedList<E>
{
  E iObject;
  LinkedList<E> iList;

  LinkedList(E obj, LinkedList<E> list)
  {
    iObject=obj;
    iList=list;
  }
}
