package com.elratix.integration.transform;

/**
 * Routes all messages it receives through to the appropriate transport.
 */

@Deprecated
public class RouteToTransportByType extends RouteToListenerByType {	
	// literally exactly the same as RouteToListenerByType
}
