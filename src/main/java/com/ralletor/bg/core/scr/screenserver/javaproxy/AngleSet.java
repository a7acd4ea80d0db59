package com.ralletor.bg.core.scr.screenserver.javaproxy;

import java.util.Vector;

/**
 * Angles are held in ink order: index 0 to 3 are C, M, Y, K, and spot inks follow. The four-angle
 * minimum is checked on each read, not in the constructor.
 */
public class AngleSet
{
	public static enum AngleSetType
	{
			offset,
			flexo,
			
	};

	private String iName;
	private AngleSetType iType;
	private Vector<Double> iAngles;
	
	/**
	 * AngleSet object: contains a name, a vector of angles, one per ink 
	 * @param iName
	 * @param iType
	 * @param iAngles
	 */
	public AngleSet (String iName, AngleSetType iType, Vector<Double>iAngles)
	{ 
		this.iName=iName;
		this.iType=iType;
		// Keeps the caller's vector rather than a copy, so later changes to that vector show up
		// here. This is why every getter checks the size again.
		this.iAngles=iAngles;
		
		
	}
	
	public String getName() {	return iName;	}
	public AngleSetType getType() {	return iType;	}
	
	/**
	 * return all angles in the Angleset
	 */
	public Vector<Double> getAngles(	)	throws Exception
	{ 
		if ( iAngles.size() <4)
		{
			throw (new Exception("wrong number of default angles"));
		}
		return iAngles; 
	}
	
	/**
	 * return Angle of Cyan ink
	 */
	public Double getAngleC() throws Exception
	{
		if(iAngles.size()<4)
			throw (new Exception("wrong number of default angles"));
		return iAngles.get(0); 
	}
	
	/**
	 * return Angle of Magenta ink
	 */
	public Double getAngleM()	throws Exception
	{ 
		if(iAngles.size()<4)
			throw (new Exception("wrong number of default angles"));
		return iAngles.get(1); 
	}
	
	/**
	 * return Angle of Yellow ink
	 */
	public Double getAngleY()	throws Exception
	{
		if(iAngles.size()<4)
			throw (new Exception("wrong number of default angles"));
		return iAngles.get(2);
	}
	
	/**
	 * return Angle of Black ink
	 */
	public Double getAngleK() throws Exception
	{
		if(iAngles.size()<4)
			throw (new Exception("wrong number of default angles"));
		return iAngles.get(3); 
	}
	
	/**
	 * return Angle of spotink; falls back to the last angle when there are not enough angles
	 * @param inr - number of the spotink (at least 1)
	 */
	public Double getAngleSpot(int inr) throws Exception
	{ 
		if(iAngles.size()<4)
			throw (new Exception("wrong number of default angles"));
		if (inr < 1)
			throw (new Exception("wrong index for spot ink"));
		// With too few angles, spot inks take the last angle. With exactly 4 angles, every spot
		// ink gets the K angle. With 5 angles, every spot ink gets index 4.
		if(iAngles.size()>(3+inr))
			return iAngles.get(3+inr);
		else
			return iAngles.get(iAngles.size()-1);
	}
};
// EOC
