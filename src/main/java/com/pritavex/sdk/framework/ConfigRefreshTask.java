/*
 * Loads the configuration store and then reports whether to broadcast an update. With refresh on,
 * it compares the config signature before and after loading and broadcasts only when the new
 * signature is non-null and differs from the old one; without refresh, the broadcast flag stays
 * true.
 */
package com.pritavex.sdk.framework;

import android.content.Context;

class ConfigRefreshTask implements Runnable
{

	private boolean shouldRefreshConfig = false;
	private boolean shouldBroadcast = false;
	Context context = null;

	ConfigRefreshTask(Context context, boolean shouldRefresh, boolean shouldBroadcast) {
		this.context = context;
		this.shouldRefreshConfig = shouldRefresh;
		this.shouldBroadcast = shouldBroadcast;
	}

	@Override
	public void run() {
		boolean broadCastNewConfig = true;

		if (shouldRefreshConfig) {

			String oldSignature = ConfigurationContainer.getConfigSignature();

			ConfigurationContainer.getConfigStore(context, shouldRefreshConfig, shouldBroadcast);

			String newSignature = ConfigurationContainer.getConfigSignature();

			// For example, old "a" and new "a" gives false, and old null and new "b" gives true.
			if(oldSignature != null) {
				broadCastNewConfig = newSignature != null && !oldSignature.equals(newSignature) ? true : false;
			}
			else{
				broadCastNewConfig = newSignature == null ? false : true;
			}
		} else {

			ConfigurationContainer.getConfigStore(context, false, shouldBroadcast);
		}

		ConfigurationContainer.broadcastConfigUpdate(broadCastNewConfig);
	}

}
