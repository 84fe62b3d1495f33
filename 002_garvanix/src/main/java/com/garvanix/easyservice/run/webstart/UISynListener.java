/*
 * Receives status text plus progress in thousandths, where -1 carries no progress.
 */
package com.garvanix.easyservice.run.webstart;

public interface UISynListener {
	void notifyMessage(int process, String msg);
}
