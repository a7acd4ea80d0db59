package com.ralletor.bg.core.server.products.bs.task.base.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.tasks.T_TTask;
import com.ralletor.bg.core.server.products.bs.bgmware.EventDispatcher;
import com.ralletor.bg.core.server.products.bs.bgmware.Interceptor;
import com.ralletor.bg.core.server.products.bs.bgmware.Plugin;
import com.ralletor.bg.core.server.products.bs.bgmware.ResourcePool;
import com.ralletor.bg.core.server.products.bs.bgmware.Task;
import com.ralletor.bg.core.server.products.bs.bgmware.WaitForProductStatusSupport;
import com.ralletor.bg.core.server.products.bs.session.JobManager;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.ordermaterial.clt.OMAT_IManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;

/**
 * Class which can be used as a base for all tasks.
 *
 */
public class TaskBase extends T_TTask implements Task
{
   /**
    * Messages, progress and logs fall back to this logger when the task is canceled or when the
    * task wrapper call fails.
    */
   private static Logger sLogger = Logger.getLogger( TaskBase.class );

   /**
    * Status during the task execution (0 - ok, 1 - warning, 2 - error). Needs to be passed to TaskWrapper in the end
    * of the task execution
    */
   private int iStatus = 0;

   /**
    * Internal variable for dbg level representation
    */
   private int iLogLevel;

   /**
    * Entity manager factory. Needs to be set by CrossInjection mechanism
    */
   private EntityManagerFactory iEntityManagerFactory;

   /**
    * Around interceptor. Needs to be set by CrossInjection mechanism
    */
   private Interceptor iAroundInterceptor;

   /**
    * Event dispatcher. Needs to be set by CrossInjection mechanism
    */
   private EventDispatcher iEventDispatcher;

   /**
    * Job manager. Needs to be set by CrossInjection mechanism
    */
   private JobManager iJobManager;

   /**
    * ProductManager bean pool. Needs to be set by CrossInjection mechanism
    */
   private ResourcePool<ProductManagerBean> iProductManagerBeanPool;

   /**
    * ProductLib bean pool. Needs to be set by CrossInjection mechanism
    */
   private ResourcePool<ProductLibBean> iProductLibBeanPool;

   /**
    * Wait for product status support. Needs to be set by CrossInjection mechanism
    */
   private WaitForProductStatusSupport iWaitForProductStatusSupport;

   /**
    * Order material manager. Needs to be set by CrossInjection mechanism
    */
   private OMAT_IManager iOrderMaterialManager;

   /**
    * Constructor which needs ticket as parameter
    * @param anTicket
    */
   public TaskBase( final AT_TTicket anTicket )
   {
      super( anTicket );
   }

   /**
    * Base implementation for reexecute. Just do Nothing
    */
   @Override
   public void reexecute()
   {
      // Nothing
   }

   /**
    * Set injected object
    * @param lr object to be set.
    */
   @Override
   protected void SetCrossInjectable( final Object lr )
   {
      // An injector sets this task's fields through the public setters. An OMAT_IManager is stored
      // directly, and any other object is ignored without error.
      if ( lr instanceof Plugin.TaskInjector )
      {
         final Plugin.TaskInjector injector = (Plugin.TaskInjector) lr;
         injector.injectTask( this );
      }
      else
      if ( lr instanceof OMAT_IManager )
      {
         iOrderMaterialManager = (OMAT_IManager) lr;
      }
   }

   /**
    * @return status during the task execution. Needs to be returned to TaskWrapper in the end of the task execution
    */
   protected int getStatus()
   {
      return iStatus;
   }

   /**
    * @return OrderMaterial manager injected into this task
    */
   public OMAT_IManager getOrderMaterialManager()
   {
      return iOrderMaterialManager;
   }
   
   /**
    * Method which is calculating the DBG level for the task from the ticket and system properties.
    */
   protected void calcFlagsFromTicket()
   {
      // dbg level - from ticket
      try
      {
         // The ticket level is used only when debug flag 0 is set. Otherwise the level starts at
         // 0.
         if ( GetDebugFlag( (byte) 0 ) )
         {
            iLogLevel = (int) GetDebugLevel();
         }
         else
         {
            iLogLevel = 0;
         }
      }
      catch ( TW_ETicketNotDefined e )
      {
         // A ticket without a debug definition aborts the whole task. Execute catches
         // FatalTaskException and returns the status reached so far.
         throw new FatalTaskException( "Failed to retrieve DebugLevel from ticket", e );
      }

      // The system property can only raise the level, never lower it. For example, ticket 2 with
      // property 5 gives 5, and ticket 5 with property 2 gives 5.
      final int lirLogLevelFromSysProp = Integer.getInteger( "task.dbglevel", 0 );
      if ( lirLogLevelFromSysProp > iLogLevel )
      {
         iLogLevel = lirLogLevelFromSysProp;
      }
   }

   /**
    * Method which is SAFELLY setting a progress to a task wrapper
    * @param aiProgress progress to be set
    */
   protected void setProgress( final int aiProgress )
   {

      // Once the task is canceled, progress is only logged and never sent to the wrapper.
      if ( Canceled() )
      {
         sLogger.info( "Progress -" + aiProgress );
      }
      else
      {
         try
         {
            // part of task, try to set realtime progress
            SetProgress( aiProgress );
         }
         catch ( final Exception ex )
         {
            // Failures are swallowed, so setting progress never throws to the caller.
            sLogger.info( "Progress -" + aiProgress );
            sLogger.debug( "Error while sending progress to the task " + TaskID(), ex );
         }
      }
   }

   /**
    * Internal method for performing the default message info when task fails somewhere at task framework code.<br>
    * NOTE - Should not be used inside the task at all!!!<br>
    */
   protected void msg_FatalError()
   {
      // error() is used for all three lines, so calling this always leaves the status at 2.
      error( "productsbase.fatal.error1" );
      error( "productsbase.fatal.error2" );
      error( "productsbase.fatal.error3" );
   }

   /**
    * Internal method for performing default message if the task is canceled.<br>
    */
   protected void msg_TaskCanceled()
   {
      info( "productsbase.info.TaskIsCanceled" );
   }

   /**
    * Create task error message
    * @param aiMessageId message id
    * @param aMessageParameters parameters for messages
    */
   protected void error( final String aiMessageId, final Object... aMessageParameters )
   {
      // An error always sets status 2 and overrides any earlier warning.
      iStatus = 2;
      msg( "ERROR", aiMessageId, aMessageParameters );
   }

   /**
    * Create task warning message
    * @param aiMessageId message id
    * @param aMessageParameters parameters for messages
    */
   protected void warn( final String aiMessageId, final Object... aMessageParameters )
   {
      // an error status must not be downgraded to warning by a later warning

      if ( iStatus != 2 )
      {
         iStatus = 1;
      }

      msg( "WARNING", aiMessageId, aMessageParameters );
   }

   /**
    * Create task info message
    * @param aiMessageId message id
    * @param aMessageParameters parameters for messages
    */
   protected void info( final String aiMessageId, final Object... aMessageParameters )
   {
      msg( "INFO", aiMessageId, aMessageParameters );
   }

   /**
    * Create task message
    * @param anMessageType message type
    * @param aiMessageId message id
    * @param aMessageParameters parameters for messages
    */
   protected void msg( final String anMessageType, final String aiMessageId, final Object... aMessageParameters )
   {
      if ( Canceled() )
      {
         sLogger.info( anMessageType + "-" + aiMessageId );
      }
      else
      {
         try
         {
            // The parameters are copied in their given order. With no parameters the vector is
            // empty, but a null array passed explicitly throws here.
            final Vector<Object> vmp = new Vector<Object>( aMessageParameters.length );
            for ( final Object o : aMessageParameters )
            {
               vmp.add( o );
            }
            AddMessage( anMessageType, aiMessageId, vmp );
         }
         catch ( final Exception ex )
         {
            // Only the message id reaches the logger, and the parameters are lost. The status
            // change made by error() or warn() still stands.
            sLogger.info( aiMessageId );
            sLogger.debug( "Error while adding message to the task " + TaskID(), ex );
         }
      }
   }

   /**
    * Method for simple log
    * @param anLogText text to be logged
    */
   protected void log( final String anLogText )
   {
      if ( Canceled() )
      {
         sLogger.info( anLogText );
      }
      else
      {
         try
         {
            // part of task, try to deliver log to the task
            Log( anLogText );
         }
         catch ( final Exception ex )
         {
            sLogger.info( anLogText );
            sLogger.debug( "Error while logging message for the task " + TaskID(), ex );
         }
      }
   }

   /**
    * Internal method for writing log message with stack trace
    *
    * @param aiLogId The log message
    * @param anException The exception
    */
   protected void log( final String aiLogId, final Throwable anException )
   {
      if ( Canceled() )
      {
         sLogger.info( aiLogId, anException );
      }
      else
      {
         // The id line and the stack trace are delivered as two separate log calls.
         log( aiLogId + "\n" );
         final StringWriter sw = new StringWriter();
         anException.printStackTrace( new PrintWriter( sw ) );
         log( sw.toString() );
      }
   }

   /**
    * Method for log with the new line at the end
    * @param anLogText text to be logged
    */
   protected void logln( final String anLogText )
   {
      log( anLogText + "\n" );
   }

   /**
    * Method for log with the specified level
    * @param anLevel log level. Same will be written to the log only if task dbglevel is above level
    * @param aiLogId text to be logged
    */
   protected void log( final int anLevel, final String aiLogId )
   {
      // The comparison is strict: level N is written only when the task level is above N. With
      // task level 3, levels 0 to 2 are written, and with task level 0 nothing is.
      if ( anLevel < iLogLevel )
      {
         log( aiLogId );
      }
   }

   /**
    * Method for log with the new line at the end at specified level
    * @param anLevel log level. Same will be written to the log only if task dbglevel is above level
    * @param aiLogId text to be logged
    */
   protected void logln( final int anLevel, final String aiLogId )
   {
      if ( anLevel < iLogLevel )
      {
         logln( aiLogId );
      }
   }

   /**
    * Method which is trying to resolve smartname and throwing exception if failed
    * @param anSmartnameToResolve URL which is containing SN
    * @return resolved SN
    * @throws SNResolveException In case of unresolved SN
    */
   protected String resolve( final String anSmartnameToResolve ) throws SNResolveException
   {
      // Null passes through as null instead of raising SNResolveException.
      if ( anSmartnameToResolve == null )
      {
         return null;
      }
      // The trimmed text is both resolved and checked, but the exception carries the untrimmed
      // original.
      final String resolved = ResolveSmartNames( anSmartnameToResolve.trim() );
      if ( !WasFullyResolved( resolved, anSmartnameToResolve.trim() ) )
      {
         throw new SNResolveException( anSmartnameToResolve, resolved );
      }
      return resolved;
   }

   /**
    * Method which is resolving SN and build URI from the resolved path. If URI building fails exception is thrown and
    * if SN cannot be resolved other exception is thrown.
    * @param anSmartnameToResolve URL containing SN to be resolved
    * @return URL object which is representing the location
    * @throws SNResolveException if SN cannot be resolved
    * @throws URISyntaxException if resolved SN is not created valid URI
    */
   protected BG_TURL resolveURL( final String anSmartnameToResolve ) throws SNResolveException, URISyntaxException
   {
      if ( anSmartnameToResolve == null )
      {
         return null;
      }

      final String resolved = ResolveSmartNames( anSmartnameToResolve.trim() );

      if ( !WasFullyResolved( resolved, anSmartnameToResolve.trim() ) )
      {
         throw new SNResolveException( anSmartnameToResolve, resolved );
      }

      // An empty resolution returns null, the same as a null input.
      if ( resolved.length() <= 0 )
      {
         return null;
      }

      final BG_TURL lrv = T_TName.AsURL2( resolved );
      if ( lrv == null )
      {
         // A resolved text that AsURL2 rejects is reported with an empty reason.
         throw new URISyntaxException( resolved, "" );
      }

      return lrv;
   }

   /**
    * Exception class to handle unresolved SMARTNAME for tasks or unit of the task
    */
   protected static class SNResolveException extends Exception
   {
      private String iSmartName;

      private String iResolvedSmartName;

      /**
       * Constructors with needed parameters
       * @param anSmartName
       * @param anResolvedSmartName
       */
      public SNResolveException( final String anSmartName, final String anResolvedSmartName )
      {
         iSmartName = anSmartName;
         iResolvedSmartName = anResolvedSmartName;
      }

      /**
       * @return resolved SN
       */
      public String getResolvedSmartName()
      {
         return iResolvedSmartName;
      }

      /**
       * @return SN
       */
      public String getSmartName()
      {
         return iSmartName;
      }
   }

   /**
    * Method to check if task is enabled
    * @return TRUE if task is having license enabled
    */
   protected static boolean checkProductLicense()
   {
      return CheckLicense( "bsproducts" );
   }

   /**
    * Execution method for the task. This method is a base for BgTools unit implementations. Based on template method it
    * is calling method {@link #executeOne(AT_TTicket, int, List)} for every task input. A FatalUnitException only
    * ends the current unit, a FatalTaskException stops the task immediately.
    * @param anTicket Ticket which is sent to TaskWrapper for the task execution
    * @return Status of the task out of below levels:
    *    0 - OK
    *    1 - WARNING
    *    2 - ERROR
    * @throws Exception In case the task is canceled
    */
   @Override
   public int Execute( final AT_TTicket anTicket ) throws Exception
   {
      try
      {
         // A missing license or an unset entity manager factory fails the task with status 2
         // before any input is touched.
         if ( !checkProductLicense() || iEntityManagerFactory == null )
         {
            error( "productsbase.error.nolicense" );
            return 2;
         }

         // With zero inputs the loop never runs, so no progress is set and the division below
         // never sees a zero divisor.
         final int ImaxDocCnt = NumberTaskInputs();

         final List<TW_TTask.TW_TTaskOutput> tooc = prepareTaskOutputs( anTicket );

         for ( int Idoc = 0; Idoc < ImaxDocCnt; Idoc++ )
         {
            // Cancel is only checked between units. A unit that is already running is not
            // interrupted here.
            if ( Canceled() )
            {
               throw new TW_ETaskCanceled();
            }

            // Progress is set before each unit, so 100 is never reached here. For example, 4
            // inputs report 0, 25, 50 and 75.
            final int ipercentage = 100 * Idoc / ImaxDocCnt;
            setProgress( ipercentage );

            try
            {
               // A FatalUnitException skips only this unit. The status keeps whatever the unit set
               // through error() or warn().
               executeOne( anTicket, Idoc, tooc );
            } catch ( final FatalUnitException ex )
            {
               // Ignore errors - Unit exception, continue with the next unit
            }
         }
      }
      catch ( TW_ETaskCanceled ex )
      {
         // Cancel is rethrown after the message, so the caller gets the exception instead of a
         // status.
         msg_TaskCanceled();
         throw ex;
      }
      catch ( FatalTaskException ex )
      {
         // Ignore errors - General task exception and stop the execution
      }
      catch ( Throwable t )
      {
         // Any other Throwable, including Errors, sets status 2 and logs the stack trace through
         // the task log.
         msg_FatalError();
         log( "Error while executing the task " + TaskID(), t );
      }

      // The returned value is the status accumulated by the error() and warn() calls.
      final int lths = getStatus();
      return lths;
   }

   /**
    * Method setting around interceptor
    * @param newAroundInterceptor interceptor to be set
    */
   @Override
   public void setAroundInterceptor( final Interceptor newAroundInterceptor )
   {
      iAroundInterceptor = newAroundInterceptor;
   }

   /**
    * Method setting entity manager factory
    * @param newEntityManagerFactory to be set
    */
   @Override
   public void setEntityManagerFactory( final EntityManagerFactory newEntityManagerFactory )
   {
      iEntityManagerFactory = newEntityManagerFactory;
   }

   /**
    * Method setting event dispatcher
    * @param newEventDispatcher to be set
    */
   @Override
   public void setEventDispatcher( final EventDispatcher newEventDispatcher )
   {
      iEventDispatcher = newEventDispatcher;
   }

   /**
    * Method setting Job manager
    * @param newJobManager object to be set
    */
   @Override
   public void setJobManager( final JobManager newJobManager )
   {
      iJobManager = newJobManager;
   }

   /**
    * Method setting product lib bean pool
    * @param newProductLibBeanPool object to be set
    */
   @Override
   public void setProductLibBeanPool( final ResourcePool<ProductLibBean> newProductLibBeanPool )
   {
      iProductLibBeanPool = newProductLibBeanPool;
   }

   /**
    * Method setting product manager bean pool
    * @param newProductManagerBeanPool object to be set
    */
   @Override
   public void setProductManagerBeanPool( final ResourcePool<ProductManagerBean> newProductManagerBeanPool )
   {
      iProductManagerBeanPool = newProductManagerBeanPool;
   }

   /**
    * Method setting wait for product status support
    * @param newWaitForProductStatusSupport object to be set
    */
   @Override
   public void setWaitForProductStatusSupport( final WaitForProductStatusSupport newWaitForProductStatusSupport )
   {
      iWaitForProductStatusSupport = newWaitForProductStatusSupport;
   }

   /**
    * @return {@link #iAroundInterceptor}
    */
   protected Interceptor getAroundInterceptor()
   {
      return iAroundInterceptor;
   }

   /**
    * @return {@link #iEntityManagerFactory}
    */
   protected EntityManagerFactory getEntityManagerFactory()
   {
      return iEntityManagerFactory;
   }

   /**
    * @return {@link #iEventDispatcher}
    */
   protected EventDispatcher getEventDispatcher()
   {
      return iEventDispatcher;
   }

   /**
    * @return {@link #iJobManager}
    */
   protected JobManager getJobManager()
   {
      return iJobManager;
   }

   /**
    * @return {@link #iProductLibBeanPool}
    */
   protected ResourcePool<ProductLibBean> getProductLibBeanPool()
   {
      return iProductLibBeanPool;
   }

   /**
    * @return {@link #iProductManagerBeanPool}
    */
   protected ResourcePool<ProductManagerBean> getProductManagerBeanPool()
   {
      return iProductManagerBeanPool;
   }

   /**
    * @return {@link #iWaitForProductStatusSupport}
    */
   protected WaitForProductStatusSupport getWaitForProductStatusSupport()
   {
      return iWaitForProductStatusSupport;
   }

   /**
    * Method to execute ONE unit of the task. This is template method used by Execute. The default implementation
    * does nothing.
    *
    * @param anTicket Ticket which is sent to TaskWrapper for the task execution
    * @param aiWIIndex Index of the current task input
    * @param aTaskOutputContexts List of current task outputs
    * @throws FatalUnitException The current unit is stopped in case of this exception
    */
   protected void executeOne( final AT_TTicket anTicket,
                              final int aiWIIndex,
                              final List<TW_TTask.TW_TTaskOutput> aTaskOutputContexts ) throws FatalUnitException
   {
      // Empty implementation
   }

   /**
    * Method to prepare output contexts for the task
    *
    * @param anTicket Ticket which is sent to TaskWrapper for the task execution
    * @return list of current task outputs
    */
   protected List<TW_TTask.TW_TTaskOutput> prepareTaskOutputs( final AT_TTicket anTicket )
   {
      // By default exactly one output context is created and registered before any unit runs. The
      // same list is handed to every executeOne call.
      final List<TW_TTask.TW_TTaskOutput> apListaOMAT = new ArrayList<TW_TTask.TW_TTaskOutput>( 1 );
      apListaOMAT.add( new TW_TTask.TW_TTaskOutput() );
      for ( final TW_TTask.TW_TTaskOutput tTaskOutputContext : apListaOMAT )
      {
         AddTaskOutputContext( tTaskOutputContext );
      }
      return apListaOMAT;
   }

   /**
    * Helper exception class to notify exception during unit execution in a task (when task can continue with next unit
    * executions)
    * 
    * Product Integrator should as well notify exception via this kind of exception when no more unit processing is
    * wanted but NOT fatal.
    * 
    */
   protected static class FatalUnitException extends RuntimeException
   {
      /**
       * This is unchecked so that executeOne overrides can throw it without declaring it. Execute
       * catches it per unit and adds no message of its own.
       */
      public FatalUnitException( String anMessage, Throwable anThrowable )
      {
         super( anMessage, anThrowable );
      }

      public FatalUnitException( String anMessage )
      {
         super( anMessage );
      }

      public FatalUnitException( Throwable anThrowable )
      {
         super( anThrowable );
      }
   }

   /**
    * Helper exception class to notify exception at task level (when task should stop immediately)
    */
   protected static class FatalTaskException extends RuntimeException
   {
      /**
       * Throwing this ends the unit loop. Execute adds no message and returns the current status,
       * so the thrower must report the reason itself.
       */
      public FatalTaskException( String anMessage, Throwable anThrowable )
      {
         super( anMessage, anThrowable );
      }

      public FatalTaskException( String anMessage )
      {
         super( anMessage );
      }

      public FatalTaskException( Throwable anThrowable )
      {
         super( anThrowable );
      }
   }

}
