/*
 * Only a holder for PushAction, where each button pairs the label it shows with the type string
 * reported on click.
 */
package com.cynomex.getlocus.cpsdk.old.push;

/**
 * The big-view push and the buttons it carries.
 */
public class PushNotification {

    /** A big-view button: AdActivity gets its name under key() and reports type() with the click. */
    public enum PushAction {
        Setting("設定", "setting"),
        Share("分享", "share");

        public final String label;
        private final String type;

        PushAction(String label, String type) {
            this.label = label;
            this.type = type;
        }

        public static String key() {
            // Every action shares one extra name, so the value stored under it tells which button
            // was pressed.
            return "push_action";
        }

        public String type() {
            return type;
        }
    }
}
