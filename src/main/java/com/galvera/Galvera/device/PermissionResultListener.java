/*
 * Gets the permission prompt's answer, with the token given at the request.
 */
package com.galvera.Galvera.device;

public interface PermissionResultListener
{
	void onPermissionResult(String token, String[] permissions, int[] grantResults);
}
