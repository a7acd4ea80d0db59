/*
 * Fills the dot shape combo with the extended dot shapes, chosen by the screening type and a mode
 * flag, both derived from the "ScreeningClass" option. It rebuilds iListM2G (key to long name) and
 * iListG2M (the reverse), and returns the keys as items sorted. The "job" item can be disabled,
 * with a warning, when checkDots fails for most screening types. Finally it warns when the current
 * "Dotshape" option matches no item.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.DisabledComboItem;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;

//Dynacell (Seamless, HighlineExtended)
public class TGC_TDotshapeComboBoxExt extends TGC_TDotshapeComboBox {


	public TGC_TDotshapeComboBoxExt(TGC_IDotshapeModel p_optionsModel) {
		super(p_optionsModel);
	}
	
	
	/**
	 * The returned items are keys, while the renderer receives iListM2G so it can show long names;
	 * both lookup tables are replaced on each call.
	 */
	@Override
	public Object[] getFripInfoObjects(TGC_IFripInfo p_fripInfo) throws TGC_EFripInfoException {
		boolean l_warned = false;
		DisabledComboItem l_dummy = new DisabledComboItem("");
		SortVector l_vector = new SortVector(l_dummy);
		Hashtable l_dotshapesExt = p_fripInfo.getDotshapesExt();
		iListM2G = new Hashtable(10); 
		//HashTable to be used by TDotShapeCellRenderer, contains all the definitions for:
		//dotshapeShort , dotshapeLong for all the available dotshapes
		
               
		String l_imageCompMode = (String)iOptionsModel.getOption("ScreeningClass");
		String l_selectedImageCompMode = TGC_TScreeningComboBox.getType(l_imageCompMode);
		Boolean l_selectedDynCellMode = (Boolean)TGC_TScreeningComboBox.isDynacell(l_imageCompMode);
		// If the screening combo cannot map the class, the type falls back to the first type
		// string tested below and the mode flag to true.
		if(l_selectedImageCompMode == null) l_selectedImageCompMode = "EskoClassic";
		if(l_selectedDynCellMode == null) l_selectedDynCellMode = true;
		
		
		// The five blocks handle distinct type and flag pairs, and only this first one adds every
		// entry unfiltered. Each of the others reads one flag child per entry. A pair matched by
		// no block, such as the last type with the flag true, leaves the list empty.
		if (l_selectedImageCompMode.equals("EskoClassic") && l_selectedDynCellMode== false) {
			Enumeration l_keys = l_dotshapesExt.keys();
			while (l_keys.hasMoreElements()) {
				String l_key = (String)l_keys.nextElement();
				BG_TTree l_tree = (BG_TTree)l_dotshapesExt.get(l_key);
				String l_val = (String)l_tree.GetDataOfChild("longname", 47);
				iListM2G.put(l_key, l_val);
			}
		 }	
		
		if (l_selectedImageCompMode.equals("EskoClassic") && l_selectedDynCellMode== true) {
			Enumeration l_keys = l_dotshapesExt.keys();
			while (l_keys.hasMoreElements()) {
				String l_key = (String)l_keys.nextElement();
				BG_TTree l_tree = (BG_TTree)l_dotshapesExt.get(l_key);
				String l_val = (String)l_tree.GetDataOfChild("longname", 47);
				Object l_valData=l_tree.GetDataOfChild("Dynacell", 47);
				// A missing flag child counts as "1"; only a case-insensitive "1" keeps the entry,
				// so "0" or "yes" drops it.
				String l_valDC= new String("1");
				
				if (l_valData != null)
				{
					l_valDC= (String)l_valData;
				}
				
				if(l_valDC.equalsIgnoreCase("1"))
				{
					iListM2G.put(l_key, l_val);
				}
			}
		 }
		
		if (l_selectedImageCompMode.equals("HighlineXM") && l_selectedDynCellMode== false) {
			Enumeration l_keys = l_dotshapesExt.keys();
			while (l_keys.hasMoreElements()) {
				String l_key = (String)l_keys.nextElement();
				BG_TTree l_tree = (BG_TTree)l_dotshapesExt.get(l_key);
				String l_val = (String)l_tree.GetDataOfChild("longname", 47);
				Object l_valData=l_tree.GetDataOfChild("Highline", 47);
				String l_valDC= new String("1");
				
				if (l_valData != null)
				{
					l_valDC= (String)l_valData;
				}
				
				if(l_valDC.equalsIgnoreCase("1"))
				{
					iListM2G.put(l_key, l_val);
				}
			}
		 }
		
		if (l_selectedImageCompMode.equals("HighlineXM") && l_selectedDynCellMode== true) {
			Enumeration l_keys = l_dotshapesExt.keys();
			while (l_keys.hasMoreElements()) {
				String l_key = (String)l_keys.nextElement();
				BG_TTree l_tree = (BG_TTree)l_dotshapesExt.get(l_key);
				String l_val = (String)l_tree.GetDataOfChild("longname", 47);
				Object l_valData=l_tree.GetDataOfChild("DynacellXM", 47);
				String l_valDC= new String("1");
				
				if (l_valData != null)
				{
					l_valDC= (String)l_valData;
				}
				
				if(l_valDC.equalsIgnoreCase("1"))
				{
					iListM2G.put(l_key, l_val);
				}
			}
		 }

		if (l_selectedImageCompMode.equals("Seamless") && l_selectedDynCellMode== false) {
			Enumeration l_keys = l_dotshapesExt.keys();
			while (l_keys.hasMoreElements()) {
				String l_key = (String)l_keys.nextElement();
				BG_TTree l_tree = (BG_TTree)l_dotshapesExt.get(l_key);
				String l_val = (String)l_tree.GetDataOfChild("longname", 47);
				Object l_valData=l_tree.GetDataOfChild("Seamless", 47);
				String l_valDC= new String("1");
				
				if (l_valData != null)
				{
					l_valDC= (String)l_valData;
				}
				
				if(l_valDC.equalsIgnoreCase("1"))
				{
					iListM2G.put(l_key, l_val);
				}
			}
		 }
		
		
		
		// The reverse table maps long names back to keys; if two keys share a long name, the key
		// enumerated later wins.
		iListG2M  = new Hashtable(iListM2G.size());
		DisabledComboItem[] l_result = new DisabledComboItem[iListM2G.size()];

		Enumeration l_keyEnum = iListM2G.keys();
		while (l_keyEnum.hasMoreElements()) {
			Object l_key = l_keyEnum.nextElement();
			Object l_value = iListM2G.get(l_key);
			iListG2M.put(l_value, l_key);
			
			DisabledComboItem l_item = new DisabledComboItem(l_key);
			// The "job" item stays enabled for the two type strings tested here; for every other
			// type it is disabled when checkDots returns false.
			if (l_key.toString().equalsIgnoreCase("job"))	{		
				String l_screeningClass = (String)iOptionsModel.getOption("ScreeningClass");
				String l_screeningType = TGC_TScreeningComboBox.getType(l_screeningClass);
				if(l_screeningType == null) l_screeningType = "";
				if (l_screeningType.equalsIgnoreCase("HighlineXM") || l_screeningType.equalsIgnoreCase("DynaCell HighlineXM"))	
				{
					l_item.setEnabled(true);		
				}
				else
				{
					if (!checkDots())
					{
						
						// Joins the non-empty names from iNotSupportedDotshapes with ", " and then
						// cuts the trailing separator; for example, A, "" and B give "A, B".
						String l_notSupportedDot = "";
						for(int i=0; i<iNotSupportedDotshapes.size(); i++) {
							// Check if there are not supported for HC dotshapes
							String l_supDot = (String)iNotSupportedDotshapes.elementAt(i);
							if(l_supDot.equals(""))
								continue;
							else
								// if they are then make a list of them with a coma to separate them
								l_notSupportedDot += (l_supDot + ", ");
						}
						// - remove last coma
						l_notSupportedDot = l_notSupportedDot.substring(0,l_notSupportedDot.length()-2);
						Object l_dotValue = iOptionsModel.getOption("Dotshape");
						// The warning appears only when "job" is the current choice, and l_warned
						// then suppresses the second warning below.
						if (l_dotValue != null && l_dotValue.toString().equalsIgnoreCase("job"))	{	
							Msg.warning(this, "tgc.warning.DotshapeWarning", new Object[] {l_notSupportedDot});
							l_warned=true;
						}
						l_item.setEnabled(false);
					}
				}
			}
			l_vector.addElement(l_item);
		}
		// Sorting happens before the copy, so l_result[0] is the first item in sort order, which
		// the missing-value warning below names.
		l_vector.Sort();
		l_vector.copyInto(l_result);
		iDotShapeCellRenderer.setHashtable(iListM2G);
		
		Object l_dotValue = iOptionsModel.getOption("Dotshape");
		// Compares the current dot shape with the item keys, ignoring case; when nothing matches,
		// it warns with the value and the first item upper-cased, or with an empty string if the
		// list is empty.
		if (l_dotValue != null && l_warned==false && l_dotValue.toString().equalsIgnoreCase("job")== false)		
		{
			boolean l_existsDotshape=false;
	
			for(int i=0; i<l_result.length; i++) {
				String l_dotshape = l_result[i].toString();
				if(l_dotshape.equalsIgnoreCase((String)l_dotValue))
				{
					l_existsDotshape=true;
					break;
				}
			}
			if (l_existsDotshape==false){
				Msg.warning(this, "tgc.warning.DotshapeWarning2", new Object[] {l_dotValue.toString().toUpperCase(),l_result.length > 0 ? l_result[0].toString().toUpperCase() : ""});		
			}
		}
		
		return l_result;
	}  
	

    /**
     * Only this exact class builds a copy of itself here; a subclass that does not override this
     * method throws instead of getting an editor of the wrong type.
     */
    @Override
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String pName, TGF_IOptions pOptionsModel) {
        if (getClass().equals(TGC_TDotshapeComboBoxExt.class)) {
            return new TGC_TDotshapeComboBoxExt((TGC_IDotshapeModel)pOptionsModel);
        } else {
            throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
        }
    }

}
