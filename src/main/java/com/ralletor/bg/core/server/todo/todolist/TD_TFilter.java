package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.filter.filterrenderer.FV_TOperatorStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TLocations;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Cette classe permet d’obtenir ce qui est nécessaire pour les filtres du
 * tableau des tâches.
 */
public class TD_TFilter
{

	/**
	 * Returns a new list on each call, in this order. Its renderers are also built anew, and the
	 * type choices depend on the permission at the moment of the call.
	 */
	public static List<BG_TTemplate> getTemplates(PL_IFrameContext pContext){
		List<BG_TTemplate> tempItems = new ArrayList<>();
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[14],
			Loc.translate("todolist.attribute.SUBJECT"),
			"",
			BG_TStringRule.class));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[15],
			Loc.translate("todolist.attribute.BODY"),
			"",
			BG_TStringRule.class));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[20],
			Loc.translate("todolist.attribute.FILES"),
			"",
			BG_TStringRule.class));
		// Due date and auto-release date share the due-date renderer, while creation date is built
		// without a renderer argument.
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[8],
			Loc.translate("todolist.attribute.DUE_DATE"),
			"",
			BG_TDateRule.class,
			BG_TDateRuleRenderer.getDueDateInstance()));
		// Receiver and sender both use the operator string renderer.
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[13],
			Loc.translate("todolist.attribute.RECEIVER"),
			"",
			BG_TStringRule.class,
			new FV_TOperatorStringRuleRenderer()));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[10],
			Loc.translate("todolist.attribute.CREATION_DATE"),
			"",
			BG_TDateRule.class));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[18],
			Loc.translate("todolist.attribute.AUTO_RELEASE_DATE"),
			"",
			BG_TDateRule.class,
			BG_TDateRuleRenderer.getDueDateInstance()));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[1],
			Loc.translate("todolist.attribute.TYPE"),
			"",
			BG_TChoiceRule.class,
			createTypeRenderer()));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[3],
			   Loc.translate("todolist.attribute.STATE"),
			   "",
			   BG_TChoiceRule.class,
			   createStateRenderer()));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[12],
			   Loc.translate("todolist.attribute.Sender"),
			   "",
			   BG_TStringRule.class,
			   new FV_TOperatorStringRuleRenderer()));
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[5],
			   			      Loc.translate("todolist.attribute.JOB_NAME"),
			   			      "",
			   			      BG_TStringRule.class));
		// Values for location category are picked from the strings that
		// LocationCategoryStringProvider supplies.
		tempItems.add(new BG_TTemplate(TD_IIF.sCols[23],
			Loc.translate("todolist.attribute.LOCATION_CATEGORY"),
			"",
			BG_TStringRule.class,
			new BG_TStringRuleRenderer(
				new LocationCategoryStringProvider())));
		return tempItems;
	}


	public static SQL_TQueryBuilder getQueryBuilder(){
		return new SQL_TQueryBuilder("TodoTable");
	}

	/**
	 * Each call returns a new evaluator with its own dictionary.
	 */
	public static BG_TPredicateEvaluator<TD_TTodoWrapper> getPredicateEvaluator(){
		BG_TPredicateEvaluator<TD_TTodoWrapper> tempevaluator = new BG_TPredicateEvaluator<>();
		tempevaluator.setDictionary(new TodoWrapperDictionary());
		return tempevaluator;
	}


	private static BG_TChoiceRuleRenderer createTypeRenderer() {
		Object[] temptypes = null;
		String[] tempnames = null;
		// The null value is paired with the ANY label. "MilestoneAction" is offered only when the
		// "fljobenabled" flex permission is set, which gives four choices instead of three. Values
		// and names are parallel arrays and must keep the same length and order.
		if (BG_TPerm.FlexInfo("fljobenabled"))
		{
			temptypes = new Object[] { null, "CheckPoint", "MilestoneAction", "UserAction" };
			tempnames = new String[] { Loc.translate("todolist.operator.ANY"),
					Loc.translate("td.type.checkpoint"),
					Loc.translate("td.type.msaction"),
					Loc.translate("td.type.useraction") };
		} else
		{
			temptypes = new Object[] { null, "CheckPoint", "UserAction" };
			tempnames = new String[] { Loc.translate("todolist.operator.ANY"),
					Loc.translate("td.type.checkpoint"),
					Loc.translate("td.type.useraction") };
		}
		return new BG_TChoiceRuleRenderer(temptypes, tempnames);
	}

	private static BG_TChoiceRuleRenderer createStateRenderer(){
		// The choices null, 0 and 1 are paired by position with the ANY, WAITING and BUSY labels;
		// the numbers are Short objects.
		return new BG_TChoiceRuleRenderer(new Object[]		  {
									    null,
									    Short.valueOf(
										      (short) 0),
									    Short.valueOf(
										      (short) 1)
		},
						  new String[] {
								 Loc.translate("todolist.operator.ANY"),
								 Loc.translate("todolist.operator.WAITING"),
								 Loc.translate("todolist.operator.BUSY")
		});
	}

	/**
	 * C'est un StringProvider qui permet de lister les catégories de
	 * location dans les filtres.
	 */
	private static class LocationCategoryStringProvider implements BG_IStringProvider{
		@Override
		public Icon getIcon(){
			return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
		}

		@Override
		public String getMessage(){
			return Loc.translate("pilot2.label.SELECT_ONE_OR_MORE_LOCATION_CATEGORY");
		}

		@Override
		public String getAttributeName(){
			return Loc.translate("p.col.locationcategory");
		}

		@Override
		public String[] getStrings(){
			// toArray into a String array throws ArrayStoreException if any location is not a
			// String. That exception, or any failure in getLocations, is printed and yields an
			// empty array, so no choices are listed.
			try{
				    List<?> locs = PL_TLocations.getLocations();
				    String[] sts = new String[locs.size()];
				    locs.toArray(sts);
				    return sts;
				    }
			   catch (Exception e)
				{
				e.printStackTrace();
				return new String[0];
				}
		}
	}

	/**
	 * Cette (inner)class permet de trouver une colonne à partir de son attribut.
	 */
	private static class TodoWrapperDictionary 
					implements BG_IDictionary<TD_TTodoWrapper>{
		/**
		 * Stock les associations (attribut-colonne).
		 */
		private Map<String,Short> mAttributeToColumnID;

		/**
		 * Each name maps to the column index equal to its position in sCols, for positions 0 to 21
		 * and 23; position 22 is not registered.
		 */
		public TodoWrapperDictionary(){
			mAttributeToColumnID = new HashMap<>();
			mAttributeToColumnID.put(TD_IIF.sCols[0],
				   	 Short.valueOf((short) 0));
			mAttributeToColumnID.put(TD_IIF.sCols[1],
			 	   Short.valueOf((short) 1));
			mAttributeToColumnID.put(TD_IIF.sCols[2],
				 	     Short.valueOf((short) 2));
			mAttributeToColumnID.put(TD_IIF.sCols[3],
				 	     Short.valueOf((short) 3));
			mAttributeToColumnID.put(TD_IIF.sCols[4],
				 	     Short.valueOf((short) 4));
			mAttributeToColumnID.put(TD_IIF.sCols[5],
				 	     Short.valueOf((short) 5));
			mAttributeToColumnID.put(TD_IIF.sCols[6],
				 	     Short.valueOf((short) 6));
			mAttributeToColumnID.put(TD_IIF.sCols[7],
				 	     Short.valueOf((short) 7));
			mAttributeToColumnID.put(TD_IIF.sCols[8],
				 	     Short.valueOf((short) 8));
			mAttributeToColumnID.put(TD_IIF.sCols[9],
				 	     Short.valueOf((short) 9));
			mAttributeToColumnID.put(TD_IIF.sCols[10],
				 	     Short.valueOf((short) 10));
			mAttributeToColumnID.put(TD_IIF.sCols[11],
				 	     Short.valueOf((short) 11));
			mAttributeToColumnID.put(TD_IIF.sCols[12],
				 	     Short.valueOf((short) 12));
			mAttributeToColumnID.put(TD_IIF.sCols[13],
				 	     Short.valueOf((short) 13));
			mAttributeToColumnID.put(TD_IIF.sCols[14],
				 	     Short.valueOf((short) 14));
			mAttributeToColumnID.put(TD_IIF.sCols[15],
				 	     Short.valueOf((short) 15));
			mAttributeToColumnID.put(TD_IIF.sCols[16],
				 	     Short.valueOf((short) 16));
			mAttributeToColumnID.put(TD_IIF.sCols[17],
				 	     Short.valueOf((short) 17));
			mAttributeToColumnID.put(TD_IIF.sCols[18],
				 	     Short.valueOf((short) 18));
			mAttributeToColumnID.put(TD_IIF.sCols[19],
				 	     Short.valueOf((short) 19));
			mAttributeToColumnID.put(TD_IIF.sCols[20],
				 	     Short.valueOf((short) 20));
			mAttributeToColumnID.put(TD_IIF.sCols[21],
				 	     Short.valueOf((short) 21));
			mAttributeToColumnID.put(TD_IIF.sCols[23],
				 Short.valueOf((short) 23));
		}

		@Override
		public Object get(TD_TTodoWrapper pTodoWrapper,String pAttributeName){
			// Unknown names give null rather than an error. The files column, index 20, is not
			// read through getDataInColumn; it is built from getFiles into one comma-separated
			// string, so a string rule sees every file URL at once.
			Short tempID = mAttributeToColumnID.get(pAttributeName);
			if (tempID == null)
				return null;


			// colonne des fichiers
			if (tempID.shortValue() == 20)
				return getCommaSeparatedValues(
							       pTodoWrapper.getFiles());

			Object tempcoldata = pTodoWrapper.getDataInColumn(
							  tempID.intValue());

			// les BG_TUserInfo sont représentés à partir de toString2
			if (tempcoldata instanceof BG_TUserInfo)
				return ((BG_TUserInfo) tempcoldata).toString2();


			// Any other column value is returned as stored, including null.
			return tempcoldata;
		}

		/**
		 * Soit un objet ayant un attribut représentant une liste de URLs, cette méthode
		 * converti cette liste en chaine de caractère séparée par une virgule.
		 */
		private static String getCommaSeparatedValues(Vector<BG_TURL> pURLs){
			// A null or empty list gives null.
			if ((pURLs != null) && (pURLs.isEmpty() == false)){
				// A single URL is returned as its toString2 text, or null if that element is null.
				if (pURLs.size() == 1){
					BG_TURL tempURL = pURLs.get(0);
					if (tempURL == null)
						return null;
					return tempURL.toString2();
				}


				StringBuilder tempbuffer  = new StringBuilder();
				boolean		 isfirstiter  = true;
				// Null elements are skipped without leaving an empty slot: [a, null, b] gives
				// "a,b", with each item as its toString2 text, and a list holding only nulls gives
				// "".
				for (BG_TURL tempURL : pURLs){
					if (tempURL == null)
						continue;

					if (isfirstiter == false)
						tempbuffer.append(",");
					else
						isfirstiter = false;

					tempbuffer.append(tempURL.toString2());
				}

				return tempbuffer.toString();
			}

			return null;
		}
	}



	/**
	 * Private, so the class is used only through its static methods.
	 */
	private TD_TFilter(){
		// private constructor ne pas utiliser
	}
}
