/*
 * Runs on a background thread to copy the advertising ID and the limit-ad-tracking flag from
 * Google Play services into AdIdUtils' volatile fields. Each caught failure is only logged. The
 * finally block always sets adIdDisabled, which isUnavailable and AdIdWaiter treat as the fetch
 * having ended.
 */
package jp.obnotia.vamp.player.cache;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

final class AdIdFetcher implements Runnable {


	private Context context;

	AdIdFetcher(Context ctx) {
		context = ctx;
	}

	@Override
	public final void run() {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			// An empty ID leaves the stored value unchanged.
			if (info.getId().length() > 0) {
				AdIdUtils.advertisingId = info.getId();
			}
			AdIdUtils.limitAdTracking = info.isLimitAdTrackingEnabled();
		} catch (NoClassDefFoundError e) {
			AdIdUtils.logError(e);
		} catch (IOException e) {
			AdIdUtils.logError(e);
		} catch (GooglePlayServicesRepairableException e) {
			AdIdUtils.logError(e);
		} catch (GooglePlayServicesNotAvailableException e) {
			AdIdUtils.logError(e);
		} catch (SecurityException e) {
			AdIdUtils.logError(e);
		} catch (NullPointerException e) {
			AdIdUtils.logError(e);
		} finally {
			AdIdUtils.adIdDisabled = true;
		}
	}

}
