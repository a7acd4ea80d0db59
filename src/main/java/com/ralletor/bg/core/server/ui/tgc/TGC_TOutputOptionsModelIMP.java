/*
 * Combines two child options models behind one model whose ticket holds two sequence tickets:
 * index 0 is the imposition step, handled by IMP2GRSModel, and index 1 is the second step, handled
 * by the GRS model. Job folder, applied parameters, persisting flags, update and launch calls are
 * passed on to both children. setMain gives each child its own TGF_IMain view (IMPMain or PDFMain)
 * that reads options and ticket info from its sequence ticket. Public parameters are split with
 * adapters scoped to "SequenceTickets[0]" and "SequenceTickets[1]". IMP2GRSModel fills in defaults
 * and checks selections before launch, and IMPInkSelection routes ink settings through a default
 * ink selection.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TGC_TOutputOptionsModelIMP extends TGF_TAbstractOptionsModel {
	/**
	 * Child model for the second sequence ticket. setMain always gives it iPDFMain, so its options
	 * resolve to ticket index 1.
	 */
	private TGF_TAbstractOptionsModel		iGRSModel;
	/**
	 * Child model for the first sequence ticket, built by the overridable createIMP2GRSModel
	 * factory. It is the only model that OKToLaunch consults.
	 */
	private IMP2GRSModel					iIMPModel;
	
	/**
	 * Per-instance views that read data back from this model. They are created once in each
	 * constructor and given to the children on every setMain call.
	 */
	private TGF_IMain						iPDFMain;
	private TGF_IMain						iIMPMain;

	/**
	 * Stays null with the no-argument constructor; only the one-argument constructor builds it.
	 */
	private TGC_IInkSelection				iInkSelection;
	
	/**
	 * Uses a fresh default model for the second step and builds no ink selection, so
	 * getInkSelection returns null. Template names are not copied to the children here.
	 */
	public TGC_TOutputOptionsModelIMP() {
		iPDFMain = new PDFMain(this);
		iIMPMain = new IMPMain(this);
		iGRSModel = new TGF_TDefaultOptionsModel();
		iIMPModel = createIMP2GRSModel();
		iInkSelection = null;
	}
	
	/**
	 * Template names are copied to both children before the ink selection is built.
	 * createInkSelection runs last because it reads iIMPModel through getIMP2GRSModel, which must
	 * already be assigned. Subclass overrides of the factories run during this constructor.
	 */
	public TGC_TOutputOptionsModelIMP(TGF_TAbstractOptionsModel grsModel) {
		iPDFMain = new PDFMain(this);
		iIMPMain = new IMPMain(this);
		iGRSModel = grsModel;
		iGRSModel.setTemplateNames(getTemplateNames());
		iIMPModel = createIMP2GRSModel();
		iIMPModel.setTemplateNames(getTemplateNames());
		// The ink selection reads its options from the second-step model, not from this model or
		// the imposition model.
		iInkSelection = createInkSelection(iGRSModel);
	}
	
	/**
	 * The provider goes to this model and to the GRS child only; the imposition child does not
	 * receive it. The child is skipped while iGRSModel is null.
	 */
	public void SetProxyProvider(PL_TProxyProvider pProxyProvider) {
		super.SetProxyProvider(pProxyProvider);
		
		if ( iGRSModel != null)
			iGRSModel.SetProxyProvider(pProxyProvider);
	}

	protected TGC_IInkSelection createInkSelection(TGF_IOptions options) {
		return new IMPInkSelection(getIMP2GRSModel(), options);
	}
	
	protected IMP2GRSModel createIMP2GRSModel() {
		return new IMP2GRSModel();
	}

	/**
	 * Reads this model's own options table directly. Like setOption below, it fires no property
	 * change, unlike IMP2GRSModel.setOption.
	 */
	public Object getOption(String key) {
		return getOptions().get(key);
	}
	
	public Object setOption(String key, Object value) {
		return getOptions().put(key, value);
	}
	
	/**
	 * Retourneert een object dat getoetst kan worden op inktselectie.
	 * null is toegestaan.
	 * @return IInkSelection or null.
	 */
	public TGC_IInkSelection getInkSelection() {
		return iInkSelection;
	}

	public TGF_TAbstractOptionsModel GetGRSModel() {
		return iGRSModel;
	}

	public IMP2GRSModel getIMP2GRSModel() {
		return iIMPModel;
	}


	/**
	 * Children are updated before this model's own flag. The same child-then-super order is used
	 * by SetJobFolder and SetAppliedJobParams.
	 */
	public void setPersistingTicket(boolean persisting) {
		iGRSModel.setPersistingTicket(persisting);
		iIMPModel.setPersistingTicket(persisting);
		super.setPersistingTicket(persisting);
	}
	

	/**
	 * The result comes only from the super call; the children's return values are ignored.
	 */
	public boolean SetJobFolder(BG_TJFRef pJobFolderRef){
		iGRSModel.SetJobFolder(pJobFolderRef);
		iIMPModel.SetJobFolder(pJobFolderRef);
		return super.SetJobFolder(pJobFolderRef);
	}
	
	public void SetAppliedJobParams(ArrayList pJobParams) {
		iGRSModel.SetAppliedJobParams(pJobParams);
		iIMPModel.SetAppliedJobParams(pJobParams);
		super.SetAppliedJobParams(pJobParams);
	}
	
	/**
	 * The argument only becomes this model's main; the children always get the internal views,
	 * even when main is null. The persisted flag is copied after super.setMain so it reflects the
	 * new main. With a null main the imposition child keeps its previous flag.
	 */
	public void setMain(TGF_IMain main) {
		iGRSModel.setMain(iPDFMain);
		iIMPModel.setMain(iIMPMain);
		super.setMain(main);
		if ( main != null)
			iIMPModel.setPersistedTicket(isPersistedTicket());
	}
	
	/**
	 * Null removes the public parameters model from all three models. Otherwise each child gets an
	 * adapter scoped to its own sequence ticket (index 1 for GRS, 0 for the imposition step),
	 * while this model gets the unscoped model.
	 */
	public void installPublicParametersModel(TGFS_TPublicParametersModel model) {
		if ( model == null) {
			iGRSModel.installPublicParametersModel(null);
			iIMPModel.installPublicParametersModel(null);
			super.installPublicParametersModel(null);
		}
		else {
			TGFS_TPublicParametersModelAdapter adapter =
				new TGFS_TPublicParametersModelAdapter(model, "SequenceTickets[1]");
			iGRSModel.installPublicParametersModel(adapter);

			adapter =
				new TGFS_TPublicParametersModelAdapter(model, "SequenceTickets[0]");
			iIMPModel.installPublicParametersModel(adapter);
			super.installPublicParametersModel(model);
		}
	}
	/**
	 * Hook that does nothing here; subclasses can override it to migrate the outer ticket.
	 */
	protected void upgradeTicket() {};
	
	/**
	 * The outer upgrade runs first so both children work on the migrated ticket.
	 */
	public void update() {
		upgradeTicket();
		iGRSModel.update();
		iIMPModel.update();
	}
	
	/**
	 * Any Throwable from either child is printed and swallowed. If the GRS launch throws, the
	 * imposition launch does not run.
	 */
	public void launch() {
		try {
			iGRSModel.launch();
			iIMPModel.launch();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Only the imposition child's checks decide; its exception with a localized message reaches
	 * the caller.
	 */
	public boolean OKToLaunch() throws Exception
	{
		return iIMPModel.OKToLaunch();
	}
	
	protected void upgradeIMP2GRSTicket(IMP2GRSModel model) {};
	
	/**
	 * Runs only for ticket versions up to 1. The old name comes from TaskInfo, with
	 * "OutputName_TE" preferred over "OutputName" and the directory chosen the same way. A
	 * non-empty name gets a suffix, so "Job" becomes "Job_<IMP:SystemDefined/>". The version is
	 * set to 2 even when no name is found, so the migration runs only once. M1() must return an
	 * AT_TTicket.
	 */
	public static void fixOldOutputNames(TGF_TAbstractOptionsModel pModel){
		if( pModel.GetTicketVersion() <= 1){
			Hashtable lTaskInfo = ((AT_TTicket)pModel.M1()).TaskInfo();
			String old = (String)lTaskInfo.get("OutputName_TE");
			if( old == null ){
				old = (String)lTaskInfo.get("OutputName");
			}
			if( old != null && old.length() > 0 ){
				Object outputDir_TE = lTaskInfo.get("OutputDir_TE");
				if( outputDir_TE == null ){
					outputDir_TE = lTaskInfo.get("OutputDir");
				}
				// The directory may be null when neither directory key is present; it is passed on
				// as is.
				pModel.ChangeOutput(outputDir_TE, old + "_<IMP:SystemDefined/>");
			}
			pModel.SetTicketVersion(2);
		}
	}
	
	/**
	 * Model for modifying public parameters
	 *
	 */
	public static class IMP2GRSModel extends TGF_TAbstractOptionsModel
										implements TGC_ISheetsOptionsModel, 
												   TGC_IImposeProofOptionsModel,
												   TGC_IBookPagesModel,
												   TGC_IIMPTilingModel {
		/**
		 * Created on first request in getSheetsPlugIn and reused afterwards.
		 */
		private TGC_ISheetsPlugIn		iSheetsPlugIn;
		/**
		 * Kept locally and copied from the outer model in its setMain when a main is set.
		 */
		private boolean					iPersistedTicket = false;
		
		public IMP2GRSModel() {
		}

		public Object getOption(String key) {
			return getOptions().get(key);
		}
		
		/**
		 * Stores the value, fires a property change with the old and new values, and returns the
		 * previous value. If the options table is null, nothing is stored and null is returned.
		 */
		public Object setOption(String key, Object value) {
			return setOption(getOptions(), key, value, true);
		}
		
		public void update() {
			upgradeIMP2GRSTicket();
		}
		
		public boolean isPersistedTicket() {
			return iPersistedTicket; 
		}
		
		public void setPersistedTicket(boolean persisted) {
			iPersistedTicket = persisted; 
		}
		
		/**
		 * Returns true or throws; it never returns false. A Vector selection is invalid when empty
		 * or when it holds only one null. Selections of any other type, or missing ones, pass. In
		 * impose-proof mode the sheet selection is not checked.
		 */
		public boolean OKToLaunch() throws Exception
		{
			boolean OKToLaunch = true;
			Object obj = getSheetsOption("LayerSelection");
			if( obj instanceof Vector ){
				Vector tmp = (Vector)obj;
				if( tmp.size() <= 0 || (tmp.size() == 1 && tmp.elementAt(0) == null) ){
					throw new Exception(Loc.translate("tgc.msg.NO_VALID_LAYERSELECTION"));
				}
			}
			
			if( isImposeProof() )
				return OKToLaunch;			
			
			obj = getSheetsOption("SheetSelection");
			if( obj instanceof Vector ){
				Vector tmp = (Vector)obj;
				if( tmp.size() <= 0 || (tmp.size() == 1 && tmp.elementAt(0) == null) ){
					throw new Exception(Loc.translate("tgc.msg.NO_VALID_SHEETSELECTION"));
				}
			}	
			
			return OKToLaunch;
		}
		
		/**
		 * The stored value must be a Boolean or null, or the cast fails. update replaces null and
		 * BG_TAnyNull with FALSE.
		 */
		public boolean isImposeProof()
		{
		    Boolean value = (Boolean)getImposeProofOption("ImposeProof");
		    
		    if( value != null )
		    	return value.booleanValue();
			    
		    return false;
		}
		
		/**
		 * A null input array or one with zero or several entries counts as multi and returns true.
		 * With exactly one input, a String layer selection returns true, and a Vector returns true
		 * only if some element has value 0. For example, [2, 0] gives true and [1, 2] gives false.
		 * Vector elements must be BG_TUInt32.
		 */
		public boolean isTrimBoxesSelected()
		{
		    BG_TFileInfo[] infos = getInputs();
		    boolean multi = true;
		    if( infos != null && infos.length == 1 )
		    	multi = false;
		    
		    System.out.println("Multi=" + multi);
		    
		    if( multi ) // if more than one doc then keep whatever box is selected.
		    	return true;
		    
		    Object obj = getSheetsOption("LayerSelection");
			if( obj instanceof String ){
				return true;
			}
			
		    if( obj instanceof Vector ){
				Vector layerSelectionVector = (Vector)obj;
				for( int i=0; i<layerSelectionVector.size(); i++ )
				{
					if( ((BG_TUInt32)layerSelectionVector.elementAt(i)).intValue() == 0 ) // trim
						return true;
				}					
				return false;
			}

		    return true;
		}
		
		/**
		 * Convert old tickets to new format.
		 */
		protected void upgradeIMP2GRSTicket() {

			// IMP2GRS
			if ( getTilingActive() == null ) {
				// Fills in missing tiling values: tiling off, mark-only tiles allowed, and width,
				// height and overlap 0. Each setter fires a property change.
				setTilingActive(Boolean.FALSE);
			}
			if ( getAllowMarkOnlyTiles() == null) {
				setAllowMarkOnlyTiles(Boolean.TRUE);
			}
			if ( getTileWidth() == null) {
				setTileWidth(new BG_TUInt32((long)0));
			}
			if ( getTileHeight() == null) {
				setTileHeight(new BG_TUInt32((long)0));
			}
			if ( getTileOverlap() == null) {
				setTileOverlap(new BG_TUInt32((long)0));
			}
			
			// A missing value becomes 1. An older Boolean value becomes 1 for true and 0 for
			// false. Values of any other type are left as they are.
			Object clipOnPlate = getOption("ClipOnPlate");
			if ( clipOnPlate == null) {
				setOption("ClipOnPlate", new BG_TUInt32( 1L ));
			}
			else if ( clipOnPlate instanceof Boolean) {
				setOption("ClipOnPlate", ( ((Boolean) clipOnPlate).booleanValue()) ? new BG_TUInt32( 1L ) : new BG_TUInt32( 0L ));
			}
			
			// The stored value must be an Integer or null for this cast.
			Integer outmargin = (Integer) getOption("OutMargin");
			if( outmargin == null )
				setOption("OutMargin", new Integer(0));
						
			Object proofPrintNumbering = getOption("ImposeProofNumber");
			if ( proofPrintNumbering == null) {
				setOption("ImposeProofNumber", Boolean.TRUE);
			}
			
			// Template of five TRUE flags. Each missing mock-up key gets its own clone, so no two
			// keys share one Vector.
			Vector<Object> vector = new Vector<Object>();
			for(int i=0; i<5; i++)
				vector.addElement(Boolean.TRUE);
			
			Vector v = (Vector)getOption("MockUpPlate");
			if( v == null )
				v = (Vector)vector.clone();
			// Existing vectors are stored again as well as new ones, so every mock-up key passes
			// through setOption.
			setOption("MockUpPlate", v);
			
			v = (Vector)getOption("MockUpPaper");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpPaper", v);
			
			v = (Vector)getOption("MockUpGripper");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpGripper", v);
			
			v = (Vector)getOption("MockUpZone");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpZone", v);

			v = (Vector)getOption("MockUpTrim");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpTrim", v);

			v = (Vector)getOption("MockUpDogEar");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpDogEar", v);

			v = (Vector)getOption("MockUpTextArea");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpTextArea", v);

			v = (Vector)getOption("MockUpBigFolioPerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpBigFolioPerPage", v);

			v = (Vector)getOption("MockUpSmallFolioPerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpSmallFolioPerPage", v);

			v = (Vector)getOption("MockUpSheetNamePerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpSheetNamePerPage", v);

			v = (Vector)getOption("MockUpDateTimePerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpDateTimePerPage", v);

			v = (Vector)getOption("MockUpPageNamePerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpPageNamePerPage", v);
			
			v = (Vector)getOption("MockUpPageNumberPerPage");
			if( v == null )
				v = (Vector)vector.clone();
			setOption("MockUpPageNumberPerPage", v);

			// SheetGrouping and SheetsPerFile default to 1; the other numeric keys below default
			// to 0.
			BG_TUInt32 uint32 = (BG_TUInt32)getOption("SheetGrouping");
			if( uint32 == null )				
				setOption("SheetGrouping", new BG_TUInt32( 1L ));

			Boolean b = (Boolean)getOption("ReverseSheets");
			if( b == null )
				setOption("ReverseSheets",Boolean.FALSE);
			
			uint32 = (BG_TUInt32)getOption("SheetsPerFile");
			if( uint32 == null )
				setOption("SheetsPerFile",new BG_TUInt32( 1L ));

			uint32 = (BG_TUInt32)getOption("SplitUpOutputFile");
			if( uint32 == null )
				setOption("SplitUpOutputFile",new BG_TUInt32( 0L ));

			uint32 = (BG_TUInt32)getOption("PaperWidth");
			if( uint32 == null )
				setOption("PaperWidth",new BG_TUInt32( 0L ));
			
			uint32 = (BG_TUInt32)getOption("PaperHeight");
			if( uint32 == null )
				setOption("PaperHeight",new BG_TUInt32( 0L ));
			
			uint32 = (BG_TUInt32)getOption("BackBleed");
			if( uint32 == null )
				setOption("BackBleed",new BG_TUInt32( 0L ));
			
			// These four keys also count the BG_TAnyNull sentinel as missing, unlike the earlier
			// keys, which check only for null.
			Object obj = getOption("SkipCover");
			if( obj == null || ((Object)BG_TAnyNull.sInstance).equals(obj) ) 
				setOption("SkipCover",Boolean.FALSE);
			
			obj = getOption("Spread");
			if( obj == null || ((Object)BG_TAnyNull.sInstance).equals(obj) ) 
				setOption("Spread",Boolean.FALSE);
			
			obj = getOption("ImposeProof");
			if( obj == null || ((Object)BG_TAnyNull.sInstance).equals(obj) ) 
				setOption("ImposeProof",Boolean.FALSE);
			
			// getSet reads this key and returns 0 while it is missing.
			obj = getOption("SelectOpposite");
			if( obj == null || ((Object)BG_TAnyNull.sInstance).equals(obj) ) 
				setOption("SelectOpposite",new BG_TUInt32( 0L ));
		}

		private Object setOption( Hashtable options, String key, Object value, boolean fireEvent) {
			if ( options == null)
				return null;
			Object v = options.put(key, value);
			if ( fireEvent)
				firePropertyChange(key, v, value);
			return v;
		}
		
		// ISheetsOptionsModel implementation
		public Object getSheetsOption(String key) {
			return getOption(key);
		}
		
		public TGC_ISheetsPlugIn getSheetsPlugIn() {
			// The second check inside the lock stops two threads that pass the first check from
			// both creating a plug-in.
			if ( iSheetsPlugIn == null) {
				synchronized (this) {
					if ( iSheetsPlugIn == null) {
						iSheetsPlugIn = new TGC_TIMPPlugIn();
					}
				}
			}
			return iSheetsPlugIn;
		}
		
		public Object setSheetsOption(String key, Object value) {
			return setOption(key, value);
		}

		// IImposeProofOptionsModel implementation
		public Object getImposeProofOption(String key) {
			return getOption(key);
		}
		
		public Object setImposeProofOption(String key, Object value) {
			return setOption(key, value);
		}
		
		public Object getBookSelection() { return getOption("BookSelection"); }
		
		/**
		 * Missing values give 0. setSet stores the int widened to long inside a BG_TUInt32.
		 */
		public int getSet()
		{
			BG_TUInt32 sequence = (BG_TUInt32)getOption("SelectOpposite");
			if( sequence == null )
				return 0;
			return sequence.intValue();
		}
		
		public Object setBookSelection(Object value) { return setOption("BookSelection", value); }
		public void setSet(int value) 
		{ 
			BG_TUInt32 val_TE = new BG_TUInt32((long) value);
			setOption("SelectOpposite", val_TE); 
		}
		
		// IBookPagesModel implementation
		public Object getPageSelection() { return getOption("PageSelection"); }
		public Object setPageSelection(Object value) { return setOption("PageSelection", value); }
		
		// IIMPTilingModel implementation
		public Boolean getTilingActive() { return (Boolean)getOption("Tile"); }
		/**
		 * Each tiling accessor maps to one option key ("Tile", "MarkOnlyTile", "TileWidth" and so
		 * on) and casts it. Stored values must already be of the expected type.
		 */
		public Boolean setTilingActive(Boolean value) { return (Boolean)setOption("Tile", value); }
		public Boolean getAllowMarkOnlyTiles() { return (Boolean)getOption("MarkOnlyTile"); }
		public Boolean setAllowMarkOnlyTiles(Boolean value) { return (Boolean)setOption("MarkOnlyTile", value); }
		public BG_TUInt32 getTileWidth() { return (BG_TUInt32)getOption("TileWidth"); }
		public BG_TUInt32 setTileWidth(BG_TUInt32 value) { return (BG_TUInt32)setOption("TileWidth", value); }
		public BG_TUInt32 getTileHeight() { return (BG_TUInt32)getOption("TileHeight"); }
		public BG_TUInt32 setTileHeight(BG_TUInt32 value) { return (BG_TUInt32)setOption("TileHeight", value); }
		public BG_TUInt32 getTileOverlap() { return (BG_TUInt32)getOption("TileOverlap"); }
		public BG_TUInt32 setTileOverlap(BG_TUInt32 value) { return (BG_TUInt32)setOption("TileOverlap", value); }
		
	}

	/**
	 * Ink properties are delegated to a default ink selection built over the given options. Chain
	 * inputs and the persisting and persisted flags come from the imposition model instead.
	 */
	public static class IMPInkSelection implements TGC_IInkSelection {
		private TGC_TDefaultInkSelection	iDelegate;
		private IMP2GRSModel				iModel;
		
		public IMPInkSelection(IMP2GRSModel model, TGF_IOptions options) {
			iModel = model;
			// The delegate is built with the "InkSelection" key and two null arguments.
			iDelegate = new TGC_TDefaultInkSelection(options, "InkSelection", null, null);
		}
		
		public BG_TFileInfo[] getChainInputs() {
			return iModel.getChainInputs();
		}
		
		public Boolean getCommonOnTop() {
			return iDelegate.getCommonOnTop();
		}
		public Hashtable<String, Object> getDefaultInk() {
			return iDelegate.getDefaultInk();
		}
		public TGC_IDevice getDevice() {
			return iDelegate.getDevice();
		}
		public Boolean getHideTechs() {
			return iDelegate.getHideTechs();
		}
		public Boolean getHideVarnish() {
			return iDelegate.getHideVarnish();
		}
		public Boolean getHighlightChanges() {
			return iDelegate.getHighlightChanges();
		}
		public Vector<Hashtable> getInkRemapInfo() {
			return iDelegate.getInkRemapInfo();
		}
		public Object getInkSelection() {
			return iDelegate.getInkSelection();
		}
		public Boolean getInksOnSeparateFilms() {
			return iDelegate.getInksOnSeparateFilms();
		}
		public Boolean getOnlySearchInPrefInkBook() {
			return iDelegate.getOnlySearchInPrefInkBook();
		}
		public String getPreferredInkBook() {
			return iDelegate.getPreferredInkBook();
		}
		public Boolean getToCMYK() {
			return iDelegate.getToCMYK();
		}
		public boolean isDevice() {
			return iDelegate.isDevice();
		}
		public Boolean setCommonOnTop(Boolean value) {
			return iDelegate.setCommonOnTop(value);
		}
		public Hashtable<String, Object> setDefaultInk(Hashtable<String, Object> value) {
			return iDelegate.setDefaultInk(value);
		}
		public Boolean setHideTechs(Boolean value) {
			return iDelegate.setHideTechs(value);
		}
		public Boolean setHideVarnish(Boolean value) {
			return iDelegate.setHideVarnish(value);
		}
		public Boolean setHighlightChanges(Boolean value) {
			return iDelegate.setHighlightChanges(value);
		}
		public Vector<Hashtable> setInkRemapInfo(Vector<Hashtable> value) {
			return iDelegate.setInkRemapInfo(value);
		}
		public Object setInkSelection(Object value) {
			return iDelegate.setInkSelection(value);
		}
		public Boolean setInksOnSeparateFilms(Boolean value) {
			return iDelegate.setInksOnSeparateFilms(value);
		}
		public Boolean setOnlySearchInPrefInkBook(Boolean value) {
			return iDelegate.setOnlySearchInPrefInkBook(value);
		}
		public String setPreferredInkBook(String value) {
			return iDelegate.setPreferredInkBook(value);
		}
		public Boolean setToCMYK(Boolean value) {
			return iDelegate.setToCMYK(value);
		}
		public TGFS_TPublicParametersModel getInksPublicParametersModel() {
			return iDelegate.getInksPublicParametersModel();
		}
		public boolean isPersistingTicket() {
			return iModel.isPersistingTicket();
		}
		public boolean isPersistedTicket() {
			return iModel.isPersistedTicket();
		}
	}

	/**
	 * Main for the PDF part (second sequence ticket).
	 */
	private static class PDFMain implements TGF_IMain {
		private TGC_TOutputOptionsModelIMP	iModel;
		/**
		 * A zero-length array created once; getInputs always returns this same array.
		 */
		private BG_TFileInfo[]				iUnknownInput;
		
		private PDFMain(TGC_TOutputOptionsModelIMP model) {
			iModel = model;
			iUnknownInput = new BG_TFileInfo[0];
		}
		
		public BG_TFileInfo[] getInputs() {
			return iUnknownInput;
		}
		
		public BG_TURL getOutputDir() {
			return iModel.getOutputDir();
		}
		
		public String getOutputName() {
			return iModel.getOutputName();
		}
		
		/**
		 * Null when the outer model has no sequence tickets. Otherwise the ticket at index 1 must
		 * exist, or elementAt throws.
		 */
		public Hashtable getOptions() {
			AT_TTicket ticket = getPDFTicket();
			return ( ticket == null) ? null : ticket.Parameters();
		}
		
		public Hashtable getTicketInfo() {
			AT_TTicket ticket = getPDFTicket();
			return ( ticket == null) ? null : ticket.TicketInfo();
		}
		
		public Vector getSequenceTickets() {
			AT_TTicket ticket = getPDFTicket();
			return ( ticket == null) ? null : ticket.SequenceTickets();
		}
		
		/**
		 * The same lookup backs getOptions, getTicketInfo and getSequenceTickets, so all three
		 * follow the outer model's current ticket.
		 */
		private AT_TTicket getPDFTicket() {
			Vector v = iModel.getSequenceTickets();
			return ( v == null) ? null : (AT_TTicket)v.elementAt(1);
		}
	}
	
	
	/**
	 * Main for the IMP part (first sequence ticket).
	 */
	private static class IMPMain implements TGF_IMain {
		private TGC_TOutputOptionsModelIMP	iModel;
		
		private IMPMain(TGC_TOutputOptionsModelIMP model) {
			iModel = model;
		}
		
		/**
		 * Returns the outer inputs when they are non-empty. Otherwise it returns the chain inputs
		 * only if every one has file type "IMP", ignoring case. For example, chain types [IMP,
		 * PDF] return the original empty or null inputs. A null chain returns null, and an empty
		 * chain returns that empty array.
		 */
		public BG_TFileInfo[] getInputs() {
			BG_TFileInfo[] input = iModel.getInputs();
			if (( input == null) || ( input.length <= 0)) {
				BG_TFileInfo[] chainInputs = iModel.getChainInputs();
				if (( chainInputs != null)) {
					for (BG_TFileInfo info : chainInputs) {
					    if (!"IMP".equalsIgnoreCase(info.GetFileType())) {
					    	return input;
					    }
					}
				}
				return chainInputs;
			}
			return input;
		}
		
		/**
		 * The first step reports no output directory or name; PDFMain passes on the outer model's
		 * values.
		 */
		public BG_TURL getOutputDir() {
			return null;
		}
		
		public String getOutputName() {
			return null;
		}
		
		public Hashtable getOptions() {
			AT_TTicket ticket = getIMPTicket();
			return ( ticket == null) ? null : ticket.Parameters();
		}
		
		public Hashtable getTicketInfo() {
			AT_TTicket ticket = getIMPTicket();
			return ( ticket == null) ? null : ticket.TicketInfo();
		}
		
		public Vector getSequenceTickets() {
			AT_TTicket ticket = getIMPTicket();
			return ( ticket == null) ? null : ticket.SequenceTickets();
		}
		
		/**
		 * Reads index 0, the first sequence ticket. Null is returned when the outer model has no
		 * sequence tickets.
		 */
		private AT_TTicket getIMPTicket() {
			Vector v = iModel.getSequenceTickets();
			return ( v == null) ? null : (AT_TTicket)v.elementAt(0);
		}
	}

}
