/*
 * Wraps a content manager SOAP port: connect builds the port from a URL, and the public query and
 * add methods first call setPassport so the caller's passport travels in the biBusHeader.
 * canUseSpecification verifies a signed capabilities cache from a request envelope through a JCAM
 * trusted session, while canUseSpecs asks the service for the session's capabilities.
 * addHistoryDetails parses an XML run log rooted at node and recurses through it, storing each
 * node as a history detail whose log lines travel as a gzip MIME attachment. Child entries go
 * under the path returned for their parent, and the m_passport field set there is the credential
 * the history methods share.
 */
package com.norbevia.pogo.dms;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AddressSMTP;
import com.norbevia.developer.schemas.bibus._3.AgentDefinition;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.BooleanProp;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ClassEnumProp;
import com.norbevia.developer.schemas.bibus._3.ContentManagerServiceStub;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_Port;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceSpecification;
import com.norbevia.developer.schemas.bibus._3.DataMovementServiceSpecificationProp;
import com.norbevia.developer.schemas.bibus._3.DataMovementTask;
import com.norbevia.developer.schemas.bibus._3.DateTimeProp;
import com.norbevia.developer.schemas.bibus._3.DeliveryOptionAddressSMTPArray;
import com.norbevia.developer.schemas.bibus._3.DeliveryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.DeliveryOptionMemoPart;
import com.norbevia.developer.schemas.bibus._3.DeliveryOptionString;
import com.norbevia.developer.schemas.bibus._3.DeliveryService_Port;
import com.norbevia.developer.schemas.bibus._3.DeliveryService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Folder;
import com.norbevia.developer.schemas.bibus._3.HistoryDetail;
import com.norbevia.developer.schemas.bibus._3.HistoryDetailDataMovementService;
import com.norbevia.developer.schemas.bibus._3.Memo;
import com.norbevia.developer.schemas.bibus._3.MemoPart;
import com.norbevia.developer.schemas.bibus._3.MemoPartComposite;
import com.norbevia.developer.schemas.bibus._3.MemoPartMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.MemoPartString;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.SeverityEnum;
import com.norbevia.developer.schemas.bibus._3.SeverityEnumProp;
import com.norbevia.developer.schemas.bibus._3.SmtpContentDispositionEnum;
import com.norbevia.developer.schemas.bibus._3.SmtpContentTypeEnum;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.jsmcommon.soap.client.Client;
import com.norbevia.jsmcommon.soap.client.ports.NorbeviaReportNetPortClient;
import com.norbevia.jsmcommon.soap.util.JobBiBusHeaders;
import com.norbevia.pogo.dms.util.ByteArrayDataSource;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.rpc.ServiceException;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.serviceContext.ServiceContext;
import org.apache.log.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.apache.commons.io.IOUtils;

/**
 * One instance owns one port and one history passport; because setPassport replaces the header on
 * that shared port, calls made through an instance carry whichever passport was set on it last.
 */
public class DMSCMAccess {

	/**
	 * Default dispatch endpoint a caller may pass to connect or sendEmail; no method in this class
	 * reads it directly.
	 */
	final static public String CM_DEFAULT_URL =
		"http://localhost:9300/p2pd/servlet/dispatch";
	final static public String DMS_DEFAULT_FOLDER_NAME =
		"DataMovementTasks";
	final static public String DMS_DEFAULT_PARENT_FOLDER_PATH =
        "/content";
	/**
	 * Written out by hand from DMS_DEFAULT_PARENT_FOLDER_PATH and DMS_DEFAULT_FOLDER_NAME, so the
	 * name in the predicate must be changed together with that constant; nothing derives one from
	 * the other.
	 */
	final static public String DMS_DEFAULT_FOLDER_PATH =
        "/content/folder[@name=\"DataMovementTasks\"]";
	/**
	 * Extends DMS_DEFAULT_FOLDER_PATH with a dataMovementTask predicate, giving a default path
	 * that getSpec or getCMObject can query.
	 */
	final static public String DMS_DEFAULT_TASK_PATH =
        "/content/folder[@name=\"DataMovementTasks\"]/dataMovementTask[@name=\"dmTask01\"]";
	/**
	 * Default file names matching the two arguments of getSpecTextFromFile and
	 * getSpecTextFromFile01: the package file first, the action file second.
	 */
	final static public String DMS_DEFAULT_PKG_FILE =
        "D:\\work\\dataManagerService\\tmb.pkg";
	final static public String DMS_DEFAULT_ACTION_FILE =
        "D:\\work\\dataManagerService\\DMS_action_01.xml";

	/**
	 * Null until connect succeeds; the query, add and logon methods and the stub casts in
	 * setPassport and the header helpers all dereference it.
	 */
	ContentManagerService_Port cmService = null;
	/**
	 * Kept after connect because the private add builds its Call from this locator rather than
	 * from the port.
	 */
	ContentManagerService_ServiceLocator cmServiceLocator = null;
	/**
	 * Set only by addHistoryDetails and read by addHistoryDetail and addHistoryDetailDMS; if those
	 * run before any addHistoryDetails call, setPassport sees null and the port's earlier header
	 * stays in place.
	 */
	String m_passport = null;
    
    Logger logger;

	/**
	 * Never changed inside this class; when true addHistoryDetailDMS sends through the JSM client
	 * obtained from Client, otherwise through the content manager stub directly.
	 */
	private boolean useJSM = true;

    public DMSCMAccess(Logger logger) {
        this.logger = logger;
    }
	
	/**
	 * On any failure the error is logged at debug, the stack trace goes to standard output, and
	 * cmService keeps its previous value, null on a first call, so callers cannot tell from here
	 * whether the connection was made.
	 */
	public void connect(String cmURL) {
		final String thisMethod = "DMSCMAccess.connect: ";
		try {
			// A string the URL class cannot parse throws MalformedURLException here, before any
			// locator is created.
			URL serverURL = new URL(cmURL);
			cmServiceLocator = new ContentManagerService_ServiceLocator();
			cmService = cmServiceLocator.getcontentManagerService(serverURL);
		} catch (MalformedURLException e) {
            logger.debug(thisMethod + " Malformed URL exception: " + e.getMessage());

            System.out.println("Stack trace:");
			e.printStackTrace();
		} catch (ServiceException e) {
            logger.debug(thisMethod + " Remote service exception: " + e.getMessage());

            System.out.println("Stack trace:");
			e.printStackTrace();
		} catch (Exception e) {
            logger.debug(thisMethod + " Unexpected exception: " + e.getMessage());

            System.out.println("Stack trace:");
			e.printStackTrace();
		}
	}

	/**
	 * Adds one Folder named folderName under the object at stringFolderSearchPath, which the add
	 * operation takes as its parent path; the returned objects are not kept and failures are only
	 * logged, so the method gives no sign of success.
	 */
	public void createDataMovementTaskFolder(String passport, String folderName, String stringFolderSearchPath) {
		final String thisMethod = "DMSCMAccess.createDataMovementTaskFolder: ";
		
		SearchPathSingleObject folderSearchPath = new SearchPathSingleObject(stringFolderSearchPath);
		
		Folder cmDataMovementFolder = new Folder();
		
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = cmDataMovementFolder;
		
		//default name property
		TokenProp dmPropTaskName = new TokenProp();
		dmPropTaskName.setValue(folderName);
		cmDataMovementFolder.setDefaultName(dmPropTaskName);
		
		
		AddOptions cmAddOptions = new AddOptions();
		try {
			// A null port surfaces as an exception caught below, whether it fails inside
			// setPassport or at add.
			setPassport(passport);

			BaseClass[] result = cmService.add(folderSearchPath,baseClass,cmAddOptions);
			for (int i = 0; i < result.length; i++) {
				BaseClass bc = result[i];
				ClassEnumProp classEnumProp = bc.getObjectClass();
				classEnumProp.toString();
			}
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());

		}

		
	}
	
	/**
	 * A null or blank passport returns at once and leaves whatever header an earlier call set on
	 * the port, so the next request reuses that earlier passport.
	 */
	public void setPassport(String passport) {
		if ((passport == null) || (passport.trim().equals(""))) {
			return;
		}
		
		// The passport id nests as CAMPassport inside CAM inside BiBusHeader before the whole
		// header is set on the stub under the name biBusHeader.
		BiBusHeader hdr = new BiBusHeader();
		CAM cam = new CAM();
		CAMPassport camPassport = new CAMPassport();
		camPassport.setId(passport);
		cam.setCAMPassport(camPassport);
		hdr.setCAM(cam);
		((ContentManagerServiceStub) cmService).setHeader("", "biBusHeader", hdr);
			
	}

	/**
	 * Returns true only when the JCAM trusted session confirms the signature text as a valid trust
	 * token over the exact serialized userCapabilities element; a null argument, a setup failure
	 * or a crypto failure each yield false.
	 */
	public boolean isVerified(Element userCapabilities, Element signature) {
		final String thisMethod = "DMSCMAccess.verified: ";
		
		boolean verified = false;
		
		if ((userCapabilities == null) || (signature == null)) {
			return verified;
		}
		
		CAMFactory cf = new CAMFactory();
		GenericTrustedSession gts;
		try {
			// The factory must be initialized for the CAM service before
			// createGenericTrustedSession is called below; if initialization fails the method
			// stops with false.
			cf.initialize("<initializeDocument><serviceID>CAM</serviceID></initializeDocument>".getBytes());
			gts = null;
		} catch (Exception e) {
			logger.debug(thisMethod + "Failed to initialize JCAM interface " + e.getMessage());
			return verified;
		}
		try {
			gts = cf.createGenericTrustedSession();
		} catch (Exception e) {
			logger.debug(thisMethod + "Failed to Create a GenericTrustedSession object " + e.getMessage());
			return verified;
		}
		
		byte[] token = null;
        try {
			 // The token bytes come from the signature element's text in the platform default
			 // charset, the same charset used for the capabilities bytes below, so both inputs of
			 // the check are encoded alike.
			 token = signature.getText().getBytes();
		} catch (Exception e) {
	        logger.error(thisMethod + "Exception getting signature " + e.getMessage());
			return verified;
		}
		
		String ucString;
		try {
			StringWriter writer = new StringWriter();
			// dom4j writes the element with its own tags and children, so the bytes checked are
			// this exact serialization; any change to attribute order, whitespace or prefixes in
			// the cache changes the bytes being verified.
			userCapabilities.write(writer);
			writer.close();
			ucString = writer.toString();
		} catch (Exception e) {
			logger.debug(thisMethod + "Exception getting userCapabilities string " + e.getMessage());
			return verified;
		}
		
		try {
			// Only CAMCryptoException is caught here; a runtime exception from verifyTrustToken
			// passes to the caller instead of turning into false.
			verified = gts.verifyTrustToken(token, ucString.getBytes());
			return verified;
		} catch (CAMCryptoException e) {
			logger.debug(thisMethod + "Failed verification of the token " + e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Reads the user-capabilities cache from the request envelope, picks out its signature and
	 * userCapabilities children, verifies the pair with isVerified, and only then looks for an
	 * item whose text is canUseSpecifications; the request.envelope property and its cache must be
	 * present, as neither is checked for null.
	 */
	public boolean canUseSpecification(MessageContext mc) {
		final String thisMethod = "DMSCMAccess.canUseSpecification: ";

		boolean verified = false;
		BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
		Element userCapabilitiesCache = requestEnvelope.getUserCapabilitiesCache();
		Element signature = null;
		Element userCapabilities = null;
		
		for (Iterator uccElems = userCapabilitiesCache.elementIterator(); uccElems.hasNext();) {
			Element child = (Element)uccElems.next();

			// If the cache holds several signature or userCapabilities children, the last of each
			// wins because later matches overwrite earlier ones.
			if (child.getName().equals("signature")) {
				signature = child;
			}

			if (child.getName().equals("userCapabilities")) {
				userCapabilities = child;
			}
				
		}
	
		verified = isVerified(userCapabilities, signature);
		
		if (verified) {
			// isVerified returns false for a null userCapabilities, so this loop only runs on a
			// present element; item text must equal canUseSpecifications exactly, with no
			// trimming, so surrounding whitespace makes the check fail.
			for (Iterator items = userCapabilities.elementIterator(); items.hasNext();) {
				Element item = (Element) items.next();
				if (item.getText().equals("canUseSpecifications")) {
					return true;
				}
			}
		}		
		
		return false;		
	} // end canUseSpecification (MessageContext mc) 
					
		
	/**
	 * Asks the service for the userCapabilities property of the objects at the path "~~" under the
	 * given passport and returns true if any result lists canUseSpecifications; each result is
	 * cast to Session, and any exception, a failed cast included, is logged and yields the flag as
	 * it stood.
	 */
	public boolean canUseSpecs(String passport) {
		boolean canUse = false;
		final String thisMethod = "DMSCMAccess.canUseSpecs: ";
		
		SearchPathMultipleObject searchPath =
			new SearchPathMultipleObject("~~");
		PropEnum[] properties =
			{ PropEnum.userCapabilities };
		Sort[] sortBy = new Sort[0];
		QueryOptions options = new QueryOptions();


		try {
			setPassport(passport);

			BaseClass[] results = cmService.query(searchPath, properties, sortBy, options);
			for (int i = 0; i < results.length; i++) {
				logger.debug(thisMethod
					+ "Class : " + results[i].getClass().getName());
				Session session = (Session) results[i] ;
				UserCapabilityEnumArrayProp uceaProp = session.getUserCapabilities();
				// A result without the property ends the whole scan at once, returning true only
				// if an earlier result already matched.
				if (uceaProp==null) {
	   			     logger.debug(thisMethod + "UserCapabilityEnumArrayProp : " + "null");
				     return canUse;
				}
				UserCapabilityEnum [] ucE = uceaProp.getValue();
				for (int j=0; j < ucE.length; j++) {
					String userCapabilityValue = ucE[j].getValue();
					if (userCapabilityValue.equals("canUseSpecifications")) {
						canUse = true;
						// break leaves only the inner loop, so the remaining results are still
						// cast and scanned, though canUse can no longer turn back to false.
						break;
					}

				}

			}		
		} catch (Exception e) {
			logger.debug(thisMethod + e);
			return canUse;
		}
		return canUse;
	}     //end canUseSpecs	
	
	/**
	 * Queries the objects at path, treats each as a DataMovementTask and returns the specification
	 * text of the last one; it returns null when nothing matches, and after an exception returns
	 * whatever an earlier result had already assigned.
	 */
	public String getSpec(String passport, String path, String dmTaskName) {
		final String thisMethod = "DMSCMAccess.getSpec: ";
		// get spec
		String spec = null;
		
		SearchPathMultipleObject searchPath =
			new SearchPathMultipleObject(path);
		PropEnum[] properties =
			{ PropEnum.defaultName, PropEnum.searchPath, PropEnum.objectClass, PropEnum.runAsOwner, PropEnum.routingServerGroup, PropEnum.routingServerGroupEdition, PropEnum.specification };
		Sort[] sortBy = new Sort[0];
		QueryOptions options = new QueryOptions();


		try {
			setPassport(passport);

			BaseClass[] results = cmService.query(searchPath, properties, sortBy, options);
			for (int i = 0; i < results.length; i++) {
				TokenProp defaultName = results[i].getDefaultName();
				StringProp searchPath1 = results[i].getSearchPath();
				ClassEnumProp classEnumProp = results[i].getObjectClass();
				String className = results[i].getClass().getName();
				
				// The cast assumes the path selects data movement tasks only; any other class
				// throws ClassCastException, which the catch below turns into the early return.
				DataMovementTask task = (DataMovementTask) results[i];
				BooleanProp rAO = task.getRunAsOwner();
				rAO.toString();
				// isValue needs runAsOwner in the reply; it is among the requested properties, and
				// an absent one throws into the catch.
				boolean runAsOwner  = rAO.isValue();
				String routingServerGroup = null;
				if (task.getRoutingServerGroup() != null) {
				   routingServerGroup = task.getRoutingServerGroup().getValue();
				}
				String routingServerGroupEdition = null;
				if (task.getRoutingServerGroupEdition() != null) {
					routingServerGroupEdition = task.getRoutingServerGroupEdition().getValue();
				}
				// An absent owner passport becomes the literal text null here, so the log line
				// below can show its absence without printing a credential.
				String ownerPassport = task.getOwnerPassport()==null? "null":task.getOwnerPassport().getValue();
				DataMovementServiceSpecificationProp dmSpecProp = task.getSpecification();
				// The specification unwraps in four getValue steps, from the property through the
				// service specification and Specification to XmlEncodedXML, whose value is the raw
				// XML text; a null at any step throws into the catch.
				DataMovementServiceSpecification dmSpec = dmSpecProp.getValue();
				Specification specification = dmSpec.getValue();
				XmlEncodedXML xmlEncodedXML = specification.getValue();
				spec = xmlEncodedXML.getValue();

				// the owner passport is a credential, so only its presence is logged
				logger.debug(thisMethod
						+ " idx = " + i
						+ " className " + className
						+ " name = " + defaultName.getValue()
						+ " path = " + searchPath1.getValue()
						+ " class = " + classEnumProp.getValue()
						+ " routingServerGroup " + routingServerGroup
						+ " routingServerGroupEdition " + routingServerGroupEdition
						+ " runAsOwner " + runAsOwner
						+ " ownerPassport " +  (task.getOwnerPassport() == null ? ownerPassport : "[hidden]")
						+ " spec = " + spec);
							
			}
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
			return spec;

		}
		return spec;
	}	
	
	/**
	 * Queries path for name, search path, class and parent and returns the last object found, or
	 * null when the reply is null or empty or an exception comes before any object is taken; the
	 * parent list is only logged.
	 */
	public BaseClass getCMObject(String passport, String path ) {
		final String thisMethod = "DMSCMAccess.getCMObject: ";
		// get object
		BaseClass cmObject = null;
		
		SearchPathMultipleObject searchPath =
			new SearchPathMultipleObject(path);
		PropEnum[] properties =
			{ PropEnum.defaultName, PropEnum.searchPath, PropEnum.objectClass, PropEnum.parent };
		Sort[] sortBy = new Sort[0];
		QueryOptions options = new QueryOptions();

		try {
			setPassport(passport);

			BaseClass[] results = cmService.query(searchPath, properties, sortBy, options);
	        // A null reply and an empty reply both leave cmObject null.
	        if (results == null) {
	            return cmObject;
	        }
			// When several objects match, each pass overwrites cmObject, so the last match is the
			// one returned.
			for (int i = 0; i < results.length; i++) {
	            // Assume that according to the specification in the path, only one object is returned
	            // so use cmObject to return a BaseClass object
	            cmObject = results[i];
				
				TokenProp defaultName = cmObject.getDefaultName();
				StringProp searchPath1 = cmObject.getSearchPath();
				ClassEnumProp classEnumProp = cmObject.getObjectClass();
				
	            // Dump the contents of the object parent property 
	            // this will give an idea of the relative position of the object
	            // in the Norbevia content tree
	            BaseClassArrayProp arrProp = cmObject.getParent();
	            // parent may be missing from the reply, hence the null check; each entry logs its
	            // class and search path in order.
	            if (arrProp != null) {
	                BaseClass[] arr = arrProp.getValue();
	                for (int j=0; j < arr.length; j++) {
	                    logger.debug(thisMethod + " parent idx " + j + " parent className " + arr[j].getObjectClass() + " parent path      " + arr[j].getSearchPath());
	                }
	            }
				

				logger.debug(thisMethod
						+ " idx = " + i	
						+ " classEnumProp = " + classEnumProp.getValue()
						+ " name = " + defaultName.getValue()
						+ " path = " + searchPath1.getValue()
						+ " class = " + classEnumProp.getValue());
							
			}
			

		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e);
		}
		return cmObject;
	}	
	
	/**
	 * Walks the parsed run log depth first, dispatching on element name: a node is stored through
	 * addHistoryDetailDMS and its children then use the new path and times; deliveryStatistic and
	 * auditMessage become plain history details under the current parent; generalAudit and
	 * nodeDetails are skipped because addHistoryDetailDMS already read them; any other element is
	 * only descended into.
	 */
	private void cascadeAddHistoryDetails(String parentPath, long startDetailTimeMillis, long endDetailTimeMillis, Element element, int level) {
		
		String thisMethod = "DMSCMAccess.cascadeAddHistoryDetails";
		
		String elementName = element.getName();
		String itemDetail = elementName + " : " + element.getText();

		// Example: for a node holding a nodeDetails and a second node, under parent P, the outer
		// node is stored under P and returns path P1; nodeDetails is skipped; the inner node is
		// stored under P1 with level 1, which adds its run number to its name.
		if (elementName.equals("node")) {
			
			hdDMSContext context = addHistoryDetailDMS(parentPath, startDetailTimeMillis, endDetailTimeMillis, element, level);
			// Reassigning the parameters changes only this frame's copies, so siblings of this
			// node still see the caller's path and times while its children inherit the new ones.
			parentPath = context.m_path;
			startDetailTimeMillis = context.m_startDetailTimeMillis;
			endDetailTimeMillis = context.m_endDetailTimeMillis;
			
		} else if (elementName.equals("deliveryStatistic")) {
			// A delivery statistic is stamped with the enclosing node's end time, and its children
			// are not visited.
			addDeliveryStatsHistoryDetail(parentPath, endDetailTimeMillis, element);
			return;
		} else if (elementName.equals("generalAudit")) {
			return;		
		} else if (elementName.equals("auditMessage")) {
			addAuditMessageHistoryDetail(parentPath, element);
			return;		
		} else if (elementName.equals("nodeDetails")) {
		    return;
		} 
		 
		
		// Level grows by one on every descent, not only at nodes, so a node nested inside a
		// wrapper element two deep gets level 2; any level above zero makes addHistoryDetailDMS
		// read and show the run number.
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element nextItem = (Element) iterator.next();

			cascadeAddHistoryDetails(parentPath, startDetailTimeMillis, endDetailTimeMillis, nextItem, level+1);
				
		
		}
		
		
	}
	
	/**
	 * Collects group, item, detail and time from the audit element's children and stores one
	 * info-level history detail reading [AUDIT] [group] [item] detail; a missing or blank part
	 * prints as null, and a missing time leaves 0, which addHistoryDetail replaces with the
	 * current time.
	 */
	public void addProcessAuditHistoryDetail(String parentPath, Element element) {
		
		String group = null;
		String item = null;
		String detail = null;
		long detailTimeMillis = 0;
		SeverityEnum eSeverity = SeverityEnum.info;
	 	
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element nextItem = (Element) iterator.next();
			String itemName = nextItem.getName();
			String itemText = nextItem.getText();
			// Children with null or whitespace-only text are skipped, so they neither set a field
			// nor reach getTimeValue.
			if ((itemText == null) || (itemText.trim().equals(""))) continue;
			
			if (itemName.equals("processTimeNow")) {
				detailTimeMillis = getTimeValue(nextItem);
		   		
		   	} else if (itemName.equals("auditGroup8")) {
		   		group = itemText;
		   	} else if (itemName.equals("auditItem8")) {
		   		item = itemText;
		   	} else if (itemName.equals("auditDetail8")) {
		   		detail = itemText;
		   	}
			
			
		}
		// Example: group Load, item Rows and detail done give [AUDIT] [Load] [Rows] done.
		String message = "[AUDIT] [" + group + "] [" + item + "] " + detail;
		addHistoryDetail(parentPath, detailTimeMillis, message,  eSeverity);
		
	}
	
	// version of above method that returns the details text
	public String addProcessAuditHistoryDetailText(String parentPath, Element element) {
		
		// The time is still parsed, so a processTimeNow that is not a whole number throws
		// NumberFormatException from here even though the returned text omits the time;
		// addHistoryDetailDMS catches that and drops the line.
		String group = null;
		String item = null;
		String detail = null;
		long detailTimeMillis = 0;
	 	
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element nextItem = (Element) iterator.next();
			String itemName = nextItem.getName();
			String itemText = nextItem.getText();
			if ((itemText == null) || (itemText.trim().equals(""))) continue;
			
			if (itemName.equals("processTimeNow")) {
				detailTimeMillis = getTimeValue(nextItem);
		   		
		   	} else if (itemName.equals("auditGroup8")) {
		   		group = itemText;
		   	} else if (itemName.equals("auditItem8")) {
		   		item = itemText;
		   	} else if (itemName.equals("auditDetail8")) {
		   		detail = itemText;
		   	}
			
			
		}
		String message = "[AUDIT] [" + group + "] [" + item + "] " + detail;
		
		return message;
		
	}

	
	/**
	 * Reads timestamp, severity letter and message text from an audit message and stores them as
	 * one history detail under parentPath; W maps to warn, E to error, and any other or missing
	 * letter to info.
	 */
	public void addAuditMessageHistoryDetail(String parentPath, Element element) {
	

		
		String severity = null;
		String msgText = null;
		long detailTimeMillis = 0;
		
	 	
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element nextItem = (Element) iterator.next();
			String itemName = nextItem.getName();
			String itemText = nextItem.getText();
			if ((itemText == null) || (itemText.trim().equals(""))) continue;
		   	// timestamp may carry its value in a utc attribute or as text; getTimeValue prefers
		   	// the attribute.
		   	if (itemName.equals("timestamp")) {
		   		detailTimeMillis = getTimeValue(nextItem);
		   		
		   	} else if (itemName.equals("msgSeverityName")) {
		   		severity = itemText;
		   	} else if (itemName.equals("msgText8")) {
		   		msgText = itemText;
		   	}
			
			
		}

        SeverityEnum eSeverity = SeverityEnum.info;
		// Calling equals on the literal keeps a missing severity from throwing; the comparison is
		// case sensitive, so a lower-case w counts as info.
		if ("W".equals(severity)) {
		    eSeverity = SeverityEnum.warn;
		} else if ("E".equals(severity)) {
		    eSeverity = SeverityEnum.error;
		}
		
		// msgText stays null when msgText8 is absent or blank, and that null is passed on as the
		// detail.
		addHistoryDetail(parentPath, detailTimeMillis, msgText,  eSeverity);
        
		
	}	

	/**
	 * Turns a deliveryStatistic element into one info-level history detail listing alias, table,
	 * existing-data flag, insert count and update count in brackets, in that order; any field
	 * missing or blank prints as null.
	 */
	public void addDeliveryStatsHistoryDetail(String parentPath, long detailTimeMillis, Element element) {

		
		String aliasName = null;
		String tableName = null;
		String existingData = null;
		String nInserts = null;
		String nUpdates = null;
		
		SeverityEnum eSeverity = SeverityEnum.info;
	 	
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element nextItem = (Element) iterator.next();
			String itemName = nextItem.getName();
			String itemText = nextItem.getText();
			if ((itemText == null) || (itemText.trim().equals(""))) continue;
			
		   	if (itemName.equals("aliasName8")) {
		   		aliasName = itemText;;
		   	} else if (itemName.equals("tableName8")) {
		   		tableName = itemText;
		   	} else if (itemName.equals("bExistingData")) {
		   		existingData = itemText;
		   	} else if (itemName.equals("nInserts")) {
		   		nInserts = itemText;
		   	} else if (itemName.equals("nUpdates")) {
		   		nUpdates = itemText;
		   	}
			
			
		}
		// Example: alias A, table T, flag F, 10 inserts and 2 updates give [DELIVERY] [A] [T] [F]
		// [10] [2]; the counts stay text and are not parsed.
		String message = "[DELIVERY] [" + aliasName + "] [" + tableName + "] [" + existingData + "]";
		message += " [" + nInserts + "] [" + nUpdates + "]";
		// detailTimeMillis is the enclosing node's end time handed down by
		// cascadeAddHistoryDetails; 0 there means the current time is used.
		addHistoryDetail(parentPath, detailTimeMillis, message,  eSeverity);
	
	}	

	/**
	 * Entry point for storing a run log: records the passport for the history methods, checks the
	 * text starts with the literal <node>, parses it with dom4j and starts the recursive walk at
	 * level 0 with both times 0.
	 */
	public void addHistoryDetails(String passport, String parentPath, String details) {
		String thisMethod = "DMSCMAccess.addHistoryDetails: ";
		// Stored before any check so that addHistoryDetail and addHistoryDetailDMS, which take no
		// passport argument, use it during the walk.
		m_passport = passport;
		// details passed an xml string with the sesse that it starts with the node tag
		if (!details.startsWith("<node>")) {
			// The start test is literal, so an XML declaration, leading whitespace or attributes
			// on the root node get the log rejected; only its first 30 characters are logged,
			// Math.min keeping substring in range for shorter text.
			logger.debug(thisMethod + details.substring(0, Math.min(30, details.length())));
			return;
		}
		Document detailsDoc;
		try {
			detailsDoc = DocumentHelper.parseText(details);
			logger.debug(thisMethod + "details parsed ");
	
			Element rootElement = detailsDoc.getRootElement();
			// Both times start at 0, meaning none known, so a root node without startTime is
			// stamped with its creation time.
			cascadeAddHistoryDetails(parentPath, 0, 0, rootElement, 0);
		} catch (Exception e) {
			// A parse error or any exception thrown during the walk ends the whole walk here;
			// entries added before the failure are not undone.
			logger.debug(thisMethod + "Failed to add history details " + e);
		}
	}
	
	
	/**
	 * Stores one HistoryDetail under parentPath with the given text and severity using m_passport;
	 * creation time is now, detail time is detailTimeMillis or now when that is 0, and the add's
	 * reply is only logged, with failures logged and swallowed.
	 */
	public void addHistoryDetail(String parentPath, long detailTimeMillis, String detail,  SeverityEnum eSeverity) {
		String thisMethod = "DMSCMAccess.addHistoryDetail: ";
	
		logger.debug(thisMethod + " to " + parentPath);
		HistoryDetail hd = new HistoryDetail();
		
		DateTimeProp dateTimeProp = new DateTimeProp();
		Calendar c =  Calendar.getInstance();

		dateTimeProp.setValue(c);
		hd.setCreationTime(dateTimeProp);
		
		// 0 is the sentinel for an unknown time, so a real timestamp of exactly 0 ms also shows
		// the current time. Example: 90000 gives a detail time 90 seconds after the epoch, while 0
		// reuses the creation time object.
		if (detailTimeMillis != 0) {
			c = Calendar.getInstance();
			c.setTimeInMillis(detailTimeMillis);
			dateTimeProp = new DateTimeProp();
			dateTimeProp.setValue(c);
		}
		
		hd.setDetailTime(dateTimeProp);
		
		StringProp stringProp = new StringProp();
		stringProp.setValue(detail);		
		hd.setDetail(stringProp);
		
		SeverityEnumProp severityEnumProp = new SeverityEnumProp();
		severityEnumProp.setValue(eSeverity);		
		hd.setSeverity(severityEnumProp);
		
		BooleanProp hasChildren = new BooleanProp();
		hasChildren.setValue(false);		
		hd.setHasChildren(hasChildren);
        
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = hd;
		
		AddOptions cmAddOptions = new AddOptions();
		// Of the reply, only name, parent and search path are logged below; nothing else reads it.
		PropEnum[] returnProperties = new PropEnum[7];
		returnProperties[0] = PropEnum.defaultName;
		returnProperties[1] = PropEnum.disabled;
		returnProperties[2] = PropEnum.hasChildren;
		returnProperties[3] = PropEnum.name;
		returnProperties[4] = PropEnum.objectClass;
		returnProperties[5] = PropEnum.parent;
		returnProperties[6] = PropEnum.searchPath;
		
		cmAddOptions.setReturnProperties(returnProperties);
		cmAddOptions.setDataEncoding(EncodingEnum.MIMECompressed);
		
		try {
			SearchPathSingleObject   parentSearchPath = new SearchPathSingleObject(parentPath);
			
			// If m_passport is null or blank the header from an earlier call stays on the port.
			setPassport(m_passport);

		    BaseClass[] result = cmService.add(parentSearchPath,baseClass,cmAddOptions);
		    logger.debug(thisMethod + " added: " + detail);
		    logger.debug(thisMethod + " result class : " + result.getClass().getName());
		    for (int i=0; i < result.length; i++) {
			    
		    	logger.debug(thisMethod + " class: " + result[i].getClass().getName());
		    	if (result[i] instanceof HistoryDetail) {
		    		HistoryDetail  hd1 = (HistoryDetail) result[i];
		    		logger.debug(thisMethod + " hd name: " + hd1.getName());
		    		logger.debug(thisMethod + " hd parent: " + hd1.getParent());
		    		logger.debug(thisMethod + " hd path: " + hd1.getSearchPath());
		    		
		    	}
		    	
		    }

		
		} catch (Exception e) {
	        logger.debug(thisMethod
		            + " Unexpected exception: "
		            + e
		            + " "
		            + e.getMessage());
		}
		

	}

	/**
	 * Converts bare line feeds to CR LF: each \n not already preceded by \r gets an \r inserted
	 * before it. A first pass counts the insertions to size the output array, and a second copies
	 * and inserts; bytes use the platform default charset both ways.
	 */
	public String fixLogText(String in) {
		String thisMethod = "DMSCMAccess.fixLogText: ";
		String out = "";
		
		byte [] inArray = in.getBytes();
		int lenArray = inArray.length;
		int outArrayLen = inArray.length;
		// preflight length of output array
		for (int i=0; i < lenArray-1; i++) {
			byte currByte = inArray[i];
			byte nextByte = inArray[i+1];
			if (currByte != '\r' && (nextByte == '\n')) {
				outArrayLen++;
				
			}
			
		}
		logger.debug(thisMethod + " inArray length " + lenArray + " outArrayLen " + outArrayLen);
		byte [] outArray = new byte[outArrayLen];
		int j = 0;
		// The copy loop stops one short of the end because each step also looks at the next byte;
		// the last byte is copied after the loop.
		for (int i=0; i < lenArray-1; i++) {
			byte currByte = inArray[i];
			byte nextByte = inArray[i+1];
			outArray[j++] = inArray[i];
			// Example: a\nb has bytes a, \n, b; at i=0 a is copied and, since the next byte is \n,
			// an \r follows; at i=1 \n is copied; then b, giving a\r\nb of length 4, matching the
			// first pass's count of 3 plus 1. A \n at index 0 has no byte before it and stays
			// bare.
			if (currByte != '\r' && (nextByte == '\n')) {
			    outArray[j++] = '\r';
			}
			
		}
		outArray[j] = inArray[lenArray-1];
		out = new String(outArray);
		
		return out;
		
	}
	
	/**
	 * Reads a time given in whole seconds, from the utc attribute if present and non-empty, else
	 * from the element text, and returns milliseconds; text that is not a whole number throws
	 * NumberFormatException to the caller.
	 */
	private long getTimeValue(Element item) {
		String timeValue = "";
		
		for (Iterator attrIterator = item.attributeIterator(); attrIterator.hasNext();) {
			Attribute nextAttr = (Attribute) attrIterator.next();
			if (nextAttr.getName().equals("utc")) {
				timeValue = nextAttr.getText();
			
			}
			
		}
		// fall back to the element text when there is no utc attribute
		if (timeValue.equals("")) {
			timeValue = item.getText();
		}
		
		Long l = new Long(timeValue);
		// Example: utc=90 returns 90000.
		return l*1000;
	}

	/**
	 * Stores one run-log node as a HistoryDetailDataMovementService: it gathers metadata and log
	 * text from the node's nodeDetails child, compresses general-audit lines and log text into a
	 * gzip attachment, names and rates the entry, adds it under parentPath, and returns the new
	 * search path with the start and end times for the node's children. It returns null only when
	 * the gzip stream cannot be opened.
	 */
	public hdDMSContext addHistoryDetailDMS(String parentPath, long startDetailTimeMillis, long endDetailTimeMillis, Element element, int level) {
		String thisMethod = "DMSCMAccess.addHistoryDetailDMS: ";
	
		logger.debug(thisMethod + " to " + parentPath);
		String nodeType = null;
		String nodeName = null;
		String nodeRunNumber = null;
			
		boolean bSuccess = false;
		boolean bComponent = false;
		
		// create a ByteArrayOutputStream 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		try {
			// GZIPOutputStream writes its header into baos as soon as it is built, so baos is
			// never empty at the size check further down and every stored node gets an attachment,
			// even one with no log lines.
			gos = new GZIPOutputStream(baos);
		} catch (Exception e) {
			logger.error(thisMethod + " Error creating zip stream " + e);
			return null;
			
		}

		BaseClass addedOutput = null;
		BaseClass []addedOutput1 = null;
		
		// The JSM client takes its own BiBusHeader, built here from m_passport the same way
		// setPassport builds one for the stub.
		JobBiBusHeaders headers = new JobBiBusHeaders();
		BiBusHeader hdr = new BiBusHeader();
		CAM cam = new CAM();
		CAMPassport camPassport = new CAMPassport();
		camPassport.setId(m_passport);
		cam.setCAMPassport(camPassport);
		hdr.setCAM(cam);
		headers.setBiBusHeader(hdr);
			
		NorbeviaReportNetPortClient cmsp = null;
		// One client per node; the attachment is added to it before its add call, so both go
		// through this same client instance.
		if (useJSM)
		    cmsp = Client.instance().getNorbeviaReportNetPortForCM(headers);

		for (Iterator iteratorRoot = element.elementIterator(); iteratorRoot.hasNext();) {
				Element nextRootItem = (Element) iteratorRoot.next();
				
				// Children of the node are handled by name: generalAudits feeds audit lines,
				// nodeDetails feeds metadata and log text, and every other child is left to
				// cascadeAddHistoryDetails.
				if ("generalAudits".equals(nextRootItem.getName())) {
					for (Iterator iteratorGA = nextRootItem.elementIterator(); iteratorGA.hasNext();) {
                        Element nextGA = (Element) iteratorGA.next();
                        // each general audit becomes a line of the compressed log
                        // rather than an entry of its own in the content store

                        try {
                            String gaText = addProcessAuditHistoryDetailText(parentPath, nextGA);
                            // \015\012 is carriage return plus line feed in octal escapes,
                            // matching the CR LF endings that fixLogText gives the log text.
                            String gaTextLine = gaText + "\015\012";
                            byte [] bytes = null;
                            bytes = gaTextLine.getBytes("UTF-8"); 
                            gos.write(bytes, 0, bytes.length);
                        } catch ( OutOfMemoryError e ) {
                            logger.error(thisMethod + " addProcessAuditHistoryDetailText OutOfMemoryError " + e);
                        } catch ( Throwable t ) {
                            logger.error(thisMethod + " addProcessAuditHistoryDetailText Throwable " + t);
                        }				   
					
					}
				}
				
				// A generalAudits element is not nodeDetails, so once its lines are written the
				// loop moves on here.
				if (!"nodeDetails".equals(nextRootItem.getName())) continue; 
                    
						
				for (Iterator iterator = nextRootItem.elementIterator(); iterator.hasNext();) {
						Element nextItem = (Element) iterator.next();
						String itemName = nextItem.getName();
						String itemText = nextItem.getText();
						// Blank children are skipped before any branch, so an empty startTime
						// keeps the inherited time rather than failing to parse.
						if ((itemText == null) || (itemText.trim().equals(""))) continue;
					   	if (itemName.equals("logFileText")) {
				            
					        byte[] bytes;
							try {
								// Log text gets CR LF endings, then UTF-8 bytes, and lands in the
								// same compressed stream as the audit lines, in the order the
								// elements appear in the document.
								bytes = fixLogText(itemText).getBytes("UTF-8");
					            gos.write(bytes, 0, bytes.length);
							} catch (Exception e) {
								logger.debug(thisMethod + " fixLogText failure " + e);
							}
				            
							continue;
					   	} else 
					   	if (itemName.equals("componentType")) {
					   		nodeType = itemText;
					   		bComponent = true;
					   	} else if (itemName.equals("componentName8")) {
					   		nodeName = itemText;
					   	} else if (level > 0 && itemName.equals("nodeRunNumber")) {
					   		nodeRunNumber = itemText;
					   	} else if (nodeType == null && itemName.equals("nodeType")) {
					   		nodeType = itemText;
					   	} else if (nodeName == null && itemName.equals("nodeCaption8")) {
					   		nodeName = itemText;
					   	} else if (itemName.equals("componentSuccess")) {
					   		// Either success flag set to T marks success and nothing resets it, so
					   		// one T among several flags is enough.
					   		if (itemText.equals("T")) bSuccess = true;
					   	} else if (itemName.equals("jobSuccess")) {
					   		if (itemText.equals("T")) bSuccess = true;
					   	} else if (itemName.equals("startTime")) {
					   		// startTime and endTime replace the inherited values; when absent, the
					   		// parent's times pass through to the context and so to this node's
					   		// children.
					   		startDetailTimeMillis = getTimeValue(nextItem);
					   	} else if (itemName.equals("endTime")) {
					   		endDetailTimeMillis = getTimeValue(nextItem);
					   		
					   	}
						
						
					}
		
		}

		// Example: a component with type B named Sales at level 0 is named Fact Build: Sales; a
		// non-component node of type S named Load at level 2 with run number 3 is named SQL Node:
		// Load [3]. The letter S reads differently depending on whether componentType supplied it.
		String detailName;
		if (nodeType == null) {
			detailName = "Unknown Node";
		} else {
			String nodeTypeName;
			if (bComponent == true) {
				if (nodeType.equals("J")) {
					nodeTypeName = "JobStream";
				} else if (nodeType.equals("B")) {
					nodeTypeName = "Fact Build";
				} else if (nodeType.equals("S")) {
					nodeTypeName = "Dimension Build";
				} else {
					nodeTypeName = "Unknown component";
				}
				
			} else {
				if (nodeType.equals("P")) {
					nodeTypeName = "Procedure Node";
				} else if (nodeType.equals("C")) {
					nodeTypeName = "Condition Node";
				} else if (nodeType.equals("S")) {
					nodeTypeName = "SQL Node";
				} else if (nodeType.equals("A")) {
					nodeTypeName = "Alert Node";
				} else if (nodeType.equals("E")) {
					nodeTypeName = "Email Node";
				} else {
					nodeTypeName = "Unknown component";
				}
			}
			detailName = nodeTypeName + ": " + nodeName;
			if (level > 0) {
				detailName += " [" + nodeRunNumber + "]";
			}
		}
		
		// Short name from the type letter, or U when unknown, then the node name and, below the
		// root, the run number, joined by underscores: the examples above give B_Sales and
		// S_Load_3, and a missing name prints as null.
		String logName;
		if (nodeType == null) {
			logName = "U";
		} else {
			logName = nodeType;
		}
		
		logName += "_" + nodeName;
		if (level > 0) {
			logName += "_" + nodeRunNumber;
		}
		
		
				
		// Create History Detail for DMS job
		HistoryDetailDataMovementService hdDMS = new HistoryDetailDataMovementService();
		
		DateTimeProp dateTimeProp = new DateTimeProp();
		Calendar c =  Calendar.getInstance();

		dateTimeProp.setValue(c);
		hdDMS.setCreationTime(dateTimeProp);
		
		// A node with no startTime of its own and none inherited keeps the creation time as its
		// detail time.
		if (startDetailTimeMillis != 0) {
			c = Calendar.getInstance();
			c.setTimeInMillis(startDetailTimeMillis);
			dateTimeProp = new DateTimeProp();
			dateTimeProp.setValue(c);
		}
		
		hdDMS.setDetailTime(dateTimeProp);
		
		SeverityEnumProp severityEnumProp = new SeverityEnumProp();
		// Severity is error unless a success flag was T, so a node that reports no flag at all is
		// recorded as an error.
		if (bSuccess) {
			severityEnumProp.setValue(SeverityEnum.info);		
		} else {
			severityEnumProp.setValue(SeverityEnum.error);		
		}
		hdDMS.setSeverity(severityEnumProp);
		
		StringProp stringProp = new StringProp();
		stringProp.setValue(detailName);		
		hdDMS.setDetail(stringProp);
		
		AttachmentPart ap = null;
		// makeAP finishes and closes the gzip stream, so nothing can be written to it after this
		// point.
		if (baos.size() > 0) {
		    try {
		        ap = makeAP(baos, gos);
				Base64BinaryMIMEProp data = new Base64BinaryMIMEProp();
				try {
					// The data property carries the attachment's content id reference after a
					// fixed prefix, not the compressed bytes themselves.
					String content = "[attribute]" + ap.getContentIdRef();
					data.setValue(content.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException ex) {}  
				hdDMS.setData(data);
		        if (useJSM)
				    cmsp.addAttachment(ap);
		    } catch (Exception e) {
				logger.error(thisMethod + " mime attachment error : " + e);
		    }
		}
		
		TokenProp defaultName = new TokenProp();
		defaultName.setValue(logName);		
		hdDMS.setDefaultName(defaultName);
		
		
		BooleanProp hasChildren = new BooleanProp();
		hasChildren.setValue(false);		
		hdDMS.setHasChildren(hasChildren);
        
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = hdDMS;
		
		AddOptions cmAddOptions = new AddOptions();
		PropEnum[] returnProperties = new PropEnum[7];
		returnProperties[0] = PropEnum.defaultName;
		returnProperties[1] = PropEnum.disabled;
		returnProperties[2] = PropEnum.hasChildren;
		returnProperties[3] = PropEnum.name;
		returnProperties[4] = PropEnum.objectClass;
		returnProperties[5] = PropEnum.parent;
		returnProperties[6] = PropEnum.searchPath;
		
		cmAddOptions.setReturnProperties(returnProperties);
		
		cmAddOptions.setDataEncoding(EncodingEnum.MIMECompressed);
		
		String newPath = null;
		try {
			SearchPathSingleObject   parentSearchPath = new SearchPathSingleObject(parentPath);
			
			setPassport(m_passport);

		    // The JSM path adds by string path and reads the new search path from the single
		    // returned object; the stub path attaches the part to the stub first and reads the
		    // first element of the returned array.
		    if (useJSM) {
                addedOutput = cmsp.add(parentPath, baseClass[0], cmAddOptions);
                newPath = addedOutput.getSearchPath().getValue(); 
		    } else {
		        ((ContentManagerServiceStub) cmService).addAttachment(ap);
			    addedOutput1 = cmService.add(parentSearchPath,baseClass,cmAddOptions); 
                newPath = addedOutput1[0].getSearchPath().getValue(); 
		    }
			boolean historyDetailAdded = true;
			if (!historyDetailAdded) {
				BaseClass[] result = cmService.add(parentSearchPath,baseClass,cmAddOptions);
				logger.debug(thisMethod + " added: " + detailName);
				logger.debug(thisMethod + " result class : " + result.getClass().getName());
				for (int i=0; i < result.length; i++) {
				    
			    	logger.debug(thisMethod + " class: " + result[i].getClass().getName());
			    	if (result[i] instanceof HistoryDetailDataMovementService) {
			    		hdDMS = (HistoryDetailDataMovementService) result[i];
			    		logger.debug(thisMethod + " hdDMS name: " + hdDMS.getName());
			    		logger.debug(thisMethod + " hdDMS parent: " + hdDMS.getParent());
			    		StringProp spProp = hdDMS.getSearchPath();
			    		if (spProp != null) {
			    		    newPath = hdDMS.getSearchPath().getValue();
			    		}
			    		logger.debug(thisMethod + " hdDMS searchPath: " + newPath);
			    		
			    	}
			    	
			    }
			}
		
		} catch (Exception e) {
	        // On failure the stack trace is written into the debug log and newPath stays null in
	        // the returned context.
	        logger.debug(thisMethod + " Unexpected exception: " + e + " " + e.getMessage());
	        StringWriter s = new StringWriter();
	        PrintWriter p = new PrintWriter(s);
	        e.printStackTrace (p);
	        p.flush();
	        String stackTrace = s.toString();
	        logger.debug(thisMethod + " Unexpected exception: " + e + " " + stackTrace);
		} catch (Throwable t) {
	        StringWriter s = new StringWriter();
	        PrintWriter p = new PrintWriter(s);
	        t.printStackTrace (p);
	        p.flush();
	        String stackTrace = s.toString();
			logger.debug(thisMethod + " Unexpected Throwable: " + t + " " + stackTrace);
		}
		
		// The context hands the new path and the node's start and end times to
		// cascadeAddHistoryDetails for this node's children.
		hdDMSContext context = new hdDMSContext();
		context.m_path = newPath;
		context.m_startDetailTimeMillis = startDetailTimeMillis;
		context.m_endDetailTimeMillis = endDetailTimeMillis;
		
		return context;

	}

	
	/**
	 * Adds a Report with no properties set under stringParentPath; failures are only logged.
	 */
	public void addReport(String passport, String stringParentPath, String reportName) {
		final String thisMethod = "DMSCMAccess.addReport : ";

		SearchPathSingleObject taskSearchPath = new SearchPathSingleObject(stringParentPath);
		Report report = new Report();
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = report;
		
		AddOptions cmAddOptions = new AddOptions();
		try {
			setPassport(passport);

			cmService.add(taskSearchPath, baseClass, cmAddOptions);
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
		}
		
		
	}

	
	/**
	 * Adds an AgentDefinition whose default name is agentDefnName and whose package base is
	 * explicitly null under stringParentPath; failures are only logged.
	 */
	public void addAgentDefinition(String passport, String stringParentPath, String agentDefnName) {
		final String thisMethod = "DMSCMAccess.addAgentDefinition : ";

		SearchPathSingleObject taskSearchPath = new SearchPathSingleObject(stringParentPath);
		AgentDefinition agentDefinition = new AgentDefinition();
		TokenProp agentDefnPropTaskName = new TokenProp();
		agentDefnPropTaskName.setValue(agentDefnName);
		agentDefinition.setDefaultName(agentDefnPropTaskName);
		agentDefinition.setPackageBase(null);		
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = agentDefinition;
		
		AddOptions cmAddOptions = new AddOptions();
		try {
			setPassport(passport);

			cmService.add(taskSearchPath, baseClass, cmAddOptions);
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
		}
		
		
	}
	
	/**
	 * Builds a memo-part delivery option holding one MIME attachment with the given content id and
	 * file name, marked as an attachment rather than inline; the text becomes UTF-8 bytes, left
	 * null if encoding fails.
	 */
	private DeliveryOptionMemoPart createEmailAttachment(String contentID, String name, String text) {
		final String thisMethod = "DMSCMAccess.createEmailAttachment : ";
		DeliveryOptionMemoPart dompAttachment = new DeliveryOptionMemoPart();
		MemoPartMIMEAttachment mpma = new MemoPartMIMEAttachment();
		// For memo part attachment the value is a string - not the name of an attachment
		byte[] attachmentData = null;
		
		try {
			attachmentData = text.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error(thisMethod + " adding attachment : " + e.getMessage());			
		}
		mpma.setContentID(contentID);
		mpma.setData(attachmentData);
		mpma.setName(name);
		mpma.setContentDisposition(SmtpContentDispositionEnum.attachment);
		dompAttachment.setName(DeliveryOptionEnum.memoPart);
		dompAttachment.setValue(mpma);
		return dompAttachment;		
	}
	

	/**
	 * Builds a bare MIME attachment part, marked inline, for placing inside a MemoPartComposite as
	 * sendEmail does; its data is the text as UTF-8 bytes.
	 */
	private MemoPartMIMEAttachment createMemoAttachment(String contentID, String name, String text) {
		final String thisMethod = "DMSCMAccess.createMemoAttachment : ";

		MemoPartMIMEAttachment mpma = new MemoPartMIMEAttachment();
		// For memo part attachment the value is a string - not the name of an attachment
		byte[] attachmentData = null;
		try {
			attachmentData = text.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error(thisMethod + " adding attachment : " + e.getMessage());			
		}
		
		
		mpma.setData(attachmentData);
		mpma.setName(name);
		mpma.setContentDisposition(SmtpContentDispositionEnum.inline);
		return mpma;		
	}
		
	/**
	 * Opens its own delivery service port from cmURL, separate from cmService and with no passport
	 * header set, builds five delivery options in the order to, cc, bcc, subject and memo part,
	 * and runs the delivery; connection or run failures are logged and the method returns.
	 */
	public void sendEmail(String cmURL, String stringMemoPath, String toAddress, String ccAddress, String bccAddress, String memoSubject, String memoBodyText) {
		final String thisMethod = "DMSCMAccess.sendEmail : ";
		
		// set up contact to send email via 
		
		SearchPathSingleObject memoSearchPath = null;
		DeliveryService_Port dlService = null;
		try {
			URL serverURL = new URL(cmURL);
			DeliveryService_ServiceLocator dlServiceLocator = new DeliveryService_ServiceLocator();
			dlService = dlServiceLocator.getdeliveryService(serverURL);
		} catch (Exception e) {
			logger.error(thisMethod + " connecting to delivery service : " + e.getMessage());
			return;
		}

		// The array size equals the number of options filled below; one more option needs a larger
		// array, or its assignment throws ArrayIndexOutOfBoundsException.
		Option[] options = new Option[5];
		
		int optionIdx = 0;
		
// to
		AddressSMTP address = new AddressSMTP();
		// Each address list holds exactly one entry, built even when the argument is null, so cc
		// and bcc are always sent as one-element lists.
		address.setValue(toAddress);
		AddressSMTP [] addresses = new AddressSMTP[1];
		addresses[0] = address;
		DeliveryOptionAddressSMTPArray doAdresses = new DeliveryOptionAddressSMTPArray();
		doAdresses.setName(DeliveryOptionEnum.toAddress);
		doAdresses.setValue(addresses);
		options[optionIdx++] = doAdresses;
		
// cc
		AddressSMTP ccAddressSMTP = new AddressSMTP();
		ccAddressSMTP.setValue(ccAddress);
		AddressSMTP [] ccAddresses = new AddressSMTP[1];
		ccAddresses[0] = ccAddressSMTP;
		DeliveryOptionAddressSMTPArray ccAdressDelOpt = new DeliveryOptionAddressSMTPArray();
		ccAdressDelOpt.setName(DeliveryOptionEnum.ccAddress);
		ccAdressDelOpt.setValue(ccAddresses);
		options[optionIdx++] = ccAdressDelOpt;
		
// bcc
		AddressSMTP bccAddressSMTP = new AddressSMTP();
		bccAddressSMTP.setValue(bccAddress);
		AddressSMTP [] bccAddresses = new AddressSMTP[1];
		bccAddresses[0] = bccAddressSMTP;
		DeliveryOptionAddressSMTPArray bccAdressDelOpt = new DeliveryOptionAddressSMTPArray();
		bccAdressDelOpt.setName(DeliveryOptionEnum.bccAddress);
		bccAdressDelOpt.setValue(bccAddresses);
		options[optionIdx++] = bccAdressDelOpt;

// subject		
		DeliveryOptionString subjectText = new DeliveryOptionString();
		subjectText.setName(DeliveryOptionEnum.subject);
		subjectText.setValue(memoSubject);
		options[optionIdx++] = subjectText;
				
// memoPart text and attachments
		
		
		DeliveryOptionMemoPart compPart = new DeliveryOptionMemoPart();
		
		// body part is composite including an attachment
		MemoPartComposite composite = new MemoPartComposite();
		// Three parts: the inline body text and two fixed text attachments built by
		// createMemoAttachment.
		MemoPart [] parts = new MemoPart[3];
		
		
		MemoPartString memoText = new MemoPartString();
		memoText.setName("Body");
		memoText.setText(memoBodyText);
		memoText.setContentDisposition(SmtpContentDispositionEnum.inline);
		parts[0] = memoText;

		// attachments
		parts[1] = this.createMemoAttachment("cid:1","QuoteOne.txt","Parting is such sweet sorrow");
		parts[2] = this.createMemoAttachment("cid:2","QuoteTwo.txt", "Wherefore art thou Romeo");
		
		composite.setParts(parts);
		composite.setContentDisposition(SmtpContentDispositionEnum.inline);
		// Mixed content type lets the body and the attachments travel as separate parts of one
		// message.
		composite.setContentType(SmtpContentTypeEnum.mixed);
		compPart.setName(DeliveryOptionEnum.memoPart);
		compPart.setValue(composite);
		options[optionIdx++] = compPart;
				
		ParameterValue[]  parameterValues = null;
		try {
			// Both the search path and the parameter values are passed as null, so the options
			// carry everything this call supplies.
			dlService.run(memoSearchPath, parameterValues, options);
		} catch (Exception e) {
			logger.error(thisMethod + " sending email : " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Stores a Memo under stringParentPath whose options hold a fixed recipient, an email run flag
	 * set to true, the subject and an inline body; memoTaskName becomes its default name and
	 * failures are only logged.
	 */
	public void addMemoTask(String passport, String stringParentPath, String memoTaskName, String memoSubject, String memoBodyText) {
		final String thisMethod = "DMSCMAccess.addMemoTask : ";

		SearchPathSingleObject taskSearchPath = new SearchPathSingleObject(stringParentPath);

		// to, sendEmail, subject and memoPart
		Option[] options = new Option[4];
		// The option array is wrapped before it is filled; its four slots are then set in order:
		// recipient, email flag, subject, body.
		OptionArrayProp optionArrayProp = new OptionArrayProp();
		optionArrayProp.setValue(options);

		DeliveryOptionMemoPart  memoPartText = new DeliveryOptionMemoPart();
		
		int idxOption = 0;
// to		
		AddressSMTP address = new AddressSMTP();
		address.setValue("memo.recipient@mail.example");
		AddressSMTP [] addresses = new AddressSMTP[1];
		addresses[0] = address;
		DeliveryOptionAddressSMTPArray doAdresses = new DeliveryOptionAddressSMTPArray();
		doAdresses.setName(DeliveryOptionEnum.toAddress);
		doAdresses.setValue(addresses);
		options[idxOption++] = doAdresses;
		
// sendEmail		
		RunOptionBoolean sendEmail = new RunOptionBoolean();
		sendEmail.setName(RunOptionEnum.email);
		sendEmail.setValue(true);
		options[idxOption++] = sendEmail;
		
// subject		
		DeliveryOptionString subjectText = new DeliveryOptionString();
		subjectText.setName(DeliveryOptionEnum.subject);
		subjectText.setValue(memoSubject);
		options[idxOption++] = subjectText;
				
// memoPart text
		
		DeliveryOptionMemoPart bodyText = new DeliveryOptionMemoPart();
		MemoPartString memoText = new MemoPartString();
		memoText.setName("Body");
		memoText.setText(memoBodyText);
		memoText.setContentDisposition(SmtpContentDispositionEnum.inline);
		bodyText.setName(DeliveryOptionEnum.memoPart);
		bodyText.setValue(memoText);
		options[idxOption++] = bodyText;
		
		Memo memo = new Memo();
		
		memo.setOptions(optionArrayProp);

		
		
		// default name property
		TokenProp memoPropTaskName = new TokenProp();
		memoPropTaskName.setValue(memoTaskName);
		memo.setDefaultName(memoPropTaskName);
		
		// object property
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = memo;
		
		AddOptions cmAddOptions = new AddOptions();
		try {
			setPassport(passport);

			cmService.add(taskSearchPath, baseClass, cmAddOptions);
		} catch (Exception e) {
			logger.debug(thisMethod + " Unexpected exception: " + e.getMessage());
		}
		
		
	}
	
	/**
	 * Wraps dmSpecText in XmlEncodedXML, then Specification, then the service specification and
	 * its property, and adds a DataMovementTask named dmTaskName carrying it under
	 * stringParentPath; getSpec reads the text back through the same four layers.
	 */
	public void addTask(String passport, String stringParentPath, String dmTaskName, String dmSpecText) {
		final String thisMethod = "DMSCMAccess.addTask: ";

		SearchPathSingleObject taskSearchPath = new SearchPathSingleObject(stringParentPath);

		DataMovementServiceSpecification dmSpec = new DataMovementServiceSpecification();
		Specification spec = new Specification();
		// The text is stored as given; getSpecTextFromFile is one source of it.
		XmlEncodedXML value = new XmlEncodedXML(dmSpecText);
		
		spec.setValue(value);
		
		dmSpec.setValue(spec);
		
		DataMovementServiceSpecificationProp dmSpecProp = new DataMovementServiceSpecificationProp(); 
		dmSpecProp.setValue(dmSpec);
		
		
		DataMovementTask dmTask = new DataMovementTask();

		dmTask.setSpecification(dmSpecProp); 

		//default name property
		TokenProp dmPropTaskName = new TokenProp();
		dmPropTaskName.setValue(dmTaskName);
		dmTask.setDefaultName(dmPropTaskName);
		
		
		// object property baseTaskObject for the data movement task to be created
		BaseClass[] baseClass = new BaseClass[1];
		baseClass[0] = dmTask;
		
		AddOptions cmAddOptions = new AddOptions();
		try {
			setPassport(passport);

			cmService.add(taskSearchPath, baseClass, cmAddOptions);
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
		}
		
		
	}
	/**
	 * Reads the package file and the action file whole, then returns the package text wrapped in a
	 * specification element with a jobstream default runnable of Top; a read failure on either
	 * file yields null, and both readers are closed in finally.
	 */
	public String getSpecTextFromFile(String specFileName, String actionSpecFileName) {
		final String thisMethod = "DMSCMAccess.getSpecTextFromFile: ";
		String spec = null;
		String pkg = null;
		String action = null;
		FileReader specRdr = null;
		FileReader actionRdr = null;
		
		try {
			specRdr = new FileReader(specFileName);
			StringBuffer specBuffer = new StringBuffer();
			
			int replyInt;

			// FileReader decodes with the platform default charset, and each read returns one
			// char, or -1 at end of file.
			while ((replyInt = specRdr.read()) != -1) {
				specBuffer.append((char) replyInt);
			}
			pkg=specBuffer.toString();


			actionRdr = new FileReader(actionSpecFileName);
			StringBuffer actionSpecBuffer = new StringBuffer();
			
			while ((replyInt = actionRdr.read()) != -1) {
				actionSpecBuffer.append((char) replyInt);
			}
			action=actionSpecBuffer.toString();
			
			
			StringBuffer specXML = new StringBuffer();
			specXML.append("\n<specification>");
			specXML.append("\n<dataManagerPackage>");
			// The package text is inserted raw, so any markup in it becomes part of the
			// specification's structure.
			specXML.append(pkg);
			specXML.append("\n</dataManagerPackage>");
			specXML.append("\n<defaultRunnable type=\"jobstream\">");
			specXML.append("Top");
			specXML.append("\n</defaultRunnable>");
			specXML.append("\n</specification>");

			spec = specXML.toString();
			
			
		} catch (IOException e) {
			logger.debug(thisMethod + " IO exception: " + e.getMessage());
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
		} finally {
			IOUtils.closeQuietly(specRdr);
			IOUtils.closeQuietly(actionRdr);
		}

		return spec;

	}
	
	/**
	 * Reads the same two files as getSpecTextFromFile but returns the action text and the package
	 * text joined by the literal <<>>, action first; any read failure yields null.
	 */
	public String getSpecTextFromFile01(String specFileName, String actionSpecFileName) {
		// Same log label as getSpecTextFromFile, so log lines from the two look alike.
		final String thisMethod = "DMSCMAccess.getSpecTextFromFile: ";
		String spec = null;
		String pkg = null;
		String action = null;
		FileReader specRdr = null;
		FileReader actionRdr = null;
		
		try {
			specRdr = new FileReader(specFileName);
			StringBuffer specBuffer = new StringBuffer();
			
			int replyInt;

			while ((replyInt = specRdr.read()) != -1) {
				specBuffer.append((char) replyInt);
			}
			pkg=specBuffer.toString();


			actionRdr = new FileReader(actionSpecFileName);
			StringBuffer actionSpecBuffer = new StringBuffer();
			
			while ((replyInt = actionRdr.read()) != -1) {
				actionSpecBuffer.append((char) replyInt);
			}
			action=actionSpecBuffer.toString();			
			
			
			spec = action + "<<>>" + pkg;

			
		} catch (IOException e) {
			logger.debug(thisMethod + " IO exception: " + e.getMessage());
		} catch (Exception e) {
			logger.debug(thisMethod
				+ " Unexpected exception: "
				+ e.getMessage());
		} finally {
			IOUtils.closeQuietly(specRdr);
			IOUtils.closeQuietly(actionRdr);
		}

		return spec;

	}
	


    /*!<!*************************************************************************
     * quickLogon
     *
     * log on with userid and password
     *************************************************************************!>!*/
    public String quickLogon(String namespace, String uid, String pwd)
    throws Exception {
// identify authentication method and credentials for logon

        StringBuffer credentialXML = new StringBuffer();
        // Each value is escaped before it goes between tags, so a password such as a<b&c reaches
        // the service as a&lt;b&amp;c and cannot open or close an element.
        credentialXML.append("<credential>");
        credentialXML.append("<namespace>");
        credentialXML.append(escapeXml(namespace));
        credentialXML.append("</namespace>");
        credentialXML.append("<username>");
        credentialXML.append(escapeXml(uid));
        credentialXML.append("</username>");
        credentialXML.append("<password>");
        credentialXML.append(escapeXml(pwd));
        credentialXML.append("</password>");
        credentialXML.append("</credential>");
        String encodedCredentials = credentialXML.toString();
        // The credential XML goes to logon together with an empty array of search paths.
        XmlEncodedXML credential = new XmlEncodedXML(encodedCredentials);

        
// create empty search path for default groups/roles logon

        SearchPathSingleObject[] sp = new SearchPathSingleObject[0];
        
// logon

        cmService.logon(credential, sp);
        
        // Reached only when logon returns normally; unlike most methods here, a failed logon
        // throws out to the caller instead of being logged.
        return ("Logon successful as " + uid);
        
    }

    // escape XML markup characters in a credential value; null stays null
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Single pass, so an ampersand produced by one replacement is never escaped again;
            // only the five XML special characters change. Example: it's <ok> becomes it&apos;s
            // &lt;ok&gt;.
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Writes the bytes into the compressed stream, logging rather than throwing an IOException.
     */
    private void addToZip(GZIPOutputStream gos, byte[] bytes) {
    	String thisMethod = "DMSCMAccess.addToZip ";
    	try {
    		gos.write(bytes, 0, bytes.length);
    	} catch (IOException e) {
    		logger.error(thisMethod + e);
    	}
    }
    
    
    /**
     * finish writes the gzip trailer and close releases the deflater; both must come before
     * toByteArray, or the bytes taken would be a truncated stream. Closing also closes baos, which
     * has no effect on a ByteArrayOutputStream.
     */
    private AttachmentPart makeAP(ByteArrayOutputStream baos, GZIPOutputStream gos) throws UnsupportedEncodingException, IOException {
        gos.finish();
        gos.close();
        
        byte [] compressed = baos.toByteArray();

        // create a DataSource based on the contents of compressed
        DataSource ds = ByteArrayDataSource.getByteArrayDataSource(compressed, "text/html");
        DataHandler dh = new DataHandler(ds);
        
        AttachmentPart ap = new AttachmentPart(dh);
        ap.setMimeHeader("Content-Encoding","gzip");
        
        return ap;
    }
    /**
     * Return value of addHistoryDetailDMS: the new entry's search path, null if the add failed,
     * and the start and end times its children inherit.
     */
    private class hdDMSContext {
    	String m_path;
    	long   m_startDetailTimeMillis;
    	long   m_endDetailTimeMillis;
    	
    }

    /**
     * Operation descriptions indexed by position; the array has 25 slots but _initOperationDesc1
     * fills only indices 0 to 2, and add uses index 2.
     */
    static OperationDesc [] _operations;

    static {
        _operations = new org.apache.axis.description.OperationDesc[25];
        _initOperationDesc1();
    }

    /**
     * Describes activate and activateURI with one input and no result, and add with parentPath,
     * objects and options returning a baseClassArray named result; all three use RPC style with
     * encoded use.
     */
    private static void _initOperationDesc1(){
        org.apache.axis.description.OperationDesc oper;
        org.apache.axis.description.ParameterDesc param;
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("activate");
        // The Class fields are filled lazily: the first description needing a type loads it
        // through classForName and later ones reuse the cached Class.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "searchPath"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "searchPathSingleObject"), searchPathSingleObjectClass == null ? (searchPathSingleObjectClass = classForName("com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject")) : searchPathSingleObjectClass, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        _operations[0] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("activateURI");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "uri"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        _operations[1] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("add");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "parentPath"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "searchPathSingleObject"), searchPathSingleObjectClass == null ? (searchPathSingleObjectClass = classForName("com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject")) : searchPathSingleObjectClass, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "objects"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArray"), baseClassArrayClass == null ? (baseClassArrayClass = classForName("[Lcom.norbevia.developer.schemas.bibus._3.BaseClass;")) : baseClassArrayClass, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "options"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "addOptions"), addOptionsClass == null ? (addOptionsClass = classForName("com.norbevia.developer.schemas.bibus._3.AddOptions")) : addOptionsClass, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArray"));
        oper.setReturnClass(baseClassArrayClass == null ? (baseClassArrayClass = classForName("[Lcom.norbevia.developer.schemas.bibus._3.BaseClass;")) : baseClassArrayClass);
        oper.setReturnQName(new javax.xml.namespace.QName("", "result"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        _operations[2] = oper;

    }

    // Class types for operation parameters
    static java.lang.Class searchPathSingleObjectClass;
    static java.lang.Class stringClass;
    static java.lang.Class baseClassArrayClass;
    static java.lang.Class addOptionsClass;
    static java.lang.Class httpTransportClass;

    private Call createCall() {
        Call _call = createCall();
        return (_call);
    }

    /**
     * The stub's service context holds the explicit SOAP headers and the implicit biBusHeader that
     * setPassport sets.
     */
    private ServiceContext getServiceContext() {
        return ((ContentManagerServiceStub) cmService).getServiceContext();
    }

    /**
     * Copies every explicit header from the service context onto the call, in order.
     */
    private void setRequestExplicitHeaders(Call call) throws org.apache.axis.AxisFault {
        // Now set all the explicit headers onto the call
        SOAPHeaderElement[] headers = getServiceContext().getExplicitHeaders();
        for (int i = 0; i < headers.length; i++) {
            call.addHeader(headers[i]);
        }
        return;
    }

    /**
     * Delegates to the stub so attachments in the call's response are collected as the stub itself
     * would.
     */
    public void extractAttachments(Call call) {
        ((ContentManagerServiceStub) cmService).extractAttachments(call);
    }

    /**
     * Reads the endpoint address property from the stub; add refuses to run when it is null.
     */
    private java.lang.Object cachedEndpoint() {
        return ((ContentManagerServiceStub) cmService)._getProperty("javax.xml.rpc.service.endpoint.address");
    }

    private java.lang.Object maintainSessionSet() {
        return ((ContentManagerServiceStub) cmService)._getProperty("javax.xml.rpc.service.endpoint.address");
    }

    /**
     * Sends one add request through a hand-built call so an attachment part can go with it: it
     * sets HTTP transport, the add operation description, SOAP action and SOAP 1.1, copies the
     * explicit headers and the implicit biBusHeader, attaches ap, invokes, then updates the
     * context's headers from the call before returning the created objects.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClass[] add(com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject parentPath, com.norbevia.developer.schemas.bibus._3.BaseClass[] objects, com.norbevia.developer.schemas.bibus._3.AddOptions options, AttachmentPart ap) throws java.rmi.RemoteException, javax.xml.rpc.ServiceException, Exception {
    	String thisMethod = "DMSCMAccess.add: ";
        if (cachedEndpoint() == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = (org.apache.axis.client.Call) cmServiceLocator.createCall();
        _call.setProperty("transport_name","http");
        try {
            // The transport class is loaded once and instantiated per call; any failure is logged
            // with its stack trace and rethrown.
            _call.setTransport((org.apache.axis.client.Transport) (httpTransportClass == null ? (httpTransportClass = classForName("org.apache.axis.transport.http.HTTPTransport")) : httpTransportClass).newInstance());
        } catch (Exception e) {
            logger.debug(thisMethod + e + " " + e.getMessage());
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            e.printStackTrace (p);
            p.flush();
            String stackTrace = s.toString();
            logger.debug(thisMethod + e + " " + stackTrace);
            throw e;
        }
         
        _call.setOperation(_operations[2]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("http://developer.norbevia.com/schemas/contentManagerService/1");
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/contentManagerService/1", "add"));

        setRequestExplicitHeaders(_call);

        // The implicit biBusHeader is the one carrying the passport set by setPassport.
        _call.addHeader(getServiceContext().getImplicitHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader"));
        
        _call.addAttachmentPart(ap);
        Object _resp = null;
        try {
        _resp = _call.invoke(new java.lang.Object[] {parentPath, objects, options});
        } catch (RemoteException e) {
            logger.debug(thisMethod + e + " " + e.getMessage());
            StringWriter s = new StringWriter();
            PrintWriter p = new PrintWriter(s);
            e.printStackTrace (p);
            p.flush();
            String stackTrace = s.toString();
            logger.debug(thisMethod + e + " " + stackTrace);
            throw e;
        } finally {
            // Runs whether invoke succeeds or throws, so the context's headers are updated from
            // the call in both cases.
            getServiceContext().updateImplicitHeader(_call, "http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
            getServiceContext().updateExplicitHeaders(_call);

        }


        // A response that is itself a RemoteException is rethrown here, before any attachments are
        // read.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }

        extractAttachments(_call);

        // A direct cast is tried first; if it fails, JavaUtils converts the response to a
        // BaseClass array.
        try {
            return (com.norbevia.developer.schemas.bibus._3.BaseClass[]) _resp;
        } catch (java.lang.Exception _exception) {
            return (com.norbevia.developer.schemas.bibus._3.BaseClass[]) org.apache.axis.utils.JavaUtils.convert(_resp, baseClassArrayClass == null ? (baseClassArrayClass = classForName("[Lcom.norbevia.developer.schemas.bibus._3.BaseClass;")) : baseClassArrayClass);
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so a failure inside the static
     * initializer fails initialization of this class.
     */
    static java.lang.Class classForName(java.lang.String className) {
        try {
            return java.lang.Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }



}
