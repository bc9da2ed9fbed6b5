/*
 * Turns any object into indented text by building a PPObject tree and printing it. It also holds
 * the state that every node shares: the identity list of ancestors on the current branch, and a
 * count of expanded objects checked against maxTreeHeight and maxTreeSize.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrettyPrinter {
	static final int MAX_LINE_LENGTH = 120;
	List beingProcessed = new ArrayList(); //maintained while object's tree branch being printed during recusive descend. Used to break cycles
	int processedCnt;
	int maxTreeHeight = 10;
	int maxTreeSize = 200;

	public void setMaxTreeSize(int maxTreeSize) {
		this.maxTreeSize = maxTreeSize;
	}

	/**
	 * A null root prints 'null'. Otherwise the root is built at level 0 and printed with shift 1.
	 */
	public String print(Object obj) {
		if (obj == null) return "null";
		PPObject ppObj = new PPObject(obj, this, 0); 
		StringBuffer buff = new StringBuffer();
		ppObj.print(buff, 1);
		return buff.toString();
	}
	
	public static boolean isPrimitiveWrapper(Object obj) {
		return obj instanceof Boolean
				|| obj instanceof Character
				|| obj instanceof Byte
				|| obj instanceof Short
				|| obj instanceof Integer
				|| obj instanceof Long
				|| obj instanceof Float
				|| obj instanceof Double;
	}
	
	public static boolean isSimpleType(Object obj) {
		return obj.getClass().isPrimitive() || isPrimitiveWrapper(obj) || obj instanceof String;
	}
	
	void addProcessed(Object obj) {
		beingProcessed.add(obj); 
		processedCnt++;
	}
	
	boolean isProcessed(Object obj) {
		for (Object elem : beingProcessed)
			if (elem == obj) return true;
		return false;
	}
	
	/**
	 * Removes only the first identity match, and throws RuntimeException if the object is absent.
	 * Each call must therefore pair with an earlier addProcessed.
	 */
	void removeProcessed(Object obj) {
		Iterator iter = beingProcessed.iterator();
		while (iter.hasNext()) {
			Object elem = iter.next();
			if (elem == obj) {
				iter.remove();
				return;
			}
		}
		throw new RuntimeException("PrettyPrinter.removeProcessed - not found");
	}
}
