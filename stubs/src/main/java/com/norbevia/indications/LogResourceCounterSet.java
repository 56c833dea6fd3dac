// Stand-in for the outside logging library: the resource counter set of the logging library,
// the same counters as the core one.
package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

public class LogResourceCounterSet extends CCLResourceCounterSet {

    public LogResourceCounterSet(String name, CCLResourceCounterSet parent) {
        super(name, parent);
    }
}
