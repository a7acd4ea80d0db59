/*
 * Builds the four filters of a task filter editor (operator, finish date, task name and status)
 * and registers each with the base model in that order. It then answers the editor's per-tab
 * questions by index 0 to 3. The class-name, model and tab-name switches must stay aligned index
 * by index, and any index outside 0 to 3 makes each of them return null.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDAModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTAModel;

public class FilterModel extends FE_TModel{

	FV_TOPModel iOPModel;
	FV_TDAModel iDAModel;
	FV_TTAModel iTAModel;
  FV_TSTModel iSTModel;
  
  String iLoc = "cfsautomove";
  
	public FilterModel(){
		iOPModel = new FV_TOPModel("Operator");
		iDAModel = new FV_TDAModel("Finished");
		iTAModel = new FV_TTAModel("TaskName");
    iSTModel = new FV_TSTModel("Status");
    // If disabling the active states throws, the trace is printed and the status filter is still
    // registered.
    try{
      iSTModel.DisableActiveStates(true);
    }
    catch(Exception e){
    	e.printStackTrace();
    }
    
		AddFilterModel(iOPModel);
		AddFilterModel(iDAModel);
		AddFilterModel(iTAModel);
    AddFilterModel(iSTModel);
  }
  
	public String getCFSKey(){
		return null;
	}

	public java.lang.String getLocCustom(){
		return null;
	}

	/**
	 * Must match the number of cases handled by each of the three index switches below.
	 */
	public int getNumberOfTabs(){
 		return 4;
	}

	public java.lang.String getFilterClass(int aIndex){
  	switch(aIndex){
  		case 0: return "com.ralletor.bg.core.server.ui.filter.filters.FV_TOP";	
  		case 1: return "com.ralletor.bg.core.server.ui.filter.filters.FV_TDA";	
  		case 2: return "com.ralletor.bg.core.server.ui.filter.filters.FV_TTA";	
      case 3: return "com.ralletor.bg.core.server.ui.filter.filters.FV_TST";	
  	}
   	return null;
	}

	public FE_TFilterModel getFilterModel(int aIndex){
  	switch(aIndex){
  		case 0: return iOPModel;	
  		case 1: return iDAModel;	
  		case 2: return iTAModel;	
      case 3: return iSTModel;	
  	}
   	return null;	
	}

	public java.lang.String getFilterName(int aTabNo){
		switch(aTabNo){
			case 0:	return Loc.translate("automove.automovetab.user");
			case 1:	return Loc.translate("automove.automovetab.finished");
			case 2:	return Loc.translate("automove.automovetab.task");
			case 3:	return Loc.translate("automove.automovetab.state");
		}
		return null;
	}
	
	/**
	 * Every tab gets the same localization key, whatever the index.
	 */
	public java.lang.String getFilterLocalization(int aIndex){
		return iLoc;
	}
}
