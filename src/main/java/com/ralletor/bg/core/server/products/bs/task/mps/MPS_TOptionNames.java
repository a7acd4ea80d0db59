package com.ralletor.bg.core.server.products.bs.task.mps;

/**
 * A constant list of {@link com.ralletor.bg.core.server.products.bs.task.mps.task.MPS_TTask} option names.
 * 
 * @see com.ralletor.bg.core.server.products.bs.task.mps.task.MPS_TTask
 */

public final class MPS_TOptionNames
{

   /**
    * Holds constants only, so the private constructor keeps it from being instantiated. MPS_TTask
    * reads sStatusValue and sStatusNotes as ticket parameter keys.
    */
   private MPS_TOptionNames()
   {
   }

   /**
    * Name of this task.
    */
   public final static String sMPSTask = "ManagePartStatusTask";

   /**
    * (STRING) Name of the status value to set.
    * Can be a Smart Name.
    */
   public final static String sStatusValue = "StatusValue"; //$NON-NLS-1$

   /**
    * (STRING) Description of the status.
    * Can be a Smart Name.
    */
   public final static String sStatusNotes = "StatusNotes"; //$NON-NLS-1$


}
