/*
 * Abstract source of three Wrapper instances plus a readiness flag for callers to check.
 */
package com.telsavia.obsdroidcam;

public abstract class AbstractWrapperProvider {
	public abstract Wrapper getPrimary();
	public abstract Wrapper getSecondary();
	public abstract Wrapper getTertiary();
	public abstract boolean isReady();
}
