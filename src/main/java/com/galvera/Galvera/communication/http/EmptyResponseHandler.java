/*
 * Marker asking RequestTask to deliver the response body as a String.
 */
package com.galvera.Galvera.communication.http;

public interface EmptyResponseHandler extends ApiResponseHandler {

}
