/*
 * Marker asking RequestTask to parse the response body as a JSONObject.
 */
package com.galvera.Galvera.communication.http;

public interface JsonResponseHandler extends ApiResponseHandler {
}
