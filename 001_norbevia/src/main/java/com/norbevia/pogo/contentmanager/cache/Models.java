package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains cached {@link Model}s and methods to manage them. 
 * <p>
 * It also keeps the most recently saved model (see {@link #lastModel}),
 * which is returned for a <code>model[last()]</code> search path.
 */
public class Models extends CacheElement {

    /**
     * By searching by this name, the last model is returned.
     */
    private static final String MODEL_LAST = "model[last()]";
    
    /** Cached Models. */
    private final Map<String,Model> modelsByName;
    
    /** Latest Model saved to cache. */
    private Model lastModel;


    /**
     * Creates a new instance. 
     */
    public Models() {
        // Iterations below lock on the map itself, which Collections.synchronizedMap requires for
        // traversal.
        modelsByName = Collections.synchronizedMap(new HashMap<String,Model>()); 
    }


    /**
     * Stores the model.
     */
    public void saveModel(String searchPath, String value) {
        String key = SearchPathUtils.getModelName(searchPath);
        // The newest save always becomes lastModel, and a save under an existing name replaces
        // that entry.
        lastModel = new Model(key, value);
        saveModel(lastModel);
    }

    /**
     * Stores the model. 
     *  
     * @param model Model to store.
     */
    private void saveModel(Model model) {
        saveModel(model.getKey(), model);
    }
    
    /**
     * Stores the given model and associates it with its name.
     * 
     * @param key Name of the model. 
     * @param model Model element to store. 
     */
    private void saveModel(String key, Model model) {
        modelsByName.put(key, model);
    }

    /**
     * Stores the model view in its model, if the model is cached.
     * 
     * @param modelViewSearchPath Model view search path. 
     * @param modelViewItem ModelView item as a string.
     *  
     * @see SearchPathUtils#getModelFromModelView
     */
    public void saveModelView(String modelViewSearchPath, String modelViewItem) {
        String modelSearchPath = SearchPathUtils.getModelFromModelView(modelViewSearchPath);
        Model model = getModel(modelSearchPath);
        // A view whose model is not cached is dropped without notice.
        if (model != null)
            model.saveModelView(modelViewSearchPath, modelViewItem);
    }

    /**
     * Gets Model element for the given search path. If the model name is
     * <code>model[last()]</code>, the most recently saved model is returned.
     * 
     * @param searchPath Search path.
     * @return Model
     * @see SearchPathUtils#getModelName
     * @see #lastModel
     */
    public Model getModel(String searchPath) {
        if (searchPath == null)
            return null;
        String modelName = SearchPathUtils.getModelName(searchPath);
        // getModelName must not return null here. "model[last()]" yields lastModel, which is null
        // before any save.
        return modelName.equals(MODEL_LAST) ? lastModel : modelsByName.get(modelName);
    }

    /**
     * Imports Model objects from another Models and takes over its
     * lastModel.
     * 
     * @param fromCache The Models object to import data from.
     */
    public void importModelsFromTheCache(Models fromCache) {
        // The list is a copy taken under fromCache's lock, so this loop runs without holding it.
        // Models with the same name replace the ones already here.
        List<Model> models = fromCache.getModelList(); 
        for (Model model : models)
            saveModel(model);
            
        // lastModel is taken over even when it is null, discarding this object's own lastModel.
        lastModel = fromCache.lastModel;
    }

    /**
     * Indicates whether the Models has any Model objects.
     * 
     * @return boolean
     */
    public boolean isEmpty() {
        return modelsByName.isEmpty();
    }


    /**
     * Gets all Model objects. 
     * 
     * @return List
     */
    public List<Model> getModelList() {
        synchronized (modelsByName) {
            // Callers get a snapshot and can iterate it without holding the lock.
            return new ArrayList<Model>(modelsByName.values());
        }
    }

    /**
     * Gets all model items and model view items in Models.
     *
     * @return List 
     * @see KeyItems#getAllItemValues
     */
    public List<String> getAllItems() {
        List<String> items = new ArrayList<String>();
        // For each model, its model item comes first, then its view items; the order across models
        // follows the HashMap.
        synchronized (modelsByName) {
            for (Model model : modelsByName.values())
                addModelAndModelViews(model, items);
        }
        return items;
    }

    /**
     * Adds the model item and all model view items of the given model to the
     * given List.
     *
     * @param model Model to get items from.
     * @param items List to add items to.  
     * @see KeyItems#getAllItemValues
     */
    private void addModelAndModelViews(Model model, List<String> items) {
        items.add(model.getModelItemValue());
        items.addAll(model.getAllModelViewItemValues());
    }
    
    /**
     * Converts all object references to Strings to use interned versions to
     * potentially save memory. The models are re-saved under their interned
     * names.
     * 
     * @see String#intern()
     */
    public void intern() {
        synchronized (modelsByName) {
            // The map is copied, cleared and refilled under its own lock. Other threads' map calls
            // wait on the same lock, so none of them sees the map empty partway through.
            Map<String,Model> oldModelsByName = new HashMap<String,Model>(modelsByName);
            modelsByName.clear();
            for (Map.Entry<String,Model> entry : oldModelsByName.entrySet()) {
                String name = entry.getKey();
                Model model = entry.getValue();
                // Model.intern returns the same instance, so only the map key changes identity.
                saveModel(intern(name), model.intern());
            }
        }       
    }

    /**
     * Handles data needing to be cleaned up when the object is removed from 
     * the cache, including all of its models.
     */
    public void handleRemovalFromCache() {
        super.handleRemovalFromCache();
        synchronized (modelsByName) {
            for (Model model : modelsByName.values())
                model.handleRemovalFromCache();
        }
    }

    /**
     * Logs contents in a readable form.
     * 
     * @param log Logger
     * @param prefix Log prefix.
     */
    public void dump(PogoLogger log, String prefix) {
        super.dump(log,prefix);
        prefix += "   ";
        // The dump iterates a copy, so logging does not hold the map lock.
        for (Model model : getModelList())
            model.dump(log,prefix);
    }

}
