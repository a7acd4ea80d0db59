/*
 * Stores named string variables for installer scripts, expands %NAME% tokens in text, and
 * evaluates simple conditions over those variables. Handlers form a chain: a child copies OS and
 * bit width from its parent and looks a token up first in its own map, then up the parents, and at
 * the root in the process environment. An unknown token is left as %NAME%, and callers detect it
 * with isFullyResolved. Process reads variable elements, resolves each one's text (with fallback,
 * repl, tolower and canon applied) and stores it locally. replEnvVar writes through to every
 * ancestor, while setEnvVar stays local.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maintenance of Variables.
 * 
 */
public class AE_TEnvHandler
{
	private static final Logger sLogger = Logger.getLogger(AE_TEnvHandler.class);

	/**
	 * Both delimiters are the same percent sign, so a token is whatever lies between one % and the
	 * next.
	 */
	final static String sBToken = "%";
	final static String sEToken = "%";
	final static int sBTokenLen = sBToken.length();
	final static int sETokenLen = sEToken.length();

	private static final String sCondOnMaster = "onmaster";
	private static final String sCondVarDefined = "variableDefined(";
	private static final String sCondVarUnDefined = "variableUnDefined(";
	
	// fields
	private String iOS;
	private int iBits;
	/**
	 * Null for a root handler; lookups stop there and fall back to System.getenv.
	 */
	private AE_TEnvHandler iParent;
	private Hashtable	<String, String> iVariables;
	

	AE_TEnvHandler(String pOS, int pBits)
	{
		super();
		
		iOS = pOS;
		iBits = pBits;
		iVariables = new Hashtable<String, String>(10);
	}
	

	/**
	 * The child starts with an empty map and reaches its parent's variables only through lookup.
	 */
	AE_TEnvHandler(AE_TEnvHandler pParent)
	{
		this(pParent.iOS, pParent.iBits);
		
		iParent = pParent;
	}

	public void setEnvVar(String pTok, String pValue)
	{
		iVariables.put(pTok, pValue);
	}
	
	
	/**
	 * The same value is put into this map and into every ancestor's map, so it stays visible after
	 * this child is discarded.
	 */
	void replEnvVar(String pTok, String pValue)
	{
		iVariables.put(pTok, pValue);
		if(iParent != null)
			iParent.replEnvVar(pTok, pValue);
	}
	
	
	boolean isRunningOnWin()
	{
		return "Win".equals(iOS);
	}
	
	
	boolean isRunningOnMac()
	{
		return "OSX".equals(iOS);
	}
	
	
	boolean isBit64()
	{
		return iBits == 64;
	}
	

	/**
	 * Variables are resolved and stored in document order, so a variable can use only those set
	 * earlier, those in parents, or OS environment values.
	 */
	int Process(Element pElementEnvVars) throws Exception
	{
		int Result = 0;

		for(Node n = pElementEnvVars.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n.getNodeType() == Element.ELEMENT_NODE)
			{
				Element e = (Element) n;
				String s = e.getNodeName();

				if("variable".equals(s))
					ProcessVariable(e);
			}
		}

		return Result;
	}
	

	/**
	 * A null or empty condition counts as true. For onmaster, HOSTNAME and MASTER are compared
	 * case-insensitively; if they are unresolved, the literal %HOSTNAME% and %MASTER% strings
	 * differ and the result is false.
	 */
	boolean CheckCondition(String pCondition) throws Exception
	{
		boolean Result = true;
		if(pCondition == null || pCondition.length() <= 0)
			return Result;
		
		// HOSTNAME == %MASTER%
		if(sCondOnMaster.equals(pCondition))
		{
			String MyNode = DoResolve("%" + "HOSTNAME" + "%", false);
			String Master = DoResolve("%" + "MASTER" + "%", false);
			return MyNode.equalsIgnoreCase(Master);
		}
		
		String Operator = null;
		
		// variableDefined(xx) // variableUnDefined(xx)
		if(pCondition.startsWith(sCondVarDefined) || pCondition.startsWith(sCondVarUnDefined))
		{
			// Example: for variableDefined(OS), VarLen is 16 and the name is OS. %OS% is then
			// resolved, and the variable counts as defined when no %..% pair remains.
			boolean Defd = pCondition.startsWith(sCondVarDefined);
			int VarLen = (Defd)
				? sCondVarDefined.length()
				: sCondVarUnDefined.length();
			int MinusPos = pCondition.indexOf(")", VarLen);
			String VarNam = pCondition.substring(VarLen, MinusPos);
			VarNam = "%" + VarNam + "%";
			VarNam = Resolve(VarNam);
			boolean IsDefined = isFullyResolved(VarNam);
			Result = (Defd) ? IsDefined : !IsDefined;
			return Result;
		}
		
		// Operators are searched by priority, not by position: two-character forms come before
		// their one-character prefixes, so %BITS%>=64 splits at >= into %BITS% and 64, not at >.
		int MinusPos = pCondition.indexOf("!=");
		if(MinusPos >= 0)
			Operator = "!=";
		else
		{
			MinusPos = pCondition.indexOf("<=");
			if(MinusPos >= 0)
				Operator = "<=";
			else
			{
				MinusPos = pCondition.indexOf(">=");
				if(MinusPos >= 0)
					Operator = ">=";
				else
				{
					MinusPos = pCondition.indexOf(">");
					if(MinusPos >= 0)
						Operator = ">";
					else
					{
						MinusPos = pCondition.indexOf("<");
						if(MinusPos >= 0)
							Operator = "<";
						else
						{
							MinusPos = pCondition.indexOf("=");
							if(MinusPos >= 0)
								Operator = "=";
							else
								throw new IllegalArgumentException
										("Problem with condition: comparison operator not supported in " + pCondition);
						}
					}
				}
			}
		}
		
		// Only the left side is resolved; the right side is used literally, with no trimming, so
		// spaces around the operator become part of the operands.
		String RightSide = pCondition.substring(MinusPos + Operator.length());
		String LeftSide = pCondition.substring(0, MinusPos);
		LeftSide = Resolve(LeftSide);
		if(!isFullyResolved(LeftSide))
			throw new Exception("Problem with resolving condition: unknown variable in " + pCondition);
		
		// = and != compare strings exactly; the other operators need both sides to parse as int.
		if(Operator.equals("=") || Operator.equals("!="))
		{
			Result = LeftSide.equals(RightSide);
			Result = (Operator.equals("=")) ? Result : !Result;
		}
		else
		{
			// If either side is not an integer, parseInt throws, the catch swallows it, and Result
			// keeps its initial true.
			try
			{
				int Left = Integer.parseInt(LeftSide);
				int Right = Integer.parseInt(RightSide);
	
				if("<=".equals(Operator))
					Result = (Left <= Right);
				else if(">=".equals(Operator))
					Result = (Left >= Right);
				else if("<".equals(Operator))
					Result = (Left < Right);
				else if(">".equals(Operator))
					Result = (Left > Right);
			}
			catch(Throwable ex)
			{
				// TODO: Log warning: un-allowed usage of comparison
			}
		}

		return Result;
	}
	
	
	private int ProcessVariable(Element pVariableEl) throws Exception
	{
		int Result = 0;

		// nam="MY_VAR_1"   repl="a=b
		String Nam = pVariableEl.getAttribute("nam");
		if(Nam == null || Nam.length() <= 0)
			throw new Exception("Problem in variable element: no name specified.");

		boolean PathAsked = false;
		
		String VText = AE_TUtl.GetElText(pVariableEl);
		
		// Text that contains one of these four root tokens is resolved in path mode, which
		// converts file: URLs or normalises separators and .. segments.
		if(VText != null && VText.indexOf("%PROGROOT%") >= 0)
			PathAsked = true;
		else if(VText != null && VText.indexOf("%DATAROOT%") >= 0)
			PathAsked = true;
		else if(VText != null && VText.indexOf("%CLASSESDIR%") >= 0)
			PathAsked = true;
		else if(VText != null && VText.indexOf("%BINDIR%") >= 0)
			PathAsked = true;
		
		String NewVal = (PathAsked) ? ResolveAsPath(VText) : Resolve(VText);
		if(NewVal == null) // normally won't happen
			NewVal = "";

		//
		// recognize fallback (if variable could not be resolved)
		// fallback child element could also be regarded as more elegant solution.
		//
		if(!isFullyResolved(NewVal))
		{
			String sFallback = AE_TUtl.GetTextOfChild(pVariableEl, "fallback");

			if(sFallback != null && sFallback.length() > 0)
			{
				NewVal = Resolve(sFallback);
				if(!isFullyResolved(NewVal))
					throw new Exception("Problem in variable " + Nam + " : unresolved(2)");
			}
			else
			{
				throw new Exception("Problem in variable " + Nam + " : unresolved(1)");
        // TODO: log type of info (expected)
			}
		}
	
		//
		// recognize and use repl attribute to replace in value.
		//
		String Repl = pVariableEl.getAttribute("repl");
		if(Repl != null && Repl.length() > 0)
		{
			// The attribute is split at its first '='. Eq > 0 requires a non-empty search part, so
			// =b only logs a warning.
			int Eq = Repl.indexOf('=');
			if(Eq > 0)
			{
				String Look = Repl.substring(0, Eq);
				String Insert = Repl.substring(Eq + 1);

				// String.replaceAll interpret the back-slash special, so have to double it:
				String Bslash = "\\";
				String Double_Bslash = Bslash + Bslash;
				String Quad_Bslash = Double_Bslash + Double_Bslash;
				// Each backslash is doubled so that replaceAll treats it literally in both the
				// regex and the replacement. Example: repl="\=/" turns every backslash in the
				// value into a slash. Other regex characters in the search part, such as '.', keep
				// their regex meaning.
				Look = Look.replaceAll(Double_Bslash, Quad_Bslash);
				Insert = Insert.replaceAll(Double_Bslash, Quad_Bslash);
				NewVal = NewVal.replaceAll(Look, Insert);
			}
			else
				sLogger.warn("Unexpected repl argument in " + Nam);
		}
		
		//
		// recognize tolower="1"
		//
		String ToLower = pVariableEl.getAttribute("tolower");
		if("1".equals(ToLower))
			NewVal = NewVal.toLowerCase();
		
		//
		// Canon="1"
		// resolve occurrences of <dir>/../
		//
		String Canon = pVariableEl.getAttribute("canon");
		// The .. collapse runs only when canon is exactly 1 and the value contains ...
		if("1".equals(Canon) && NewVal != null && NewVal.indexOf("..") >= 0)
			NewVal = ReplDoubleDot(NewVal);

		// The value is stored only in this handler, not in its parents.
		iVariables.put(Nam, NewVal);

		return Result;
	}
	

	/**
	 * Null counts as resolved. Any two percent signs count as an unresolved token, so a literal
	 * such as 50%-60% also reports false.
	 */
	boolean isFullyResolved(String pValue)
	{
		if(pValue == null)
			return true;
		int[] TokenPos = FindNextTokenToResolve(pValue);
		return (TokenPos == null);
	}

	
	String ResolveAsPath(String pValue)
	{
		return DoResolve(pValue, true);
	}
	
	
	String Resolve(String pValue)
	{		
		return DoResolve(pValue, false);
	}
	

	/**
	 * Substitutes the first token, then recurses on the text after its closing %. Example: with
	 * A=C:/d, %A%/x gives C:/d followed by the resolved /x. A substituted value is not rescanned
	 * at this level, and unknown tokens stay as %NAME%. The recursive call passes false, so path
	 * handling is applied once, to the whole joined result.
	 */
	private String DoResolve(String pValue, boolean pPathAsked)
	{
		String Result = pValue;
		if(pValue == null)
			return Result;

		int[] TokenPos = FindNextTokenToResolve(pValue);
		
		if(TokenPos == null)
			return pValue; // there's nothing left to resolve
		
		// next occurrence of token.
		StringBuffer SB = new StringBuffer(pValue.length() + 80);
		SB.append(pValue.substring(0, TokenPos[0]));
		// now start appending the resolved variable.
		SB.append(ResolveToken(pValue.substring(TokenPos[0] + sBTokenLen, TokenPos[1]), false)); // pflip:false
		// continue with rest of text.
		String Restant = pValue.substring(TokenPos[1] + sETokenLen);
		SB.append(DoResolve(Restant, false)); // pflip:false

		Result = SB.toString();
		
		if(pPathAsked)
		{
			// A fully resolved file: URL is converted to a local name by BG_TURL; if that fails,
			// the stack trace is printed and the URL text is kept.
			if(Result.startsWith("file:") && isFullyResolved(Result))
			{ // dirtyfirst-- "file:/"..
				// TODO: flipflopping?
				try
				{
					Result = BG_TURL.FromString2(Result).LocalName();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				Result = AE_TUtl.FlipFlop(Result);
				if(Result.indexOf("..") >= 0)
					Result = ReplDoubleDot(Result);
			}
		}
		
		return Result;
	}
	
	
	/**
	 * Use the variable/token as stored here. If this token's value IS known, resolve next occurrences of eventual parent tokens. 
	 */
	private String ResolveToken(String pToken, boolean pFlipFlop)
	{
		String Result = null;
		boolean ParentWasKnown = false;
		
		// A local hit, when this handler has a parent, is resolved again so the value can refer to
		// parent variables. A root's own values are returned without re-resolution. A value found
		// in a parent is re-resolved inside that parent's own call.
		Result = iVariables.get(pToken);
		if(Result == null)
		{
			if(iParent != null)
				Result = iParent.ResolveToken(pToken, pFlipFlop);
			else
			{
				String OSVal = System.getenv(pToken);
				if(OSVal == null)
					Result = sBToken + pToken + sEToken;
				else
				{
					Result = OSVal;
				}
			}
		}
		else
		{
			ParentWasKnown = true;
			if(pFlipFlop)
				iVariables.put(pToken, AE_TUtl.FlipFlop(Result));
		}
			
		if(ParentWasKnown)
		{
			if(iParent != null) // doesntHaveSense otherwise
				Result = Resolve(Result);
		}
			
		return Result;
	}
	

	/**
	 * Returns the index of the first % and of the next % after it, or null if there is no pair.
	 * Example: a%B%c gives [1,3], and %% gives an empty token name.
	 */
	private static int[] FindNextTokenToResolve(String pValue)
	{
		int[] Result = null;

		int BTokenPos = pValue.indexOf(sBToken);
		if(BTokenPos >= 0)
		{
			int ETokenPos = pValue.indexOf(sEToken, BTokenPos + sBTokenLen);
			if(ETokenPos >= 0)
			{
				Result = new int[2];
				Result[0] = BTokenPos;
				Result[1] = ETokenPos;
			}
		}
		
		return Result;
	}
	
	
	/**
	 * Each segment that is directly followed by .. is dropped along with that ... Example on Unix:
	 * /a/b/../c splits into "",a,b,..,c and becomes /a/c. Each .. cancels only the segment right
	 * before it, so a/../../b becomes ../b.
	 */
	private static String ReplDoubleDot(String pDirName)
	{
		String Result;
		String filesep_2add = File.separator;
		
		// regex: String.split has RegEx arguments:
		if("\\".equals(filesep_2add))
			filesep_2add = filesep_2add + "\\";
		String[] DirChunk = pDirName.split(filesep_2add);

		StringBuffer Res = new StringBuffer(pDirName.length());
		int ItemsAppended = 0;
		for(int i = 0; i < DirChunk.length; i++)
		{
			// is there a next item? and does it equal '..' ?
			boolean DoApp = (i < DirChunk.length - 1) ?
					"..".equals(DirChunk[i + 1]) == false : true;
				
			if(DoApp)
			{
				if(ItemsAppended > 0)
					Res.append(File.separator);
				ItemsAppended++;
				Res.append(DirChunk[i]);
			}
			else
				i++; // skip next: it was '..'
		}
		Result = Res.toString();

		return Result;
	}
	
}
