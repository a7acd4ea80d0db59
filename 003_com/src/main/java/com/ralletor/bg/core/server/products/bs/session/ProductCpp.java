package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.List;
import java.util.Map;

/**
 * Product and product part management interface.
 */
public interface ProductCpp
{

    /**
     * Loads a product part.
     *
     * @param jobID id of the job
     * @return product part info dictionary
     */
    Map<String, Object> LoadProductPart( String jobID );


    /**
     * Returns the product parts linked to a job.
     *
     * @param jobID id of the job
     * @return list of product part info dictionaries
     */
    List<Map<String, Object>> GetLinkedProductPartsOfJob( String jobID );


    /**
     * Retrieves an information dictionary for the product part referenced with the given URL.
     *
     * @param rns_path RNS path of a part
     * @return product part info dictionary
     */
    Map<String, Object> GetProductPartFromURL( BG_TURL rns_path );


    /**
     * Retrieves an information dictionary for the product part referenced with the given URL.
     *
     * @param rns_path RNS path of a part
     * @param lock true if the part should be locked
     * @return product part info dictionary
     */
    Map<String, Object> GetProductPartFromURL( BG_TURL rns_path, boolean lock );


    /**
     * Retrieves an information dictionary for the part referenced with the given URL.
     *
     * @param rns_path RNS path of a part
     * @param lock true if the part should be locked
     * @return part info dictionary
     */
    Map<String, Object> GetPartFromURL( BG_TURL rns_path, boolean lock );

    /**
     * Same part lookup as the overload above, but without the lock argument.
     */
    Map<String, Object> GetPartFromURL( BG_TURL rns_path );


    /**
     * Retrieves an information dictionary for the part with the given name.
     *
     * @param partName name of the part to be retrieved
     * @return part info dictionary
     */
    Map<String, Object> GetPartFromName( String partName );


    /**
     * Retrieves a product by its name.
     *
     * @param product_name name of the product
     * @return product info dictionary
     */
    @Deprecated
    Map<String, Object> GetProductFromName( String product_name );

    /**
     * Retrieves a product by its name.
     *
     * @param product_name name of the product
     * @param anyclass product class filter
     * @return product info dictionary
     */
    Map<String, Object> GetProductFromName( String product_name, String anyclass );

    /**
     * Retrieves a product by its prodid.
     *
     * @param prod_id the prodid
     * @return product info dictionary
     */
    @Deprecated
    Map<String, Object> GetProductFromProdId( String prod_id );

    /**
     * Retrieves a product by its prodid.
     *
     * @param prod_id the prodid
     * @param anyclass product class filter
     * @return product info dictionary
     */
    Map<String, Object> GetProductFromProdId( String prod_id, String anyclass );

    /**
     * Get the parameters of a specific part.
     *
     * @param part_id id of a part
     * @return the part parameters
     */
    Map<String, String> LoadPartParameters( String part_id );


    /**
     * Get the parameters of a specific product.
     *
     * @param product_id id of a product
     * @return the product parameters
     */
    Map<String, String> LoadProductParameters( String product_id );


    /**
     * Modifies the status information of a product part.
     *
     * @param part_id id of a part
     * @param state the new state
     * @param jobname the job for which this operation should be performed
     * @param comment description of who the part is linked to
     * @throws ProductException.PartNotFound if the part does not exist
     */
    void ModifyPartStatus( String part_id, String state, String jobname, String comment )
        throws ProductException.PartNotFound;


    /**
     * Get the inks of a part.
     *
     * @param part_id id of a part
     * @return list of ink info dictionaries
     * @throws ProductException.PartNotFound if the part does not exist
     */
    List<Map<String, Object>> LoadPartInks( String part_id )
        throws ProductException.PartNotFound;
}
