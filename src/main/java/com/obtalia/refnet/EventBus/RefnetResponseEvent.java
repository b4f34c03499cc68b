/*
 * Wraps one RefnetResponse reference, which stays null until setResponse is called.
 */
package com.obtalia.refnet.EventBus;

import com.obtalia.refnet.models.RefnetResponse;

public class RefnetResponseEvent {
	private RefnetResponse mResponse;
	
	
	public RefnetResponse getResponse() {
		return mResponse;
	}
	public void setResponse(RefnetResponse mResponse) {
		this.mResponse = mResponse;
	}
	

}
