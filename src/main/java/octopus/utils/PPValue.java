/*
 * Contract for a tree node: its inline width, and how it appends itself at an indent.
 */
package octopus.utils;

interface PPValue {
	int getInlineLength();
	void print(StringBuffer buff, int shift);
}
