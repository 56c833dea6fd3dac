package com.norbevia.pogo.stax.stream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A stax StreamReader delegate which keeps track of and enables searching for paths in a single pass through the
 * elements. The path and path array is a Stax artificial thing, similar to an XPath, and has no explicit relation to
 * XML standards. A path consists of element local names, each preceded by '/'. Path array elements thus look like:
 * '/soap/body/biBusHeader'. A path is the complete collection of all parent tags of a specific element, plus that
 * specific element, starting from the element the iterator was created on. The path array passed in from the caller is
 * used by method moveToNextPath, and the instance variable pathArray can be set via setter or the constructor.
 */
public class PathIterator extends StreamReaderDelegate {

    /**
     * Shared and never written to. With it, moveToNextPath() matches nothing and reads to the end
     * of the subtree before returning -1.
     */
    private static String[] EMPTY_PATH_ARRAY = new String[0];

    private String[] pathArray;
    private StringBuffer currentPath;
    private boolean navigatedSubTree;

    public PathIterator(final XMLStreamReader reader) {
        this(reader, EMPTY_PATH_ARRAY);
    }

    public PathIterator(final XMLStreamReader reader, final String[] pathArray) {
        super(reader);
        this.pathArray = pathArray;
        currentPath = new StringBuffer();
        // When created on a start tag, that element becomes the first path segment, so every path
        // begins with its name, e.g. "/soap". Otherwise the path starts empty and the next start
        // tag supplies the first segment.
        if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
            handleEvent(XMLStreamReader.START_ELEMENT);
        }
    }

    public void setPathArray(final String[] pathArray) {
        this.pathArray = pathArray;
    }

    /**
     * Search for the next tag which exists in the current path array. This updates the current path and returns the
     * state of the new parser position.
     * 
     * @return the path index of the tag, or -1 if the tag is not found
     * @throws XMLStreamException
     */
    public int moveToNextPath() throws XMLStreamException {
        return moveToNextPath(pathArray);
    }

    /**
     * Search for the next matching path from a specified array of possible paths. This updates the current path and
     * returns the index of the matched path, or -1 if none is found.
     * 
     * @param pathArray
     *            the paths to search for
     * @return index of the matched path or -1 for none.
     * @throws XMLStreamException
     */
    public int moveToNextPath(final String[] pathArray) throws XMLStreamException {
        while (hasNext()) {
            // A START_ELEMENT that matches no path falls through to the default case and the loop
            // goes on.
            switch (next()) {
            case XMLStreamReader.START_ELEMENT:
                for (int i = 0; i < pathArray.length; i++) {
                    // The whole path must match, so "/soap/body" does not match when the current
                    // path is "/soap/body/biBusHeader".
                    if (pathArray[i].contentEquals(currentPath)) {
                        return i;
                    }
                }
            default:
                // ignore all events except elements
            }
        }
        return -1;
    }

    /**
     * Have we traversed the whole subtree? If so, then we supply no more events.
     */
    @Override
    public boolean hasNext() throws XMLStreamException {
        // Once the end tag of the starting element has emptied the path, no more events are
        // reported, even if the underlying reader has more.
        return super.hasNext() && !navigatedSubTree;
    }

    /**
     * Search for the 'rest of path'. In other words this looks for the next element whose full path is the current
     * path followed by the specified 'rest of path'.
     * 
     * @param path
     *            the path relative to the current path
     * @return true or false, true if found and the cursor is now at the end point of that path. False if not found and
     *         the cursor will be at some most-likely-incorrect place.
     * @throws XMLStreamException
     */
    public boolean moveToNextPath(final String path) throws XMLStreamException {
        // The path is taken as it stands before moving, and the argument must begin with '/'. For
        // example, "/soap" + "/body/biBusHeader" gives "/soap/body/biBusHeader".
        final String absolutePath = currentPath.toString() + path;
        while (hasNext()) {
            if (XMLStreamReader.START_ELEMENT == next()) {
                if (absolutePath.contentEquals(currentPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Override the default access method, and add the path determination.
     */
    @Override
    public int next() throws XMLStreamException {
        return handleEvent(super.next());
    }

    @Override
    public String getElementText() throws XMLStreamException {
        final String text = super.getElementText();
        // getElementText() leaves the reader on the element's END_ELEMENT, so its "/name" segment
        // is removed here, the same way handleEvent() does. For example, "/a/b" becomes "/a".
        currentPath.setLength(currentPath.length() - getLocalName().length() - 1);
        if (currentPath.length() == 0) { // We've finished the sub tree when all elements have popped off
            navigatedSubTree = true;
        }
        return text;
    }

    /**
     * Maintain and adjust the stored path content, along with next-tag traversal.
     */
    @Override
    public int nextTag() throws XMLStreamException {
        return handleEvent(super.nextTag());
    }

    private int handleEvent(final int nextEvent) {
        switch (nextEvent) {
        case XMLStreamReader.START_ELEMENT:
            // The path is built from local names only, namespaces are not considered
            currentPath.append('/');
            currentPath.append(getLocalName());
            break;
        case XMLStreamReader.END_ELEMENT:
            // Removes the '/' and the local name, e.g. "/a/bc" loses 3 characters and becomes
            // "/a". This relies on the end tag's local name matching the last segment that was
            // appended.
            currentPath.setLength(currentPath.length() - getLocalName().length() - 1);
            if (currentPath.length() == 0) { // We've finished the sub tree when all elements have popped off
                navigatedSubTree = true;
            }
            break;
        default:
        }
        return nextEvent;
    }

}
