/*
 * Timer for a Bluetooth scan that waits, stops the controller's discovery and then tells the
 * listener, all on the thread that runs it.
 */
package com.dralero.mpos.bluetooth;

/**
 * Ends a scan that discovery() started after SEARCH_TIME_MS and tells the listener onStopSearch.
 */
class DiscoveryTask implements Runnable {
	static final long SEARCH_TIME_MS = 10000L;

	final BluetoothController controller;
	final SearchListener listener;

	DiscoveryTask(BluetoothController controller, int index, SearchListener listener) {
		this.controller = controller;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// The running thread is blocked for the whole ten-second wait.
			Thread.sleep(SEARCH_TIME_MS);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and keeps the flag set, but the scan is still
			// stopped and the listener still told.
			Thread.currentThread().interrupt();
		}
		controller.stopDiscovery();
		listener.onStopSearch();
	}
}
