/*
 * Maps the X11 and XKB calls through JNA that are needed to read the current keyboard modifier
 * state. A caller opens a display with XkbOpenDisplay, fills an XkbStateRec with XkbGetState for
 * the core keyboard, tests its mods byte against the mask constants, then closes the display with
 * XCloseDisplay.
 */
package octopus.utils.jna;

import com.sun.jna.Library;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Interface to X11 functions used by JNA.
 */
public interface LibX11 extends Library {
	/**
	 * Xlib requires this call before any other Xlib call when the library is used from more than
	 * one thread.
	 */
	int XInitThreads();

	Display XkbOpenDisplay(String displayName, IntByReference opcodeRtrn, IntByReference eventRtrn,
			IntByReference errorRtrn, IntByReference majorRtrn, IntByReference minorRtrn);

	int XkbGetState(Display display, int deviceSpec, XkbStateRec stateRtrn);

	int XCloseDisplay(Display display);

	/**
	 * Single-bit masks for the mods byte: Shift is 1, Control 4, Mod1 8 and Mod4 64. For example,
	 * mods 5 means Shift and Control are held.
	 */
	static final int ShiftMask = 1 << 0;
	static final int ControlMask = 1 << 2;
	static final int Mod1Mask = 1 << 3;
	static final int Mod4Mask = 1 << 6;

	static final int XkbMajorVersion = 1;

	static final int XkbMinorVersion = 0;

	static final int XkbUseCoreKbd = 0x0100;

	static final int XkbOD_Success = 0;

	class Display extends PointerType {
	}

	/**
	 * Mirrors the native state struct. JNA lays out memory in the order that getFieldOrder
	 * returns, so that order and the field types must match the C struct exactly.
	 */
	public class XkbStateRec extends Structure {
		public byte group;
		public byte lockedGroup;
		public short baseGroup;
		public short latchedGroup;
		public byte mods;
		public byte baseMods;
		public byte latchedMods;
		public byte lockedMods;
		public byte compatState;
		public byte grabMods;
		public byte compatGrabMods;
		public byte lookupMods;
		public byte compatLookupMods;
		public short ptrButtons;

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(new String[] { "group", "lockedGroup", "baseGroup", "latchedGroup", "mods",
					"baseMods", "latchedMods", "lockedMods", "compatState", "grabMods", "compatGrabMods", "lookupMods",
					"compatLookupMods", "ptrButtons" });
		}
	}

}
