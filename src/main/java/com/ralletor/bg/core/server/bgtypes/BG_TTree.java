/*
 * Implements a tree of named children, where each node holds an optional data object and, unless
 * it is a leaf, a Hashtable from child name to subtree. The same Hashtable also stores a Vector of
 * child names in insertion order under a reserved key. Adding and removing go through AddChild and
 * RemChild, which update both. Path lookups and removals walk the tree one delimiter-separated
 * name at a time. Trees can be packed to and from a binary stream, written to and read from a
 * bracketed text form, merged, and compared.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The tree is implemented using a Hashtable.
 */
public final class BG_TTree implements Serializable, BG_IPackable, BG_IHumanReadable
{
   private static final long serialVersionUID = -190620720618830759L;
   /**
    * Reserved Hashtable key for the ordered Vector of child names; it never appears in
    * GetChildrenList, but it is counted by iChildren.size().
    */
   private static final String sOrderKey = "__@$3AWERETuuI456%@__";
   private static final String[] sNullList = new String[0];
   public static final int sCFSSeparator = '/';
   
   private Object iData;
   /**
    * Null means leaf; a non-null table, even one with no children, makes the node a non-leaf.
    */
   private Hashtable iChildren;
   
   /**
    * Can instance  as a leaf or as a root of a tree.
    */
   public BG_TTree(Object aData, int aCapacity)
   {
      iData = aData;
      // A positive capacity makes the node a non-leaf at once, before any child is added; zero or
      // less gives a leaf.
      if (aCapacity > 0)
         iChildren = new Hashtable(aCapacity + 1);
      else
         iChildren = null;
   }
   public BG_TTree()
   {
      this(null, 0);
   }
   public BG_TTree(int aCapacity)
   {
      this(null, aCapacity);
   }
   public BG_TTree(Object aData)
   {
      this(aData, 0);
   }
   /**
    * Each entry becomes a leaf child holding the value; keys must be Strings, or the cast throws
    * ClassCastException.
    */
   public BG_TTree(Hashtable aHashtable)
   {
      this(aHashtable.size());
      Enumeration keys = aHashtable.keys();
      while (keys.hasMoreElements())
      {
         String key = (String)keys.nextElement();
         Object value = aHashtable.get(key);
         this.Add(key, new BG_TTree(value));
      }
   }
   public Object GetData()
   {
      return iData;
   }
   public Object SetData(Object aData)
   {
      Object ret = iData;
      iData = aData;
      return ret;
   }
   public final boolean IsLeaf()
   {
      return iChildren == null;
   }
   public BG_TTree Add(String aName, BG_TTree aChild)
   {
      // Adding to a leaf turns it into a non-leaf.
      if (iChildren == null) iChildren = new Hashtable(5);
      AddChild(aName, aChild);
      return this;
   }
   private void AddChild(String aName, BG_TTree aChild)
   {
      // Null names or null children are ignored silently.
      if (aChild == null || aName == null) return;
      Vector childrenList = (Vector)iChildren.get(sOrderKey);
      if (childrenList == null)
      {
         childrenList = new Vector(10);
         iChildren.put(sOrderKey, childrenList);
      }
      else
      {
         // Re-adding an existing name moves it to the end of the order and replaces the old
         // subtree. Example: adding a, b, then a again gives the order b, a.
         childrenList.removeElement(aName);
      }
      childrenList.addElement(aName);
      iChildren.put(aName, aChild);
   }
   private BG_TTree RemChild(String aName)
   {
      if (iChildren == null) return null;
      Vector childrenList = (Vector)iChildren.get(sOrderKey);
      if (childrenList != null) childrenList.removeElement(aName);
      BG_TTree child = (BG_TTree)iChildren.remove(aName);
      return child;
   }
   
   /** Returns an array containing the names of the children of
    *  this BG_TTree node.<br>
    *
    * @return A String array containing the names of the children .
    */
   public String[] GetChildrenList()
   {
      String[] result = sNullList;
      // Copies the order Vector while holding the Hashtable's lock; a leaf, or a node with no
      // order entry, returns the shared empty array.
      if (iChildren != null) synchronized (iChildren)
      {
         Vector childrenList = (Vector)iChildren.get(sOrderKey);
         if (childrenList != null)
         {
            result = new String[childrenList.size()];
            childrenList.toArray(result);
         }
      }
      return result;
   }

   public BG_TTree Remove(String aName)
   {
      if (iChildren == null) return null;
      return RemChild(aName);
   }
   /** Removes a child using aChildName.<br>
    * aChildName format is a sequence of node names sperated with aDelim.<br>
    *
    * @param aChildName A slash separated list of names of Node to be removed.<br>
    * @param aDelim A '/' delimiter character for example
     */
   public BG_TTree Remove(String aChildName, int aDelim)
   {
      if (iChildren == null) return null;
      // An empty path, or one made only of the delimiter, returns null; only one leading and one
      // trailing delimiter are stripped.
      if (aChildName.length() < 1) return null;
      if (aChildName.charAt(aChildName.length() - 1) == aDelim)
         aChildName =
            aChildName.substring(0, aChildName.length() - 1);//remove last '/'
      if (aChildName.charAt(0) == aDelim)
      {
         if (aChildName.length() > 1)
            aChildName = aChildName.substring(1);
         else
            return null;
      }
      String head = aChildName;
      int i;
      BG_TTree child;
      BG_TTree current = this;
      // Descends through every name but the last, then removes the last name from its parent and
      // returns it. Any missing step returns null. Example: /a/b/ with '/' is trimmed to a/b,
      // moves into a, then removes b from a.
      do
      {
         i = head.indexOf(aDelim);
         if (i < 0)
         {
            child = current.RemChild(head);
            return child;
         }
         else
         {
            String key = head.substring(0, i);
            head = head.substring(i + 1); //exclude the aDelim
            child = current.GetChild(key);
            //search for the rest of aChildName in this element
            if (child != null)
               current = child;
            else
               return null;
         }
      }
      while (child != null);
      return null;
   }
   public BG_TTree GetChild(String aName)
   {
      if (iChildren == null) return null;
      return (BG_TTree)iChildren.get(aName);
   }
   /** Returns the named by aChildName child of
    * this BG_TTree.<br>
    *
    * the search is made with a '/' delimited path
    * For example, if the desired child is a child of two
    * other children named Primery and Button1 then the
    * string would be, Prymery/Button1. When finished, this
    * method returns  the child BG_TTree if it can be found,
    * otherwise Null is returned..<br>
    *
    * @param aChildName A slash separated list of names of children.<br>
    * @param aDelim A '/' delimiter character for example
    * @return A BG_TTree representing the named child, or NULL.<br>
     */
   public BG_TTree GetChild(String aChildName, int aDelim)
   {
      if (iChildren == null) return null;
      if (aChildName.length() < 1) return null;
      if (aChildName.charAt(aChildName.length() - 1) == aDelim)
         aChildName =
            aChildName.substring(0, aChildName.length() - 1);//remove last '/'
      if (aChildName.charAt(0) == aDelim)
      {
         if (aChildName.length() > 1)
            aChildName = aChildName.substring(1);
         else
            return null;
      }
      String head = aChildName;
      int i;
      BG_TTree child;
      BG_TTree current = this;
      // Each pass splits off the first name, moves into that child and keeps the rest; once no
      // delimiter remains, the rest is looked up in the current node. Example: a/b/c moves into a,
      // then b, then returns the child c of b.
      do
      {
         i = head.indexOf(aDelim);
         if (i < 0)
         {
            //head must be exactly child name
            return current.GetChild(head);//maybe null is possible
         }
         else
         {
            String key = head.substring(0, i);
            head = head.substring(i + 1); //exclude the aDelim
            child = current.GetChild(key);
            //search for the rest of aChildName in this element
            if (child != null)
               current = child;
            else
               return null;
         }
      }
      while (child != null);
      return null;
   }

   /**
    * Returns null both when the child is missing and when the child holds null data.
    */
   public Object GetDataOfChild(String aName)
   {
      BG_TTree child = GetChild(aName);
      return (child == null) ? null : child.GetData();

   }
   public Object GetDataOfChild(String aChildName, int aDelim)
   {
      BG_TTree child = GetChild(aChildName, aDelim);
      return (child == null) ? null : child.GetData();
   }
   public String toString()
   {
      return BG_THumanReadableOutputStream.AsString(this);
   }

   /**
    * Writes the child count, then either the node's own data when it has no children, or each
    * child's name followed by its value. With consistent ordering, names are sorted; otherwise
    * insertion order is kept.
    */
   public final void BG_Pack(BG_IOutputStream aOut) throws IOException
   {
      String childrenList[] = GetChildrenList();
      int cSize = childrenList.length;
      boolean isConsistentOrdering = aOut.isConsistentOrdering();
      if (isConsistentOrdering)
         Arrays.sort(childrenList);
      aOut.PushBG_TUInt32(cSize);
      // A node with no children and null data writes only the count 0.
      if (cSize <= 0 && iData != null)
      {
         //leaf
         aOut.WriteObject(iData);
      }
      else if (iChildren != null)
         for (int i = 0; i < childrenList.length; i++)
         {
            aOut.WriteObject(childrenList[i]);
            BG_TTree child = (BG_TTree)iChildren.get(childrenList[i]);
            // Leaf children are flattened to their data, which BG_UnPack wraps back into a leaf.
            Object toPack = child.IsLeaf() ? child.GetData() : child;
            // Null data is written as the BG_TAnyNull singleton; other values are framed by
            // WriteBG_TAnyPrefix and WriteBG_TAnyPostfix.
            if (toPack == null)
               aOut.WriteObject(BG_TAnyNull.sInstance);
            else if (toPack instanceof BG_TAnyNull)
               aOut.WriteObject(toPack);
            else
            {
               aOut.WriteBG_TAnyPrefix(toPack);
               aOut.WriteObject(toPack);
               aOut.WriteBG_TAnyPostfix();
            }
         }
   }
   public final void BG_UnPack(BG_IInputStream aIn) throws IOException
   {
      // Rebuilds only the children and leaves iData unchanged. Each entry is a name then a value,
      // and non-tree values are wrapped into leaves to mirror the flattening in BG_Pack.
      int cSize = (int)aIn.PullBG_TUInt32();
      if (cSize > 0)
         iChildren = new Hashtable();
      else
         iChildren = null;
      for (int i = 0; i < cSize; i++)
      {
         String key = (String)aIn.ReadObject();
         //All non-leafs  are of type BG_TTree as intended
         Object x = aIn.ReadObject();
         if (x instanceof BG_TTree)
            AddChild(key, (BG_TTree)x);
         else
            AddChild(key, new BG_TTree(x));
      }
   }
   /**
    * Prints a line break, then one indented line per child in sorted name order, as [ key ] =
    * value; a leaf with null data prints BG_TTree { }.
    */
   public void BG_WriteTo(PrintWriter aOut) throws IOException
   {
      BG_THumanReadableOutputStream out =
         new BG_THumanReadableOutputStream(aOut);
      aOut.println();
      String indentStr = out.IndentString();
      if (iChildren != null)
      {
         String childrenList[] = GetChildrenList();
         Arrays.sort(childrenList);
         for (int i = 0; i < childrenList.length; i++)
         {
            final String key = childrenList[i];
            BG_TTree child = (BG_TTree)iChildren.get(key);
            aOut.print(indentStr);
            aOut.print("[ ");
            out.WriteObject(key, false);
            aOut.print(" ] = ");
            if (child.IsLeaf())
            {
               if (child.GetData() != null)
                  out.WriteObject(child.GetData(), false);
               else
                  aOut.print("BG_TTree { }");
            }
            else
               out.WriteObject(child, false);
            aOut.println();
         }
      }
   }

   /**
    * Reads [ key ] = value entries until a closing brace, which is pushed back so the caller can
    * consume it; end-of-line tokens are skipped, and end of file raises EOFException.
    */
   public void BG_ReadFrom(StreamTokenizer aIn)
      throws IOException, BG_EHRSyntaxError
   {
      BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(aIn);
      boolean notDone = true;
      // The node becomes a non-leaf even if no entry follows.
      if (iChildren == null) iChildren = new Hashtable(5);
      while (notDone)
      {
         switch (aIn.nextToken())
         {
            case StreamTokenizer.TT_EOF :
               {
                  throw new EOFException();
               }
            case 10 :
               break;
            // Only the opening bracket is consumed here; the key, ] and = are read below.
            case '[' :
               break;
            case '}' :
               {
                  aIn.pushBack();
                  notDone = false;
               }
               break;
            default :
               {
                  throw new BG_EHRSyntaxError(
                     "BG_THumanReadableInputStream.ReadHashtable"
                        + ":UnExpected character <"
                        + aIn.ttype
                        + "> at line "
                        + aIn.lineno());
               }
         }
         if (!notDone) break;
         Object key = in.ReadObject();
         if (aIn.nextToken() != ']')
            throw new BG_EHRSyntaxError("ReadBG_TTree:Missing ] at line "
               + aIn.lineno());
         if (aIn.nextToken() != '=')
            throw new BG_EHRSyntaxError("ReadBG_TTree:Missing = at line "
               + aIn.lineno());
         Object x = in.ReadObject();
         // The key is cast to String, so a key that is not a String throws ClassCastException.
         if (x instanceof BG_TTree)
            AddChild((String)key, (BG_TTree)x);
         else
            AddChild((String)key, new BG_TTree(x));
      }
   }

   /**
    * adds all nodes existing in aPrototype and not exists in this to this
    * tree.It modifies only this !!!
    * It not clears anything !!!
    * 
    * 
    */
   public static void ImposeStructure(BG_TTree aPrototype, BG_TTree aThis)
   {
      // Missing leaf children are added as new leaves that share the prototype's data object, and
      // missing subtrees are added empty and filled recursively. Existing children are recursed
      // into, and their data is left unchanged. Example: prototype {a, b/c} over {a} adds b with
      // its leaf c and keeps a as it was.
      String childrenList[] = aPrototype.GetChildrenList();
      for (int i = 0; i < childrenList.length; i++)
      {
         BG_TTree aprototypeChild = aPrototype.GetChild(childrenList[i]);
         BG_TTree myChild = aThis.GetChild(childrenList[i]);
         if (myChild == null)
         {
            if (aprototypeChild.IsLeaf())
               //work with references - OK
               aThis.Add(
                  childrenList[i],
                  new BG_TTree(aprototypeChild.GetData()));
            else
            {
               BG_TTree myNewSon = new BG_TTree();
               aThis.Add(childrenList[i], myNewSon);
               ImposeStructure(aprototypeChild, myNewSon);
            }
         }
         else
         { //(myChild!=null)
            ImposeStructure(aprototypeChild, myChild);
         }
      }
   }

   /**
    * gets 2 trees and returns a list of differnt branches - if any
    */
   public List<String> resembles(BG_TTree aTree)
   {
	   // Returns null when the trees are deeply equal. Otherwise it collects the names of children
	   // whose subtrees differ, checking both directions so that a name found in only one tree is
	   // listed once.
	   if(isSame(aTree))
		   return null;
	   
	   List<String> aList = new ArrayList<String>(10);
	if (iChildren != null) //not leaf
	{
		String childrenList[] = GetChildrenList();
		// When the other tree is a leaf, every child name of this node counts as different.
		if(aTree.IsLeaf())
		{
			for (int i = 0; i < childrenList.length; i++)
				aList.add(childrenList[i]);
		}
		else
		{
			for (int i = 0; i < childrenList.length; i++)
			{
				if(!GetChild(childrenList[i]).isSame(aTree.GetChild(childrenList[i])))
				{
					aList.add(childrenList[i]);
				}
			}
			childrenList = aTree.GetChildrenList();
			for (int i = 0; i < childrenList.length; i++)
			{
				if(!aTree.GetChild(childrenList[i]).isSame(GetChild(childrenList[i])))
				{
					if(!aList.contains(childrenList[i]))
						aList.add(childrenList[i]);
				}
			}
		}
	}
	else
	{
		// This node is a leaf, so every child name of the other tree is reported.
		String[] childrenList = aTree.GetChildrenList();
		if(childrenList!=null)
		{
			for (int i = 0; i < childrenList.length; i++)
				aList.add(childrenList[i]);
		}
	}
	// An empty list is returned as null.
	return (aList.size()>0) ? aList : null;
   }
   /**
    * Deep structural equality: both nodes must be leaves or both non-leaves, with the same child
    * names, equal subtrees under each name, and equal data or both null.
    */
   private boolean isSame(BG_TTree theTree)
   {
	   if(theTree==null)
		   return false;
	   if(iChildren != null)
	   {
		  if(theTree.iChildren==null)
			  return false;
		  
		  // Both sizes include the order-key entry whenever children exist, so a mismatch means
		  // the child counts differ.
		  if (iChildren.size() != theTree.iChildren.size())
		     return false;
		  
	      String childrenList[] = GetChildrenList();
	      Arrays.sort(childrenList);
	      String childrenList2[] = theTree.GetChildrenList();
	      Arrays.sort(childrenList2);
	      // After sorting, equal counts and equal names at each position mean the two name sets
	      // are the same.
	      for (int i = 0; i < childrenList.length; i++)
	    	 if(!childrenList[i].equals(childrenList2[i]))
	    		 return false;
	      for (int i = 0; i < childrenList.length; i++)
	      {
	    	 if(!GetChild(childrenList[i]).isSame(theTree.GetChild(childrenList[i])))
	    		 return false;
	      }
	   }
	   else if(theTree.iChildren != null)
		   return false;
	   if(iData!=null)
	   {
		   return theTree.iData==null ? false : iData.equals(theTree.iData);
	   }
	   else if(theTree.iData != null)
		   return false;
	   
	   return true;
   }
}
