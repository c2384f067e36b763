package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * The result of a screen the SDK opened: 0 cancel, 1 failure, 2 success.
 */
public interface ActivityResultListener
{
	void onActivityResult(int resultCode, Intent data, Bundle extras);
}
