/*
 * Builds the raw text of HTTP GET requests, each with fixed user agent, zero content length and
 * localhost host headers, ending in a blank line. The keep-alive variant is the exception. It also
 * pulls the text that follows a marker out of a response. The version-specific builders differ
 * only in the protocol on the request line: buildGetRequest and buildGetRequestHttp11 give
 * identical output, as do buildGetRequestHttp10 and buildGetRequestV10.
 */
package com.hp.yetirepairapp;

class HttpRequestBuilder {

	private static final String CARRIAGE_RETURN = String.valueOf('\r');
	private static char NEWLINE_CHAR = '\n';
	private static final String NEWLINE = String.valueOf(NEWLINE_CHAR);
	/**
	 * Every header line ends with this carriage-return plus line-feed pair, and an extra CRLF
	 * closes the header block.
	 */
	public static final String CRLF = CARRIAGE_RETURN + NEWLINE;
	
	public static String buildGetRequest(String uri) {
		StringBuilder sb = new StringBuilder();
		sb.append("GET " + uri + " HTTP/1.1" + CRLF);
		sb.append("USER-AGENT:hp Proxy/3.0" + CRLF);
		sb.append("CONTENT-LENGTH:0" + CRLF);
		sb.append("HOST:localhost" + CRLF);
		sb.append(CRLF);
		return sb.toString();
	}
	
	public static String buildGetRequestHttp10(String uri) {
		StringBuilder sb = new StringBuilder();
		sb.append("GET " + uri + " HTTP/1.0" + CRLF);
		sb.append("USER-AGENT:hp Proxy/3.0" + CRLF);
		sb.append("CONTENT-LENGTH:0" + CRLF);
		sb.append("HOST:localhost" + CRLF);
		sb.append(CRLF);
		return sb.toString();
	}
	
	public static String buildGetRequestV10(String uri) {
		StringBuilder sb = new StringBuilder();
		sb.append("GET " + uri + " HTTP/1.0" + CRLF);
		sb.append("USER-AGENT:hp Proxy/3.0" + CRLF);
		sb.append("CONTENT-LENGTH:0" + CRLF);
		sb.append("HOST:localhost" + CRLF);
		sb.append(CRLF);
		return sb.toString();
	}
	
	public static String buildGetRequestHttp11(String uri) {
		StringBuilder sb = new StringBuilder();
		sb.append("GET " + uri + " HTTP/1.1" + CRLF);
		sb.append("USER-AGENT:hp Proxy/3.0" + CRLF);
		sb.append("CONTENT-LENGTH:0" + CRLF);
		sb.append("HOST:localhost" + CRLF);
		sb.append(CRLF);
		return sb.toString();
	}
	
	public static String buildKeepAliveRequest(String uri) {
		StringBuilder sb = new StringBuilder();
		// The request line carries no HTTP version, and the header order differs from the other
		// builders.
		sb.append("GET " + uri + CRLF);
		sb.append("HOST:localhost" + CRLF);
		sb.append("Connection: keep-alive" + CRLF);
		sb.append("USER-AGENT: PLT" + CRLF);
		// No CRLF at the end for this GET
		return sb.toString();		
	}
	
	/**
	 * Finds the nth occurrence of rawValueStart and returns the characters after it up to the next
	 * '<'. For example, with rawValue "<a>1</a><a>22</a>", marker "<a>" and nth 2, the matches are
	 * at 0 and 8, so reading starts at 11 and returns "22". If nth is zero or less, or there are
	 * fewer than nth matches, i ends at -1 and the result is "". A '<' must follow the match, or
	 * substring runs past the end.
	 */
	public static String parseNthValue(String rawValue, String rawValueStart, int nth) {
	
		int startIndex = -rawValueStart.length();	// so the first search starts at 0
		int i = -1;
		int counter = 0;
		do {
			i = rawValue.indexOf(rawValueStart, startIndex + rawValueStart.length());

			// if specified index is found return the results
			if (i != -1) {	
				counter++;
				if (counter == nth) {
					break;
				}
			}

			startIndex = i;	// parse again
			
		} while (i != -1);
		
		// Collect the characters after the match up to the next '<'
		String parsedValue = "";
		int iStart = i + rawValueStart.length();
		if (i != -1) {
			// From here on i is a 1-based offset from iStart, not a search index.
			i = 1;
			String nextChar = "";
			do {
				nextChar = rawValue.substring(iStart + i - 1, iStart + i);
				if (!nextChar.equals("<"))
					parsedValue += nextChar;
				i++;
			} while (!nextChar.equals("<"));
		}
		
		return parsedValue;
	}
}
