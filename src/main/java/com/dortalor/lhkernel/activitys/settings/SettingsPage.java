/*
 * Contract for settings panels: init binds views, load fills them, save stores them.
 */
package com.dortalor.lhkernel.activitys.settings;

public interface SettingsPage {

	public void init();
	
	public void load();
	
	public void save();
	
}
