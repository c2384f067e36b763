/*
 * Marker for a Bitmap result, which RequestTask's isResultType maps to Bitmap.
 */
package com.galvera.Galvera.communication.http;

public interface BitmapListener extends ApiResponseHandler {
}
