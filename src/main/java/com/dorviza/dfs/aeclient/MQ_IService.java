package com.dorviza.dfs.aeclient;

import java.awt.Image;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * The public interface to the Merge Queue services. Usually obtained using a
 * MQ_TServiceFactory.
 * 
 */
public interface MQ_IService
{
	/**
	 * Lists all available mergequeues.
	 * 
	 * @return ...
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> listMergeQueues() throws Exception;

	/**
	 * Closes this service.
	 */
	void close();

	/**
	 * Determines if this service is closed.
	 * 
	 * @return A value which is true if this service is closed.
	 */
	boolean isClosed();

	/**
	 * Starts using the given merge queue.
	 * 
	 * @param iName Name of the merge queue to use.
	 * @return A value which is true if, and only if, this service is using the
	 *         given merge queue.
	 * @throws Exception 
	 */
	boolean startUsingMergeQueue(String iName) throws Exception;

	/**
	 * Stops using the current merge queue.
	 * @throws Exception 
	 */
	void stopUsingCurrentMergeQueue() throws Exception;

	/**
	 * Gets the images belonging to the given imageset for the given mergequeue.
	 * 
	 * @param iName Name of the mergequeue.
	 * @param iImageSet ...
	 * @return ...
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> getMergeQueueImages(String iName, Hashtable<String, Object> iImageSet) throws Exception;
	
	/**
	 * Gets the images belonging to the given imageset for the current mergequeue.
	 * 
	 * @param iImageSet ...
	 * @return ...
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> getMergeQueueImages(Hashtable<String, Object> iImageSet) throws Exception;

	/**
	 * Gets image previews for the given image names.
	 * 
	 * @param iImageNames Names of the images to get previews of.
	 * @param iObserver
	 * @return A value which maps each image name to an image ready to be
	 *         displayed.
	 * @throws Exception
	 */
	Hashtable<String, Image> getImagePreviews(Vector<String> iImageNames, Observer iObserver) throws Exception;

	/**
	 * Sends messages to submit the merge result.
	 * 
	 * @param iMergeQueueName Name of the mergequeue which contains the images used  for merging.
	 * @param iFilename ...
	 * @param iConfiguration ...
	 * @param iSchedule ...
	 * @throws Exception
	 */
	void submitMergeResult(String iMergeQueueName, String iFilename, Hashtable<String, Object> iConfiguration, String iSchedule) throws Exception;

	/**
	 * Sends messages to submit the merge result.
	 * @param iMergeQueueName Name of the mergequeue which contains the images used  for merging.
	 * @param iXML ...
	 * @param iConfiguration ...
	 * @param iSchedule ...
	 * @throws Exception
	 */
	void submitMergeResult(String iMergeQueueName, Document iXML, Hashtable<String, Object> iConfiguration, String iSchedule) throws Exception;

	/**
	 * Sends messages to submit the merge result.
	 * @param iMergeQueueName Name of the mergequeue which contains the images used  for merging.
	 * @param iFilename ...
	 * @param iConfiguration ...
	 * @throws Exception
	 */
	void submitMergeResult(String iMergeQueueName, Hashtable<String, Object> iConfiguration, String iFilename) throws Exception;

	/**
	 * Sends messages to submit the merge result.
	 * @param iXML ...
	 * @param iConfiguration ...
	 * @param iMergeQueueName Name of the mergequeue which contains the images used  for merging.
	 * @throws Exception
	 */
	void submitMergeResult(Document iXML, Hashtable<String, Object> iConfiguration, String iMergeQueueName) throws Exception;
	
	/**
	 * Sends messages to submit the merge result.
	 * @param iImageNames ...
	 * @param iConfiguration ...
	 * @param iMergeQueueName Name of the mergequeue which contains the images used  for merging.
	 * @throws Exception
	 */
	void submitMergeResult(Vector<String> iImageNames, Hashtable<String, Object> iConfiguration, String iMergeQueueName) throws Exception;
		
	/**
	 * Send a request to submit a merge result for the given merge queue name using the given properties.
	 * 
	 * @param iMergeQueueName
	 * @param iProperties Properties that will be used to determine how the merge result should be added to the database, extra properties will be added.
	 * @throws Exception 
	 */
	public void submitMergeResult(String iMergeQueueName, Hashtable<String, Object> iProperties) throws Exception;

	/**
	 * List all the grouping keys.
	 * @return a vector of all grouping keys.
	 * @throws Exception 
	 */
	Vector<Hashtable<String, Object>> getGroupingKeys() throws Exception;

	/**
	 * List all the grouping key values.
	 * @param iGroupingKey ...
	 * @return a vector of all grouping key values.
	 * @throws Exception 
	 */
	Hashtable<String, Vector<Object>> getGroupingKeyValues(String iGroupingKey) throws Exception;

	/**
	 * Lists the devices.
	 * 
	 * @param iName ...
	 * @return ...
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> listDevices(String iName) throws Exception;

	/**
	 * Lists the drums.
	 * 
	 * @param iDeviceName ...
	 * @param iName ...
	 * @return ...
	 * @throws Exception
	 */
	Vector<String> listDrums(String iDeviceName, String iName) throws Exception;

	/**
	 * Lists the ImageSets for all merge queues.
	 * 
	 * @return
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> getImageSets() throws Exception;
	
	/**
	 * @param iName
	 * @return
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> getImageSets(String iName) throws Exception;

	/**
	 * @param iName
	 * @param iImageSetName
	 * @return
	 * @throws Exception
	 */
	Vector<Hashtable<String, Object>> getImageSets(String iName, String iImageSetName) throws Exception;

	/**
	 * Gets the mergequeue with the given name.
	 * @param iName
	 * @return
	 * @throws Exception
	 */
	Hashtable<String, Object> getMergeQueue(String iName) throws Exception;
	
	/**
	 * Gets information about the plate size in the XML format used by
	 * the Esko Imaging Engine. This format is
	 * x1 x2 y1 y2<
	 * where x1,y1 means one corner of the plate, and x2, y2 means the diagonal
	 * corner of the plate. The value is adjusted by the offset.
	 * 
	 * @param iDeviceName Name of the device (vertical dimension).
	 * @param iPlateName Name of the plate (horizontal dimension).
	 * @return The plate type information.
	 * @throws Exception
	 */
	Hashtable<String, String> getPlateType(String iDeviceName, String iPlateName) throws Exception;
	
	/**
	 * Gets information about the plate size in the XML format used by
	 * the Esko Imaging Engine. This format is
	 * x1 x2 y1 y2<
	 * where x1,y1 means one corner of the plate, and x2, y2 means the diagonal
	 * corner of the plate. The value is adjusted by the offset.
	 * 
	 * @param iDeviceName Name of the device (vertical dimension).
	 * @param iPlateName Name of the plate (horizontal dimension).
	 * @return The size as a string in the Esko Imaging Engine's XML format. 
	 * @throws Exception
	 */
	String getPlateTypeAsString(String iDeviceName, String iPlateName) throws Exception;
	
	/**
	 * Gets information about the drum size in the XML format used by
	 * the Esko Imaging Engine. This format is
	 * x1 x2 y1 y2<
	 * where x1,y1 means one corner of the plate, and x2, y2 means the diagonal
	 * corner of the plate. The value is adjusted by the offset.
	 * 
	 * @param iDeviceName The name of the device.
	 * @return The size.
	 * @throws Exception 
	 */
	Hashtable<String, String> getDrum(String iDeviceName, String iPlateName) throws Exception;
	
	/**
	 * Gets the properties describing the given device.
	 * 
	 * @param iDeviceName Name of the device.
	 * @return Its properties.
	 * @throws Exception 
	 */
	Hashtable<String, String> getDeviceProperties(String iDeviceName) throws Exception;

	/**
	 * Gets the list of the given device's CDI directory.
	 * 
	 * @param iDeviceName Name of the device to get information about.
	 * @return Filenames of the files in the CDI directory of the device.
	 * @throws Exception 
	 */
	Vector<String> getCDIFile(String iDeviceName, String iSubPath) throws Exception;
	
	/**
	 * Gets the registry for this service.
	 * 
	 * @return This service's registry (empty if the service isn't started).
	 * @throws Exception 
	 */
	@Deprecated
	Document getCDIInformation(String iDeviceName) throws Exception;
	
	/**
	 * Gets the device information dom for the given device.
	 * @param iDeviceName
	 * @return device information as a document.
	 * @throws Exception
	 */
	Document getDeviceInformationDocument(String iDeviceName) throws Exception;

	/**
	 * Gets image information from the registry for the given image names.
	 * 
	 * @param iImageNames A list of image names.
	 * @return The image information from the registry for the given image names.
	 * @throws Exception 
	 */
	Hashtable<String, Hashtable<String, Object>> getImageInformation(Vector<String> iImageNames) throws Exception;

	/**
	 * Gets the offset and size parameters for a plate.
	 * 
	 * @param iDeviceName Name of the device.
	 * @param iPlateName Name of the plate.
	 * @return An array of parameters needed for calculating the corner positions.
	 * @throws Exception In case of undefined topology or undefined device name.
	 */
	double[] getPlateFrames(String iDeviceName, String iPlateName) throws Exception;

	/**
	 * Gets the bounds parameters for a plate.
	 * 
	 * @param iDeviceName Name of the device.
	 * @param iPlateName Name of the plate.
	 * @return An array of parameters representing a rectangle. The first two entries 
	 * correspond to the corner coordinates for the first image, the last two entries
	 * correspond to the corner coordinates for the last image. If one image only is
	 * present the first two coordinates will be set to (0,0).
	 * @throws Exception In case of undefined topology or undefined device name.
	 */
	double[] getPlateBounds(String iDeviceName, String iPlateName) throws Exception;
	
	/**
	 * Identifies the imaging technology to use for the given device and does
	 * so as fast as possible.
	 * 
	 * @param iDeviceName Name of the device (e.g. ESKO_CDI_32k).
	 * @return The imaging technology to use for the given device.
	 */
	int identifyImagingTechnology(String iDeviceName);

	/**
	 * Saves the given specification on the server. Overwrites existing files.
	 * 
	 * @param iSpecificationName The name of the specification.
	 * @param iSpecification The specification to save.
	 * @return A value which is true if, and only if, the specification was saved.
	 * @throws Exception 
	 */
	boolean saveCuttingSpecification(String iSpecificationName, Vector<String> iSpecification) throws Exception;

	/**
	 * Gets the cutting specification with the given name.
	 * 
	 * @param iName The name of the specification. Should not end in .xml
	 * @return The specification, may be null.
	 * @throws Exception 
	 */
	Vector<String> getCuttingSpecification(String iName) throws Exception;
	
	/**
	 * Gets the available cutting specifications on the server.
	 * 
	 * @return The names of the available cutting specifications. 
	 * @throws Exception 
	 */
	Vector<String> listCuttingSpecifications() throws Exception;

	/**
	 * Deletes the given specification on the server.
	 * 
	 * @param iSpecificationName The name of the specification to delete.
	 * @return A value which is true if, and only if, the specification was deleted.
	 * @throws Exception 
	 */
	boolean deleteCuttingSpecification(String iSpecificationName) throws Exception;

	/**
	 * Gets the result of compare server's version (MAJOR,MINOR,PATCH,TAG) with AE's one.
	 * 
	 * @return A value that contains the version comparison result  
	 * @throws Exception 
	 */
	Hashtable<String, Object> compareVersions() throws Exception;

	/**
	 * Subscribes to events of certain types.
	 * 
	 * @param iListener The listener to add.
	 */
	void addEventListener(MQ_IEventListener iListener);

	/**
	 * Unsubscribes from events of certain types.
	 * 
	 * @param iListener The listener to remove.
	 */
	void removeEventListener(MQ_IEventListener iListener);
	
	/**
	 * Subscribes to events of availability types.
	 * 
	 * @param iListener The listener to add.
	 */
	void addMergeQueueStateEventListener(MQ_IStateEventListener iListener);

	/**
	 * Unsubscribes from events of availability types.
	 * 
	 * @param iListener The listener to remove.
	 */
	void removeMergeQueueStateEventListener(MQ_IStateEventListener iListener);
}
