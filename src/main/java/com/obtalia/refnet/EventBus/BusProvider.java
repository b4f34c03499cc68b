package com.obtalia.refnet.EventBus;

import com.squareup.otto.Bus;

/**
 * Holds the one Otto Bus the older classes post on.
 */
public final class BusProvider {
	/**
	 * Otto's plain Bus expects register and post on the main thread.
	 */
	private static final Bus BUS = new Bus();

	/**
	 * Only static access; never instantiated.
	 */
	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}
}
