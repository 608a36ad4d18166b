/*
 * Supplies the labels for the settings list. The production build gets the same list without
 * "Kernel Settings". Both lists are static, so every caller in the process shares them.
 */
package mpay.apps.guidata;

import java.util.ArrayList;
import java.util.Arrays;

import mpay.apps.util.Util;

public class SettingsListData {

	static ArrayList<String> arrSettingsList = new ArrayList<String>(
			Arrays.asList("Merchant Information", "Payment Profile","Idle Screen Settings",
					"Change Password", "Re-activate", "Clear Reversal Batch", "Upload Transaction Log", "Security Certificate",
					"Delete Log", "Kernel Settings"));

	static ArrayList<String> arrSettingsProdList = new ArrayList<String>(
			Arrays.asList("Merchant Information", "Payment Profile","Idle Screen Settings",
					"Change Password", "Re-activate", "Clear Reversal Batch", "Upload Transaction Log", "Security Certificate",
					"Delete Log"));


	public static ArrayList<String> getSettingList() {
		// Chooses the list each time from Util.isProduction. The shared list itself is returned,
		// so a caller's edits persist for all later callers.
		return Util.isProduction ? arrSettingsProdList : arrSettingsList;
	}

}
