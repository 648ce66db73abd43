/*
 * Only a namespace for NetworkStatus, which ATParams turns into the cn values wifi, gsm or
 * offline.
 */
package com.atinternet.tag;

/**
 * @class ATReachability
 * @see Network reachability, for {@link ATParams#setNetwork(ATReachability.NetworkStatus)}
 */
public class ATReachability {

	public enum NetworkStatus {
		NotReachable,
		ReachableViaWiFi,
		ReachableViaWWAN
	}
}
