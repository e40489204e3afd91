/*
 * Discovery that sends and listens on a caller-chosen port instead of the default 5997.
 */
package com.elmetor.nking.lan;

import android.content.Context;

public final class PortDiscovery extends Discovery {
	public PortDiscovery(Context ctnx, int port) {
		super(ctnx);
		this.port = port;		
	}
}
