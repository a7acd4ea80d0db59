/*
 * Tests whether a BG_TURL's toString2 text contains, or equals, a configured string. The
 * comparison is handed to a BG_TStringRule, which is built on the first evaluate call and cached.
 * Operator and string are written as the operator's enum name followed by the string, in both the
 * binary and the human-readable form, and are read back in that order. A null or empty string
 * makes the rule unevaluable.
 */
package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class BG_TURLRule extends BG_IRule {

	public enum Operator {
		CONTAINS,
		IS
	}

	private Operator mOperator;

	private String mString;

	/**
	 * Built from mOperator and mString on the first evaluate call and reused by later calls; null
	 * until then.
	 */
	private BG_TStringRule mStringRule;

	public BG_TURLRule() {
		// The empty string keeps canEvaluate false until a non-empty string is supplied, for
		// example through withString.
		this(Operator.CONTAINS, "");
	}

	public BG_TURLRule(Operator pOperator, String pString) {
		mOperator = pOperator;
		mString = pString;
	}

	public Operator getOperator() { return mOperator; }
	public String getString() { return mString; }

	/**
	 * Returns a new rule instead of changing this one, so this instance's cached mStringRule is
	 * not affected.
	 */
	public BG_TURLRule withOperator(Operator operator) { return new BG_TURLRule(operator,  mString);}
	public BG_TURLRule withString(String string) { return new BG_TURLRule(mOperator,  string);}

	@Override
	public void BG_Pack(BG_IOutputStream pOutP) throws IOException {
		pOutP.WriteObject(mOperator.name());
		pOutP.WriteObject(mString);
	}

	@Override
	public void BG_UnPack(BG_IInputStream pInP) throws IOException {
		// Operator.valueOf throws IllegalArgumentException if the stored name is neither CONTAINS
		// nor IS.
		mOperator = Operator.valueOf((String) pInP.ReadObject());
		mString = (String) pInP.ReadObject();
	}

	@Override
	public void BG_WriteTo(PrintWriter pOutP) throws IOException {
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(pOutP);
		out.WriteObject(mOperator.name(),false);
		out.WriteObject(mString,false);
	}

	@Override
	public void BG_ReadFrom(StreamTokenizer pInP) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(pInP);
		mOperator = Operator.valueOf((String) in.ReadObject());
		mString = (String) in.ReadObject();
	}

	@Override
	public boolean canEvaluate() {
		if(mString == null || mString.length() == 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean evaluate(Object pObject) {
		if(mString == null || mString.length() == 0) {
			// This is the same null-or-empty test as canEvaluate, so callers check canEvaluate
			// first to avoid the exception.
			throw new BG_TCannotEvaluateException();
		}
		if(!(pObject instanceof BG_TURL)) {
			// Any value that is not a BG_TURL, including null, fails the rule rather than
			// throwing.
			return false;
		}
		BG_TURL url = (BG_TURL) pObject;
		if(mStringRule == null) {
			switch (mOperator) {
				case CONTAINS:
					mStringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, mString);
					break;
				case IS:
					mStringRule = new BG_TStringRule(BG_TStringRule.Operator.IS, mString);
					break;
			}
		}
		return mStringRule.evaluate(url.toString2());
	}
}
