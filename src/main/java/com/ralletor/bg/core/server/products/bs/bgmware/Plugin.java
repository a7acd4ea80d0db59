/*
 * Runs the products part of the server as a framework plug-in. Initialize copies configured
 * properties into the JVM system properties and then runs start(). start() checks the license, the
 * enable flag and the database tables, builds a JPA EntityManagerFactory, an event bus, bean pools
 * and dynamic proxies, and records the outcome in iStartResult. Process routes each remote request
 * by its "M" and "Interface" entries, either to a proxy or to a built-in command. Each proxy call
 * borrows pooled beans, gives them a fresh EntityManager and an event collector, runs through the
 * shared interceptor, then broadcasts the collected events. The JobManager methods forward job
 * queries to the "job" element through DoDirectRPC.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.bs.entity.EventPacker;
import com.ralletor.bg.core.server.products.bs.entity.HibernatePacker;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.JobManager;
import com.ralletor.bg.core.server.products.bs.session.ProductCollaborator;
import com.ralletor.bg.core.server.products.bs.session.ProductCollaboratorBean;
import com.ralletor.bg.core.server.products.bs.session.ProductCpp;
import com.ralletor.bg.core.server.products.bs.session.ProductCppBean;
import com.ralletor.bg.core.server.products.bs.session.ProductCppQuery;
import com.ralletor.bg.core.server.products.bs.session.ProductCppQueryBean;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductLib;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;
import com.ralletor.bg.core.server.products.bs.session.ProductQueryBean;
import com.ralletor.bg.core.server.products.bs.session.ProductQueryManager;
import com.ralletor.bg.core.server.products.bs.session.PublicParameterSettingsManager;
import com.ralletor.bg.core.server.products.bs.session.PublicParameterSettingsManagerBean;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;

/**
 * Plugin for the Products database.
 */
public class Plugin extends ELM_IPlugIn implements EventDispatcher, JobManager
{
    private static Logger sLogger = Logger.getLogger(Plugin.class);
    /**
     * Built by createEntityManagerFactory in start() and closed in stop(). Every invoker and every
     * injected Task creates its EntityManagers from it, and the statistics commands cast it to a
     * Hibernate SessionFactory.
     */
    private EntityManagerFactory iEntityManagerFactory = null;
    /**
     * broadcastEvent posts every event here before the framework broadcast. It is started before
     * the wait support is built on top of it.
     */
    private EventBusService iEventBusService = null;
    /**
     * Built from the event bus and the task injector, and handed to every Task by
     * TaskInjector.injectTask.
     */
    private WaitForProductStatusSupportImpl iWaitForProductStatusSupport = null;
    private EventBrokerHandler iEventBrokerHandler = null;
    /**
     * Holds the per-client query beans that $createBean registers under a random UUID. It is also
     * exposed to other plug-ins under the ProductQueryManager name.
     */
    private QueryManager iQueryManager = null;
    /**
     * Set to null when table verification fails or start() throws, so the drop-table commands then
     * do nothing but still report success.
     */
    private P_TDB iDB;

    /**
     * Every invoker borrows a ProductLibBean from this pool, because each chain of beans ends in a
     * ProductLibBean.
     */
    private ResourcePool<ProductLibBean> iProductLibBeanPool = null;
    /**
     * Proxy whose calls go through ProductLibInvoker; doProcess uses it for DebugInsideJob.
     */
    private ProductLib iProductLib = null;

    /**
     * Proxy over ProductManagerInvoker. Reflective ProductManager requests and the two ScopeSN
     * commands call it.
     */
    private ProductManager iProductManager = null;
    /**
     * Borrowed by the ProductManager, ProductCpp and ProductCollaborator invokers, since all three
     * need a manager bean.
     */
    private ResourcePool<ProductManagerBean> iProductManagerBeanPool = null;

    /**
     * Proxy over PublicParameterSettingsManagerInvoker, offered to other plug-ins through
     * GetCrossInjectables.
     */
    private PublicParameterSettingsManager iPublicParameterSettingsManager = null;
    private ResourcePool<PublicParameterSettingsManagerBean> iPublicParameterSettingsManagerBeanPool = null;

    /**
     * Proxy over ProductCppInvoker, called reflectively for ProductCpp requests.
     */
    private ProductCpp iProductCpp = null;
    private ResourcePool<ProductCppBean> iProductCppBeanPool = null;

    /**
     * Proxy over ProductCollaboratorInvoker. It handles ContainerRelocated and is offered to other
     * plug-ins.
     */
    private ProductCollaborator iProductCollaborator = null;
    private ResourcePool<ProductCollaboratorBean> iProductCollaboratorBeanPool = null;
    
    /**
     * A single interceptor shared by all invokers and tasks. Every bean method runs through its
     * invoke method.
     */
    private Interceptor iOneSessionPerRequestInterceptor = null;
    private TaskInjector iTaskInjector = null;
    /**
     * Null means not started or stopped. Any other value makes start() return at once, so a second
     * Initialize does nothing until Stop clears it.
     */
    private StartResult iStartResult = null;
    /**
     * Kept only so that doProcess can attach the startup failure as the cause when it rejects
     * later calls.
     */
    private Throwable iStartException = null;

    /**
     * Every value other than StartedOK makes doProcess reject ordinary requests, each with its own
     * message. The three status queries are still answered.
     */
    private enum StartResult
    {
        StartedOK, NoLicense, Disabled, DatabaseProblem, Exception
    }

    /**
     * Create a new Plugin for Products.
     */
    public Plugin()
    {
        // A global switch on BG_TBGTypes, set when the instance is built and so before Initialize
        // runs.
        BG_TBGTypes.SetStreamAnyDateClass( true );
    }

    /**
     * Copies each child of the given tree into the JVM system properties. getBoolean,
     * Integer.getInteger and createEntityManagerFactory read those properties later, so this is
     * how configuration reaches them.
     */
    private static void setSystemPropertiesFromCFG( BG_TTree aTree )
    {
        final String[] properties = aTree.GetChildrenList();
        // A tree with no children list leaves the system properties untouched.
        if ( properties == null )
        {
            return;
        }
        final Properties sysprops = System.getProperties();
        for ( int iter = 0; iter < properties.length; iter++ )
        {
            // A child whose data lookup returns null is skipped, so any existing system property
            // of that name keeps its value. Non-null values overwrite existing entries.
            final Object value = aTree.GetDataOfChild( properties[iter], 47 );
            if ( value != null )
            {
                sysprops.put( properties[iter], value );
            }
        }
    }
    
    /**
     * @see com.ralletor.bg.core.server.elm.ELM_IPlugIn#Initialize(com.ralletor.bg.core.server.bgtypes.BG_TTree)
     */
    public void Initialize( BG_TTree aTree )
    {
        // The "Properties" subtree must be applied before start(), because start() reads prod.*
        // and elm.resource.database from the system properties. A null tree or a missing subtree
        // still starts the plug-in with defaults.
        if ( aTree != null )
        {
            final BG_TTree properties = aTree.GetChild( "Properties" );
            if ( properties != null )
            {
                setSystemPropertiesFromCFG( properties );
            }
        }
        start();
    }
    
    /**
     * @see com.ralletor.bg.core.server.elm.ELM_IPlugIn#Stop()
     */
    public void Stop()
    {
        // Runs the base class shutdown first and then releases this plug-in's resources.
        super.Stop();
        stop();
    }

    /**
     * Returns aDef when the property is unset. Any set value other than "true", in any letter
     * case, gives false: "TRUE" yields true and "yes" yields false. The exceptions getProperty
     * raises for a null or empty key leave the default in place.
     */
    private static boolean getBoolean( String aKey, boolean aDef )
    {
        boolean res = aDef;
        try
        {
            final String value = System.getProperty( aKey );
            if ( value != null )
            {
                res = value.equalsIgnoreCase( "true" );
            }
        }
        catch ( NullPointerException exc )
        {
        }
        catch ( IllegalArgumentException exc )
        {
        }
        return res;
    }

    /**
     * Follows a chain of CFS property sets. It reads the database resource named by
     * elm.resource.database, then that resource's "dbms" (default MSSQLServer) under
     * /Resources/DBMS, then that set's "JDBC" (default jTDS) under /Resources/Java/JDBCS, and from
     * it the driver "jars". A resource without a dbms entry therefore loads
     * /Resources/DBMS/MSSQLServer.
     */
    private EntityManagerFactory createEntityManagerFactory()
    {
        Properties res = null;
        try
        {
            final CFS_TProxy cfsProxy = iFW.GetCFSProxy();
            final Properties db = JPACfg.loadProperties( cfsProxy, System.getProperty( "elm.resource.database" ) );
            final String dbms = db.getProperty( "dbms", "MSSQLServer" );
            final Properties dbmsProperties = JPACfg.loadProperties( cfsProxy, "/Resources/DBMS/" + dbms );
            final String jdbc = dbmsProperties.getProperty( "JDBC", "jTDS" );
            final Properties jdbcProperties = JPACfg.loadProperties( cfsProxy, "/Resources/Java/JDBCS/" + jdbc );
            final String jars = jdbcProperties.getProperty( "jars", "" );

            // The connection values fall back to database "BSJobs" on "localhost", with an empty
            // port, user and password when the database resource omits them.
            res = JPACfg.getProperties( cfsProxy, "Hibernate", dbms, jdbc, db.getProperty( "database", "BSJobs" ),
                                        db.getProperty( "host", "localhost" ), db.getProperty( "port", "" ),
                                        db.getProperty( "user", "" ), db.getProperty( "password", "" ) );
            // Laid over the CFS-derived values, so a system property with the same key, including
            // one copied from the CFG "Properties" subtree, wins.
            res.putAll( System.getProperties() );

            final EntityFactoryCreator factoryCreator = new EntityFactoryCreator( res );
            //Use an FutureTask to create the entity factory so that we can set the context class loader of the temporary creating thread
            final FutureTask<EntityManagerFactory> task = new FutureTask<EntityManagerFactory>( factoryCreator );
            // With a jar list, the factory is built on a helper thread whose context class loader
            // can see those jars. A new thread otherwise inherits the caller's context loader.
            // Without a list, the task runs inline on this thread.
            if ( jars != null )
            {
                final Thread thread = new Thread( task );
                final ClassLoader cl = EG_TClassLoaderFac.MakeClassLoaderForList( "mail.jar", jars, null );
                if ( cl != null )
                {
                    thread.setContextClassLoader( cl );
                }
                //Needed since we arent waiting for the thread to terminate but for the created Entiymanagerfactory.
                thread.setDaemon( true );
                thread.start();
            }
            else
            {
                task.run();
            }
            // Blocks until the factory exists. A failure inside call() arrives as an
            // ExecutionException and is rethrown below wrapped in a RuntimeException.
            return task.get();
        }
        catch ( Exception exc )
        {
            throw new RuntimeException( exc );
        }
    }

    /**
     * Do the work of actually starting the plugin.
     */
    private void start()
    {
        // Each early return records why the plug-in is not running, so doProcess can report it.
        // Any exception records Exception and is rethrown to the Initialize caller.
        try
        {
            if ( iStartResult != null )
            {
                return;
            }
            // Without the "bsproducts" license nothing else is built, and all other fields stay
            // null.
            if ( !BG_TUtils.FlexInfo( "bsproducts" ))
            {
                sLogger.info( "Products plugin has no license to run" );
                iStartResult = StartResult.NoLicense;
                return;
            }
            // prod.enabled defaults to true, so only an explicit value other than "true" disables
            // the plug-in.
            if ( !getBoolean( "prod.enabled", true ))
            {
                sLogger.info( "Products plugin is not enabled" );
                iStartResult = StartResult.Disabled;
                return;
            }

            // When the tables fail verification, the database wrapper is discarded and every later
            // field stays unset.
            iDB = new P_TDB( iFW.GetDB() );
            if ( !iDB.verifyTables() )
            {
                iDB = null;
                iStartResult = StartResult.DatabaseProblem;
                return;
            }

            // The order matters. The task injector and the started event bus are both passed to
            // the wait support, and the factory must exist before the invokers or QueryManager use
            // it.
            iTaskInjector = new TaskInjector();
            iEntityManagerFactory = createEntityManagerFactory();
            iEventBusService = new EventBusService();
            iEventBusService.start();
            iWaitForProductStatusSupport = new WaitForProductStatusSupportImpl( iEventBusService, iTaskInjector );
            iWaitForProductStatusSupport.start();
            
            iOneSessionPerRequestInterceptor = new OneSessionPerRequestInterceptor();
            
            // Each pool reads its expiration time, maximum and minimum from prod.<pool>.* system
            // properties. Integer.getInteger falls back to the default (3600000, -1 and 5) when a
            // property is missing or not an integer, so prod.productlibpool.size=10 sets the
            // minimum to 10.
            final int expirationTime = Integer.getInteger( "prod.productlibpool.expirationtime", 3600000 );
            final int maximumEntries = Integer.getInteger( "prod.productlibpool.max", -1 );
            final int minimumEntries = Integer.getInteger( "prod.productlibpool.size", 5 );
            iProductLibBeanPool = new ResourcePool<ProductLibBean>( ProductLibBean.class, expirationTime, maximumEntries, minimumEntries );
            // The proxy uses the class loader that defined the bean classes. Every call on the
            // ProductLib interface goes to ProductLibInvoker, which borrows a pooled bean for that
            // call only.
            iProductLib = (ProductLib)Proxy.newProxyInstance( new ProductLibBean().getClass().getClassLoader(), new Class[]{ ProductLib.class }, new ProductLibInvoker() );

            final int pmexpirationTime = Integer.getInteger( "prod.productmanagerpool.expirationtime", 3600000 );
            final int pmmaximumEntries = Integer.getInteger( "prod.productmanagerpool.max", -1 );
            final int pmminimumEntries = Integer.getInteger( "prod.productmanagerpool.size", 5 );
            iProductManagerBeanPool = new ResourcePool<ProductManagerBean>( ProductManagerBean.class, pmexpirationTime, pmmaximumEntries, pmminimumEntries );
            // The same pattern applies to ProductManager. Its own pool is sized from the
            // prod.productmanagerpool.* properties.
            iProductManager = (ProductManager)Proxy.newProxyInstance( new ProductManagerBean().getClass().getClassLoader(), new Class[]{ ProductManager.class }, new ProductManagerInvoker() );

            final int pubpinfoexpirationTime = Integer.getInteger( "prod.pubparbeanpool.expirationtime", 3600000 );
            final int pubpinfomaximumEntries = Integer.getInteger( "prod.pubparbeanpool.max", -1 );
            final int pubpinfominimumEntries = Integer.getInteger( "prod.pubparbeanpool.size", 5 );
            iPublicParameterSettingsManagerBeanPool = new ResourcePool<PublicParameterSettingsManagerBean>( PublicParameterSettingsManagerBean.class, pubpinfoexpirationTime, pubpinfomaximumEntries, pubpinfominimumEntries );
            // The same pattern applies to PublicParameterSettingsManager. Its pool is sized from
            // the prod.pubparbeanpool.* properties.
            iPublicParameterSettingsManager = (PublicParameterSettingsManager)Proxy.newProxyInstance(new PublicParameterSettingsManagerBean().getClass().getClassLoader(), new Class[]{ PublicParameterSettingsManager.class }, new PublicParameterSettingsManagerInvoker());
            
            final int cppexpirationTime = Integer.getInteger( "prod.productcpppool.expirationtime", 3600000 );
            final int cppmaximumEntries = Integer.getInteger( "prod.productcpppool.max", -1 );
            final int cppminimumEntries = Integer.getInteger( "prod.productcpppool.size", 5 );
            iProductCppBeanPool = new ResourcePool<ProductCppBean>( ProductCppBean.class, cppexpirationTime, cppmaximumEntries, cppminimumEntries );
            // The same pattern applies to ProductCpp. Its pool is sized from the
            // prod.productcpppool.* properties.
            iProductCpp = (ProductCpp)Proxy.newProxyInstance( new ProductCppBean().getClass().getClassLoader(), new Class[]{ ProductCpp.class }, new ProductCppInvoker() );

            final int collaboratorTime = Integer.getInteger( "prod.productcollaboratorpool.expirationtime", 3600000 );
            final int collaboratorMaximum = Integer.getInteger( "prod.productcollaboratorpool.max", -1 );
            final int collaboratorMinimum = Integer.getInteger( "prod.productcollaboratorpool.size", 5 );
            iProductCollaboratorBeanPool = new ResourcePool<ProductCollaboratorBean>( ProductCollaboratorBean.class, collaboratorTime, collaboratorMaximum, collaboratorMinimum );
            // The same pattern applies to ProductCollaborator. Its pool is sized from the
            // prod.productcollaboratorpool.* properties.
            iProductCollaborator = (ProductCollaborator)Proxy.newProxyInstance( new ProductCollaboratorBean().getClass().getClassLoader(), new Class[]{ ProductCollaborator.class }, new ProductCollaboratorInvoker() );

            iQueryManager = new QueryManager( iEntityManagerFactory );
            // StartedOK is recorded only after every component has been built, so a partial start
            // never looks successful.
            iStartResult = StartResult.StartedOK;
        }
        catch ( Exception e )
        {
            // Components built before the failure keep their references, and stop() releases any
            // of them that are non-null.
            iDB = null;
            iStartResult = StartResult.Exception;
            iStartException = e;
            final String msg = "Failed to start product plugin";
            throw new RuntimeException( msg, e );
        }
    }

    /**
     * Wraps the factory creation as a Callable so the FutureTask in createEntityManagerFactory can
     * run it either on the helper thread or inline.
     */
    private class EntityFactoryCreator implements Callable<EntityManagerFactory>
    {
        private Properties iJPAProperties;

        EntityFactoryCreator( Properties aProperties )
        {
            iJPAProperties = aProperties;
        }

        public EntityManagerFactory call() throws Exception
        {
            // Builds the "bsproducts" persistence unit with the merged CFS and system properties.
            return Persistence.createEntityManagerFactory( "bsproducts", iJPAProperties );
        }
    }

    /**
     * Clears iStartResult first, so doProcess rejects new requests as not started, then closes the
     * factory, the pools and the services. The null checks let this run after a partial or failed
     * start. The proxies, iQueryManager, iTaskInjector and iDB keep their values.
     */
    private void stop()
    {
        iStartResult = null;

        if ( iEntityManagerFactory != null )
        {
            iEntityManagerFactory.close();
            iEntityManagerFactory = null;
        }

        if ( iProductLibBeanPool != null )
        {
            // Each pool is shut down and dropped so that a later start() can build a fresh one.
            iProductLibBeanPool.ShutDown( true );
            iProductLibBeanPool = null;
        }

        if ( iProductManagerBeanPool != null )
        {
            iProductManagerBeanPool.ShutDown( true );
            iProductManagerBeanPool = null;
        }

        if ( iPublicParameterSettingsManagerBeanPool != null )
        {
            iPublicParameterSettingsManagerBeanPool.ShutDown( true );
            iPublicParameterSettingsManagerBeanPool = null;
        }
        
        if ( iProductCppBeanPool != null )
        {
            iProductCppBeanPool.ShutDown( true );
            iProductCppBeanPool = null;
        }

        if ( iProductCollaboratorBeanPool != null )
        {
            iProductCollaboratorBeanPool.ShutDown( true );
            iProductCollaboratorBeanPool = null;
        }

        if ( iEventBrokerHandler != null )
        {
            iEventBrokerHandler.stop();
            iEventBrokerHandler = null;
        }

        if ( iWaitForProductStatusSupport != null )
        {
            iWaitForProductStatusSupport.stop();
            iWaitForProductStatusSupport = null;
        }

        if ( iEventBusService != null )
        {
            iEventBusService.stop();
            iEventBusService = null;
        }
    }

    /**
     * Reached only through the "debug" request with topic "db". It gathers the debug data of the
     * query manager and the five pools, plus connection counts for each c3p0 data source.
     */
    private Hashtable getDebugInfo() throws Exception
    {
        final Hashtable dbgInfo = new Hashtable();

        dbgInfo.put( "QueryManager", iQueryManager.getDebugInfo() );
        dbgInfo.put( "ProductManagerBeanPool", iProductManagerBeanPool.GetDebugInfo() );
        dbgInfo.put( "PublicParameterSettingsManagerBeanPool", iPublicParameterSettingsManagerBeanPool.GetDebugInfo() );
        dbgInfo.put( "ProductCollaboratorBeanPool", iProductCollaboratorBeanPool.GetDebugInfo() );
        dbgInfo.put( "ProductCppBeanPool", iProductCppBeanPool.GetDebugInfo() );
        dbgInfo.put( "ProductLibBeanPool", iProductLibBeanPool.GetDebugInfo() );
        // C3P0Registry lists the c3p0 pooled data sources known in this JVM. Each one gets a
        // four-entry table of its description and its total, busy and idle connection counts.
        final Set pools = C3P0Registry.getPooledDataSources();
        for ( Iterator iter = pools.iterator(); iter.hasNext(); )
        {
            final PooledDataSource ds = (PooledDataSource)iter.next();
            final Hashtable dsDbgInfo = new Hashtable( 4 );
            dsDbgInfo.put( "Source", ds.toString() );
            dsDbgInfo.put( "Number of connections", ds.getNumConnectionsDefaultUser() );
            dsDbgInfo.put( "Number of busy connections", ds.getNumBusyConnectionsDefaultUser() );
            dsDbgInfo.put( "Number of idle connections", ds.getNumIdleConnectionsDefaultUser() );
            dbgInfo.put( "DataSource", dsDbgInfo );
        }
        return dbgInfo;
    }

    /**
     * The cast works only if the factory returned by Persistence is also a Hibernate
     * SessionFactory. Otherwise it throws ClassCastException.
     */
    private void setStatisticsEnabled( boolean enabled )
    {
        Statistics stats = ((SessionFactory)iEntityManagerFactory).getStatistics();
        stats.setStatisticsEnabled( enabled );
    }

    private void logStatistics()
    {
        ((SessionFactory)iEntityManagerFactory).getStatistics().logSummary();
    }

    /**
     * Get the objects that are to be registered with other plugins.
     * @return The objects that are to be registered with other plugins. Cannot be null.
     */
    protected Hashtable GetCrossInjectables()
    {
        // Each service is registered under its interface's simple name, and only if it exists. The
        // JobManager entry for this plug-in is always added, so the table is never null or empty.
        // After a NoLicense start it holds only "JobManager".
        Hashtable injectables = null;
        if ( iProductCollaborator != null )
        {
            injectables = new Hashtable( 4 );
            injectables.put( ProductCollaborator.class.getSimpleName(), iProductCollaborator );
        }
        if ( iTaskInjector != null )
        {
            if ( injectables == null )
            {
                injectables = new Hashtable( 4 );
            }
            injectables.put( TaskInjector.class.getSimpleName(), iTaskInjector );
        }
        if ( iProductManager != null )
        {
            if ( injectables == null )
            {
                injectables = new Hashtable( 4 );
            }
            injectables.put( ProductManager.class.getSimpleName(), iProductManager );
        }
        if ( iPublicParameterSettingsManager != null )
        {
            if ( injectables == null )
            {
                injectables = new Hashtable( 4 );
            }
            injectables.put( PublicParameterSettingsManager.class.getSimpleName(), iPublicParameterSettingsManager );
        }
        if ( iQueryManager != null )
        {
            if ( injectables == null )
            {
                injectables = new Hashtable( 4 );
            }
            // The QueryManager is exposed under the ProductQueryManager interface name.
            injectables.put( ProductQueryManager.class.getSimpleName(), iQueryManager );
        }
        if ( injectables == null )
        {
            injectables = new Hashtable( 4 );
        }
        injectables.put( JobManager.class.getSimpleName(), this );

        return injectables;
    }

    /**
     * @see com.ralletor.bg.core.server.bgmware.BGM_TServer.RequestReceiver#Process(com.ralletor.bg.core.server.bgmware.BGM_TServer,
     *      java.util.Hashtable)
     */
    public Object Process( BGM_TServer aServerXChangeObject, Hashtable aQuery ) throws Exception
    {
        Object result = null;
        try
        {
            // doProcess makes the reflective calls, so a failure inside a bean arrives wrapped in
            // an InvocationTargetException.
            result = doProcess( aServerXChangeObject, aQuery );
        }
        catch ( InvocationTargetException exception )
        {
            // Get the cause if possible e.g. if the product manager did a throw ... on a checked exception
            final Throwable cause = exception.getCause();
            // With no cause to unwrap, the reflection exception itself is rethrown.
            if ( cause == null )
            {
                throw exception;
            }
            if ( cause instanceof Exception )
            {
                // A checked or runtime exception from the bean goes through
                // ProductException.throwException, as any other failure does below.
                throw ProductException.throwException( (Exception)cause );
            }
            // if not an Exception (e.g. an Error), throw the cause
            throw new RuntimeException( cause );
        }
        catch ( Exception exc )
        {
            // Get the expanded exception
            throw ProductException.throwException( exc );
        }
        return result;
    }

    /**
     * Resolves each class name through Utils.getClassFromName, keeping the order so the array
     * matches the method signature. An empty vector yields an empty array, which selects a
     * no-argument method. An unknown name throws ClassNotFoundException.
     */
    private Class[] getParameterTypes( Vector parameterClasses ) throws ClassNotFoundException
    {
        final Class parameterTypes[] = new Class[parameterClasses.size()];
        for ( int index = 0; index < parameterClasses.size(); index++ )
        {
            final String className = (String)parameterClasses.elementAt( index );
            final Class parameterType = Utils.getClassFromName( className );
            parameterTypes[index] = parameterType;
        }
        return parameterTypes;
    }

    private Object[] getConvertedParameters( Vector parameters, Class parameterTypes[] )
    {
        final Object methodParameters[] = new Object[parameterTypes.length];
        // setSize makes the caller's vector exactly as long as the signature. With two types, a
        // third argument is dropped and a missing second one becomes null.
        parameters.setSize( parameterTypes.length );
        for ( int index = 0; index < parameters.size(); index++ )
        {
            final Object parameter = parameters.elementAt( index );
            // explicit and implicit conversions on the server
            final Object convertedParameter = Utils.convertEntityParameter( null, parameter, parameterTypes[index] );
            methodParameters[index] = convertedParameter;
        }
        return methodParameters;
    }

    private Object doProcess( BGM_TServer aServerXChangeObject, Hashtable aQuery ) throws Exception
    {
        Object result = null;
        // The method name is always under "M". Interface-based requests also carry "Interface",
        // "ParameterTypes" and "Parameters", while built-in commands use positional keys "P1",
        // "P2" and so on.
        final String methodName = (String)aQuery.get( "M" );
        sLogger.debug( methodName );

        // Rejects all requests, including the status queries, before start() has run or after
        // stop().
        if ( iStartResult == null )
        {
            throw new Exception( "Products Plugin is not started" );
        }
        // The three status queries are answered whatever the start outcome. With Disabled,
        // HasLicense gives TRUE and the other two give FALSE. With DatabaseProblem or Exception,
        // all three give TRUE.
        if ( "HasLicense".equals( methodName ) )
        {
            result = StartResult.NoLicense.equals( iStartResult ) ? Boolean.FALSE : Boolean.TRUE;
            return result;
        }
        if ( "IsEnabled".equals( methodName ) )
        {
            return StartResult.Disabled.equals( iStartResult ) ? Boolean.FALSE : Boolean.TRUE;
        }
        if ( "IsEnabledAndHasLicense".equals( methodName ) )
        {
            result = StartResult.NoLicense.equals( iStartResult ) || StartResult.Disabled.equals( iStartResult ) ? Boolean.FALSE : Boolean.TRUE;
            return result;
        }
        // Any failed start outcome rejects every remaining request. Only StartedOK falls through
        // to the dispatch below.
        switch ( iStartResult )
        {
        case NoLicense:
            throw new RuntimeException( "No license for Products" );
        case Disabled:
            throw new RuntimeException( "Products Plugin is disabled (in CFS)" );
        case Exception:
            throw new RuntimeException( "Exception occurred during startup of Products.", iStartException );
        case DatabaseProblem:
            throw new RuntimeException( "Products Database problem.  See Diagnostics" );
        default:
            break;
        }

        // The interface branches are tested before the built-in names. A request carrying one of
        // the four interface names never reaches the commands further down, even if its method
        // name matches one.
        final String methodInterface = (String)aQuery.get( "Interface" );
        if ( ProductManager.class.getName().equals( methodInterface ) )
        {
            final Vector parameterClasses = (Vector)aQuery.get( "ParameterTypes" );
            // Types are resolved before the arguments because each conversion needs its target
            // type. getMethod searches the proxy class, which implements the interface's public
            // methods.
            final Class[] parameterTypes = getParameterTypes( parameterClasses );
            final Vector parameters = (Vector)aQuery.get( "Parameters" );
            final Object[] methodParameters = getConvertedParameters( parameters, parameterTypes );
            final Method invocationMethod = iProductManager.getClass().getMethod( methodName, parameterTypes );
            final Object unconvertedResult = invocationMethod.invoke( iProductManager, methodParameters );
            // The raw return value is converted with HibernatePacker against the method's declared
            // return type before it goes back to the client.
            result = Utils.convertEntityParameter( HibernatePacker.get(), unconvertedResult, invocationMethod.getReturnType() );
        }
        else if ( ProductQuery.class.getName().equals( methodInterface ) )
        {
            // Query beans are stateful per client. $createBean builds one, $removeBean drops one,
            // and any other name is a method call on the bean stored under "BeanID".
            final String queryID = (String)aQuery.get( "BeanID" );
            if ( "$createBean".equals( methodName ) )
            {
                // The new bean is registered under a random UUID for this client connection. The
                // reply is whatever startQuery returns.
                final String newBeanId = UUID.randomUUID().toString();
                final ProductQueryBean productQueryBean = new ProductQueryBean();
                final ProductQuery productQuery = (ProductQuery)Proxy.newProxyInstance( productQueryBean.getClass().getClassLoader(), new Class[]{ ProductQuery.class },
                                                                                        new ProductQueryInterceptor( productQueryBean, iEntityManagerFactory ) );
                final String clientId = aServerXChangeObject.ClientConnectionOf( aQuery ).GetID();
                result = iQueryManager.startQuery( clientId, newBeanId, productQuery );
            }
            else if ( "$removeBean".equals( methodName ) )
            {
                final String clientId = aServerXChangeObject.ClientConnectionOf( aQuery ).GetID();
                // The bean is looked up by both its ID and the calling client's connection ID.
                iQueryManager.stopQuery( queryID, clientId );
            }
            else
            {
                // Normal method invocation
                final ProductQuery productQuery = (ProductQuery)iQueryManager.getQuery( queryID );
                final Vector parameterClasses = (Vector)aQuery.get( "ParameterTypes" );
                final Class[] parameterTypes = getParameterTypes( parameterClasses );
                final Method invocationMethod = productQuery.getClass().getMethod( methodName, parameterTypes );
                final Vector parameters = (Vector)aQuery.get( "Parameters" );
                final Object[] methodParameters = getConvertedParameters( parameters, parameterTypes );                                
                final Object unconvertedResult = invocationMethod.invoke( productQuery, methodParameters );
                result = Utils.convertEntityParameter( HibernatePacker.get(), unconvertedResult, invocationMethod.getReturnType() );
            }
        }
        else if ( ProductCppQuery.class.getName().equals( methodInterface ) )
        {
            final String queryID = (String)aQuery.get( "BeanID" );
            if ( "$createBean".equals( methodName ) )
            {
                // The C++ query bean wraps its own ProductQuery proxy. The bean itself is
                // registered without a proxy, so its calls bypass ProductQueryInterceptor.
                final String newBeanId = UUID.randomUUID().toString();
                final ProductCppQueryBean productQueryBean = new ProductCppQueryBean();
                final ProductQueryBean pqBean = new ProductQueryBean();
                final ProductQuery pqproxy = (ProductQuery)Proxy.newProxyInstance( pqBean.getClass().getClassLoader(), new Class[]{ ProductQuery.class },
                                                                                        new ProductQueryInterceptor( pqBean, iEntityManagerFactory ) );
                productQueryBean.setProductQuery( pqproxy );
                final String clientId = aServerXChangeObject.ClientConnectionOf( aQuery ).GetID();
                result = iQueryManager.startQuery( clientId, newBeanId, productQueryBean );
            }
            else if ( "$removeBean".equals( methodName ) )
            {
                final String clientId = aServerXChangeObject.ClientConnectionOf( aQuery ).GetID();
                iQueryManager.stopQuery( queryID, clientId );
            }
            else
            {
                // Normal method invocation
                final ProductCppQuery productQuery = (ProductCppQuery)iQueryManager.getQuery( queryID  );
                final Vector parameterClasses = (Vector)aQuery.get( "ParameterTypes" );
                final Class[] parameterTypes = getParameterTypes( parameterClasses );
                final Method invocationMethod = productQuery.getClass().getMethod( methodName, parameterTypes );                    
                final Vector parameters = (Vector)aQuery.get( "Parameters" );
                final Object[] methodParameters = getConvertedParameters( parameters, parameterTypes );                    
                final Object unconvertedResult = invocationMethod.invoke( productQuery, methodParameters );
                result = Utils.convertEntityParameter( HibernatePacker.get(), unconvertedResult,
                                                       invocationMethod.getReturnType() );
            }
        }
        else if ( ProductCpp.class.getName().equals( methodInterface ) )
        {
            final Vector parameterClasses = (Vector)aQuery.get( "ParameterTypes" );
            final Class[] parameterTypes = getParameterTypes( parameterClasses );
            final Vector parameters = (Vector)aQuery.get( "Parameters" );
            final Object[] methodParameters = getConvertedParameters( parameters, parameterTypes );
            final Method invocationMethod = iProductCpp.getClass().getMethod( methodName, parameterTypes );
            final Object unconvertedResult = invocationMethod.invoke( iProductCpp, methodParameters );
            // explicit and implicit conversions on the server
            result = Utils.convertEntityParameter( HibernatePacker.get(), unconvertedResult, invocationMethod.getReturnType() );
        }
        else if ( "droptables".equalsIgnoreCase( methodName ) )
        {
            if ( iDB != null )
            {
                iDB.dropTables();
            }
            result = Boolean.TRUE;
        }
        else if ( "DropProductTables".equalsIgnoreCase( methodName ) )
        {
            if ( iDB != null )
            {
                iDB.dropTables();
            }
            result = Boolean.TRUE;
        }
        else if ( "ScopeSNGetProductPartURL".equals( methodName ) )
        {
            // P1 carries the IDs, P2 the flag passed as returnDatablocks, and P3 the part name,
            // all passed straight to the manager proxy.
            final Vector ids = (Vector)aQuery.get( "P1" );
            final Boolean returnDatablocks = (Boolean)aQuery.get( "P2" );
            final String part = (String)aQuery.get( "P3" );
            result = iProductManager.getProductPartURL( ids, returnDatablocks, part );
        }
        else if ( "ScopeSNGetProductPartDataZone".equals( methodName ) )
        {
            final Vector ids = (Vector)aQuery.get( "P1" );
            result = iProductManager.getProductPartDataZone( ids );
        }
        else if ( "DebugInsideJob".equals( methodName ) )
        {
            final String containerURL = (String)aQuery.get( "P1" ); 
            // Runs through the ProductLib proxy, so a pooled bean and a fresh EntityManager serve
            // this call.
            result = iProductLib.debugInsideJob( containerURL );
        }
        else if ( "ContainerRelocated".equals( methodName ) )
        {
            //parameters are URLs in string form.
            final String old = (String)aQuery.get( "P1" );
            final String newer = (String)aQuery.get( "P2" );
            // Both arguments arrive as URL strings and are parsed before the collaborator proxy is
            // called.
            final BG_TURL oldURL = BG_TURL.FromString2( old );
            final BG_TURL newURL = BG_TURL.FromString2( newer );
            result = iProductCollaborator.ContainerRelocated( oldURL, newURL );
        }
        else if ( "debug".equals( methodName ) ) 
        {
            final String topic = (String)aQuery.get( "P1" ); 
            // The topic matches in any letter case. An unknown topic returns a message string
            // rather than failing.
            if ( "db".equalsIgnoreCase( topic ) ) 
            {
                result = getDebugInfo();
            }
            else
            {
                result = "Product Plugin:Unknown topic:" + topic;
            }
        }
        else if ( "EnableStatistics".equalsIgnoreCase( methodName ) )
        {
            sLogger.info( "Enabling Statistics" );
            setStatisticsEnabled( true );
            result = Boolean.TRUE;
        }
        else if ( "DisableStatistics".equalsIgnoreCase( methodName ) )
        {
            sLogger.info( "Disabling Statistics" );
            setStatisticsEnabled( false );
            result = Boolean.TRUE;
        }
        else if ( "LogStatistics".equalsIgnoreCase( methodName ) )
        {
            // The summary goes to the log rather than into the reply, and the client gets only a
            // pointer message.
            logStatistics();
            result = "Check bgmd.log for the log statistics"; 
        }
        else if ( "CD".equals( methodName ) )
        {
            //Connection dropped.
            try
            {
                // P1 is the ID of the client whose connection dropped. Every query that client
                // registered is removed and closed according to its type.
                final String clientId = (String)aQuery.get( "P1" );
                sLogger.debug( "ConnectionDropped for " + clientId );
                if ( clientId != null )
                {
                    // Remove the query
                    final Vector removed = iQueryManager.removeQueries( clientId );
                    if ( removed != null && !removed.isEmpty() )
                    {
                        for ( Iterator iter = removed.iterator(); iter.hasNext(); )
                        {
                            final Object removedObj = iter.next();
                            if ( removedObj instanceof ProductQuery )
                            {
                                final ProductQuery doomed = (ProductQuery)removedObj;
                                try
                                {
                                    // A failure closing one query is logged and the loop moves on,
                                    // so the remaining queries are still released.
                                    doomed.remove();
                                }
                                catch ( Exception exc )
                                {
                                    sLogger.warn( "Failed to remove query cursor for client " + clientId, exc );
                                }
                            }
                            else if ( removedObj instanceof ProductCppQuery )
                            {
                                final ProductCppQuery doomed = (ProductCppQuery)removedObj;
                                try
                                {
                                    doomed.stopQuickSearch();
                                }
                                catch ( Exception exc )
                                {
                                    sLogger.warn( "Failed to remove query cursor for client " + clientId, exc );
                                }
                            }
                            else 
                            {
                                sLogger.error( "Unsupported query type found:" + removedObj );
                            }
                        }
                        sLogger.info( "Removed " + removed.size() + " product queries for bad client " + clientId );
                    }
                }
            }
            catch ( Exception exc )
            {
                sLogger.error( "Failed to handle ConnectionDropped", exc );
            }
            // Reports TRUE even when cleanup failed. Failures are only logged, so connection-drop
            // handling never fails.
            result = Boolean.TRUE;
        }
        else
        {
            // Process passes this, like every other failure, through
            // ProductException.throwException.
            throw new NoSuchMethodException( methodName );
        }
        return result;
    }

    /**
     * The base handler for the five service proxies. It answers hashCode, equals and toString
     * locally by identity without borrowing any bean, and sends every other call to doInvoke.
     */
    private abstract class Invoker implements InvocationHandler
    {
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            final String methodName = method.getName();
            Object res = null;
            // Dispatch uses the name alone, so any interface method named hashCode, equals or
            // toString is answered here.
            if ( methodName.equals( "hashCode" ) )
            {
                res = proxyHashCode( proxy );
            }
            else if ( methodName.equals( "equals" ) )
            {
                // args[0] is the object being compared with the proxy.
                res = proxyEquals( proxy, args[0] );
            }
            else if ( methodName.equals( "toString" ) )
            {
                res = proxyToString( proxy );
            }
            else
            {
                res = doInvoke( proxy, method, args );
            }
            return res;
        }

        protected abstract Object doInvoke( Object proxy, Method method, Object[] args ) throws Throwable;

        /* overriding Object methods */

        protected Integer proxyHashCode( Object proxy )
        {
            // The identity hash keeps hashCode consistent with the identity-based equals below.
            return new Integer( System.identityHashCode( proxy ) );
        }

        protected Boolean proxyEquals( Object proxy, Object other )
        {
            // Two proxies are equal only when they are the same instance.
            return proxy == other ? Boolean.TRUE : Boolean.FALSE;
        }

        protected String proxyToString( Object proxy )
        {
            // proxy.hashCode() goes back through invoke to proxyHashCode. The text is therefore
            // the proxy class name, '@', and the identity hash in hex.
            return proxy.getClass().getName() + '@' + Integer.toHexString( proxy.hashCode() );
        }
    }

    /**
     * Serves ProductLib calls with one pooled bean per call.
     */
    private class ProductLibInvoker extends Invoker
    {

        /**
         * Borrows a bean and gives it a new EntityManager, a new event collector and this plug-in
         * as job manager, then calls through the interceptor. Collected events are broadcast in
         * order only when the call returns normally. The bean goes back to the pool in the finally
         * block.
         */
        public Object doInvoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            ProductLibBean productLibBean = null;
            EntityManager entityManager = null;
            Object res = null;
            try
            {
                productLibBean = iProductLibBeanPool.get();
                entityManager = iEntityManagerFactory.createEntityManager();
                productLibBean.setEntityManager( entityManager );
                final TransactionEvents eventDispatcher = new TransactionEvents();
                productLibBean.setEventManager( eventDispatcher );
                productLibBean.setJobManager( Plugin.this );
                res = iOneSessionPerRequestInterceptor.invoke( productLibBean, method, args );
                final List transactionEvents = eventDispatcher.getEvents();
                for ( Iterator iter = transactionEvents.iterator(); iter.hasNext(); )
                {
                    final AbstractEvent event = (AbstractEvent)iter.next();
                    broadcastEvent( event );
                }
            } catch ( InvocationTargetException exception )
            {
                final Throwable cause = exception.getCause();
                // The proxy caller sees the bean's own exception rather than the reflection
                // wrapper. Java wraps a checked exception that the interface method does not
                // declare in UndeclaredThrowableException.
                throw cause == null ? exception : cause;
            } finally {
                if ( productLibBean != null )
                {
                    iProductLibBeanPool.release( productLibBean );
                }
            }
            return res;
        }

    }

    /**
     * Serves ProductManager calls with a pooled manager bean backed by a pooled ProductLibBean.
     */
    private class ProductManagerInvoker extends Invoker
    {

        /**
         * Both beans share one EntityManager and one event collector, so events from either are
         * broadcast together after the call. The manager also receives the proxy provider and this
         * plug-in.
         */
        public Object doInvoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            ProductManagerBean productManagerBean = null;
            ProductLibBean productLibBean = null;
            EntityManager entityManager = null;
            Object res = null;
            try
            {
                // If the second get fails, the first bean is already assigned, so the finally
                // block still returns it to its pool.
                productManagerBean = iProductManagerBeanPool.get();
                productLibBean = iProductLibBeanPool.get();

                productManagerBean.setProductLib( productLibBean );
                entityManager = iEntityManagerFactory.createEntityManager();
                productManagerBean.setEntityManager( entityManager );

                // Both beans share one entity manager.
                productLibBean.setEntityManager( entityManager );

                final TransactionEvents eventDispatcher = new TransactionEvents();
                productManagerBean.setEventManager( eventDispatcher );
                productLibBean.setEventManager( eventDispatcher );
                productManagerBean.setJobManager( Plugin.this );
                productLibBean.setJobManager( Plugin.this );
                productManagerBean.setProxyProvider( GetProxyProvider() );
                productManagerBean.setPlugin( Plugin.this );
                res = iOneSessionPerRequestInterceptor.invoke( productManagerBean, method, args );
                final List transactionEvents = eventDispatcher.getEvents();
                for ( Iterator iter = transactionEvents.iterator(); iter.hasNext(); )
                {
                    final AbstractEvent event = (AbstractEvent)iter.next();
                    broadcastEvent( event );
                }
            } catch ( InvocationTargetException exception )
            {
                final Throwable cause = exception.getCause();
                throw cause == null ? exception : cause;
            } finally {
                // Each borrowed bean goes back to its own pool, whether the call succeeded or
                // failed.
                if ( productManagerBean != null )
                {
                    iProductManagerBeanPool.release( productManagerBean );
                }
                if ( productLibBean != null )
                {
                    iProductLibBeanPool.release( productLibBean );
                }
            }
            return res;
        }

    }

    /**
     * Serves PublicParameterSettingsManager calls with a settings bean backed by a pooled
     * ProductLibBean. Unlike the other invokers, it gives no job manager to either bean.
     */
    private class PublicParameterSettingsManagerInvoker extends Invoker
    {
        /**
         * Both beans share one EntityManager and one event collector. Events are broadcast after a
         * successful call, and both beans are released in the finally block.
         */
        public Object doInvoke( Object aProxy, Method aMethod, Object[] aArgs ) throws Throwable
        {
            PublicParameterSettingsManagerBean ppinfoBean = null;
            ProductLibBean plBean = null;
            Object res = null;
            try
            {
                ppinfoBean = iPublicParameterSettingsManagerBeanPool.get();
                plBean = iProductLibBeanPool.get();

                ppinfoBean.setProductLib( plBean );
                final EntityManager entityManager = iEntityManagerFactory.createEntityManager();
                ppinfoBean.setEntityManager( entityManager );

                // Both beans share one entity manager.
                plBean.setEntityManager( entityManager );

                final TransactionEvents eventDispatcher = new TransactionEvents();
                ppinfoBean.setEventManager( eventDispatcher );
                plBean.setEventManager( eventDispatcher );
                res = iOneSessionPerRequestInterceptor.invoke( ppinfoBean, aMethod, aArgs );
                final List transactionEvents = eventDispatcher.getEvents();
                for ( Iterator iter = transactionEvents.iterator(); iter.hasNext(); )
                {
                    final AbstractEvent event = (AbstractEvent)iter.next();
                    broadcastEvent( event );
                }
            }
            catch ( InvocationTargetException exception )
            {
                final Throwable cause = exception.getCause();
                throw cause == null ? exception : cause;
            }
            finally
            {
                if ( ppinfoBean != null )
                {
                    iPublicParameterSettingsManagerBeanPool.release( ppinfoBean );
                }
                if ( plBean != null )
                {
                    iProductLibBeanPool.release( plBean );
                }
            }
            return res;
        }
    }

    /**
     * Serves ProductCpp calls with a chain of three pooled beans: the C++ bean uses the manager
     * bean, which uses the lib bean.
     */
    private class ProductCppInvoker extends Invoker
    {
        /**
         * All three beans share one EntityManager, but only the manager and lib beans get the
         * event collector. Events they record are broadcast after the call, and the three beans
         * are released in reverse order of use.
         */
        public Object doInvoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            ProductCppBean productCppBean = null;
            ProductManagerBean productManagerBean = null;
            ProductLibBean productLibBean = null;
            EntityManager entityManager = null;
            Object res = null;
            try
            {
                productCppBean = iProductCppBeanPool.get();
                productManagerBean = iProductManagerBeanPool.get();
                productLibBean = iProductLibBeanPool.get();
                productCppBean.setProductManager( productManagerBean );
                productManagerBean.setProductLib( productLibBean );
                entityManager = iEntityManagerFactory.createEntityManager();
                productCppBean.setEntityManager( entityManager );
                productManagerBean.setEntityManager( entityManager );
                productLibBean.setEntityManager( entityManager );
                final TransactionEvents eventDispatcher = new TransactionEvents();
                productManagerBean.setEventManager( eventDispatcher );
                productLibBean.setEventManager( eventDispatcher );
                productCppBean.setJobManager( Plugin.this );
                productManagerBean.setJobManager( Plugin.this );
                productLibBean.setJobManager( Plugin.this );
                res = iOneSessionPerRequestInterceptor.invoke( productCppBean, method, args );
                final List transactionEvents = eventDispatcher.getEvents();
                for ( Iterator iter = transactionEvents.iterator(); iter.hasNext(); )
                {
                    final AbstractEvent event = (AbstractEvent)iter.next();
                    broadcastEvent( event );
                }
            }
            catch ( InvocationTargetException exception )
            {
                final Throwable cause = exception.getCause();
                throw cause == null ? exception : cause;
            } finally {
                if ( productCppBean != null )
                {
                    iProductCppBeanPool.release( productCppBean );
                }
                if ( productManagerBean != null )
                {
                    iProductManagerBeanPool.release( productManagerBean );
                }
                if ( productLibBean != null )
                {
                    iProductLibBeanPool.release( productLibBean );
                }
            }
            return res;
        }

    }

    /**
     * Serves ProductCollaborator calls. The collaborator bean gets both the manager and the lib
     * bean, and the manager bean also uses the same lib bean.
     */
    private class ProductCollaboratorInvoker extends Invoker
    {

        /**
         * All three beans share one EntityManager, one event collector and this plug-in as job
         * manager. Events are broadcast only after a successful call, and every borrowed bean is
         * released in the finally block.
         */
        public Object doInvoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            ProductCollaboratorBean productCollaboratorBean = null;
            ProductManagerBean productManagerBean = null;
            ProductLibBean productLibBean = null;
            Object res = null;
            try
            {
                productCollaboratorBean = iProductCollaboratorBeanPool.get();
                productManagerBean = iProductManagerBeanPool.get();
                productLibBean = iProductLibBeanPool.get();

                productManagerBean.setProductLib( productLibBean );
                productCollaboratorBean.setProductLib( productLibBean );
                productCollaboratorBean.setProductManager( productManagerBean );

                final EntityManager entityManager = iEntityManagerFactory.createEntityManager();
                productCollaboratorBean.setEntityManager( entityManager );
                productManagerBean.setEntityManager( entityManager );
                productLibBean.setEntityManager( entityManager );

                final TransactionEvents eventDispatcher = new TransactionEvents();
                productCollaboratorBean.setEventManager( eventDispatcher );
                productManagerBean.setEventManager( eventDispatcher );
                productLibBean.setEventManager( eventDispatcher );
                productManagerBean.setJobManager( Plugin.this );
                productLibBean.setJobManager( Plugin.this );
                productCollaboratorBean.setJobManager( Plugin.this );

                res = iOneSessionPerRequestInterceptor.invoke( productCollaboratorBean, method, args );
                final List transactionEvents = eventDispatcher.getEvents();
                for ( Iterator iter = transactionEvents.iterator(); iter.hasNext(); )
                {
                    final AbstractEvent event = (AbstractEvent)iter.next();
                    broadcastEvent( event );
                }
            } catch ( InvocationTargetException exception ) {
                final Throwable cause = exception.getCause();
                throw cause == null ? exception : cause;
            } finally {
                if ( productCollaboratorBean != null )
                {
                    iProductCollaboratorBeanPool.release( productCollaboratorBean );
                }
                if ( productManagerBean != null )
                {
                    iProductManagerBeanPool.release( productManagerBean );
                }
                if ( productLibBean != null )
                {
                    iProductLibBeanPool.release( productLibBean );
                }
            }
            return res;
        }
    }

    /**
     * Gives externally created Tasks the same wiring the invokers use: the factory, interceptor,
     * pools and wait support, with this plug-in as event dispatcher and job manager. It is offered
     * to other plug-ins through GetCrossInjectables.
     */
    public class TaskInjector
    {
        public void injectTask( Task aTask )
        {
            // The fields are read at injection time. A task injected after stop() therefore
            // receives whatever values those fields then hold, including null for the factory and
            // the pools.
            aTask.setEntityManagerFactory( iEntityManagerFactory );
            aTask.setEventDispatcher( Plugin.this );
            aTask.setJobManager( Plugin.this );

            aTask.setAroundInterceptor( iOneSessionPerRequestInterceptor );
            aTask.setProductLibBeanPool( iProductLibBeanPool );
            aTask.setProductManagerBeanPool( iProductManagerBeanPool );
            aTask.setWaitForProductStatusSupport( iWaitForProductStatusSupport );
        }
    }
    
    protected String GetElemTyp()
    {
        // Matches the "ElemType" value that broadcastEvent stamps on outgoing events.
        return "product";
    }

    /**
     * Invokers call this after each successful bean call, and Tasks can too because the plug-in is
     * their event dispatcher. The event goes first to the in-process bus and then, packed as a
     * dictionary, to the framework's external and internal broadcasts.
     */
    public void broadcastEvent( AbstractEvent aEvent )
    {
        iEventBusService.post( aEvent );

        final Hashtable work = aEvent.toDict();
        // The event's dictionary is converted with EventPacker so that its entity values can
        // travel over the framework.
        final Hashtable dict = (Hashtable)Utils.convertEntityParameter( EventPacker.get(), work, work.getClass() );
        dict.put( "ElemType", "product" );

        iFW.BroadcastEvent( dict );
        iFW.BroadcastInternalEvent( dict );
    }

    /**
     * Find the job a container belongs to.
     * @param aContainerURL The URL of the container
     * @param aAllowRelocation Whether the match can handle a moved container
     * @return The result of the job query
     * @throws Exception The query failed.
     */
    public Vector InsideJob2( BG_TURL aContainerURL, boolean aAllowRelocation ) throws Exception
    {
        // /////////////////////////////////////////
        // Preparation of Query
        // /////////////////////////////////////////
        final Hashtable query = new Hashtable( 5 );
        // The query is addressed to the "job" element, method "ij". P2 carries the relocation
        // flag, and P3 and P4 are always FALSE. A reply that is not a Vector makes the cast below
        // throw.
        query.put( "ElemType", "job" );
        query.put( "M", "ij" );
        query.put( "P1", aContainerURL );
        query.put( "P2", aAllowRelocation ? Boolean.TRUE : Boolean.FALSE );
        query.put( "P3", Boolean.FALSE );
        query.put( "P4", Boolean.FALSE );
        
        // ///////////////////////////
        // DirectRPC
        // ///////////////////////////

        final Vector result = (Vector)DoDirectRPC( query );

        return result;
    }

    /**
     * Determine the relationship between a container URL and containers for a job.
     * @param aContainerURL The URLs of containers to check
     * @return The collection of matches (if a match is found).
     * @throws Exception
     */
    public Vector ContainsFolderOfJob( BG_TURL aContainerURL ) throws Exception
    {
        // Asks the "job" element, method "cj", with the single container URL. The reply is cast to
        // a Vector.
        final Hashtable query = new Hashtable( 5 );
        query.put( "ElemType", "job" );
        query.put( "M", "cj" );
        query.put( "P1", aContainerURL );
        final Vector result = (Vector)DoDirectRPC( query );

        return result;
    }

    /**
     * Obtain information about a customer.
     * @param aCustomerID The customer for required information.
     * @return The information for the customer. This may be null if the customer is not found. 
     * @throws Exception Error accessing the information.
     */
    public J_TCustomerWrapper GetCustomer( String aCustomerID ) throws Exception
    {
        // A null ID returns null without any RPC. A reply that is not a J_TCustomerWrapper, null
        // included, also yields null.
        if ( aCustomerID == null )
        {
            return null;
        }

        // /////////////////////////////////////////
        // Preparation of Query
        // /////////////////////////////////////////
        final Hashtable query = new Hashtable( 3 );
        query.put( "ElemType", "job" );
        query.put( "M", "cinfo" );
        query.put( "P1", aCustomerID );
        
        // ///////////////////////////
        // DirectRPC
        // ///////////////////////////

        J_TCustomerWrapper result = null;
        final Object oResult = DoDirectRPC( query );
        if (oResult instanceof J_TCustomerWrapper )
        {
            result = (J_TCustomerWrapper)oResult; 
        }
        return result;
    }

    /**
     * Obtain information about a job.
     * @param aJobID The job of interest.
     * @return The information for the job. This may be null if the job is not found.
     * @throws Exception Error accessing the information.
     */
    public J_TJobWrapper GetJob( String aJobID ) throws Exception
    {
        // A null ID returns null without any RPC. A reply of any other type, null included, yields
        // null.
        if ( aJobID == null )
        {
            return null;
        }

        // /////////////////////////////////////////
        // Preparation of Query
        // /////////////////////////////////////////
        final Hashtable query = new Hashtable( 3 );
        query.put( "ElemType", "job" );
        query.put( "M", "jinfo" );
        query.put( "P1", aJobID );
        
        // ///////////////////////////
        // DirectRPC
        // ///////////////////////////

        J_TJobWrapper result = null;
        final Object oResult = DoDirectRPC( query );
        if (oResult instanceof J_TJobWrapper )
        {
            result = (J_TJobWrapper)oResult; 
        }
        return result;
    }

    /**
     * Reads a byte setting from the "elm" element, method "miscretr". Prefix and key must both be
     * non-empty, and the prefix is checked first, so when both are missing the error names the
     * prefix. The result is the data of a BG_TDataBlock reply, otherwise null.
     */
    public byte[] RetrieveMiscSetting(String prefix, String key) throws Exception {
        if (prefix != null && prefix.length() > 0) {
            if (key != null && key.length() > 0) {
                byte[] data = null;
                // /////////////////////////////////////////
                // Preparation of Query
                // /////////////////////////////////////////
                final Hashtable query = new Hashtable(4);
                query.put("ElemType", "elm");
                query.put("M", "miscretr");
                query.put("P1", prefix);
                query.put("P2", key);

                Object res = DoDirectRPC(query);
                if (res instanceof BG_TDataBlock) {
                    BG_TDataBlock dataBlock = (BG_TDataBlock) res;
                    data = dataBlock.GetData();
                }
                return data;
            } else {
                throw new Exception("Key must be specified.");
            }
        } else {
            throw new Exception("Prefix must be specified.");
        }
    }

    /**
     * Add parameters to values saved for a job.
     * 
     * @param aParams The parameters to add. Nothing is done if null or empty.
     * @throws Exception The parameters cannot be saved.
     */
    public void AddJobParameters( List<J_TJobParamWrapper> aParams ) throws Exception
    {
        // Skips the RPC for a null or empty list. The reply of "jpadd" is ignored, so only an
        // exception signals failure.
        if ( aParams == null || aParams.isEmpty() )
        {
            return;
        }

        // /////////////////////////////////////////
        // Preparation of Query
        // /////////////////////////////////////////
        final Hashtable query = new Hashtable( 3 );
        query.put( "ElemType", "job" );
        query.put( "M", "jpadd" );
        query.put( "P1", aParams );
        
        // ///////////////////////////
        // DirectRPC
        // ///////////////////////////

        DoDirectRPC( query );
    }

    /**
     * Remove parameters from values saved for a job.
     * 
     * @param aParams The parameters to remove. Nothing is done if null or empty.
     * @throws Exception The parameters cannot be removed.
     */
    public void DelJobParameters( List<J_TJobParamWrapper> aParams ) throws Exception
    {
        // Skips the RPC for a null or empty list. The reply of "jpdel" is ignored.
        if ( aParams == null || aParams.isEmpty() )
        {
            return;
        }

        final Hashtable query = new Hashtable( 3 );
        query.put( "ElemType", "job" );
        query.put( "M", "jpdel" );
        query.put( "P1", aParams );
        
        DoDirectRPC( query );

        return;
    }

    /**
     * Get the list of parameters saved for a job.
     * 
     * @param aJobID The ID of the job of interest.
     * @throws Exception Error accessing the saved parameters.
     * @return The parameters for the job. Null if aJobID is null.
     */
    public List<J_TJobParamWrapper> GetJobParameters( String aJobID ) throws Exception
    {
        // A null ID returns null without any RPC. Otherwise "jpget" is sent with P2 as a Short,
        // and the reply is cast without checking its element type.
        if ( aJobID == null )
        {
            return null;
        }

        // /////////////////////////////////////////
        // Preparation of Query
        // /////////////////////////////////////////
        final Hashtable query = new Hashtable( 3 );
        query.put( "ElemType", "job" );
        query.put( "M", "jpget" );
        query.put( "P1", aJobID );
        query.put( "P2", new Short( (short)1 ) );
        
        // ///////////////////////////
        // DirectRPC
        // ///////////////////////////

        final List<J_TJobParamWrapper> result = (List<J_TJobParamWrapper>)DoDirectRPC( query );

        return result;
    }
}
