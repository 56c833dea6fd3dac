/*
 * An ordered list of element strings plus a separately kept element count, used to carry query
 * answers into SOAP responses. NULL is a shared empty instance, and both add methods throw when
 * called on it. The count equals the list size for every constructor except the two-argument one,
 * and each add keeps the two in step.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {
    public static final QueryResult NULL = new QueryResult();
    private List <String> elementStrings;
    /**
     * Kept apart from the list size; for example, new QueryResult(listOfThree, 1) reports one
     * element while holding three strings.
     */
    private int nrOfElements;

    public QueryResult(List <String> elementStrings, int nrOfItems) {
        this.elementStrings = elementStrings;
        nrOfElements = nrOfItems;
    }

    public QueryResult(List <String> elementStrings) {
        this(elementStrings, elementStrings.size());
    }

    public QueryResult() {
        this(new ArrayList<String>(), 0);
    }

    public QueryResult(String element) {
        this();
        elementStrings.add(element);
        nrOfElements = 1;
    }

    public List<String> getStrings() {
        return elementStrings;
    }

    public int getNrOfElements() {
        return nrOfElements;
    }

    public void add(QueryResult result) {
        if (this == NULL) {
            throw new RuntimeException("Can't change NULL object");
        }
        elementStrings.addAll(result.getStrings());
        // Counts are summed rather than recomputed, so an explicit count from the other result
        // carries over.
        nrOfElements += result.getNrOfElements();
    }
    
    public void add(String item) {
        if (this == NULL) {
            throw new RuntimeException("Can't change NULL object");
        }
        elementStrings.add(item);
        nrOfElements++;
    }

    public boolean isEmpty() {
        return elementStrings.isEmpty();
    }

    public String get(int i) {
        return elementStrings.get(i);
    }

    /**
     * This overloads rather than overrides Object.equals, so equals(Object) callers and
     * collections do not use it. It requires matching counts and sizes, then equal strings
     * position by position.
     */
    public boolean equals(QueryResult otherQueryResult) {
        if (isSizeDifferentThan(otherQueryResult)) {
            return false;
        }
        for (int i = 0; i < elementStrings.size(); i++) {
            if (!elementStrings.get(i).equals(otherQueryResult.elementStrings.get(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isSizeDifferentThan(QueryResult otherQueryResult) {
        // Both the stored count and the actual list size must match.
        return nrOfElements != otherQueryResult.nrOfElements
                || elementStrings.size() != otherQueryResult.elementStrings.size();
    }

    /**
     * Compares with != on references, so it is true only when each position holds the very same
     * String instance; equal text in distinct instances returns false.
     */
    public boolean isSameAs(QueryResult otherQueryResult) {
        if (isSizeDifferentThan(otherQueryResult)) {
            return false;
        }
        for (int i = 0; i < elementStrings.size(); i++) {
            if (elementStrings.get(i) != otherQueryResult.elementStrings.get(i)) {
                return false;
            }
        }
        return true;
    }
}
