/*
 * Stands in for the first commit's ui/Components/RichWidgetBlock.java until the widget-player issue
 * brings that file into the build (it needs the chat message layout and WidgetMedia); that issue
 * deletes this file. It holds only the member the widget engine calls, bleed(), as that file has
 * it. It lies under stubs/partial/ so that the compiler's exclude of the real file's path leaves it
 * in the build.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import org.telegram.messenger.SharedConfig;

public class RichWidgetBlock {
	// how far the widget extends past the content edge on each side, growing with the bubble radius
	public static int bleed() {
		int bubble = 0;
		if (SharedConfig.bubbleRadius >= 15) {
			bubble = dp(2);
		} else if (SharedConfig.bubbleRadius >= 11) {
			bubble = dp(1);
		}
		// The bleed is 7dp for a bubble radius below 11, 8dp from 11 to 14, and 9dp from 15 up.
		return dp(9) + bubble - dp(2);
	}
}
