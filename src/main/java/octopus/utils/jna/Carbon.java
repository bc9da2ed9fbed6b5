package octopus.utils.jna;

import com.sun.jna.Library;

/**
 * Interface to the Carbon functions used by JNA.
 */
public interface Carbon extends Library {
	/**
	 * Returns the current modifier key state as a bit set to test against the masks below.
	 */
	int GetCurrentKeyModifiers();

	static final int cmdKey = 0x0100;
	static final int shiftKey = 0x0200;
	static final int optionKey = 0x0800;
	static final int controlKey = 0x1000;
}
