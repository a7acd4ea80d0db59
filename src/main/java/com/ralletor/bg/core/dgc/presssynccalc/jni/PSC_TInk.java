package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TInk {

	public static String processInkBook = "process";
	public static String composedInkBook = "Overprint";
	public static String otherInkName = "Other Inks";
	
	public static PSC_TInk  SubstrateInk            = new PSC_TInk("Substrate","Substrate","Substrate");
	public static PSC_TInk	CyanInk 	            = new PSC_TInk("cyan", processInkBook,  "cyan");
	public static PSC_TInk	MagentaInk 	            = new PSC_TInk("magenta", processInkBook, "magenta");
	public static PSC_TInk	YellowInk               = new PSC_TInk( "yellow", processInkBook, "yellow");
	public static PSC_TInk	BlackInk 	            = new PSC_TInk( "black", processInkBook,  "black");
	
	public static PSC_TInk	RedComposedInk          = new PSC_TInk("Red (M+Y)", composedInkBook,       "Red (M+Y)");
	public static PSC_TInk	GreenComposedInk        = new PSC_TInk( "Green (C+Y)", composedInkBook, "Green (C+Y)");
	public static PSC_TInk	BlueComposedInk         = new PSC_TInk("Blue (C+M)",composedInkBook,   "Blue (C+M)");
	public static PSC_TInk	CMYSolidComposedInk     = new PSC_TInk( "CMY Solid",composedInkBook,   "CMY Solid");

	public static String kComposedChannelName = "_ComposedChannel_CMY_";
	
	private String mName;
	private String mInkBook;
	private String mGenericName;
	
	
	public PSC_TInk(String name, String inkBook, String genericName)
	{
		mName = name;
		mInkBook = inkBook;
		mGenericName = genericName;
	}
	
	//-----------------------------------------------------------------------------------------
	// true if the ink has no ink book, i.e. it is not a known ink
	boolean    isOtherInk(){
		return mInkBook.isEmpty();
	}
	
	public String getName(){
		return mName;
	}
	
	public String getInkBook(){
		return mInkBook;
	}
	
	public String getGenericName(){
		return mGenericName;
	}
	
	public String toString() {
		return constructChannelName();
	}
	
	public int hashCode(){
		return constructChannelName().toLowerCase().hashCode();
	}
	
	public String constructChannelName(){
		if (this.equals(CMYSolidComposedInk))
		{
			return kComposedChannelName;
		}
		else
		{
			return mInkBook + "\u000B" + mName + "\u000B" + mGenericName;
		}
	}
	
	public boolean isProcessInk(){
		return processInkBook.equalsIgnoreCase(mInkBook);
		
	}
	
	public boolean isComposedInk(){
		return mInkBook.equalsIgnoreCase(composedInkBook);
	}
	
	public boolean isSubstrateInk()
	{
		return this.equals(SubstrateInk);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PSC_TInk)) {
			return false;
		}
		
		PSC_TInk other = (PSC_TInk) o;
		
		return (mName.equalsIgnoreCase(other.mName) && mInkBook.equalsIgnoreCase(other.mInkBook) && mGenericName.equalsIgnoreCase(other.mGenericName));
	}
	

}
