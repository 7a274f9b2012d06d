/*
 * Holds process-wide clipboard entries in static state. A type flag records whether the latest add
 * was a copy (0) or a cut (1). The flag starts at -1, so neither isCopy nor isCut is true until a
 * copy or cut is added or setType is called.
 */
package net.cybelia.resource;

import java.util.ArrayList;
import java.util.List;

public final class Clipboard {

	private static List<Object> boards = new ArrayList<Object>();
	private static int type = -1;	//剪切板的类型，0: 复制的   1:剪切的

	public static int TYPE_COPY = 0;
	public static int TYPE_CUT = 1;
	
	public static void addClipboard(Object b){
		if (boards == null) {
			boards = new ArrayList<Object>();
		}
		// Adds the entry without touching type.
		boards.add(b);
	}

	public static void remove(Object b) {
		if (!isEmpty()) {
			boards.remove(b);	
		}
	}

	public static void addCopyClipboard(Object b){
		if (boards == null) {
			boards = new ArrayList<Object>();
		}
		boards.add(b);
		type = TYPE_COPY;
	}
	
	public static void addCutClipboard(Object b) {
		if (boards == null) {
			boards = new ArrayList<Object>();
		}
		boards.add(b);
		type = TYPE_CUT;
	}

	public static void clearClipboard() {
		// Empties the entries but leaves type as it was.
		if (boards != null) {
			boards.clear();
		}
	}

	public static boolean contain(Object e) { return !isEmpty() && boards.contains(e); }

	public static int size() { return !isEmpty() ? boards.size() : 0 ; }
	
	public static boolean isCopy() {
		return type == TYPE_COPY;
	}

	public static boolean isCut() {
		return type == TYPE_CUT;
	}

	public static List<Object> getClipboard() {
		// Returns the live list, so any change a caller makes alters the clipboard itself.
		return boards;
	}

	public static int getType() {
		return type;
	}

	public static void setType(int type) {
		Clipboard.type = type;
	}

	public static boolean isEmpty() {
		return boards == null || boards.isEmpty();
	}

}
