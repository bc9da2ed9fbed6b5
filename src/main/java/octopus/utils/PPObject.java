/*
 * Builds a printable tree of any object, with one node per object. A node walks the object's
 * entries, elements or declared fields through reflection and wraps each child value. The
 * constructor does all the walking at once. Every nested node shares the PrettyPrinter's branch
 * list and object counter, so depth, total size and cycles are limited across the whole tree. Once
 * the tree is built, getInlineLength decides whether a node fits on one line, and print writes it
 * either inline in brackets or as one field per indented line.
 */
package octopus.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PPObject implements PPValue {
	PrettyPrinter pp; 
	Class clazz;
	List<PPField> fields = new ArrayList<PPField>();
	Integer inlineLength;
	boolean isSimpleType = false;
	Object simpleVal;
	int level;
	/**
	 * Instances of these exact runtime class names get an empty '...' marker instead of having
	 * their fields walked. Subclasses do not match, so they are still expanded.
	 */
	private static Set<String> notExpanded = new HashSet<String>();	
	static {
		notExpanded.add("octopus.utils.logger2.Logger");
		notExpanded.add("octopus.serverconnection.ASReceiver");
		notExpanded.add("octopus.serverconnection.Persistence");
		notExpanded.add("octopus.serverconnection.PersistenceStore");
		notExpanded.add("octopus.serverconnection.ServerConnection");
		notExpanded.add("octopus.serverconnection.ClientConfigStore");
		notExpanded.add("octopus.server.system.right.RightEngine");
		notExpanded.add("octopus.server.system.Client");
		notExpanded.add("octopus.server.system.Dispatcher");
		notExpanded.add("octopus.server.system.EntityManagerProxy");
		notExpanded.add("octopus.server.system.FormCache");
		notExpanded.add("octopus.server.system.MessageQueue");
		notExpanded.add("octopus.server.system.Server");
		notExpanded.add("octopus.server.as.ASManager");
		notExpanded.add("octopus.server.as.DBSource");
		notExpanded.add("octopus.gui.controls.list.OList");
		notExpanded.add("octopus.gui.controls.list.OSyncList");
		notExpanded.add("octopus.client.desktop.MainApp");
		notExpanded.add("octopus.client.desktop.MainAppFrame");
	}	
	
	/**
	 * The four guard checks come before addProcessed, so a cut-off node gets a single '...' field
	 * and never enters the branch list. Their order decides which marker wins: an object already
	 * on a branch at maximum depth shows '<branch is too long>' rather than '<cycle>'.
	 */
	public PPObject(Object obj, PrettyPrinter pp, int level) {
		this.pp = pp;
		this.level = level;
		clazz = obj.getClass();
		if (pp.beingProcessed.size() == pp.maxTreeHeight) {
			fields.add(new PPField("...", new PPString("<branch is too long>", pp), pp));
		} else if (pp.processedCnt == pp.maxTreeSize) {
			fields.add(new PPField("...", new PPString("<too many objects>", pp), pp));
		} else if (pp.isProcessed(obj)) {
			fields.add(new PPField("...", new PPString("<cycle>", pp), pp));
		} else if (notExpanded.contains(obj.getClass().getName())) {
			fields.add(new PPField("...", new PPString("", pp), pp));
		} else {
			// The object is registered before its children are wrapped, so any descendant pointing
			// back to it is caught as a cycle. Each early return below removes it again, and
			// processedCnt is not decremented by removeProcessed.
			pp.addProcessed(obj);
			if (obj instanceof Props) {
				Props p = (Props)obj;
				for (Props.Value v : p.values()) {
					fields.add(new PPField(v.getName(), wrapValue(v.getValue()), pp));
				}				
			} else if (obj instanceof Map<?, ?>) {
				Map<?, ?> map = (Map<?, ?>)obj;
				for (Object entryObj : map.entrySet()) {
					Map.Entry<?,?> entry = (Map.Entry<?, ?>) entryObj;
					Object key = entry.getKey();
					fields.add(new PPField(key == null ? "null" : key.toString(), wrapValue(entry.getValue()), pp));
				}				
			} else if (obj instanceof CharSequence) {
				isSimpleType = true;
				simpleVal = obj;
				pp.removeProcessed(obj);
				return; //don't process filds
			} else if (obj instanceof Date) {
				simpleVal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZZ").format((Date)obj);
				isSimpleType = true;
				pp.removeProcessed(obj);
				return; //don't process fields
			} else if (PrettyPrinter.isSimpleType(obj)) {
				isSimpleType = true;
				simpleVal = obj;
				pp.removeProcessed(obj);
				return; //don't process fields
			} else if (obj instanceof Enum) {
				fields.add(new PPField("value", new PPString(obj.toString(), pp), pp));
			} else if (obj instanceof Iterable<?>) {
				Iterable<?> collection = (Iterable<?>)obj;
				Iterator<?> iter = collection.iterator();
				for (int fieldNum = 0; iter.hasNext(); fieldNum++) {
					fields.add(new PPField(getArrayFieldName(fieldNum), wrapValue(iter.next()), pp));
				}
			}
			else if (obj.getClass().isArray())  {
				for (int fieldNum = 0; fieldNum < Array.getLength(obj); fieldNum++) {
					fields.add(new PPField(getArrayFieldName(fieldNum), wrapValue(Array.get(obj, fieldNum)), pp));
				}
			} else {
				// Only fields declared on the runtime class itself are listed, not inherited ones.
				// A field that cannot be read is skipped: IllegalAccessException prints a stack
				// trace, and any other exception is dropped.
				for (Field field : obj.getClass().getDeclaredFields()) {
					if ((field.getModifiers() & Modifier.STATIC) != 0
							|| field.getName().equals("this$0")) //skip non-static inner class reference to parent
						continue; 
					try {
						field.setAccessible(true);
						fields.add(new PPField(field.getName(), wrapValue(field.get(obj)), pp));							
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (Exception e) {
					}				
				}
			}
			pp.removeProcessed(obj);
		}
	}
	
	/**
	 * Null and simple values become leaf strings, and simple values are put in double quotes, so
	 * an Integer 5 prints as "5". Anything else becomes a nested node one level deeper that runs
	 * the same guard checks.
	 */
	PPValue wrapValue(Object obj) {
		if (obj == null) return new PPString("null", pp);
		if (PrettyPrinter.isSimpleType(obj))
			return new PPString("\"" + obj.toString() + "\"", pp);
		return new PPObject(obj, pp, level+1);
	}
	
	String getArrayFieldName(int fieldNum) {
		return "[" + String.valueOf(fieldNum) + "]";
	}

	@Override
	public int getInlineLength() {
		if (inlineLength == null) {
			int len = 0;
			for (PPField field : fields)
				len += field.getInlineLength() + 2; //+2 corresponds to ", "
			inlineLength = len;
		}
		return inlineLength;
	}
	
	/**
	 * Simple values print as ClassName[value]. A node longer than MAX_LINE_LENGTH (120) puts its
	 * class name on its own line and each field on a CRLF-separated line indented by shift.
	 * Shorter nodes stay inline as [ClassName f1, f2]. Children get shift + 1.
	 */
	@Override
	public void print(StringBuffer buff, int shift) {
		if (isSimpleType) {
			buff.append(clazz.getSimpleName());
			buff.append("[");
			buff.append(simpleVal.toString());
			buff.append("]");
		} else if (getInlineLength() > PrettyPrinter.MAX_LINE_LENGTH) {
			buff.append(clazz.getSimpleName());
			buff.append("\r\n");
			boolean first = true;
			for (PPField field : fields) {
				if (first)
					first = false;
				else 
					buff.append("\r\n");
				buff.append(Utils.makeIndent(shift));
				field.print(buff, shift + 1);									
			}
		} else {
			buff.append("[");
			buff.append(clazz.getSimpleName());
			buff.append(" ");
			boolean first = true;
			for (PPField field : fields) {
				if (first)
					first = false;
				else 
					buff.append(", ");
				field.print(buff, shift + 1);				
			}
			buff.append("]");
		}
	}

}
