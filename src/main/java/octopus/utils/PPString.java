/*
 * A leaf value holding ready text: its inline length is the text length, and printing ignores
 * shift.
 */
package octopus.utils;

class PPString implements PPValue {
	String str;
	PrettyPrinter pp;
	
	public PPString(String str, PrettyPrinter pp) {
		this.str = str;
		this.pp = pp;
	}
	
	@Override
	public int getInlineLength() {
		return str.length();
	}

	@Override
	public void print(StringBuffer buff, int shift) {
		buff.append(str);
	}

}
