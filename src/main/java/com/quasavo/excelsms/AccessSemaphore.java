/*
 * A single permit in a static fair semaphore is shared by every instance, so callers pair
 * beginAccess with endAccess around access that must not overlap.
 */
package com.quasavo.excelsms;

import java.util.concurrent.Semaphore;

public class AccessSemaphore {

	private static final Semaphore available = new Semaphore(1, true);
	
	public AccessSemaphore() {
	}

	public Boolean canAccess() {
		if (available.availablePermits() > 0)
			return true;
		return false;
	}

	public void beginAccess() {
		try {
			available.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// If interrupted while waiting, it still takes the permit so a later endAccess stays
			// balanced, then restores the interrupt flag.
			available.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	public void endAccess() {
		available.release();
	}

}
