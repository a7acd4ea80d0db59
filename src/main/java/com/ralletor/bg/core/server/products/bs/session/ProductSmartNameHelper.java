/*
 * Fills the product and part keys of a T_TName template from a ProductPart and a job id, rebuilds
 * its parameter keys, and defines the smart product location keys. fillTemplate sets the part keys
 * itself, then hands the same template to the product, customer, amount and order-material helpers
 * in turn. Each key is written only if the template already defines it. A null prodpart writes
 * null values, while a missing customer or order material writes empty strings.
 */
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

public class ProductSmartNameHelper {

	/* Product attribute names (no properties) */
	public static final String sProductName = "bstpr:productname";
	public static final String sProductId = "bstpr:productid";
	public static final String sProductDesc = "bstpr:productdesc";
	public static final String sProductCat1 = "bstpr:productcat1";
	public static final String sProductCat2 = "bstpr:productcat2";
	public static final String sProductCat3 = "bstpr:productcat3";
	public static final String sProductCusref = "bstpr:productcusref";

	/* Product attribute customer names */
	public static final String sProductCusname = "bstpr:productcusname";
	public static final String sProductCusContact1 = "bstpr:productcuscontact1";
	public static final String sProductCusEmail1 = "bstpr:productcusemail1";
	public static final String sProductCusdesc = "bstpr:productcusdesc";
	public static final String sProductCusid = "bstpr:productcusid";

	/* ProductPart attribute names (no properties) */
	public static final String sPartName = "bstpr:productpartname";
	public static final String sPartCat1 = "bstpr:productpartcat1";
	public static final String sPartCat2 = "bstpr:productpartcat2";
	public static final String sPartCat3 = "bstpr:productpartcat3";
	public static final String sPartStatus = "bstpr:productpartstatus";
	public static final String sPartDataZone = "bstpr:productpartdatazone";

	/* Product attribute */
	public static final String sProductAmount = "bstpr:productamount";

	/* Product Order Material attribute */
	public static final String sProductOrderMaterial = "bstpr:productomatname";
	public static final String sProductOrderMaterialDescr = "bstpr:productomatdescr";

	/* Product Location Category */
	public static final String sProductLocationCategory = "bstpr:productlocationcat";

	/* Smart Product Location attribute folder and File */
	public static final String sSPLFolder = "bstpr:spl_folder";
	public static final String sSPLFile = "bstpr:spl_file";

	/**
	 * Shared start of every attribute name above; the ppp./prodpparams pair is used for part
	 * parameters and the pp./prodparams pair for product parameters by the reFill methods below.
	 */
	public static final String sProductPrefix = "bstpr:";
	public static final String sPPPPrefix = "ppp.";
	public static final String sPPPCategory = "prodpparams";
	public static final String sPPrefix = "pp.";
	public static final String sPPCategory = "prodparams";

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private ProductSmartNameHelper() {
	}

	/**
	 * When prodpart is non-null, its part and its product are dereferenced without null checks, so
	 * both must be set; jid is passed on only for the amount key.
	 */
	public static void fillTemplate(T_TName tname, ProductPart prodpart, String jid) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		Part p = (prodpart == null)? null:prodpart.getPart();
		if (tname.IsDefined(sPartName)) tname.SetValue(sPartName, (prodpart==null)?null:p.getName());
		if (tname.IsDefined(sPartCat1)) tname.SetValue(sPartCat1, (prodpart==null)?null:p.getCategory1());
		if (tname.IsDefined(sPartCat2)) tname.SetValue(sPartCat2, (prodpart==null)?null:p.getCategory2());
		if (tname.IsDefined(sPartCat3)) tname.SetValue(sPartCat3, (prodpart==null)?null:p.getCategory3());
		// The data zone is the part's folder or, if there is none, the parent of the part's URL.
		if (tname.IsDefined(sPartDataZone)) {
			BG_TURL url = null;
			if (prodpart != null) {
				url = p.getFolder();
				if (url == null) {
					url = p.getURL();
					if (url != null) {
						try {
							// If Parent throws, the assignment does not happen, so url keeps the
							// part's own URL rather than becoming null.
							url = url.Parent();
						} catch (Exception e) {
							// can throw exception, just continue;
						}
					}
				}
			}
			tname.SetValue(sPartDataZone, url);
		}
		if (tname.IsDefined(sPartStatus)) {
			String value = null;
			// The status check tests p, not prodpart; a missing status writes null rather than an
			// empty string.
			if (p != null) {
				P_TStatus status = p.getStatus();
				if (status != null) {
					value = status.getValue();
				}
			}
			tname.SetValue(sPartStatus, value);
		}

		if (tname.IsDefined(sProductId)) tname.SetValue(sProductId, (prodpart==null)?null:prodpart.getProduct().getProdid());
		// A null prodpart writes null, and a product without a customer writes "", so templates
		// can tell the two cases apart.
		if (tname.IsDefined(sProductCusid)) {
			if (prodpart == null) {
				tname.SetValue(sProductCusid, null);
			} else if (prodpart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusid, prodpart.getProduct().getCustomer().getId());
			} else {
				tname.SetValue(sProductCusid, "");
			}
		}

		// Each helper checks its own keys, so their order only matters if they share a key, which
		// none of them does.
		fillProductProperties(tname, prodpart);

		fillProductCustomerProperties(tname, prodpart);

		fillProductAmount(tname, prodpart, jid);

		fillProductOrderMaterialProperties(tname, prodpart);
	}

	/**
	 * An order material that is a Laziness instance is treated as absent and yields "" for both
	 * name and description, the same as no order material at all.
	 */
	private static void fillProductOrderMaterialProperties(T_TName tname, ProductPart prodpart) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		if (tname.IsDefined(sProductOrderMaterial)) {
			if (prodpart == null) {
				tname.SetValue(sProductOrderMaterial, null);
			} else if (prodpart.getProduct().getOrderMaterial() != null && !(prodpart.getProduct().getOrderMaterial() instanceof Laziness)){
				tname.SetValue(sProductOrderMaterial,  prodpart.getProduct().getOrderMaterial().getName());
			} else {
				tname.SetValue(sProductOrderMaterial, "");
			}
		}
		if (tname.IsDefined(sProductOrderMaterialDescr)) {
			if (prodpart == null) {
				tname.SetValue(sProductOrderMaterialDescr, null);
			} else if (prodpart.getProduct().getOrderMaterial() != null && !(prodpart.getProduct().getOrderMaterial() instanceof Laziness)) {
				tname.SetValue(sProductOrderMaterialDescr,  prodpart.getProduct().getOrderMaterial().getDescription());
			} else {
				tname.SetValue(sProductOrderMaterialDescr, "");
			}
		}
	}

	/**
	 * The job check comes before the prodpart check, so with a null or empty jid the key is ""
	 * even when prodpart is null.
	 */
	private static void fillProductAmount(T_TName tname, ProductPart prodpart, String jid) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		if (!tname.IsDefined(sProductAmount)) return;
		if ((jid == null) || (jid.length() <= 0)) {
			tname.SetValue(sProductAmount, "");
			return;
		}
		if (prodpart == null) {
			tname.SetValue(sProductAmount, null);
		} else {
			// For example, a usage for this jid with amount 250 writes "250"; no matching usage or
			// a null amount writes "".
			ProductUsage pu = findProductUsage(prodpart.getProduct(), jid);
			Integer amount = (pu == null)? null : pu.getAmount();
			tname.SetValue(sProductAmount, (amount == null)? "" : amount.toString());
		}
	}

	/**
	 * Contact and email fall back to "" when they are null, but name and description are passed
	 * through unchanged, even when null.
	 */
	private static void fillProductCustomerProperties(T_TName tname, ProductPart prodpart) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		// customer name
		if (tname.IsDefined(sProductCusname)) {
			if (prodpart == null) {
				tname.SetValue(sProductCusname, null);
			} else if (prodpart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusname, prodpart.getProduct().getCustomer().getName());
			} else {
				tname.SetValue(sProductCusname, "");
			}
		}
		// customer contact1
		if (tname.IsDefined(sProductCusContact1)) {
			if (prodpart == null) {
				tname.SetValue(sProductCusContact1, null);
			} else if (prodpart.getProduct().getCustomer() != null) {
				String nullableContact = prodpart.getProduct().getCustomer().getContact1();
				tname.SetValue(sProductCusContact1, (nullableContact != null) ? nullableContact : "");
			} else {
				tname.SetValue(sProductCusContact1, "");
			}
		}
		// customer email1
		if (tname.IsDefined(sProductCusEmail1)) {
			if (prodpart == null) {
				tname.SetValue(sProductCusEmail1, null);
			} else if (prodpart.getProduct().getCustomer() != null) {
				String nullableEmail = prodpart.getProduct().getCustomer().getEmail1();
				tname.SetValue(sProductCusEmail1, (nullableEmail != null) ? nullableEmail : "");
			} else {
				tname.SetValue(sProductCusEmail1, "");
			}
		}
		// customer desc
		if (tname.IsDefined(sProductCusdesc)) {
			if (prodpart == null) {
				tname.SetValue(sProductCusdesc, null);
			} else if (prodpart.getProduct().getCustomer() != null) {
				tname.SetValue(sProductCusdesc, prodpart.getProduct().getCustomer().getDescr());
			} else {
				tname.SetValue(sProductCusdesc, "");
			}
		}
	}

	/**
	 * Every product key here gets null when prodpart is null; otherwise the raw product values are
	 * written without an empty-string fallback.
	 */
	private static void fillProductProperties(T_TName tname, ProductPart prodpart) throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
		if (tname.IsDefined(sProductName)) tname.SetValue(sProductName, (prodpart==null)?null:prodpart.getProduct().getName());
		if (tname.IsDefined(sProductDesc)) tname.SetValue(sProductDesc, (prodpart==null)?null:prodpart.getProduct().getDescr());
		if (tname.IsDefined(sProductCusref)) tname.SetValue(sProductCusref, (prodpart==null)?null:prodpart.getProduct().getCusref());
		if (tname.IsDefined(sProductCat1)) tname.SetValue(sProductCat1, (prodpart==null)?null:prodpart.getProduct().getCategory1());
		if (tname.IsDefined(sProductCat2)) tname.SetValue(sProductCat2, (prodpart==null)?null:prodpart.getProduct().getCategory2());
		if (tname.IsDefined(sProductCat3)) tname.SetValue(sProductCat3, (prodpart==null)?null:prodpart.getProduct().getCategory3());
		// Smart Product Location Category
		if (tname.IsDefined(sProductLocationCategory)) tname.SetValue(sProductLocationCategory, (prodpart == null)? null : prodpart.getProduct().getLocationCategory());
	}

	/**
	 * Drops every key in the given category, then defines one Name key per parameter, so
	 * parameters removed since the last fill disappear. The category must be non-null because
	 * equals is called on it.
	 */
	private static void reFillParameters(T_TName tname, Collection<? extends Parameter> parms, String prefix, String category) {
		// The key array is read once before any UnDefine, so removing keys does not disturb the
		// loop.
		String[] keys = tname.GetAllKeys();
		try {
			for (String key : keys) {
				if (category.equals(tname.GetCategory(key))) {
					tname.UnDefine(key);
				}
			}
			if (parms != null) {
				for (Parameter parm : parms) {
					// The key uses the encoded name, while the user info keeps the raw name; for
					// example, prefix pp. and parameter width give key pp. plus Encode("width")
					// and user info "pp.width".
					String encodedname = T_TName.Encode(parm.getName());
					tname.Define(prefix + encodedname, T_TName.sName, T_TName.sTable);
					tname.SetCategory(prefix + encodedname, category);
					tname.SetValue(prefix + encodedname, parm.getValue());
					tname.SetUserInfo(prefix + encodedname, prefix + parm.getName());
				}
			}
		} catch (T_ENoSuchKeyException e) {
			// A missing key surfaces as an unchecked exception, since callers of the public refill
			// methods declare no checked exceptions.
			throw new RuntimeException(e);
		} catch (T_EIncompatibleTypeException e) {
			// ignored
		}
	}

	/**
	 * Rebuilds the part-parameter keys under the ppp. prefix and prodpparams category.
	 */
	public static void reFillPartParameters(T_TName tname, Collection<PartParameter> partParms) {
		reFillParameters(tname, partParms, ProductSmartNameHelper.sPPPPrefix, ProductSmartNameHelper.sPPPCategory);
	}

	/**
	 * Rebuilds the product-parameter keys under the pp. prefix and prodparams category.
	 */
	public static void reFillProductParameters(T_TName tname, Collection<ProductParameter> prodParms) {
		reFillParameters(tname, prodParms, ProductSmartNameHelper.sPPrefix, ProductSmartNameHelper.sPPCategory);
	}

	/**
	 * Returns the first usage whose job id equals jid, or null if there is none; jid is non-null
	 * here because fillProductAmount returns early otherwise.
	 */
	private static ProductUsage findProductUsage(Product product, String jid) {
		for (ProductUsage usage : product.getProductUsage()) {
			if (jid.equals(usage.getJid())) {
				return usage;
			}
		}
		return null;
	}

	/**
	 * Builds a description tree with category product, type Name, localized description and info
	 * resource keys and localization file productsm, then defines the folder key with it and
	 * returns the result of Define.
	 */
	public static boolean defineSmartProductLocationFolder(T_TName tname) {
		BG_TTree tree = new BG_TTree();
		BG_TTree header = new BG_TTree();
		header.SetData("product");
		tree.Add("Category", header);
		header = new BG_TTree();
		header.SetData("Name");
		tree.Add("Type", header);
		header = new BG_TTree();
		header.SetData("productsm.templatedescription.smartproductlocationfolder");
		tree.Add("Description", header);
		header = new BG_TTree();
		header.SetData("productsm.template.smartproductlocationfolder");
		tree.Add("Info", header);
		header = new BG_TTree();
		header.SetData("productsm");
		tree.Add("LocalizationFile", header);

		return tname.Define(sSPLFolder, tree);
	}

	/**
	 * Identical to the folder variant except for the defined key and the two resource strings.
	 */
	public static boolean defineSmartProductLocationFile(T_TName tname) {
		BG_TTree tree = new BG_TTree();
		BG_TTree header = new BG_TTree();
		header.SetData("product");
		tree.Add("Category", header);
		header = new BG_TTree();
		header.SetData("Name");
		tree.Add("Type", header);
		header = new BG_TTree();
		header.SetData("productsm.templatedescription.smartproductlocationfile");
		tree.Add("Description", header);
		header = new BG_TTree();
		header.SetData("productsm.template.smartproductlocationfile");
		tree.Add("Info", header);
		header = new BG_TTree();
		header.SetData("productsm");
		tree.Add("LocalizationFile", header);

		return tname.Define(sSPLFile, tree);
	}

}
