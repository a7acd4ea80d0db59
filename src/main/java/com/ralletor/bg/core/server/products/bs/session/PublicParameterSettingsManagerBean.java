/*
 * Stores, loads, changes and removes public parameter settings records through a JPA
 * EntityManager. A ProductLib handles lookups, the transient check and the copying of fields, and
 * an EventManager queues create and remove events. Adding assigns an id when none is set, persists
 * the entity, then queues a created event. Restore reads a streamed EntityBag from a job config
 * folder and sends its single entity through that same add path, while backup streams one entity
 * into such a folder. The collaborators arrive through the setters and must be set before the
 * operations that use them.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.products.bs.entity.EntityBag;
import com.ralletor.bg.core.server.products.bs.entity.HibernatePacker;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsCreated;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsRemoved;

import java.io.File;

import javax.persistence.EntityManager;

public class PublicParameterSettingsManagerBean implements PublicParameterSettingsManager
{
   /**
    * Used by persist and by removePublicParameterSettings, the only places where entities enter or
    * leave the persistence context.
    */
   EntityManager   em;

   EventManager ev;

   ProductLib      pl;


   /******************/
   /* CRUD operation */
   /******************/

   /**
    * Internal method to handle persistence (create), assigning an id if none is set yet.
    */
   private void persist( final PublicParameterSettings newPublicParameterSettings )
   {
      // An id already on the entity, such as one carried by a restored record, is kept; only a
      // null id gets a freshly generated uuid.
      if ( newPublicParameterSettings.getId() == null )
      {
         newPublicParameterSettings.setId( ProductLibBean.uuid() );
      }
      em.persist( newPublicParameterSettings );
   }


   /***********************************/
   /* PublicParameterSettings Manager */
   /***********************************/

   @Override
   public File backupPublicParameterSettings( final PublicParameterSettings anPublicParameterSettings,
                                              final BG_TURL anBackupFolder,
                                              final String anBackupted )
   {
      // The entity is wrapped in an EntityBag packed by HibernatePacker, and the File produced by
      // ELM_TFW is returned unchanged to the caller.
      return ELM_TFW.Stream2JobConfigDir( anBackupFolder,
                                          anBackupted,
                                          new EntityBag<PublicParameterSettings>( HibernatePacker.get(),
                                                                                   anPublicParameterSettings,
                                                                                   true ) );
   }


   @Override
   public PublicParameterSettings restorePublicParameterSettings( final BG_TURL anRestoreFolder, final String anRestored )
         throws Exception
   {
      // Stays null when the folder yields no bag or the bag holds no unique entity, so a missing
      // backup gives a null result instead of an exception.
      PublicParameterSettings lSpx = null;

      @SuppressWarnings( { "unchecked", "SuspiciousMethodCalls" } )
      final EntityBag<PublicParameterSettings> bag =
            (EntityBag<PublicParameterSettings>) ELM_TFW.GetStreamedInfoFromJobConfigDir( anRestoreFolder, anRestored );
      if ( bag != null )
      {
         lSpx = bag.getUnique();
         if ( lSpx != null )
         {
            // Restoring goes through addPublicParameterSettings, so the restored entity gets the
            // transient check, an id if it lacks one, and a created event, exactly like a new
            // record.
            lSpx = addPublicParameterSettings( lSpx );
         }
      }
      return lSpx;
   }


   @Override
   public PublicParameterSettings loadPublicParameterSettings( final String anPublicParameterSettingsName )
         throws ProductException.PublicParameterSettingsNotFound
   {
      return pl.findPublicParameterSettings( anPublicParameterSettingsName );
   }


   @Override
   public PublicParameterSettings addPublicParameterSettings( final PublicParameterSettings newPublicParameterSettings )
   {
      pl.assertTransient( newPublicParameterSettings, false );
      persist( newPublicParameterSettings );

      // The event is queued only after persist returns, so a failing persist leaves no created
      // event behind.
      ev.addEvent( new PublicParameterSettingsCreated( newPublicParameterSettings ) );

      return newPublicParameterSettings;
   }


   @Override
   public PublicParameterSettings modifyPublicParameterSettings( final PublicParameterSettings anModifiedPublicParameterSettings )
         throws ProductException.PublicParameterSettingsNotFound
   {
      // The lookup uses the modified object's id and throws PublicParameterSettingsNotFound before
      // anything is changed. The managed entity, not the argument, is what gets updated and
      // returned.
      final PublicParameterSettings lPublicParameterSettings = pl.findPublicParameterSettings( anModifiedPublicParameterSettings.getId() );
      pl.modifyPublicParameterSettings( lPublicParameterSettings, anModifiedPublicParameterSettings, null, false );
      return lPublicParameterSettings;
   }


   @Override
   public void removePublicParameterSettings( final String anPublicParameterSettingsName )
         throws ProductException.PublicParameterSettingsNotFound
   {
      final PublicParameterSettings lPs = pl.findPublicParameterSettings( anPublicParameterSettingsName );
      em.remove( lPs );

      // The event carries only the name, because the entity itself has just been removed.
      ev.addEvent( new PublicParameterSettingsRemoved( anPublicParameterSettingsName ) );
   }


   /*******************/
   /* Getter / setter */
   /*******************/

   public EntityManager getEntityManager()
   {
      return em;
   }


   public void setEntityManager( final EntityManager newEntityManager )
   {
      em = newEntityManager;
   }


   public EventManager getEventManager()
   {
      return ev;
   }


   public void setEventManager( final EventManager newEventManager )
   {
      ev = newEventManager;
   }


   public ProductLib getProductLib()
   {
      return pl;
   }


   public void setProductLib( final ProductLib newProductLib )
   {
      pl = newProductLib;
   }

}
