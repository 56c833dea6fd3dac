package com.norbevia.pogo.transport;

import javax.servlet.http.HttpServletRequest;

/**
 * Splits a query string into the SM=...&EM= block and everything else.
 */
public class MethodParameterExtractor{
	private String methodParams;
	private String otherParams;
	private static final String METHOD_START1 = "&SM=";
	private static final String METHOD_START2 = "SM=";
	private static final String METHOD_END = "&EM=";

	public MethodParameterExtractor(HttpServletRequest httpRequest) throws Exception{
		
		// Newlines are normalized before searching for the markers, so both fields see the same
		// text.
		String queryString = normalizeNewlines(httpRequest.getQueryString());

		//if there is no query string there cant be any method params
		if(queryString == null){
			methodParams="";
			otherParams="";
			return;
		}
		
		int methodStartPos = -1;

		// At position 0 a bare "SM=" counts. Elsewhere only "&SM=" counts, so a parameter like
		// "XSM=" is not taken as the marker.
		if(queryString.startsWith(METHOD_START2)){
			methodStartPos = 0;
		}else{
			methodStartPos = queryString.indexOf(METHOD_START1);  
		}
		//Method start indicator may not be found in the query string
		if (methodStartPos == -1){
			otherParams = queryString;
			methodParams="";
			return;
		}

		int methodEndPos = queryString.indexOf(METHOD_END, methodStartPos);
		// An unmatched start marker leaves the whole query in otherParams.
		if(methodEndPos == -1){
			//we found method start but no method end string;
			otherParams = queryString;
			methodParams="";
			return;
		}

		// Example: "a=1&SM=x&EM=y&b=2" gives methodParams "SM=x&EM=" and otherParams "a=1&b=2".
		// The EM value "y" lands in neither.
		int endPos = methodEndPos+METHOD_END.length();

		//skip the leading & of the method start marker
		if(queryString.charAt(methodStartPos)=='&'){
			methodParams = queryString.substring(methodStartPos+1,endPos);
		}else{
			methodParams = queryString.substring(methodStartPos,endPos);
		}

		//now we need to look for the remaining params after SM=<parameter>
		endPos = queryString.indexOf('&',endPos);
		if(endPos == -1){
			endPos = queryString.length();
		}
		// Example: "SM=x&EM=y&b=2" gives otherParams "&b=2", with the leading ampersand kept.
		if(methodStartPos == 0){
			otherParams = queryString.substring(endPos, queryString.length());
		}else{
			otherParams = queryString.substring(0,methodStartPos) + queryString.substring(endPos, queryString.length());
		}
	}

	/**
	 * Clients may send newlines in their params as %0D%0A or %0D.
	 * All %0D content is normalized to %0A.
	 */
	private String normalizeNewlines(String queryString) {
		if (queryString == null) return null;
		StringBuffer cleaned = new StringBuffer(queryString.length());
		int pos = 0;
		int crnlpos;
		// The match is case-sensitive, so "%0d" is left as is.
		while( (crnlpos = queryString.indexOf("%0D", pos)) >= 0) {
			//copy up to the CR
			cleaned.append(queryString.substring(pos, crnlpos));
			//replace the CR with a LF
			cleaned.append("%0A");
			//start searching on the character after the LF (if any)
			if ( queryString.startsWith("%0A", crnlpos+3) ){
				// Example: "a%0D%0Ab%0Dc" becomes "a%0Ab%0Ac". A CR LF pair collapses to one LF,
				// and a lone CR becomes LF.
				pos = crnlpos+6;
			}
			else{
				pos = crnlpos+3;
			}
		}
		//copy the remaining bits
		cleaned.append(queryString.substring(pos));

		return cleaned.toString();
	}

	public String getMethodParams() {
		return methodParams;
	}

	public String getOtherParams() {
		return otherParams;
	}


}
