/*
 * Mutable pair of an HTTP status code and the response body text, set by the constructor and
 * changeable through setters.
 */
package com.obberix.android;

public class HttpResponseObj {
	private int httpRespCode;
	private String httpRespText;
	
	public HttpResponseObj(int httpResp, String textResp){
		httpRespCode = httpResp;
		httpRespText = textResp;
	}
	public int getHttpRespCode() {
		return httpRespCode;
	}
	public void setHttpRespCode(int httpResp) {
		this.httpRespCode = httpResp;
	}
	
	public String gethttpRespText() {
		return httpRespText;
	}
	public void sethttpRespText(String textResp) {
		this.httpRespText = textResp;
	}
}
