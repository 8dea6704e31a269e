/*
 * Sets up in-app payment by passing the payment layer a handler that runs its callbacks on the
 * renderer thread, adding an Amazon-specific backend only when the activity reports the Amazon
 * store.
 */
package com.welnevex.online;

import com.welnevex.core.therunactivity;
import com.turbulenz.turbulenz.payment;

public class billing extends payment {

	public static boolean initialize(final therunactivity activity, int version) {
		String store = activity.getAppStore();

		payment.CallbackHandler handler = new payment.CallbackHandler() {
			@Override
			public void post(Runnable runnable) {
				activity.postToRenderer(runnable);
			}
		};

		boolean isPaymentSupported;
		// Any other store value, null included, takes the else branch and passes no backend.
		if ("amazon".equals(store)) {
			isPaymentSupported = payment.initialize(activity, version, handler, new amazonbilling(activity));
		} else {
			isPaymentSupported = payment.initialize(activity, version, handler, null);
		}

		return isPaymentSupported;
	}

}
