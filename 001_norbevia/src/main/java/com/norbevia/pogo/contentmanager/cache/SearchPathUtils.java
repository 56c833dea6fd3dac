package com.norbevia.pogo.contentmanager.cache;

/**
 * Utility methods for splitting or obtaining parts of a searchpath.
 */
public class SearchPathUtils {

  public static final int NOT_FOUND = -1;
  private static final String MODEL_NAME = "/model[";
  private static final String MODEL_VIEW_NAME = "/modelView[";
  // the search path parts that identify a dataSourceSignon
  private static final String[] DATASOURCESIGNON_NAMES = { "/dataSourceSignon(", "/personalDataSourceSignon(" };

  public static String getModelName(String searchPath) {
    int slashPos = searchPath.indexOf(MODEL_NAME);
    int namePos = slashPos + 1;
    return searchPath.substring(namePos);
  }

  public static String getModelViewName(String searchPath) {
    int slashPos = searchPath.indexOf(MODEL_VIEW_NAME);
    int namePos = slashPos + 1;
    return searchPath.substring(namePos);
  }

  public static String getModelFromModelView(String modelViewSearchPath) {
    int slashPos = modelViewSearchPath.indexOf(MODEL_VIEW_NAME);
    // If "/modelView[" is absent, substring(0, -1) throws StringIndexOutOfBoundsException.
    return modelViewSearchPath.substring(0, slashPos);
  }

  public static String getPackageFromModel(String modelSearchPath) {
    int slashPos = modelSearchPath.indexOf(MODEL_NAME);
    // If "/model[" is absent, substring(0, -1) throws StringIndexOutOfBoundsException.
    return modelSearchPath.substring(0, slashPos);
  }

  public static String getDatasourceSignonSearchPath(String searchPath) {
    int slashPos = findDatasourceSignonIndexInSearchPath(searchPath);
    // Add 1 to skip / to get just name for personalDataSourceSignon or
    // dataSourceSignon
    int namePos = slashPos + 1;
    // If no signon marker is found, NOT_FOUND + 1 = 0 and the whole path is returned.
    return searchPath.substring(namePos);
  }

  /*
   * If the searchPath is for a dataSourceSignon or personalDataSourceSignon,
   * then return it's index; otherwise, return -1
   */
  private static int findDatasourceSignonIndexInSearchPath(String searchPath) {
	  int index;
	  
	  // Iterate through the list
	  for (String currentName : DATASOURCESIGNON_NAMES) {
		  if ((index = searchPath.indexOf(currentName)) >= 0){
			  return index;
		  }
	  }
	  
	  // If no index was found, return -1 (NOT_FOUND)
	  return NOT_FOUND;
  }

  public static String getPackageFromDatasourceSignon(String datasourceSignonSearchPath) {
	  int slashPos = findDatasourceSignonIndexInSearchPath(datasourceSignonSearchPath);
	  // If no signon marker is found, substring(0, NOT_FOUND) throws
	  // StringIndexOutOfBoundsException.
	  return datasourceSignonSearchPath.substring(0, slashPos);
  }

}
