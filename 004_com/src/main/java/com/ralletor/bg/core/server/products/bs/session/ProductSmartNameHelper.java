package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Parameter;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Collection;

/**
 * Fills in values from the product/product part/part domain into a smart name.
 * The constructor is private so only the static methods are available.
 */
public class ProductSmartNameHelper {
	
	private ProductSmartNameHelper() {
	}
	
	// prefix of all product keys
	public static final String sProductPrefix = "bstpr:";
	
	// name, id and description of this product & custom data on this product
	public static final String sProductName = sProductPrefix+"productname";
	public static final String sProductId = sProductPrefix+"productid";
	public static final String sProductDesc = sProductPrefix+"productdesc";
	public static final String sProductCat1 = sProductPrefix+"productcat1";
	public static final String sProductCat2 = sProductPrefix+"productcat2";
	public static final String sProductCat3 = sProductPrefix+"productcat3";
	public static final String sProductCusref = sProductPrefix+"productcusref";
	
	// customer data for this product
	public static final String sProductCusname = sProductPrefix+"productcusname";
	public static final String sProductCusContact1 = sProductPrefix+"productcuscontact1";
	public static final String sProductCusEmail1 = sProductPrefix+"productcusemail1";
	public static final String sProductCusdesc = sProductPrefix+"productcusdesc";
	public static final String sProductCusid = sProductPrefix+"productcusid";
	
	// part data and the data zone on part level
	public static final String sPartName = sProductPrefix+"productpartname";
	public static final String sPartCat1 = sProductPrefix+"productpartcat1";
	public static final String sPartCat2 = sProductPrefix+"productpartcat2";
	public static final String sPartCat3 = sProductPrefix+"productpartcat3";
	public static final String sPartStatus = sProductPrefix+"productpartstatus";
	public static final String sPartDataZone = sProductPrefix+"productpartdatazone";
	
	/**
	 * The amount of a product that will be produced in this job
	 */
	public static final String sProductAmount = sProductPrefix+"productamount";
	
	/**
	 * OrderMaterial name and order material description
	 */
	public static final String sProductOrderMaterial = sProductPrefix+"productomatname";
	public static final String sProductOrderMaterialDescr = sProductPrefix+"productomatdescr";

	// Special file types custom names for products
	public static final String sSPLFolder = sProductPrefix+"spl_folder";
	public static final String sSPLFile = sProductPrefix+"spl_file";

	// prefix and category of part parameter keys
	public static final String sPPPPrefix = "ppp.";
	/**
	 * Parameter prefixes do not use sProductPrefix; they are prepended to encoded parameter names,
	 * and the category decides which keys a refill removes.
	 */
	public static final String sPPPCategory = "prodpparams";
	
	// prefix and category of product parameter keys
	public static final String sPPrefix = "pp.";
	public static final String sPPCategory = "prodparams";
	
	/**
	 * Fills the defined product keys of the tname with the values of the given product part.
	 * When the product part is null, the defined keys are set to null.
	 */
	public static void fillTemplate(T_TName tname, ProductPart productPart, String jid) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		// part is null whenever productPart is null; the part keys below test productPart, but the
		// status key tests part itself.
		Part part = (productPart == null ? null : productPart.getPart());
		
		// part stuff
		if (tname.IsDefined(sPartName)) tname.SetValue(sPartName, productPart == null ? null : part.getName());
		if (tname.IsDefined(sPartCat1)) tname.SetValue(sPartCat1, productPart == null ? null : part.getCategory1());
		if (tname.IsDefined(sPartCat2)) tname.SetValue(sPartCat2, productPart == null ? null : part.getCategory2());
		if (tname.IsDefined(sPartCat3)) tname.SetValue(sPartCat3, productPart == null ? null : part.getCategory3());
		
		if (tname.IsDefined(sPartDataZone)) {
			BG_TURL zone = null;
			// try the folder, then the parent of the url, otherwise null
			if (productPart != null) {
				zone = part.getFolder();
				if (zone == null) {
					zone = part.getURL();
					if (zone != null) {
						try {
							// If Parent() throws, zone keeps the part's own URL rather than
							// becoming null, so the key still receives a value.
							zone = zone.Parent();
						} catch (Exception e) {
								// don't care
						}
					}
				}

			}
			tname.SetValue(sPartDataZone, zone);
		}
		
		// filling in the status
		if (tname.IsDefined(sPartStatus)) {
			// Status stays null both with no part and with a part that has no status; it never
			// becomes an empty string, unlike the product keys.
			String status = null;
			if (part != null) {
				P_TStatus pstatus = part.getStatus();
				if (pstatus != null)status = pstatus.getValue();
			}
			tname.SetValue(sPartStatus, status);
		}
		
		// product stuff
		// null is set when there is no product part, an empty string when the product lacks the value
		
		// the product id
		if (tname.IsDefined(sProductId)) tname.SetValue(sProductId, productPart == null ? null : productPart.getProduct().getProdid());
		
		// customer stuff
		if (tname.IsDefined(sProductCusid)) {
			if (productPart == null) tname.SetValue(sProductCusid, null);
			else if (productPart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusid, productPart.getProduct().getCustomer().getId());
			} else tname.SetValue(sProductCusid, "");
		}
		
		// the name
		if (tname.IsDefined(sProductName)) tname.SetValue(sProductName, productPart == null ? null : productPart.getProduct().getName());
		
		// description
		if (tname.IsDefined(sProductDesc)) tname.SetValue(sProductDesc, productPart == null ? null : productPart.getProduct().getDescr());
		
		// customer ref
		if (tname.IsDefined(sProductCusref)) tname.SetValue(sProductCusref, productPart == null ? null : productPart.getProduct().getCusref());
		
		if (tname.IsDefined(sProductCat1)) tname.SetValue(sProductCat1, productPart == null ? null : productPart.getProduct().getCategory1());
		if (tname.IsDefined(sProductCat2)) tname.SetValue(sProductCat2, productPart == null ? null : productPart.getProduct().getCategory2());
		if (tname.IsDefined(sProductCat3)) tname.SetValue(sProductCat3, productPart == null ? null : productPart.getProduct().getCategory3());

		// the customer info
		if (tname.IsDefined(sProductCusname)) {
			if (productPart == null) tname.SetValue(sProductCusname, null);
			else if (productPart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusname, productPart.getProduct().getCustomer().getName());
			} else tname.SetValue(sProductCusname, "");
		}
		if (tname.IsDefined(sProductCusContact1)) {
			if (productPart == null) tname.SetValue(sProductCusContact1, null);
			else if (productPart.getProduct().getCustomer() != null) {
				// Contact and email also turn a null value on an existing customer into an empty
				// string, whereas name, id and description pass the customer's value through
				// unchanged.
				String name = productPart.getProduct().getCustomer().getContact1();
				tname.SetValue(sProductCusContact1, (name != null ? name : ""));
			} else tname.SetValue(sProductCusContact1, "");
		}
		if (tname.IsDefined(sProductCusEmail1)) {
			if (productPart == null) tname.SetValue(sProductCusEmail1, null);
			else if (productPart.getProduct().getCustomer() != null) {
				String email = productPart.getProduct().getCustomer().getEmail1();
				tname.SetValue(sProductCusEmail1, (email != null ? email : ""));
			} else tname.SetValue(sProductCusEmail1, "");
		}
		if (tname.IsDefined(sProductCusdesc)) {
			if (productPart == null) tname.SetValue(sProductCusdesc, null);
			else if (productPart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusdesc, productPart.getProduct().getCustomer().getDescr());
			} else tname.SetValue(sProductCusdesc, "");
		}
		
		// the amount in the job
		if (tname.IsDefined(sProductAmount)) {
			// The jid is checked before productPart, so a null or empty jid gives an empty string
			// even when productPart is null; this is the one key where a missing product part does
			// not yield null.
			if (jid == null || jid.length() <= 0) tname.SetValue(sProductAmount, "");
			else {
				if (productPart == null) tname.SetValue(sProductAmount, null);
				else {
					ProductUsage pu = findProductUsage(productPart.getProduct(), jid);
					Integer i = (pu == null ? null : pu.getAmount());
					// A product without a usage for this jid, or a usage without an amount, gives
					// an empty string; an amount of 3 gives "3".
					tname.SetValue(sProductAmount, i == null ? "" : i.toString());
				}
			}
		}
		
		// the order material name
		if (tname.IsDefined(sProductOrderMaterial)) {
			// An order material that is a Laziness instance is treated as absent and yields an
			// empty string, so its name and description getters are never called on it.
			if (productPart == null) tname.SetValue(sProductOrderMaterial, null);
			else if (productPart.getProduct().getOrderMaterial() != null && !(productPart.getProduct().getOrderMaterial() instanceof Laziness)) {
				tname.SetValue(sProductOrderMaterial, productPart.getProduct().getOrderMaterial().getName());
			} else tname.SetValue(sProductOrderMaterial, "");
		}
		
		// the order material description
		if (tname.IsDefined(sProductOrderMaterialDescr)) {
			if (productPart == null) tname.SetValue(sProductOrderMaterialDescr, null);
			else if (productPart.getProduct().getOrderMaterial() != null && !(productPart.getProduct().getOrderMaterial() instanceof Laziness)) {
				tname.SetValue(sProductOrderMaterialDescr, productPart.getProduct().getOrderMaterial().getDescription());
			} else tname.SetValue(sProductOrderMaterialDescr, "");
		}
	}

	/**
	 * Removes all keys of the given category from the tname and defines
	 * the given parameters again under that category.
	 */
	private static void reFillParameters(T_TName tname, Collection<? extends Parameter> parameters, String prefix, String category) {
		// The keys are read once before any is undefined, so the removal loop walks a fixed array
		// while the tname changes.
		String[] all = tname.GetAllKeys();

		// remove every key of this category
		try {
			for (String key : all) {
				// Only keys of this category are removed; keys of the other parameter category and
				// all product keys stay defined.
				if (category.equals(tname.GetCategory(key))) tname.UnDefine(key);
			}

			// then define everything again
			if (parameters != null) {
				for (Parameter param : parameters) {
					// The key uses the encoded name, while the user info keeps the raw one: a
					// parameter "Width" with prefix "pp." gets user info "pp.Width".
					String key = prefix+T_TName.Encode(param.getName());
					// define the key with its type, category and value
					tname.Define(key, T_TName.sName, T_TName.sTable);
					tname.SetCategory(key, category);
					tname.SetValue(key, param.getValue());
					// keep the original (unencoded) name as user info
					tname.SetUserInfo(key, prefix+param.getName());
				}
			}
		} catch (T_ENoSuchKeyException ex) {
			// A missing key surfaces as a RuntimeException; an incompatible type is swallowed and
			// ends the refill, leaving the remaining parameters undefined while the removed keys
			// stay removed.
			throw new RuntimeException(ex);
		} catch (T_EIncompatibleTypeException ex) {
			// ignored
		}

	}

	/**
	 * Refills part parameters to tname again
	 * @param tname
	 * @param ppps
	 */
	public static void reFillPartParameters(T_TName tname, Collection<PartParameter> ppps) {
		// Part and product parameters use separate prefixes and categories, so refilling one never
		// removes the other's keys.
		reFillParameters(tname, ppps, sPPPPrefix, sPPPCategory);
	}

	/**
	 * Refills product parameters to tname again
	 * @param tname
	 * @param pps
	 */
	public static void reFillProductParameters(T_TName tname, Collection<ProductParameter> pps) {
		reFillParameters(tname, pps, sPPrefix, sPPCategory);
	}
	
	/**
	 * Returns the first usage whose jid matches, or null when none does; jid must not be null,
	 * which fillTemplate ensures by checking it first.
	 */
	private static ProductUsage findProductUsage(Product product, String jid) {
		for (ProductUsage pu : product.getProductUsage()) {
			if (jid.equals(pu.getJid())) return pu;
		}
		return null;
	}

	/**
	 * Defines the smart product location folder key in the tname.
	 */
	public static boolean defineSmartProductLocationFolder(T_TName tname) {
		// The description is a tree of Category, Type, Description, Info and LocalizationFile
		// entries; the file variant differs only in its two text keys and the key it defines.
		BG_TTree descr = new BG_TTree();
		
		// category
		BG_TTree cat = new BG_TTree();
		cat.SetData("product");
		descr.Add("Category", cat);

		// type
		BG_TTree type = new BG_TTree();
		type.SetData("Name");
		descr.Add("Type", type);
		
		// description key inside this thing
		BG_TTree desc = new BG_TTree();
		desc.SetData("productsm.templatedescription.smartproductlocationfolder");
		descr.Add("Description", desc);
		
		// info
		BG_TTree info = new BG_TTree();
		info.SetData("productsm.template.smartproductlocationfolder");
		descr.Add("Info", info);
		
		// localization file
		BG_TTree localization = new BG_TTree();
		localization.SetData("productsm");
		descr.Add("LocalizationFile", localization);
		
		// The boolean from Define is returned unchanged for the caller to inspect.
		return tname.Define(sSPLFolder, descr);
	}
	
	/**
	 * Defines the smart product location file key in the tname.
	 */
	public static boolean defineSmartProductLocationFile(T_TName tname) {
		BG_TTree descr = new BG_TTree();
		
		// category
		BG_TTree cat = new BG_TTree();
		cat.SetData("product");
		descr.Add("Category", cat);

		// type
		BG_TTree type = new BG_TTree();
		type.SetData("Name");
		descr.Add("Type", type);
		
		// description key inside this thing
		BG_TTree desc = new BG_TTree();
		desc.SetData("productsm.templatedescription.smartproductlocationfile");
		descr.Add("Description", desc);
		
		// info
		BG_TTree info = new BG_TTree();
		info.SetData("productsm.template.smartproductlocationfile");
		descr.Add("Info", info);
		
		// localization file
		BG_TTree localization = new BG_TTree();
		localization.SetData("productsm");
		descr.Add("LocalizationFile", localization);
		
		return tname.Define(sSPLFile, descr);
	}
}
