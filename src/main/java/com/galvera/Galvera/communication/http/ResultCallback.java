/*
 * Marker asking RequestTask to parse the response body as a JSONArray.
 */
package com.galvera.Galvera.communication.http;

public interface ResultCallback extends ApiResponseHandler {
}
