/*
 * Holds a search type and an object path and decides whether a CachedResponse already has what
 * such a search asks for. The constructor replaces a null type with SearchType.NULL and a null
 * path with an empty string, so neither getter returns null. isSatisfiedBy runs the one test that
 * matches the type, and a type with no test, such as NULL, is never satisfied.
 */
package com.norbevia.pogo.contentmanager.cache;

import com.norbevia.pogo.util.PogoLogger;

/**
 * Contains the search parameters used for asking for an object graph.
 */
public class SearchParameters {

  private SearchType searchType;
  private String objectPath;

  public SearchParameters(SearchType searchType, String searchPath) {
    this.searchType = (searchType != null) ? searchType : SearchType.NULL;
    objectPath = (searchPath != null) ? searchPath : "";
  }

  public SearchType getSearchType() {
    return searchType;
  }

  public String getObjectPath() {
    return objectPath;
  }

  public boolean isSearchingForReport() {
    return searchType == SearchType.REPORT;
  }

  public boolean isSearchingForPackage() {
    return searchType == SearchType.PACKAGE;
  }

  public boolean isSearchingForModel() {
    return searchType == SearchType.MODEL;
  }

  public boolean isSearchingForDatasourceSignon() {
    return searchType == SearchType.DATASOURCESIGNON;
  }

  public boolean isSearchingForAccount() {
    return searchType == SearchType.ACCOUNT;
  }

  // are these search parameters satisfied by the given CachedResponse?
  public boolean isSatisfiedBy(CachedResponse cachedResponse) {
    // A null response gives false before any type test runs.
    return cachedResponse != null && satisfiesSearch(cachedResponse);
  }

  private boolean satisfiesSearch(CachedResponse cachedResponse) {
    // Each test checks its own type first, so only the test matching searchType can succeed; e.g.
    // a MODEL search passes only if getModel(objectPath) returns non-null.
    return satisfiesReportSearch(cachedResponse) || satisfiesPackageSearch(cachedResponse) || satisfiesModelSearch(cachedResponse) || satisfiesDatasourceSearch(cachedResponse) || satisfiesAccountSearch(cachedResponse);
  }

  private boolean satisfiesReportSearch(CachedResponse cachedResponse) {
    return isSearchingForReport() && cachedResponse.hasReportItemsFor(objectPath);
  }

  private boolean satisfiesPackageSearch(CachedResponse cachedResponse) {
    return isSearchingForPackage() && cachedResponse.hasPackageItemsFor(objectPath);
  }

  private boolean satisfiesModelSearch(CachedResponse cachedResponse) {
    return isSearchingForModel() && cachedResponse.getModel(objectPath) != null;
  }

  private boolean satisfiesDatasourceSearch(CachedResponse cachedResponse) {
    return isSearchingForDatasourceSignon() && cachedResponse.hasDatasource(objectPath);
  }

  private boolean satisfiesAccountSearch(CachedResponse cachedResponse) {
    // The object path plays no part in an account search.
    return isSearchingForAccount() && cachedResponse.hasAccountItems();
  }

  @Override
  public String toString() {
    // With a null path this prints like "SearchParameters(searchType: REPORT, objectPath: )", and
    // uses a subclass's simple name when subclassed.
    return new StringBuilder(getClass().getSimpleName()).append("(searchType: ").append(searchType).append(", objectPath: ").append(objectPath).append(')').toString();
  }

  public void dump(PogoLogger log, String indent) {
    log.debug(indent, this, ": ");
    indent += ("   ");
    log.debug(indent, "searchType: ", searchType);
    log.debug(indent, "objectPath: ", objectPath);

  }

}
