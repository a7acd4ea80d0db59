package com.ralletor.bg.core.dpc.dfe_api;

/** Event extended with the job id<br>
 * and the original front and back file specifications.
 */
public interface DFE_IEvent2 extends DFE_IEvent
{

   /** Retrieves the job id.
    * 
    * @return the job id
    */
   public String getCwfsJobId();
   
   /** To retrieve the original front file specification.
    * @return the original front file specification.
    */
   public String getOriginalFrontFileSpec();
   
   /** To retrieve the original back file specification.
    * @return the original back file specification.
    */
   public String getOriginalBackFileSpec();
   
}
