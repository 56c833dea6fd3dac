/*
 * Models the BI bus header as nine child parts held in fixed fields and also listed in one array.
 * Parsing, writing and the empty and present checks all loop over that array. parseElement hands
 * each child element name to the first part that accepts it. writeXML wraps every part inside one
 * biBusHeader element. The getters return the live parts, so a change made through them shows in
 * the next write, and both constructors must end with setElements because every loop reads the
 * array.
 */
package com.norbevia.pogo.pdk.stax;

import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.stax.cam.StaxCam;
import com.norbevia.pogo.pdk.stax.cam.StaxCamProtect;
import com.norbevia.pogo.stax.utils.StaxBase;
import com.norbevia.pogo.stax.utils.StaxElement;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * StAX view of the BI bus header: one child object per header part, each parsing and writing its
 * own element.
 */
public class StaxBiBusHeader extends StaxBase implements BiBusHeader {

	private static final String BIBUS_HEADER = "biBusHeader";

	private final StaxUserCapabilityCache userCapabilityCache;
	private final StaxDispatcherTransportVars dispatcherTransportVars;
	private final StaxUserPreferenceVars userPreferenceVars;
	private final StaxHdrSession hdrSession;
	private final StaxCam cam;
	private final StaxCamProtect camProtect;
	private final StaxCaf caf;
	private final StaxTracking tracking;
	private final StaxRouting routing;
	/**
	 * Array order sets both the parse priority and the order of child elements on write.
	 */
	private StaxElement[] staxElements;

	/**
	 * Each part starts as a fresh instance of its own type.
	 */
	public StaxBiBusHeader() {
		userCapabilityCache = new StaxUserCapabilityCache();
		dispatcherTransportVars = new StaxDispatcherTransportVars();
		userPreferenceVars = new StaxUserPreferenceVars();
		hdrSession = new StaxHdrSession();
		cam = new StaxCam();
		camProtect = new StaxCamProtect();
		caf = new StaxCaf();
		tracking = new StaxTracking();
		routing = new StaxRouting();
		setElements();
	}

	// copy constructor
	public StaxBiBusHeader(StaxBiBusHeader source) {
		// Each part is built from the source's matching part through that part's own copy
		// constructor, so the copy holds its own part objects rather than the source's.
		userCapabilityCache = new StaxUserCapabilityCache(source.userCapabilityCache);
		dispatcherTransportVars = new StaxDispatcherTransportVars(source.dispatcherTransportVars);
		userPreferenceVars = new StaxUserPreferenceVars(source.userPreferenceVars);
		hdrSession = new StaxHdrSession(source.hdrSession);
		cam = new StaxCam(source.cam);
		camProtect = new StaxCamProtect(source.camProtect);
		caf = new StaxCaf(source.caf);
		tracking = new StaxTracking(source.tracking);
		routing = new StaxRouting(source.routing);
		// Runs after all parts are assigned so the array points at this object's new parts;
		// without it the array stays null and parsing, writing and both checks fail.
		setElements();
	}

	private void setElements() {
		staxElements = new StaxElement[] {userCapabilityCache, dispatcherTransportVars, userPreferenceVars, hdrSession, cam, camProtect, caf, tracking, routing};
	}

	@Override
	public StaxUserCapabilityCache getUserCapabilityCache() {
		return userCapabilityCache;
	}

	@Override
	public StaxDispatcherTransportVars getDispatcherTransportVars() {
		return dispatcherTransportVars;
	}

	@Override
	public StaxUserPreferenceVars getUserPreferenceVars() {
		return userPreferenceVars;
	}

	@Override
	public StaxHdrSession getHdrSession() {
		return hdrSession;
	}

	@Override
	public StaxCam getCam() {
		return cam;
	}

	@Override
	public StaxCamProtect getCamProtect() {
		return camProtect;
	}

	@Override
	public StaxTracking getTracking() {
		return tracking;
	}

	@Override
	public StaxCaf getCaf() {
		return caf;
	}

	@Override
	public StaxRouting getRouting() {
		return routing;
	}

	@Override
	public boolean canParse(String entryName) {
		// Only an element named biBusHeader is taken by this object.
		return BIBUS_HEADER.equals(entryName);
	}

	@Override
	protected void parseElement(XMLStreamReader xsr, String localName) throws XMLStreamException {
		// The first part that accepts the name parses it; names no part accepts are ignored.
		for (StaxElement element : staxElements) {
			if (element.canParse(localName)) {
				element.parse(xsr, localName);
				break;
			}
		}
	}

	@Override
	public void writeXML(XMLStreamWriter xsw, boolean writeNamespace) throws XMLStreamException {
		// The header name serves as both names for the shared start-element helper; every part is
		// written inside it, and flush pushes on whatever the writer has buffered.
		writeStartBusElement(BIBUS_HEADER, BIBUS_HEADER, writeNamespace, xsw);
		for (StaxElement element : staxElements) {
			writeChildXML(element, xsw);
		}
		xsw.writeEndElement();
		xsw.flush();
	}

	@Override
	public boolean isEmpty() {
		// The header is empty only when every part is empty.
		for (StaxElement element : staxElements) {
			if (!element.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isPresent() {
		// The header is present as soon as any one part is present.
		for (StaxElement element : staxElements) {
			if (element.isPresent()) {
				return true;
			}
		}
		return false;
	}
}
