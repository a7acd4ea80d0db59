/*
 * Runs a workflow task that registers each input file as a part of a product. For every file it
 * finds the product by resolved name, then by product ID, within the job the file lies in; it then
 * updates or creates that product from the task options. Next it finds or creates the part for the
 * file and ties it to the product through a ProductPart relation, and it can also link a global
 * product to the current job. executeOne sets up the shared iEntityManager and iProductManager
 * fields, so every helper here only works while that call is running. Option rules choose between
 * error, warning-then-update, update and leaving data as found. Most failures are turned into a
 * localized error and a FatalUnitException.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.EntityBag;
import com.ralletor.bg.core.server.products.bs.entity.HibernatePacker;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.LazyCustomer;
import com.ralletor.bg.core.server.products.bs.entity.LazyOrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskRuntimeException;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.ordermaterial.clt.OMAT_IManager;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

/**
 * A2P task
 *
 * <pre>
 * Simple usage:
 * &lt;taskconfiguration&gt;
 * &lt;command&gt;A2P_TTask&lt;/command&gt;
 * &lt;options&gt;
 *   &lt;option name="ProductName"&gt;&lt;![CDATA[<<bstpr:productname/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="PartName"&gt;&lt;![CDATA[<<filename/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="DataZone"&gt;&lt;![CDATA[<<jobfile/>>]]&gt;&lt;/option&gt;
 * &lt;/options&gt;
 * &lt;/taskconfiguration&gt;
 * </pre>
 *
 * <pre>
 * With optional fields and rules:
 * &lt;taskconfiguration&gt;
 * &lt;command&gt;A2P_TTask&lt;/command&gt;
 * &lt;options&gt;
 *   &lt;option name="ProductName"&gt;&lt;![CDATA[<<bstpr:productname/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="ProductRule"&gt;&lt;![CDATA[Generate warning]]&gt;&lt;/option&gt;
 *   &lt;option name="PartName"&gt;&lt;![CDATA[<<filename/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="PartRule"&gt;&lt;![CDATA[Update]]&gt;&lt;/option&gt;
 *   &lt;option name="DataZone"&gt;&lt;![CDATA[<<jobfile/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="FileRule"&gt;&lt;![CDATA[Generate warning]]&gt;&lt;/option&gt;
 *   &lt;!-- Product Properties bstpr:product* --&gt;
 *   &lt;option name="CusProdRef"&gt;&lt;![CDATA[<<bstpr:productcusref/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="CusID"&gt;&lt;![CDATA[<<bstpr:productcusid/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="CusName"&gt;&lt;![CDATA[<<bstpr:productcusname/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="ProductCat1"&gt;&lt;![CDATA[<<bstpr:productcat1/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="ProductCat2"&gt;&lt;![CDATA[<<bstpr:productcat2/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="ProductCat3"&gt;&lt;![CDATA[<<bstpr:productcat3/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="ProductDesc"&gt;&lt;![CDATA[<<bstpr:productdesc/>>]]&gt;&lt;/option&gt;
 *   &lt;!-- Part Category 1, 2 and 3 --&gt;
 *   &lt;option name="PartCat1"&gt;&lt;![CDATA[<<bstpr:productpartcat1/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="PartCat2"&gt;&lt;![CDATA[<<bstpr:productpartcat2/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="PartCat3"&gt;&lt;![CDATA[<<bstpr:productpartcat3/>>]]&gt;&lt;/option&gt;
 *   &lt;!-- Link a global product to the current job --&gt;
 *   &lt;option name="LinkGlobal"&gt;&lt;![CDATA[True]]&gt;&lt;/option&gt;
 *   &lt;!-- Find customer based on name or id, fallback to create based on the name or id --&gt;
 *   &lt;option name="CreateCustomer"&gt;&lt;![CDATA[True]]&gt;&lt;/option&gt;
 *   &lt;!-- Find order material based on name, fallback to create based on the name --&gt;
 *   &lt;option name="OrderMaterial"&gt;&lt;![CDATA[<<bstpr:productomatname/>>]]&gt;&lt;/option&gt;
 *   &lt;option name="CreateOrderMaterial"&gt;&lt;![CDATA[False]]&gt;&lt;/option&gt;
 *   &lt;!-- Add a non standard Part parameters --&gt;
 *   &lt;list name="PartParameters"&gt;
 *     &lt;listitem&gt;
 *       &lt;option name="Name"&gt;&lt;![CDATA[PeoplePart]]&gt;&lt;/option&gt;
 *       &lt;option name="Value"&gt;&lt;![CDATA[<<bstpr:personname/>>]]&gt;&lt;/option&gt;
 *     &lt;/listitem&gt;
 *   &lt;/list&gt;
 *   &lt;!-- Add a non standard Product parameters --&gt;
 *   &lt;list name="ProductParameters"&gt;
 *     &lt;listitem&gt;
 *       &lt;option name="Name"&gt;&lt;![CDATA[PeopleProduct]]&gt;&lt;/option&gt;
 *       &lt;option name="Value"&gt;&lt;![CDATA[<<bstpr:personname/>>]]&gt;&lt;/option&gt;
 *     &lt;/listitem&gt;
 *   &lt;/list&gt;
 * &lt;/options&gt;
 * &lt;/taskconfiguration&gt;
 * </pre>
 */
public class A2P_TTask extends TaskBase
{
   /**
    * Thrown by the GenerateError part rule so that the catch blocks of addToProducts report it. It
    * carries the property name and value that identified the existing part, and these fill the
    * error message.
    */
   private static class PartExistsException extends Exception
   {
      private static final long serialVersionUID = 1L;
      private String iPropertyName;
      private String iPropertyValue;

      PartExistsException( String aPropertyName, String aPropertyValue )
      {
         iPropertyName = aPropertyName;
         iPropertyValue = aPropertyValue;
      }

      String getPropertyName()
      {
         return iPropertyName;
      }

      String getPropertyValue()
      {
         return iPropertyValue;
      }
   }

   /**
    * Raised when no customer matches the resolved ID or name and the CreateCustomer option is
    * absent or false. addToProducts turns it into a fatal unit error.
    */
   private static class CustomerDoesNotExistException extends Exception
   {
      private static final long serialVersionUID = 1L;
      private String iCustomerName;

      CustomerDoesNotExistException( String aCustomerName )
      {
         iCustomerName = aCustomerName;
      }

      /**
       * Get the name of the non-existing customer.
       * 
       * @return The name of the non-existing customer.
       */
      public String getCustomerName()
      {
         return iCustomerName;
      }
   }

   /**
    * Raised only when no order material matches and the CreateOrderMaterial option is explicitly
    * false. A missing option means the material is created instead.
    */
   private static class OrderMaterialDoesNotExistException extends Exception
   {
      private static final long serialVersionUID = 1L;
      private String iName;

      OrderMaterialDoesNotExistException( String aName )
      {
         iName = aName;
      }

      /**
       * Get the name of the non-existing order material.
       * 
       * @return The name of the non-existing order material.
       */
      public String getName()
      {
         return iName;
      }
   }

   /**
    * Wraps failures in creating a customer or order material, or in attaching a new product to its
    * job. Its handler in addToProducts logs it and reports the message, but does not stop the
    * unit.
    */
   private static class BGMException extends Exception
   {
      private static final long serialVersionUID = 1L;

      BGMException( String aMessage, Throwable aCause )
      {
         super( aMessage, aCause );
      }
   }

   /**
    * Created fresh in each executeOne and handed to both product beans as well, so the queries
    * here and the bean operations share one persistence context. It is null until the first
    * execution.
    */
   private EntityManager iEntityManager = null;
   /**
    * Points at the pooled ProductManagerBean borrowed in executeOne. Every product, part and
    * relation lookup or change in this task goes through it.
    */
   private ProductManager iProductManager = null;

   /**
    * Constructor
    * 
    * @param aTicket Ticket.
    */
   public A2P_TTask( AT_TTicket aTicket )
   {
      super( aTicket );
   }

   /**
    * Get the current (cached) EntityManager.
    * 
    * @return The current EntityManager.
    */
   public EntityManager getEntityManager()
   {
      // Returns null until executeOne has run, because that is the only place the field is
      // assigned.
      return iEntityManager;
   }

   /**
    * Builds an HQL query in which aPropertyName is joined into the text, and aValue is bound as a
    * named parameter. Within this class the property name is always "id" or "name". When nothing
    * matches, getSingleResult throws NoResultException; this is logged at level 3 and null is
    * returned. Other query exceptions, such as several matching rows, are not caught here.
    */
   private Customer loadCustomerByProperty( String aValue, String aPropertyName )
   {
      Customer csr = null;
      try
      {
         csr = (Customer) iEntityManager.createQuery( "from Customer p where p." + aPropertyName + " = :value" ).setParameter( "value", aValue ).getSingleResult();
      }
      catch ( NoResultException e )
      {
         logln( 3, "Customer with " + aPropertyName + "=" + aValue + " is not found" );
      }
      return csr;
   }

   /**
    * Same lookup as for customers, but against OrderMaterial. Within this class it is only called
    * with the "name" property.
    */
   private OrderMaterial loadOrderMaterialByProperty( String aValue, String aPropertyName )
   {
      OrderMaterial orderMaterial = null;
      try
      {
         orderMaterial = (OrderMaterial) iEntityManager.createQuery( "from OrderMaterial p where p." + aPropertyName + " = :value" ).setParameter( "value", aValue ).getSingleResult();
      }
      catch ( NoResultException e )
      {
         logln( 3, "OrderMaterial with " + aPropertyName + "=" + aValue + " is not found" );
      }
      return orderMaterial;
   }

   /**
    * Skips the query for a null or empty value and returns null, the same result as a lookup that
    * finds nothing.
    */
   private Customer findCustomerByProperty( String aPropertyName, String aPropertyValue )
   {
      Customer csr = null;
      if ( aPropertyValue != null && aPropertyValue.length() > 0 )
      {
         csr = loadCustomerByProperty( aPropertyValue, aPropertyName );
      }
      return csr;
   }

   /**
    * Guards the order-material query the same way: no query for null or empty input.
    */
   private OrderMaterial findOrderMaterialByProperty( String aPropertyName, String aPropertyValue )
   {
      OrderMaterial ordermaterial = null;
      if ( aPropertyValue != null && aPropertyValue.length() > 0 )
      {
         ordermaterial = loadOrderMaterialByProperty( aPropertyValue, aPropertyName );
      }
      return ordermaterial;
   }

   /**
    * Resolves the trimmed smart name and looks the material up by the given property. When resolve
    * yields null, no lookup is done and null is returned. When the lookup misses, the material is
    * created through the order-material manager. The result is then a LazyOrderMaterial that holds
    * only the new ID. Any failure during creation is wrapped in BGMException with the resolved
    * name.
    */
   private OrderMaterial getCreateOrderMaterial( String aOrderMaterialSN, String aPropertyName, Map<String, Object> aOptions ) throws SNResolveException, OrderMaterialDoesNotExistException, BGMException
   {
      String omatname = resolve( aOrderMaterialSN.trim() );
      OrderMaterial omat = null;
      if ( omatname != null )
      {
         omat = findOrderMaterialByProperty( aPropertyName, omatname );
         if ( omat == null )
         {
            // Unlike CreateCustomer, this option defaults to true. Leaving it out therefore
            // creates missing order materials, and only an explicit False raises
            // OrderMaterialDoesNotExistException.
            Boolean bool = (Boolean) aOptions.get( "CreateOrderMaterial" ); // create order material if it does not exist?
            if ( bool == null )
            {
               bool = Boolean.TRUE;
            }
            if ( !bool.booleanValue() )
            {
               throw new OrderMaterialDoesNotExistException( omatname );
            }

            // create order material
            try
            {
               OMAT_IManager iOmatManager = getOrderMaterialManager(); // soa order material manager
               OMAT_TOrderMaterialWrapper wrOmat = new OMAT_TOrderMaterialWrapper();
               wrOmat.setName( omatname );
               wrOmat = iOmatManager.addOrderMaterial( wrOmat );
               info( "a2p.info.AddedOrderMaterial", wrOmat.getName() );
               omat = new LazyOrderMaterial( wrOmat.getID() );
            }
            catch ( Exception e )
            {
               throw new BGMException( "Failed to create order material " + omatname, e );
            }
         }
      }
      return omat;
   }

   /**
    * aPropertyValue is the smart name of the property being searched ("id" or "name" in
    * aPropertyName). aCSRIDorCSRNameSmartName is the other one, used only to fill the other field
    * when a customer is created. Example: CusID resolves to "C42" and CusName is missing. The
    * lookup uses id "C42". If that misses and CreateCustomer is true, a customer with id "C42" and
    * name "C42" is created. Returns null when the searched value could not be resolved for one of
    * the two job-customer smart names.
    */
   private Customer getCreateCustomer( String aPropertyValue, String aPropertyName, String aCSRIDorCSRNameSmartName, Map aOptions ) throws SNResolveException, BGMException, CustomerDoesNotExistException
   {
      // resolve CusID or CusName
      String customerName = null;
      try
      {
         // A resolve failure on the job customer name or ID smart name is tolerated. customerName
         // then stays null, so no lookup happens and the method returns null. updateProduct stores
         // that null as the product's customer. Any other unresolvable smart name is rethrown.
         customerName = resolve( aPropertyValue.trim() );
      }
      catch ( SNResolveException e )
      {
         // resolve CusName or CusID for CusID or CusName resolved to <<jobcustomername/>> or <<jobcustomerid/>>
         // => Reason why SNResolveException wat thrown is probably that job customer name was not provided
         if ( ( "<jobcustomername/>".equals( e.getSmartName() ) ) || ( "<jobcustomerid/>".equals( e.getSmartName() ) ) )
         {
         }
         else
         {
            throw (e);
         }
      }

      // find customer
      Customer csr = null;
      if ( customerName != null ) // if customer did not resolve to <<jobcustomername/>> or <<jobcustomerid/>>
      {
         csr = findCustomerByProperty( aPropertyName, customerName );

         // create customer if it does not exist?
         if ( csr == null )
         {
            // Defaults to false, so a missing customer is an error unless creation is asked for
            // explicitly.
            Boolean bool = (Boolean) aOptions.get( "CreateCustomer" );
            if ( bool == null )
            {
               bool = Boolean.FALSE;
            }
            if ( !bool.booleanValue() )
            {
               throw new CustomerDoesNotExistException( customerName );
            }

            // create customer
            String jobCsrNameOrID = null;
            try
            {
               // Resolves the counterpart value, with the same tolerance for the two job-customer
               // smart names. The finally block then falls back to customerName when the
               // counterpart is missing, empty or unresolved. On a rethrow that assignment has no
               // effect, because the exception still leaves the method.
               if ( aCSRIDorCSRNameSmartName != null )
               {
                  jobCsrNameOrID = resolve( aCSRIDorCSRNameSmartName.trim() );
               }
            }
            catch ( SNResolveException e )
            {
               // resolve CusName or CusID for CusID or CusName resolved to <<jobcustomername/>> or <<jobcustomerid/>>
               // => Reason why SNResolveException wat thrown is probably that job customer name was not provided
               if ( ( "<jobcustomername/>".equals( e.getSmartName() ) ) || ( "<jobcustomerid/>".equals( e.getSmartName() ) ) )
               {
               }
               else
               {
                  throw (e);
               }
            }
            finally
            {
               // assign the id for the missing smartname
               if ( jobCsrNameOrID == null || jobCsrNameOrID.length() == 0 )
               {
                  jobCsrNameOrID = customerName;
               }
            }

            try
            {
               final J_TProxy proxy = GetJProxy();
               J_TCustomerWrapper wrCsr = new J_TCustomerWrapper();
               // The searched field gets customerName and the other field gets the resolved
               // counterpart. Example: searching "name" for "Acme" with an empty counterpart gives
               // name "Acme" and id "Acme".
               wrCsr.setName( "name".equals( aPropertyName ) ? customerName : jobCsrNameOrID );
               wrCsr.setId( "id".equals( aPropertyName ) ? customerName : jobCsrNameOrID );
               final String customerID = proxy.CreateCustomer( wrCsr );
               // The product receives a LazyCustomer built from the ID that the job proxy returns,
               // not a customer loaded through the entity manager.
               csr = new LazyCustomer( customerID );
               info( "a2p.info.AddedCustomer", wrCsr.getName() );
            }
            catch ( Exception e )
            {
               throw new BGMException( "Failed to create customer " + customerName, e );
            }
         }
      }
      return csr;
   }

   /**
    * Resolves the Name and Value of each item in the PartParameters list option. Returns an empty
    * set when the option is absent. Callers skip the merge call when the set is empty.
    */
   private Set<PartParameter> buildPartParameters( Map aOptions ) throws SNResolveException
   {
      Set<PartParameter> ppset = new HashSet<PartParameter>();
      List<Map> setEntries = (List<Map>) aOptions.get( "PartParameters" );
      if ( setEntries != null )
      {
         for ( Map entry : setEntries )
         {
            String name = resolve( (String) entry.get( "Name" ) );
            String value = resolve( (String) entry.get( "Value" ) );
            ppset.add( new PartParameter( name, value ) );
         }
      }
      return ppset;
   }

   /**
    * Same as buildPartParameters, but reads the ProductParameters list option and produces
    * ProductParameter objects.
    */
   private Set<ProductParameter> buildProductParameters( Map aOptions ) throws SNResolveException
   {
      Set<ProductParameter> ppset = new HashSet<ProductParameter>();
      List<Map> setEntries = (List<Map>) aOptions.get( "ProductParameters" );
      if ( setEntries != null )
      {
         for ( Map entry : setEntries )
         {
            String name = resolve( (String) entry.get( "Name" ) );
            String value = resolve( (String) entry.get( "Value" ) );
            ppset.add( new ProductParameter( name, value ) );
         }
      }
      return ppset;
   }

   /**
    * Returns true when the value is null (option missing) or the trimmed value is exactly the
    * placeholder. For example, " <<bstpr:productcat1/>> " matches "bstpr:productcat1". Empty
    * input gives false.
    * Callers use this to leave a field untouched when its option still holds the default.
    */
   private static boolean isDefaultSmartName( String aSmartName, String aSmartNameValue )
   {
      // An empty value counts as set. Callers then pass it through resolve and store whatever that
      // returns, so an empty option can overwrite a field, while a missing option never does.
      boolean result = aSmartNameValue == null;
      if ( aSmartNameValue != null )
      {
         if ( !aSmartNameValue.isEmpty() )
         {
            StringBuilder builder = new StringBuilder();
            builder.append( "<<" );
            builder.append( aSmartName );
            builder.append( "/>>" );
            result = builder.toString().equals( aSmartNameValue.trim() );
         }
      }
      return result;
   }

   /**
    * Resolves ProductName and ProductID only when they are non-empty. A new product is built from
    * them, or, for an existing product, only the non-null ones are overwritten. Each descriptive
    * field is then replaced unless its option is missing or still holds its default placeholder.
    * Customer and order material follow their own rules below. The returned product is not stored
    * here; the caller passes it to the product manager.
    */
   private Product updateProduct( Product aProduct, Map aOptions ) throws SNResolveException, CustomerDoesNotExistException, BGMException, OrderMaterialDoesNotExistException
   {
      String prodid = null;
      String productname = null;
      String sn = (String) aOptions.get( "ProductName" );
      if ( sn != null && sn.length() > 0 )
      {
         productname = resolve( sn );
      }
      sn = (String) aOptions.get( "ProductID" );
      if ( sn != null && sn.length() > 0 )
      {
         prodid = resolve( sn );
      }

      Product prod;
      if ( aProduct == null )
      {
         // A new product is built from the two resolved values, with every other constructor
         // argument null. The option steps below fill the remaining fields.
         prod = new Product( prodid, null, null, productname, null, null, null );
      }
      else
      {
         prod = aProduct;
         if ( productname != null )
         {
            prod.setName( productname );
         }
         if ( prodid != null )
         {
            prod.setProdid( prodid );
         }
      }

      sn = (String) aOptions.get( "CusProdRef" );
      if ( !isDefaultSmartName( "bstpr:productcusref", sn ) )
      {
         prod.setCusref( resolve( sn ) );
      }

      sn = (String) aOptions.get( "ProductCat1" );
      if ( !isDefaultSmartName( "bstpr:productcat1", sn ) )
      {
         prod.setCategory1( resolve( sn ) );
      }

      sn = (String) aOptions.get( "ProductCat2" );
      if ( !isDefaultSmartName( "bstpr:productcat2", sn ) )
      {
         prod.setCategory2( resolve( sn ) );
      }

      sn = (String) aOptions.get( "ProductCat3" );
      if ( !isDefaultSmartName( "bstpr:productcat3", sn ) )
      {
         prod.setCategory3( resolve( sn ) );
      }

      sn = (String) aOptions.get( "ProductDesc" );
      if ( !isDefaultSmartName( "bstpr:productdesc", sn ) )
      {
         prod.setDescr( resolve( sn ) );
      }

      String cusidSN = (String) aOptions.get( "CusID" );
      String cusnameSN = (String) aOptions.get( "CusName" );
      // CusID wins over CusName when both carry a real, non-placeholder value. Example: CusID
      // still holds "<<bstpr:productcusid/>>" and CusName is "Acme", so the customer is looked up
      // by name "Acme", with the CusID option as the counterpart.
      if ( cusidSN != null && cusidSN.trim().length() > 0 && !isDefaultSmartName( "bstpr:productcusid", cusidSN ) )
      {
         prod.setCustomer( getCreateCustomer( cusidSN, "id", cusnameSN, aOptions ) );
      }
      else if ( cusnameSN != null && cusnameSN.trim().length() > 0 && !isDefaultSmartName( "bstpr:productcusname", cusnameSN ) )
      {
         prod.setCustomer( getCreateCustomer( cusnameSN, "name", cusidSN, aOptions ) );
      }
      else if ( cusnameSN != null && cusnameSN.trim().isEmpty() && !Boolean.getBoolean( "prod.a2p.keepemptycustomer" ) )
      {
         prod.setCustomer( null ); // system property defaults to false
      }

      String orderMaterialSN = (String) aOptions.get( "OrderMaterial" );
      // A real order-material name is resolved, then found or created by name. A whitespace-only
      // option clears the link. A missing or placeholder option leaves the product's material as
      // it was.
      if ( orderMaterialSN != null && orderMaterialSN.trim().length() > 0 && !isDefaultSmartName( "bstpr:productomatname", orderMaterialSN ) )
      {
         prod.setOrderMaterial( getCreateOrderMaterial( orderMaterialSN, "name", aOptions ) );
      }
      else if ( orderMaterialSN != null && orderMaterialSN.trim().isEmpty() )
      {
         prod.setOrderMaterial( null );
      }
      return prod;
   }

   /**
    * Compares the string forms of the stored and new URLs, treating null as "". Nothing happens
    * when they are equal. GenerateWarning has no break, so it issues the warning and then falls
    * into Update, which logs and stores the new location. DoNotUpdate keeps the old URL. Returns
    * the same part object it received.
    */
   private Part updateFile( Part aPart, BG_TURL aFileLocation, A2P_TOptionNames.FileRule aFileRule )
   {
      String oldURL = (aPart.getURL() == null) ? "" : aPart.getURL().toString2();
      String newURL = (aFileLocation == null) ? "" : aFileLocation.toString2();

      if ( !oldURL.equals( newURL ) )
      {
         switch ( aFileRule )
         {
         case GenerateWarning:
            warn( "a2p.warning.UpdatingPartURL", aPart.getName(), oldURL, newURL );
         case Update:
            info( "a2p.info.UpdatingPartURL", aPart.getName(), oldURL, newURL );
            aPart.setFile( aFileLocation.toString2() );
            break;
         case DoNotUpdate: // nothing to update
            break;
         }
      }
      return aPart;
   }

   /**
    * Stamps the part with the current workflow ID. If the ticket cannot provide one, the failure
    * is only logged and the part keeps its previous WFID, so processing continues.
    */
   private void updatePartWFID( Part aPart )
   {
      try
      {
         aPart.setWFID( WFID() );
      }
      catch ( TW_ETaskRuntimeException | TW_ETicketNotDefined e )
      {
         Log( "Failed to set WFID of part" );
         Log( e );
      }
   }

   /**
    * For an existing part, only the FileRule is applied to its URL; the resolved part name is not
    * written back. A new part is built from the resolved name, the data zone and the input file
    * location. In both cases the folder is then set to the data zone, which is null when the
    * DataZone option is missing or empty. The category options follow the same placeholder rule as
    * the product fields.
    */
   private Part updatePart( Part aPart, BG_TURL aFileLocation, Map aOptions ) throws SNResolveException, URISyntaxException
   {
      String sn = null;
      String partname = null;
      String dataZone = null;
      BG_TURL dz = null;
      sn = (String) aOptions.get( "PartName" );
      if ( sn != null && sn.length() > 0 )
      {
         partname = resolve( sn );
      }
      sn = (String) aOptions.get( "DataZone" );
      if ( sn != null && sn.length() > 0 )
      {
         dataZone = sn; // That's not a smartname, so no need to resolve
         // resolveURL turns the raw DataZone text into a URL, and this is where a
         // URISyntaxException can arise. addToProducts reports such an exception and stops the
         // unit.
         dz = resolveURL( dataZone );
      }

      Part part;
      if ( aPart != null )
      {
         part = aPart;
         sn = (String) aOptions.get( "FileRule" );
         // FileRule must name a constant of A2P_TOptionNames.FileRule. A missing or unknown value
         // makes valueOf throw, and that exception ends up in the generic fatal handler of
         // addToProducts.
         part = updateFile( part, aFileLocation, A2P_TOptionNames.FileRule.valueOf( sn ) );
      }
      else
      {
         part = new Part( partname, dz, aFileLocation.toString2(), null );
      }

      part.setFolder( dz );

      sn = (String) aOptions.get( "PartCat1" );
      if ( !isDefaultSmartName( "bstpr:productpartcat1", sn ) )
      {
         part.setCategory1( resolve( sn ) );
      }

      sn = (String) aOptions.get( "PartCat2" );
      if ( !isDefaultSmartName( "bstpr:productpartcat2", sn ) )
      {
         part.setCategory2( resolve( sn ) );
      }

      sn = (String) aOptions.get( "PartCat3" );
      if ( !isDefaultSmartName( "bstpr:productpartcat3", sn ) )
      {
         part.setCategory3( resolve( sn ) );
      }

      return part;
   }

   /**
    * Puts the entity into an EntityBag built with the HibernatePacker and returns the bag's unique
    * element. addToProducts applies this to a found product or part before changing it, and works
    * on the returned object from then on.
    */
   private Packable cloneEntity( Packable aEntity )
   {
      return new EntityBag<Packable>( HibernatePacker.get(), aEntity, false ).getUnique();
   }

   /**
    * Add parts to the products.
    * 
    * @param aTicket             The task ticket that describes this execution of the task.
    * @param aExecutedNumber     The sequence number for this executed instance of this task.
    * @param aOutputs            List with the outputs of this executed task instance.
    * @throws TaskBase.FatalUnitException In case a fatal error which should stop processing occurs
    * @throws TaskBase.FatalTaskException In case a fatal error which should stop the workflow processing for this task occurs
    */
   public void addToProducts( AT_TTicket aTicket, int aExecutedNumber, List<TW_TTask.TW_TTaskOutput> aOutputs ) throws TaskBase.FatalUnitException, TaskBase.FatalTaskException
   {
      calcFlagsFromTicket();

      try
      {
         // logging context for the file in this job
         TW_TTask.TW_TTaskInput input = GetTaskInputContext( aExecutedNumber );
         info( "productsbase.info.ProcessingFile", input.InputFile().toString2() );

         // jobid is needed for searching products, fetch this before product search
         String jobid = null;
         Map inputopt = aTicket.Parameters();

         // inside job working
         List<?> jobFoldersInfo = null;
         Boolean isInJob = null;
         J_TProxy jproxy = GetJProxy();
         // The list returned by InsideJob2 is read by position: index 0 is the in-job flag, index
         // 1 the job name and index 2 the job ID. jobid stays null for files outside a job and is
         // passed as null to the product and part lookups.
         jobFoldersInfo = jproxy.InsideJob2( input.InputFile(), true );
         isInJob = (Boolean) jobFoldersInfo.get( 0 );
         if ( Boolean.TRUE.equals( isInJob ) )
         {
            jobid = (String) jobFoldersInfo.get( 2 );
         }

         // update product and part
         // by: name
         Product prod = null;
         boolean foundByName = true;
         String sn = (String) inputopt.get( "ProductName" );
         // The option is trimmed and resolved only if it still contains unresolved smart names. A
         // missing option reaches the lookup as null.
         if ( sn != null && !T_TName.IsFullyResolved( sn ) )
         {
            sn = resolve( sn.trim() );
         }

         prod = iProductManager.getProductFromName( sn, jobid );

         // The ProductID fallback runs only when the name lookup finds nothing. foundByName
         // records which key matched, so the messages below report "Name" or "ProductID" together
         // with that key's value.
         if ( prod == null )
         {
            // not found by name, so find by productId
            foundByName = false;

            sn = (String) inputopt.get( "ProductID" );
            if ( sn != null && !T_TName.IsFullyResolved( sn ) )
            {
               sn = resolve( sn.trim() );
            }
            prod = iProductManager.getProductFromProdID( sn, jobid );
         }

         // product update?
         if ( prod != null )
         {
            // found, update rule?
            sn = (String) inputopt.get( "ProductRule" );
            // ProductRule must name a constant of A2P_TOptionNames.ProductRule. A missing or
            // unknown value throws and ends in the generic fatal handler.
            A2P_TOptionNames.ProductRule prodrule = A2P_TOptionNames.ProductRule.valueOf( sn );
            switch ( prodrule )
            {
            case GenerateError:
               error( "a2p.error.ProductAlreadyExists", foundByName ? "Name" : "ProductID", foundByName ? prod.getName() : prod.getProdid() );
               // Returning here skips all part handling and the output file, but no exception is
               // thrown, so the unit itself is not marked fatal.
               return;
            case GenerateWarning:
               // No break: the warning is followed by the full Update path.
               warn( "a2p.warning.ProductAlreadyExists", foundByName ? "Name" : "ProductID", foundByName ? prod.getName() : prod.getProdid() );
            case Update:
               if ( prod.getParentJob() != null )
               {
                  info( "a2p.info.UpdatingJobProduct", foundByName ? "Name" : "ProductID", foundByName ? prod.getName() : prod.getProdid() );
               }
               else
               {
                  info( "a2p.info.UpdatingGlobalProduct", foundByName ? "Name" : "ProductID", foundByName ? prod.getName() : prod.getProdid() );
               }
               ProductManagerBean.initializeProduct( prod, 85 );
               // perform the update
               prod = updateProduct( (Product) cloneEntity( prod ), inputopt );
               try
               {
                  // The first attempt passes false. If the manager reports nested data zones, a
                  // warning names both zones and parts, and the same call is repeated with true.
                  // Every add and modify of products and relations in this method follows this
                  // two-step pattern.
                  iProductManager.modifyProduct( prod, false );
               }
               catch ( ProductException.NestedDataZones e )
               {
                  warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
                  iProductManager.modifyProduct( prod, true );
               }
               // merge the product parameters
               Set<ProductParameter> pset = buildProductParameters( inputopt );
               // Product parameters are merged only when the option produced at least one entry;
               // an empty set skips the call.
               if ( !pset.isEmpty() )
               {
                  iProductManager.mergeProductParameters( prod.getId(), pset );
                  info( "a2p.info.MergedProductParameters", pset.size() );
               }
               break;
            case DoNotUpdate:
               // The found product is used as it is; its parts are still processed against it
               // below.
               break; // nothing to do
            }
         }
         else
         {
            // update the properties, since not found
            prod = updateProduct( null, inputopt );
            Job job = null;
            String jobName = null;

            try
            {
               // Only a file inside a job gets a parent job and a job name. Any failure in this
               // lookup becomes a BGMException, which is reported without stopping the unit.
               if ( Boolean.TRUE.equals( isInJob ) )
               {
                  job = iEntityManager.find( Job.class, jobid );
                  prod.setParentJob( job );
                  jobName = (String) jobFoldersInfo.get( 1 );
               }
            }
            catch ( Exception e )
            {
               throw new BGMException( "Could not check if " + input.InputFile().toString2() + " is inside a Job", e );
            }
            try
            {
               // prod is replaced by the result of addProduct, and later steps read getId from
               // this returned object.
               prod = iProductManager.addProduct( prod, false );
            }
            catch ( ProductException.NestedDataZones e )
            {
               warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
               prod = iProductManager.addProduct( prod, true );
            }
            // jobName is set only for job products, so it selects between the job and global
            // "added" messages.
            if ( jobName != null )
            {
               info( "a2p.info.AddedJobProduct", prod.getName(), jobName );
            }
            else
            {
               info( "a2p.info.AddedGlobalProduct", prod.getName() );
            }

            Set<ProductParameter> pset = buildProductParameters( inputopt );
            if ( !pset.isEmpty() )
            {
               iProductManager.mergeProductParameters( prod.getId(), pset );
               info( "a2p.info.AddedProductParameters", pset.size() );
            }
         }

         // find the part, create or update
         Part part = null;
         sn = (String) inputopt.get( "PartName" );
         if ( sn != null && !T_TName.IsFullyResolved( sn ) )
         {
            sn = resolve( sn.trim() );
         }
         // Part lookup by resolved name, limited by the same jobid as the product search. The
         // part-side options are read from the same option map.
         part = iProductManager.getPartFromName( sn, jobid );
         if ( part != null )
         {
            // part found, handle part rule
            A2P_TOptionNames.PartRule partRule = A2P_TOptionNames.PartRule.valueOf( (String) inputopt.get( "PartRule" ) );
            switch ( partRule )
            {
            case GenerateError:
               throw new PartExistsException( "Name", part.getName() ); // thrown to make use of the exception handler below
            case GenerateWarning:
               warn( "a2p.warning.PartAlreadyExists", "Name", part.getName() ); // don't break, we can default to update part and relation
            case Update:
               info( "a2p.info.UpdatingPart", "Name", part.getName() );
               // update the part
               part = (Part) cloneEntity( part );
               updatePartWFID( part );
               part = updatePart( part, input.InputFile(), inputopt );
               // part relation update or adding
               boolean relationFound = false;
               // Every relation of this product whose part ID matches gets the updated part and is
               // saved again. If none matches, a part found by name but not yet tied to this
               // product gets a new ProductPart linking it to this product.
               for ( ProductPart relP : prod.getParts() )
               {
                  if ( (relP.getPart().getId()).equals( part.getId() ) )
                  {
                     relP.setPart( part );
                     try
                     {
                        iProductManager.modifyProductPart( relP, false );
                     }
                     catch ( ProductException.NestedDataZones e )
                     {
                        warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
                        iProductManager.modifyProductPart( relP, true );
                     }
                     relationFound = true;
                  }
               }
               if ( !relationFound )
               {
                  ProductPart relP = new ProductPart( prod, part );
                  try
                  {
                     iProductManager.addProductPart( relP, false );
                  }
                  catch ( ProductException.NestedDataZones e )
                  {
                     warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
                     iProductManager.addProductPart( relP, true );
                  }
               }
               // merge the part parameters
               Set<PartParameter> pset = buildPartParameters( inputopt );
               if ( !pset.isEmpty() )
               {
                  iProductManager.mergePartParameters( part.getId(), pset );
                  info( "a2p.info.MergedPartParameters", pset.size() );
               }
               break;
            case DoNotUpdate:
            {
               // Even under DoNotUpdate, the part is stamped with the WFID, its URL follows
               // FileRule, and its relation to this product is refreshed or created. Folder,
               // categories and parameters are left untouched.
               part = (Part) cloneEntity( part );
               updatePartWFID( part );
               Part newPart = updateFile( part, input.InputFile(), A2P_TOptionNames.FileRule.valueOf( (String) inputopt.get( "FileRule" ) ) );
               // relationFound is the variable declared in the Update case. Its scope covers the
               // whole switch block, but it is not initialized on this path, so it must be
               // assigned here before use.
               relationFound = false;
               for ( ProductPart relP : prod.getParts() )
               {
                  if ( relP.getPart().getId().equals( newPart.getId() ) )
                  {
                     relP.setPart( newPart );
                     try
                     {
                        iProductManager.modifyProductPart( relP, false );
                     }
                     catch ( ProductException.NestedDataZones e )
                     {
                        warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
                        iProductManager.modifyProductPart( relP, true );
                     }
                     relationFound = true;
                  }
               }
               if ( !relationFound )
               {
                  ProductPart relP = new ProductPart( prod, newPart );
                  try
                  {
                     iProductManager.addProductPart( relP, false );
                  }
                  catch ( ProductException.NestedDataZones e )
                  {
                     warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
                     iProductManager.addProductPart( relP, true );
                  }
               }
               break;
            }
            }
         }
         else
         {
            // not found, update the part properties - create a relation
            part = updatePart( null, input.InputFile(), inputopt );
            updatePartWFID( part );
            ProductPart relP = new ProductPart( prod, part );
            try
            {
               iProductManager.addProductPart( relP, false );
            }
            catch ( ProductException.NestedDataZones e )
            {
               warn( "a2p.warning.NestedDataZones", e.getContainingDataZone().toString2(), e.getContainingPartName(), e.getContainedDataZone().toString2(), e.getContainedPartName() );
               iProductManager.addProductPart( relP, true );
            }
            info( "a2p.info.AddedPart", "Name", part.getName() );

            Set<PartParameter> pset = buildPartParameters( inputopt );
            if ( !pset.isEmpty() )
            {
               iProductManager.mergePartParameters( part.getId(), pset );
               info( "a2p.info.AddedPartParameters", pset.size() );
            }
         }

         //link the product to the current job
         Boolean linkGlobal = (Boolean) inputopt.get( "LinkGlobal" );
         // LinkGlobal defaults to false. Even when it is true, a link is only made when the ticket
         // has a job ID, the product has no parent job and it is not already linked to that job.
         if ( linkGlobal == null )
         {
            linkGlobal = Boolean.FALSE; // by default, don't link to the job
         }
         if ( linkGlobal )
         {
            if ( aTicket.JID() != null && prod.getParentJob() == null )
            {
               // the product is global and link global is set
               // check if the product is already linked to the current job
               if ( !iProductManager.isLinked( prod.getId(), aTicket.JID() ) )
               {
                  // not linked, so perform link
                  iProductManager.linkProduct( prod.getId(), aTicket.JID(), null, null );
                  info( "a2p.info.LinkedProduct", prod.getName(), aTicket.JobName() );
               }
            }
         }

         // set results
         aOutputs.get( 0 ).AddOutputFile( input.InputFile() );

         // Runs only for the instance with aExecutedNumber 0.
         if ( aExecutedNumber == 0 )
         {
            SetReconsiderJobInfoAndBreakWFOnJCC();
         }
      }
      catch ( URISyntaxException e )
      {
         // The first group of handlers turns known failures into a localized error with their
         // details and rethrows them as FatalUnitException, which stops the unit.
         error( "productsbase.error.URISyntaxException", e.getInput(), e.getReason(), e.getIndex() );
         throw new FatalUnitException( e );
      }
      catch ( SNResolveException e )
      {
         error( "productsbase.error.FailedToResolve", e.getSmartName(), e.getResolvedSmartName() );
         throw new FatalUnitException( e );
      }
      catch ( PartExistsException e )
      {
         error( "a2p.error.PartAlreadyExists", e.getPropertyName(), e.getPropertyValue() );
         throw new FatalUnitException( e );
      }
      catch ( CustomerDoesNotExistException e )
      {
         error( "a2p.error.CustomerDoesNotExist", e.getCustomerName() );
         throw new FatalUnitException( e );
      }
      catch ( OrderMaterialDoesNotExistException e )
      {
         error( "a2p.error.OrderMaterialDoesNotExist", e.getName() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.IsInJob e )
      {
         // Product-manager rule violations are logged with their stack trace first, then reported
         // with the URLs, job or data zone they name, and rethrown as fatal.
         log( "", e );
         error( "a2p.error.IsInJob", e.getPartUrl().toString2(), e.getJobName(), e.getJobUrl().toString2() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.NotInJob e )
      {
         log( "", e );
         error( "a2p.error.NotInJob", e.getPartUrl().toString2(), e.getJobName(), e.getJobUrl().toString2() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.DuplicateUrl e )
      {
         log( "", e );
         error( "a2p.error.DuplicateUrl", e.getURL().toString2() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.NotInDataZone e )
      {
         log( "", e );
         error( "a2p.error.NotInDataZone", e.getDataZone().toString2(), e.getUrl() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.IsInDataZone e )
      {
         log( "", e );
         error( "a2p.error.IsInDataZone", e.getDataZone().toString2(), e.getUrl().toString2() );
         throw new FatalUnitException( e );
      }
      catch ( ProductException.ConstraintViolationException e )
      {
         log( "", e );
         // Constraint violations, parameter-name clashes and BGMException are reported as errors
         // but not rethrown. The method then returns normally, even though the output file was
         // never added.
         error( "Error:" + e.getConstraint() + ":" + e.getInvalidValue() );
      }
      catch ( ProductException.ParameterNameExists e )
      {
         log( "", e );
         error( "a2p.error.ParameterNameExists", e.getMessage() );
      }
      catch ( BGMException e )
      {
         log( "", e );
         error( e.getMessage() );
      }
      catch ( Exception e )
      {
         log( "", e );
         // Any exception not handled above gets the generic fatal message and stops the unit.
         msg_FatalError();
         throw new FatalUnitException( e );
      }
   }

   /**
    * Do a single execution for a single instance.
    * 
    * @param aTicket         The task ticket that describes this execution of the task.
    * @param aExecutedNumber The sequence number for this executed instance of this task.
    * @param aOutputs        List with the outputs of this executed task instance.
    * @throws TaskBase.FatalUnitException In case a fatal error which should stop processing occurs
    */
   @Override
   protected void executeOne( AT_TTicket aTicket, int aExecutedNumber, List<TW_TTask.TW_TTaskOutput> aOutputs ) throws TaskBase.FatalUnitException
   {
      ProductManagerBean productBean = null;
      ProductLibBean productLibBean = null;

      try
      {
         // The beans are borrowed from their pools and released in finally only if they were
         // obtained, so a failure partway through does not release a bean twice or release a null.
         productBean = getProductManagerBeanPool().get();
         iProductManager = productBean;
         productLibBean = getProductLibBeanPool().get();

         iEntityManager = getEntityManagerFactory().createEntityManager();
         productBean.setEntityManager( iEntityManager );
         productLibBean.setEntityManager( iEntityManager );

         // One TransactionEvents collector is shared by both beans. Its events are broadcast only
         // after addToProducts returns without throwing.
         TransactionEvents events = new TransactionEvents();
         productBean.setEventManager( events );
         productLibBean.setEventManager( events );

         productBean.setJobManager( getJobManager() );

         //invoke interceptors
         Method m = this.getClass().getMethod( "addToProducts", new Class[] { AT_TTicket.class, int.class, List.class } );
         // addToProducts runs through the around-interceptor instead of being called directly, so
         // the interceptor wraps the whole product and part update.
         getAroundInterceptor().invoke( this, m, new Object[] { aTicket, new Integer( aExecutedNumber ), aOutputs } );

         List<AbstractEvent> listEvents = events.getEvents();
         for ( AbstractEvent event : listEvents )
         {
            getEventDispatcher().broadcastEvent( event );
         }
      }
      catch ( FatalUnitException e )
      {
         // FatalUnitException passes through unchanged. Any other Throwable, including Errors, is
         // wrapped in a RuntimeException.
         throw (e);
      }
      catch ( Throwable e )
      {
         throw new RuntimeException( e );
      }
      finally
      {
         if ( productBean != null )
         {
            // Returns the borrowed beans to their pools on every path, including failures.
            getProductManagerBeanPool().release( productBean );
         }
         if ( productLibBean != null )
         {
            getProductLibBeanPool().release( productLibBean );
         }
      }
   }
}
