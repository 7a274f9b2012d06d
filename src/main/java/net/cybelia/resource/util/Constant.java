/*
 * Holds the intent action string used to ask for a directory to be picked.
 */
package net.cybelia.resource.util;

public interface Constant {
    String ACTION_PICK_DIRECTORY = "net.cybelia.resource.action.BROWSE_DIRECTORY";
}
