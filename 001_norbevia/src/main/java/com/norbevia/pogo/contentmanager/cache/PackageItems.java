/*
 * Holds the cached content of one package, stored under its search path, along with the package's
 * models, model views and datasource signons, and answers queries from them. When a query is
 * built, addRequestToQuery and addRequestForUnknownItem choose between a package query and a
 * datasource signon query in a Level2Query. Parsing sends each incoming XML response or element to
 * one of three stores: the models, the datasource signons or the inherited item store.
 * getQueryResultFor reads from the same three stores. Validator checks, renewal, interning,
 * removal, dumping and importing are each extended past the inherited items, chiefly to the
 * datasource signons.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.contentmanager.cache.context.CacheContext;
import com.norbevia.pogo.contentmanager.cache.level2.Level2Query;
import com.norbevia.pogo.contentmanager.cache.level2.QueryRequest;
import com.norbevia.pogo.contentmanager.cache.remote.RemoteDispatcherResponse;
import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class PackageItems extends ResponseItems {
    private static final String MAIN_ITEM_NAME = "package";
    private static final String PACKAGE_QUERY_NAME = "packageQuery";

    /**
     * Models and model views parsed from "model" and "modelView" elements and stored by search
     * path; getModelFor and getModel read from it.
     */
    private Models models = new Models();
    /**
     * Datasource signons of this package; it takes whole responses whose name is a signon item or
     * signon query name, and it feeds the validator checks below.
     */
    private DatasourceSignons datasourceSignons = new DatasourceSignons();

    /**
     * A datasource signon search uses the signon query name; every other search type, report and
     * model searches included, uses the package query name.
     */
    @Override
    public String getQueryName(SearchParameters searchParameters) {
        return searchParameters.isSearchingForDatasourceSignon()
            ? DatasourceSignon.getQueryName()
            : PACKAGE_QUERY_NAME; 
    }

    /**
     * Accepts exactly the query names that getQueryName can produce.
     */
    @Override
    public boolean canHandleResponse(String responseName) {
        return PACKAGE_QUERY_NAME.equals(responseName)
            || DatasourceSignon.isDatasourceSignonQuery(responseName); 
    }

    @Override
    protected boolean isKeyItemName(String itemName) {
        return MAIN_ITEM_NAME.equals(itemName);
    }

    public static String getPackageQueryName() {
        return PACKAGE_QUERY_NAME;
    }

    public String getPackageName() {
        return getKey();
    }

    public void setPackageName(String searchPath) {
        setKey(searchPath);
    }

    /**
     * Used when no package is cached yet; the first matching search type wins, in the order
     * report, package, signon, model, and any other search type adds nothing. For a model search,
     * SearchPathUtils.getPackageFromModel turns the model's object path into the package path that
     * is queried.
     */
    public static void addRequestForUnknownItem(Level2Query query,
            SearchParameters sp, CachedResponse cachedResponse,
            CacheContext cacheContext) {
        if (sp.isSearchingForReport()) {
            addRequestForUnknownReportQuery(query, cachedResponse, cacheContext);
        } else if (sp.isSearchingForPackage()) {
            addRequestForUnknownPackageQuery(query, sp.getObjectPath(), cacheContext);
        } else if (sp.isSearchingForDatasourceSignon()) {
            addRequestForUnknownDatasource(query, sp);
        } else if (sp.isSearchingForModel()) {
            addRequestForUnknownPackageQuery(query, SearchPathUtils.getPackageFromModel(sp.getObjectPath()), cacheContext);
        }
    }

    private static void addRequestForUnknownDatasource(Level2Query query,
            SearchParameters sp) {
        String datasourceSearchPath = sp.getObjectPath();
        String datasourceSignonName = SearchPathUtils.getDatasourceSignonSearchPath(datasourceSearchPath);
        DatasourceSignon.addRequestForUnknownItem(query, datasourceSignonName);
    }

    private static void addRequestForUnknownReportQuery(Level2Query query,
            CachedResponse cachedResponse, CacheContext cacheContext) {
        // A report search gives the package query the query's report id as its source instead of a
        // search path; owner hints are set only when a cached response exists.
        QueryRequest request = query.addQueryRequest(PACKAGE_QUERY_NAME);
        request.setSource(query.getQueryReportId());
        if (cachedResponse != null) {
            request.setHints(cachedResponse.getAccountItems().getOwner());
        }
    }

    private static void addRequestForUnknownPackageQuery(Level2Query query,
            String packageSearchPath, CacheContext cacheContext) {
        QueryRequest request = query.addQueryRequest(PACKAGE_QUERY_NAME);
        request.setSearchPath(packageSearchPath);
    }

    @Override
    public QueryRequest addRequestToQuery(Level2Query query,
            SearchParameters searchParameters, CacheContext cacheContext) {
        if (searchParameters.isSearchingForDatasourceSignon()) {
            return datasourceSignons.addRequestToQuery(query, searchParameters, cacheContext);
        }
        return addPackageRequestToQuery(query, searchParameters, cacheContext);
    }

    private QueryRequest addPackageRequestToQuery(Level2Query query,
            SearchParameters searchParameters, CacheContext cacheContext) {
        // Returns null when the query can be skipped, so callers must allow a null request.
        if (canSkipPackageQuery(searchParameters)) {
            return null;
        }
        // The inherited request has its search path set to this package's name, and all datasource
        // signons join the same query, so they are refreshed together with the package.
        QueryRequest request =  super.addRequestToQuery(query, searchParameters, cacheContext);
        request.setSearchPath(getPackageName());
        datasourceSignons.addAllDatasourceSignonsToQuery(query, searchParameters, cacheContext);
        return request;
    }

    /**
     * Skipping needs three things: cached items, a lingering validator, and (for model searches)
     * the model already present. Example: a model search for a model missing from models makes
     * modelCheck false, so the query is sent even though the validator lingers.
     */
    private boolean canSkipPackageQuery(SearchParameters searchParameters) {
        return !isEmpty()
                && hasLingeringCacheValidator()
                && modelCheck(searchParameters);
    }

    private boolean modelCheck(SearchParameters searchParameters) {
        return !searchParameters.isSearchingForModel()
                || getModel(searchParameters.getObjectPath()) != null;
    }
    
    @Override
    protected void parseAndSaveItem(String itemName, XMLStreamReader reader)
            throws XMLStreamException {
        // Model and model view elements go only into models and are never stored as ordinary
        // package items.
        if (isModel(itemName)) {
            parseModelItem(reader);
        } else if (isModelView(itemName)){
            parseModelViewItem(reader);
        } else {
            super.parseAndSaveItem(itemName, reader);
        }
    }

    private boolean isModel(String itemName) {
        return "model".equals(itemName);
    }

    private void parseModelItem(XMLStreamReader reader) throws XMLStreamException {
        // The body and the search path both come from the same delegate, and the body is stored in
        // models under that path.
        ItemStreamReaderDelegate itemReader = new ItemStreamReaderDelegate(reader);
        String itemBody = getCurrentElement(itemReader);
        String modelSearchPath = itemReader.getSearchPath();
        models.saveModel(modelSearchPath, itemBody);
    }

    private boolean isModelView(String itemName) {
        return "modelView".equals(itemName);
    }

    private void parseModelViewItem(XMLStreamReader reader) throws XMLStreamException {
        ItemStreamReaderDelegate itemReader = new ItemStreamReaderDelegate(reader);
        String itemBody = getCurrentElement(itemReader);
        String modelViewSearchPath = itemReader.getSearchPath();
        models.saveModelView(modelViewSearchPath, itemBody);
    }

    /**
     * A name matches on either the signon item name or the signon query name; parseResponse and
     * getQueryResultFor both route with it.
     */
    private boolean isDatasourceSignon(String name) {
        return DatasourceSignon.isDatasourceSignonItem(name)
                || DatasourceSignon.isDatasourceSignonQuery(name);
    }

    @Override
    public void parseResponse(String responseName, Map<String, String> attributes, XMLStreamReader reader) throws XMLStreamException {
        if (isDatasourceSignon(responseName)) {
            datasourceSignons.parseResponse(responseName, attributes, reader);
        } else {
            super.parseResponse(responseName, attributes, reader);
        }
    }

    /**
     * The argument must be a PackageItems or the cast throws. The result is also true when any
     * signon failed validation, even if the package validator is not newer.
     */
    @Override
    public boolean hasCacheValidatorNewerThan(ResponseItems responseItemsFromCache) {
        PackageItems packageItemsFromCache = (PackageItems) responseItemsFromCache;
        return super.hasCacheValidatorNewerThan(packageItemsFromCache)
            || datasourceSignons.hasDatasourceSignonWithFailedValidation();
    }

    @Override
    public boolean hasAnExpiredCacheValidator() {
        return super.hasAnExpiredCacheValidator() 
            || datasourceSignons.hasAnExpiredCacheValidator();
    }

    /**
     * The package validator is renewed first. A null CM response, or one with no signons, leaves
     * the signon validators untouched.
     */
    @Override
    public void renewCacheValidator(ResponseItems responseItemsFromCM) {
        super.renewCacheValidator(responseItemsFromCM);
        renewDatasourceCacheValidators(responseItemsFromCM);
    }

    private void renewDatasourceCacheValidators(
            ResponseItems responseItemsFromCM) {
        DatasourceSignons datasourcesFromCM =
                responseItemsFromCM != null ? responseItemsFromCM.getDatasourceSignons() : null;
        if (datasourcesFromCM != null) {
            datasourceSignons.renewCacheValidators(datasourcesFromCM);
        }
    }

    @Override
    protected DatasourceSignons getDatasourceSignons() {
        return datasourceSignons;
    }

    /**
     * Model and model view results come only through a model search, because getModelFor returns
     * null otherwise and the caller then returns QueryResult.NULL.
     */
    @Override
    public QueryResult getQueryResultFor(String itemName,
            SearchParameters searchParameters) {
        if (isModel(itemName)) {
            return getModelItem(searchParameters);
        } else if (isModelView(itemName)) {
            return getModelViewItems(searchParameters);
        } else if (isDatasourceSignon(itemName)) {
            return getDatasourceSignonItems(searchParameters);
        }
        return super.getQueryResultFor(itemName, searchParameters);
    }

    private QueryResult getModelItem(SearchParameters searchParameters) {
        Model model = getModelFor(searchParameters);
        return model != null ? model.getModelItem() : QueryResult.NULL;
    }

    private Model getModelFor(SearchParameters searchParameters) {
        // Null parameters or a non-model search give a null path and therefore no model.
        boolean isSearchingForModel = searchParameters == null ? false :
            searchParameters.isSearchingForModel();
        String modelSearchPath = isSearchingForModel ? searchParameters.getObjectPath() : null;
        return modelSearchPath != null ? models.getModel(modelSearchPath) : null;
    }

    public Model getModel(String modelSearchPath) {
        return models.getModel(modelSearchPath);
    }

    public Models getModels() {
        return models;
    }

    private QueryResult getModelViewItems(SearchParameters searchParameters) {
        Model model = getModelFor(searchParameters);
        return model != null ? model.getAllModelViews() : QueryResult.NULL;
    }

    /**
     * A DATASOURCESIGNON search returns the items of that one signon. Any other search
     * concatenates the item values of every signon in list order. An empty outcome is
     * QueryResult.NULL, not a new empty result.
     */
    protected QueryResult getDatasourceSignonItems(SearchParameters searchParameters) {
        if (SearchType.DATASOURCESIGNON == searchParameters.getSearchType()) {
            String datasourceSignonSearchPath = searchParameters.getObjectPath();
            KeyItems datasource =
                    datasourceSignons.getDatasourceSignon(datasourceSignonSearchPath);
            return datasource != null ? datasource.getAllItems() : QueryResult.NULL;
        } else {
            List<String> lItems = new ArrayList<>();
            for (KeyItems datasource : datasourceSignons.getDatasourceSignonList()) {
                lItems.addAll(datasource.getAllItemValues());
            }
            return lItems.size() > 0 ?  new QueryResult(lItems) : QueryResult.NULL; 
        }
    }

    @Override
    public AccountItems getParent() {
        return (AccountItems) super.getParent();
    }

    /**
     * Models and signons are interned before the package's own items; the superclass result is
     * cast back to PackageItems.
     */
    @Override
    public PackageItems intern() {
        models.intern();
        datasourceSignons.intern();
        return (PackageItems) super.intern();
    }

    @Override
    public void handleRemovalFromCache() {
        super.handleRemovalFromCache();
        models.handleRemovalFromCache();
        datasourceSignons.handleRemovalFromCache();
    }

    public boolean hasDatasource(String datasourceSearchPath) {
        return datasourceSignons.getDatasourceSignon(datasourceSearchPath) != null;
    }

    /**
     * Cached package items fill in only when this instance has none, and cached models only when
     * models is empty. Signons are always handed to the signon import, and the cached validator is
     * copied only when this instance lacks one.
     */
    public void importPackageDataFromTheCache(PackageItems packageItemsFromTheCache) {
        if (hasNoPackageItems()) {
            importItemsFromTheCache(packageItemsFromTheCache);
        }
        datasourceSignons.importDatasourceSignonsFromTheCache(packageItemsFromTheCache.datasourceSignons);
        if (models.isEmpty()) {
            models.importModelsFromTheCache(packageItemsFromTheCache.models);;
        }
        importPreviousCacheValidator(packageItemsFromTheCache);
    }

    private boolean hasNoPackageItems() {
        return isEmpty();
    }

    private void importPreviousCacheValidator(
            PackageItems olderPackageItems) {
        if (hasNoCacheValidator()) {
            super.setCacheValidator(olderPackageItems.getCacheValidator());
        }
    }

    /**
     * Only the signons are taken over from a CM response.
     */
    public void importPackageDataFromCM(PackageItems packageItemsFromCM) {
        datasourceSignons.importDatasourceSignonsFromCM(packageItemsFromCM.datasourceSignons);
    }

    @Override
    protected void addResponseAttributes(StringBuilder sb,
            QueryRequest queryRequest) {
        super.addResponseAttributes(sb, queryRequest);
        addSearchPathAttribute(sb, queryRequest);
    }

    private void addSearchPathAttribute(StringBuilder sb,
            QueryRequest queryRequest) {
        // The package name is XML-encoded because it is written inside a double-quoted attribute
        // value.
        sb.append(" searchPath=\"").append(getXmlEncodedPackageName()).append("\"");
    }

    private String getXmlEncodedPackageName() {
        return XmlUtils.xmlEncode(getPackageName());
    }

    @Override
    protected void addShortRepliesElement(RemoteDispatcherResponse response,
                                          QueryRequest queryRequest) {
        //A short replies form does not exist for a package
    }
    
    @Override
    protected void addFullRepliesElement(RemoteDispatcherResponse response,
                                         QueryRequest queryRequest) {
        // The count in the start token comes from the same combined list that addItems writes, so
        // it matches the number of lines sent.
        List<String> allPackageItems = getAllPackageItems();
        response.addResponseLine(SoapTokens.getStartReplies(allPackageItems.size()));
        addItems(response, allPackageItems);
        response.addResponseLine(SoapTokens.getEndReplies());
    }

    private List<String> getAllPackageItems() {
        List <String> allPackageItems = new ArrayList<>();
        // The reply order is models, then the package's own item values, then signons.
        allPackageItems.addAll(models.getAllItems());
        allPackageItems.addAll(getAllItemValues());
        allPackageItems.addAll(datasourceSignons.getAllItems());
        return allPackageItems;
    }

    @Override
    public void dump(PogoLogger log, String indent) {
        super.dump(log, indent);
        // Nested dumps are indented three more spaces than the package itself.
        indent += "   ";
        models.dump(log, indent);
        datasourceSignons.dump(log, indent);
    }
}
