/*
 * Copies data from a product part, its part, its product, that product's customer and a usage
 * entry matched by jid into a template name object, and registers two location keys with
 * descriptive trees. fillTemplate writes a key only when smartName.IsDefined reports it, so keys
 * the template does not use are left untouched. With a null part, most defined keys receive null,
 * while customer and amount keys may receive an empty string instead. The two define methods build
 * a small tree of labelled nodes and return the boolean from Define. All members are static and
 * hold no shared state.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;

public class ProductSmartNameHelper {

    /**
     * Only static members exist, so the private constructor keeps other classes from creating
     * instances.
     */
    private ProductSmartNameHelper() {
    }

    /**
     * Each constant is the template key string that IsDefined, SetValue or Define is called with,
     * all under the bstpr: prefix.
     */
    public final static String sProductName = "bstpr:productname";
    public final static String sProductId = "bstpr:productid";
    public final static String sProductDesc = "bstpr:productdesc";
    public final static String sProductCat1 = "bstpr:productcat1";
    public final static String sProductCat2 = "bstpr:productcat2";
    public final static String sProductCat3 = "bstpr:productcat3";
    public final static String sProductCusref = "bstpr:productcusref";
    public final static String sProductCusname = "bstpr:productcusname";
    public final static String sProductCusdesc = "bstpr:productcusdesc";
    public final static String sProductCusid = "bstpr:productcusid";
    public final static String sPartName = "bstpr:productpartname";
    public final static String sPartCat1 = "bstpr:productpartcat1";
    public final static String sPartCat2 = "bstpr:productpartcat2";
    public final static String sPartCat3 = "bstpr:productpartcat3";
    public final static String sPartStatus = "bstpr:productpartstatus";
    public final static String sPartDataZone = "bstpr:productpartdatazone";
    public final static String sProductAmount = "bstpr:productamount";
    public static final String sSPLFolder = "bstpr:spl_folder";
    public static final String sSPLFile = "bstpr:spl_file";

    /**
     * Any exception thrown by IsDefined or SetValue propagates to the caller, leaving keys already
     * written in place.
     */
    public static void fillTemplate(T_TName smartName, ProductPart part, String jid)
            throws T_ENoSuchKeyException, T_EIncompatibleTypeException {
        // Resolved once and reused by the part-level keys below, while product-level keys go
        // through part.getProduct() each time.
        Part p = part == null ? null : part.getPart();

        if (smartName.IsDefined(sPartName))
            smartName.SetValue(sPartName, part == null ? null : p.getName());
        if (smartName.IsDefined(sPartCat1))
            smartName.SetValue(sPartCat1, part == null ? null : p.getCategory1());
        if (smartName.IsDefined(sPartCat2))
            smartName.SetValue(sPartCat2, part == null ? null : p.getCategory2());
        if (smartName.IsDefined(sPartCat3))
            smartName.SetValue(sPartCat3, part == null ? null : p.getCategory3());
        // The data zone prefers the part's own folder; when that is null it falls back to the
        // parent of the part's URL, so a part with no folder but a URL gets the URL's parent.
        if (smartName.IsDefined(sPartDataZone)) {
            BG_TURL folder = null;
            if (part != null) {
                folder = p.getFolder();
                if (folder == null) {
                    folder = p.getURL();
                    if (folder != null) {
                        try {
                            folder = folder.Parent();
                        } catch (Exception e) {
                            // Ignore, we'll leave folder null
                        }
                    }
                }
            }
            // Folder is still null here when part is null, when both folder and URL are null, or
            // when Parent threw.
            smartName.SetValue(sPartDataZone, folder);
        }
        // Unlike the keys above, this block tests p itself, so a part without a status also yields
        // null.
        if (smartName.IsDefined(sPartStatus)) {
            String status = null;
            if (p != null) {
                P_TStatus s = p.getStatus();
                if (s != null) {
                    status = s.getValue();
                }
            }
            smartName.SetValue(sPartStatus, status);
        }

        if (smartName.IsDefined(sProductId))
            smartName.SetValue(sProductId, part == null ? null : part.getProduct().getProdid());

        // Three outcomes: null for no part, the customer id when a customer exists, and an empty
        // string when the product has no customer.
        if (smartName.IsDefined(sProductCusid)) {
            if (part == null) {
                smartName.SetValue(sProductCusid, null);
            } else if (part.getProduct().getCustomer() != null) {
                smartName.SetValue(sProductCusid, part.getProduct().getCustomer().getId());
            } else {
                smartName.SetValue(sProductCusid, "");
            }
        }

        if (smartName.IsDefined(sProductName))
            smartName.SetValue(sProductName, part == null ? null : part.getProduct().getName());
        if (smartName.IsDefined(sProductDesc))
            smartName.SetValue(sProductDesc, part == null ? null : part.getProduct().getDescr());
        if (smartName.IsDefined(sProductCusref))
            smartName.SetValue(sProductCusref, part == null ? null : part.getProduct().getCusref());
        if (smartName.IsDefined(sProductCat1))
            smartName.SetValue(sProductCat1, part == null ? null : part.getProduct().getCategory1());
        if (smartName.IsDefined(sProductCat2))
            smartName.SetValue(sProductCat2, part == null ? null : part.getProduct().getCategory2());
        if (smartName.IsDefined(sProductCat3))
            smartName.SetValue(sProductCat3, part == null ? null : part.getProduct().getCategory3());

        // Same three-way rule as the customer id, applied to the customer name.
        if (smartName.IsDefined(sProductCusname)) {
            if (part == null) {
                smartName.SetValue(sProductCusname, null);
            } else if (part.getProduct().getCustomer() != null) {
                smartName.SetValue(sProductCusname, part.getProduct().getCustomer().getName());
            } else {
                smartName.SetValue(sProductCusname, "");
            }
        }

        // Same three-way rule again, applied to the customer description.
        if (smartName.IsDefined(sProductCusdesc)) {
            if (part == null) {
                smartName.SetValue(sProductCusdesc, null);
            } else if (part.getProduct().getCustomer() != null) {
                smartName.SetValue(sProductCusdesc, part.getProduct().getCustomer().getDescr());
            } else {
                smartName.SetValue(sProductCusdesc, "");
            }
        }

        // The amount is looked up only for a non-empty jid; a null or empty jid sends a defined
        // amount key to the else branch, which writes an empty string.
        if (jid != null && jid.length() > 0 && smartName.IsDefined(sProductAmount)) {
            if (part == null) {
                smartName.SetValue(sProductAmount, null);
            } else {
                Product pr = part.getProduct();
                // A null result here means the product has no usage entry for this jid.
                ProductUsage pu = findProductUsage(pr, jid);

                Integer amount = pu == null ? null : pu.getAmount();

                // Both a missing usage and a usage with a null amount produce an empty string, and
                // an amount of 3 is written as "3".
                smartName.SetValue(sProductAmount, amount == null ? "" : amount.toString());
            }
        } else if (smartName.IsDefined(sProductAmount)) {
            smartName.SetValue(sProductAmount, "");
        }
    }

    /**
     * Scans the product's usage entries in order and returns the first whose jid equals the given
     * one, or null when none match.
     */
    private static ProductUsage findProductUsage(Product p, String jid) {
        ProductUsage ret = null;
        for (ProductUsage pu : p.getProductUsage()) {
            // Calling equals on jid, which the caller has checked is non-null, lets entries with a
            // null jid simply fail to match.
            if (jid.equals(pu.getJid())) {
                ret = pu;
                break;
            }
        }

        return ret;
    }

    /**
     * Builds a description tree with Category, Type, Description, Info and LocalizationFile
     * children, each a node holding one string, then defines the folder key with it.
     */
    public static boolean defineSmartProductLocationFolder(T_TName smartName) {
        BG_TTree description = new BG_TTree();

        BG_TTree node = new BG_TTree();
        node.SetData("product");
        description.Add("Category", node);

        node = new BG_TTree();
        node.SetData("Name");
        description.Add("Type", node);

        node = new BG_TTree();
        // Description and Info hold key strings rather than display text, next to the
        // LocalizationFile node added below.
        String nls = "productsm.templatedescription.smartproductlocationfolder";
        node.SetData(nls);
        description.Add("Description", node);

        node = new BG_TTree();
        nls = "productsm.template.smartproductlocationfolder";
        node.SetData(nls);
        description.Add("Info", node);

        node = new BG_TTree();
        node.SetData("productsm");
        description.Add("LocalizationFile", node);

        // The result is whatever Define reports for registering this key with the tree.
        return smartName.Define(sSPLFolder, description);
    }

    /**
     * Mirrors the folder variant in every node except the two key strings, and registers the tree
     * under the file key instead.
     */
    public static boolean defineSmartProductLocationFile(T_TName smartName) {
        BG_TTree description = new BG_TTree();

        BG_TTree node = new BG_TTree();
        node.SetData("product");
        description.Add("Category", node);

        node = new BG_TTree();
        node.SetData("Name");
        description.Add("Type", node);

        node = new BG_TTree();
        String nls = "productsm.templatedescription.smartproductlocationfile";
        node.SetData(nls);
        description.Add("Description", node);

        node = new BG_TTree();
        nls = "productsm.template.smartproductlocationfile";
        node.SetData(nls);
        description.Add("Info", node);

        node = new BG_TTree();
        node.SetData("productsm");
        description.Add("LocalizationFile", node);

        return smartName.Define(sSPLFile, description);
    }
}
