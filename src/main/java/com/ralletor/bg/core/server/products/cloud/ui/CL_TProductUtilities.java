/*
 * Static helpers that turn cloud parts and products into display text, colours and paths for the
 * product UI. Raw status values are resolved through the shared status definitions, and their
 * display names and colours are used when present.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudUtilities;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CL_TProductUtilities {
    public static String formatProductStatus(CM_TCloudProduct product) {
        // A null product yields null, a product with no parts yields an empty string, and
        // otherwise the distinct part status texts are joined with ", " in first-seen order;
        // statuses A, B, A give "A, B".
        if (product == null) {
            return null;
        } else {
            List<String> statusTexts = new ArrayList<>();
            List<ProductPart> parts = product.getParts();

            for(int i = 0; i < parts.size(); ++i) {
                String partsCountText = formatPartStatus((CM_TCloudPart)parts.get(i).getPart(), null);
                if (partsCountText != null && !statusTexts.contains(partsCountText)) {
                    statusTexts.add(partsCountText);
                }
            }

            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = statusTexts.iterator();

            while(iterator.hasNext()) {
                String text = iterator.next();
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(text);
            }

            return sb.toString();
        }
    }

    public static String formatPartStatus(CM_TCloudPart part, String defaultValue) {
        // The part must be non-null. The raw status value is shown as is unless its definition
        // provides a display name, and a null or empty result falls back to defaultValue.
        P_TStatus status = part.getStatus();
        if (status == null) {
            return defaultValue;
        } else {
            String text = status.getValue();
            Object s = StatusDefinitions.getInstance().getMSStatus(text);
            if (s instanceof MS_TNameWrapper) {
                MS_TNameWrapper wrapper = (MS_TNameWrapper)s;
                text = wrapper.getDisplayName();
            }

            return text != null && !text.isEmpty() ? text : defaultValue;
        }
    }

    public static String formatProductPartFile(CM_TCloudPart part) {
        try {
            // Any exception while decoding the path gives "--" instead of propagating.
            return CM_TProxy.decodePath(part.getCloudFile());
        } catch (Exception e) {
            return "--";
        }
    }

    public static Color getPartStatusColor(CM_TCloudPart part) {
        Color color = null;
        P_TStatus status = part.getStatus();
        String text;
        Object s;
        if (status != null) {
            text = status.getValue();
            s = StatusDefinitions.getInstance().getMSStatus(text);
            if (s instanceof MS_TNameWrapper) {
                color = ((MS_TNameWrapper)s).getColor();
            }
        }

        // Light grey is used when the part has no status or its definition provides no colour.
        if (color == null) {
            color = new Color(232, 232, 232);
        }

        return color;
    }

    public static List<Color> getPartStatusColors(CM_TCloudProduct product) {
        List<String> ks = new ArrayList();
        List<Color> colors = new ArrayList();
        List<ProductPart> parts = product.getParts();

        for(int i = 0; i < parts.size(); ++i) {
            CM_TCloudPart part = (CM_TCloudPart)parts.get(i).getPart();
            String status = formatPartStatus(part, null);
            // Keys are the formatted texts, including null, so all parts without a status share
            // one grey entry, and statuses with the same display name take the first part's
            // colour.
            if (!ks.contains(status)) {
                Color color = getPartStatusColor(part);
                ks.add(status);
                colors.add(color);
            }

            // one color per distinct status, at most three
            if (ks.size() == 3) {
                break;
            }
        }

        return colors;
    }

    public static String getCloudPath(ProductPart productPart) {
        CM_TCloudProduct product = (CM_TCloudProduct)productPart.getProduct();
        CM_TCloudPart part = (CM_TCloudPart)productPart.getPart();
        // The product's cloud path and the part's path are joined with a single "/".
        return product.getCloudPath() + "/" + part.getPath();
    }

    public static boolean isViewable(ProductPart productPart) {
        String cloudFile = ((CM_TCloudPart)productPart.getPart()).getFile();
        // 46 is the character '.', so the extension is the text after the last dot: "a.tar.gz"
        // gives "gz".
        int index = cloudFile.lastIndexOf(46);
        // Requires the dot to be after the first character, so names with no dot, or whose only
        // dot is at the start such as ".cfg", are not viewable.
        if (index > 0) {
            String ext = cloudFile.substring(index + 1);
            return FS_TCloudUtilities.isViewable(ext);
        } else {
            return false;
        }
    }

    private CL_TProductUtilities() {
    }
}
