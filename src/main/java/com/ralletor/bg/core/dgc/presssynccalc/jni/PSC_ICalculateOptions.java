package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * Option set handed to PSC_IMeasurement.calculatePressSyncCurves and stored with each measurement
 * and history element, so the same values can be compared on a later calculation.
 */
public interface PSC_ICalculateOptions {

	/***
	 * Calculation Option values for the standard for GrayBalance
	 *
	 */
    enum GrayBalanceAim {		
		NONE,					///<Do not activate the GrayBalance feature
		HALF,
		FULL,
		G7							///<Use G7
	}

	/***
	 * Gray Control Mode
	 *
	 */
    enum eGrayControlMode {
		FEATHER_OFF,
		USECMYSOLID
	};	


	void	setAdvancedFitMode(int value);
	int getAdvancedFitMode();

    void setGrayBalanceAim(GrayBalanceAim value);
    GrayBalanceAim getGrayBalanceAim();

	void setGrayControlMode(eGrayControlMode value);
	eGrayControlMode getGrayControlMode();

	void	setGrayFeatherStart(double value);
	double getGrayFeatherStart();


	void	setGrayFeatherEnd( double value);
	double getGrayFeatherEnd();

	void	setGrayFinderMode( int value);
	int getGrayFinderMode();

	/**
	 * This is its own method, not an override of Object.equals, so collections and equals calls
	 * never use it.
	 */
	boolean isEqual(PSC_ICalculateOptions other);

	long getHandle();

}
