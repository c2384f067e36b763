package com.galvera.Galvera.communication.abtest;

/**
 * Implement to get synchronised into {@link AbTestManager}.
 * 
 */
public interface AbTestListener
{
	
	/**
	 * Callback for interested parties to be notified when the list
	 * of A/B tests have been loaded.
	 * 
	 */
	void onTestsLoaded();

}
