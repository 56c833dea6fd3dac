package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the item for a model and the items of its model views.
 */
public class Model extends KeyItems {
    
    /** Model item. */ 
    private List<String> modelItem;


    /**
     * Creates a new instance of Model and stores the model item.
     * 
     * @param key Model name.
     * @param value Model item as a string.
     */
    public Model(String key, String value) {
        super(key);
        // The list always holds exactly one element, so it can be wrapped directly in a
        // QueryResult.
        modelItem = new ArrayList<String>(1);
        modelItem.add(value);
    }


    /**
     * Gets a model. 
     * 
     * @return QueryResult 
     */
    public QueryResult getModelItem() {
        return new QueryResult(modelItem);
    }

    /**
     * Gets a model item value.
     * 
     * @return String
     * @see #modelItem
     */
    public String getModelItemValue() {
        // Index 0 always exists because the constructor adds the item and intern only replaces it.
        return modelItem.get(0);
    }
    
    /**
     * Gets all model view values.
     * 
     * @return List
     * @see #getAllItemValues
     */
    public List<String> getAllModelViewItemValues() {
        return getAllItemValues();
    }

    /**
     * Saves new model view. 
     * 
     * @param modelViewSearchPath Model view search path. 
     * @param modelViewValue ModelView item as a string. 
     * @see SearchPathUtils#getModelViewName
     */
    public void saveModelView(String modelViewSearchPath, String modelViewValue) {
        String modelViewName = SearchPathUtils.getModelViewName(modelViewSearchPath);
        saveItem(modelViewName, modelViewValue);
    }

    /**
     * Gets all model views.
     * 
     * @return QueryResult
     */
    public QueryResult getAllModelViews() {
        return getAllItems();
    }


    /**
     * Converts all object references to Strings to use interned versions to
     * potentially save memory.
     * 
     * @return Model
     * @see String#intern()
     */
    public Model intern() {
        // Only the model item is interned here; the key and the view items are interned by
        // KeyItems.intern, whose result is this and so casts back to Model.
        modelItem.set(0, intern(modelItem.get(0)));
        return (Model)super.intern();
    }

    /**
     * Logs data in a readable form. 
     * 
     * @param log Logger
     * @param prefix Log prefix.
     */
    public void dump(PogoLogger log, String prefix) {
        super.dump(log,prefix);
        prefix += "   ";
        log.debug(prefix, "model item: ", 
                          getStringForLogging(modelItem.get(0)));
    }
}
