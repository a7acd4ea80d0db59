package com.dorviza.dfs.ma;

/**
 * A plate and its settings
 */
public final class MA_TPlate
{
	/**
	 * All fields are final and set only in the constructor, so a plate never changes after
	 * construction.
	 */
	private final String mName;
	private final String mBrand;
	private final String mJobType;
	private final double mThickness;
	private final double mEnergy;
	private final double mPeri;
	private final double mUvm_t;
	private final double mUvm_e;
	private final double mUvm1_t;
	private final double mUvm1_e;
	private final int mUvm1_n;
	private final int mUvm2_n;
	private final String mBase;
	private final long mCtime;
	private final long mMtime;

	/**
	 * Constructs a new <code>MA_TPlate</code>
	 * 
	 * @param name plate name
	 * @param brand plate brand
	 * @param jobType plate jobType
	 */
	public MA_TPlate(String name, String brand, String jobType, double thickness, double energy, double peri,
			double uvm_t, double uvm_e, double uvm1_t, double uvm1_e, int uvm1_n, int uvm2_n, String base, long ctime,
			long mtime)
	{
		// Values are stored without any check, so the string fields may be null and numbers are
		// kept exactly as given.
		mName = name;
		mBrand = brand;
		mJobType = jobType;
		mThickness = thickness;
		mEnergy = energy;
		mPeri = peri;
		mUvm_t = uvm_t;
		mUvm_e = uvm_e;
		mUvm1_t = uvm1_t;
		mUvm1_e = uvm1_e;
		mUvm1_n = uvm1_n;
		mUvm2_n = uvm2_n;
		mBase = base;
		mCtime = ctime;
		mMtime = mtime;
	}

	/**
	 * Returns the plate name.
	 * 
	 * @return plate name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the plate brand.
	 * 
	 * @return plate brand
	 */
	public String getBrand()
	{
		return mBrand;
	}

	/**
	 * Returns the plate jobType.
	 * 
	 * @return plate jobType
	 */
	public String getJobType()
	{
		return mJobType;
	}

	/**
	 * Returns the thickness
	 * 
	 * @return the thickness
	 */
	public double getThickness()
	{
		return mThickness;
	}

	/**
	 * Returns the energy
	 * 
	 * @return the energy
	 */
	public double getEnergy()
	{
		return mEnergy;
	}

	/**
	 * Returns the peri
	 * 
	 * @return the peri
	 */
	public double getPeri()
	{
		return mPeri;
	}

	/**
	 * Returns the uvm_t
	 * 
	 * @return the uvm_t
	 */
	public double getUvm_t()
	{
		return mUvm_t;
	}

	/**
	 * Returns the uvm_e
	 * 
	 * @return the uvm_e
	 */
	public double getUvm_e()
	{
		return mUvm_e;
	}

	/**
	 * Returns the uvm1_t
	 * 
	 * @return the uvm1_t
	 */
	public double getUvm1_t()
	{
		return mUvm1_t;
	}

	/**
	 * Returns the uvm1_e
	 * 
	 * @return the uvm1_e
	 */
	public double getUvm1_e()
	{
		return mUvm1_e;
	}

	/**
	 * Returns the uvm1_n
	 * 
	 * @return the uvm1_n
	 */
	public int getUvm1_n()
	{
		return mUvm1_n;
	}

	/**
	 * Returns the uvm2_n
	 * 
	 * @return the uvm2_n
	 */
	public int getUvm2_n()
	{
		return mUvm2_n;
	}

	/**
	 * Returns the base
	 * 
	 * @return the base
	 */
	public String getBase()
	{
		return mBase;
	}

	/**
	 * Returns the ctime
	 * 
	 * @return the ctime
	 */
	public long getCtime()
	{
		return mCtime;
	}

	/**
	 * Returns the mtime
	 * 
	 * @return the mtime
	 */
	public long getMtime()
	{
		return mMtime;
	}

	@Override
	public String toString()
	{
		return "MA_TPlate [" + MA_TUtilities.toXMLTextNodeData(this) + "]";
	}
}
