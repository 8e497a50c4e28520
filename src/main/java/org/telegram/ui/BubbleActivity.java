package org.telegram.ui;

import android.app.Activity;

/** The activity that shows a chat in a notification bubble; its pause state is ApplicationLoader.externalInterfacePaused. */
public class BubbleActivity extends Activity {
}
