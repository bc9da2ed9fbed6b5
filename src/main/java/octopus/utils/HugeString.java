/*
 * A character buffer that grows like StringBuilder but keeps its text in Parts of at most
 * maxPartSize characters. The Parts are held in order both in the parts list and as a prev/next
 * chain. Each Part stores its global [start, end) range, and after every operation these ranges
 * must run contiguously from 0. After appends and loads, releaseIfNeeded estimates memory at 2
 * bytes per in-memory character. When the estimate reaches maxRamUse, it writes one in-memory Part
 * to a temporary swap file in the working directory and drops that Part's buffer; the Part is
 * reloaded from disk on its next access.
 */
package octopus.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

/*
	Scalable length solution. Does the same as StringBuilder but swaps content to disk when needed. 
*/
public class HugeString {
	/////////////////////////////////////////////////////////
	public static void main(String[] args) {
		// Parts of 3 characters count as 6 bytes, already over the limit of 5, so parts are
		// swapped to disk constantly and the save and load paths are exercised.
		HugeString hs = new HugeString(3, 5);
		
		hs.append("123");
		hs.append("456");
		hs.append("789");
		hs.append("abc");
		hs.append("def");
		hs.append("123");
		
		// The text is now "123456789abcdef123" in six parts, so this gives "34", and the next call
		// gives "9abcd" across two parts.
		String s = hs.substring(2, 4);
		s = hs.substring(8, 13);
		
		// Removing "8" gives "12345679abcdef123"; the next call removes "9abcd" across three
		// parts, leaving "1234567ef123".
		hs.delete(7, 1);
		hs.delete(7, 5);
		
		// The matches found are 6 for "7ef", 8 for "f12" and 9 for "123" searched from 4, each
		// spanning a part boundary.
		int i = hs.indexOf("7ef");
		s = hs.substring(i, i + 3);
		
		i = hs.indexOf("f12");
		s = hs.substring(i, i + 3);
		
		i = hs.indexOf("123", 4);
		s = hs.substring(i, i + 3);

		
		System.out.println();
	}
	
	/**
	 * A lazy view over a range of a HugeString: the text is read only in toString, so it reflects
	 * edits made to the source after the view was created.
	 */
	public static class Substring {
		public Substring(HugeString str, int start, int end) {
			this.str = str;
			this.start = start;
			this.end = end;
		}
		
		@Override
		public String toString() {
			return str.substring(start, end);
		}
		
		public HugeString getSource() {
			return str;
		}
		
		private HugeString str;
		private int start;
		private int end;
	}
	/////////////////////////////////////////////////////////
	/*
		Deletes swap files left in the working directory by earlier sessions. 
	*/
	public static void deleteSwapFiles() {
		// Any file in the working directory that matches both the prefix and the extension used by
		// releaseCache is deleted.
		for (File file : new File(".").listFiles())
			if (file.getName().startsWith(FILE_PREFIX) && file.getName().endsWith(FILE_EXT))
				file.delete();
	}
	/////////////////////////////////////////////////////////
	public HugeString(int maxPartSize, int maxRamUse) {
		this.maxPartSize = maxPartSize;
		this.maxRamUse = maxRamUse;
	}
	
	public void cleanUp() {
		// Deletes each part's swap file; the in-memory buffers are left as they are.
		integrityCheck();
		for (Part part : parts)
			part.cleanUp();
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		cleanUp();
	}
	
	public void integrityCheck() {
	}
	
	@Override
	public String toString() {
		integrityCheck();
		StringBuilder res = new StringBuilder();
		for (Part part : parts)
			res.append(part.toString());
		return res.toString();
	}
	
	public int length() {
		integrityCheck();
		// Because the ranges are contiguous from 0, the last part's end equals the total length.
		Part last = getLastPart();
		return last == null ? 0 : last.getEnd();
	}
	
	public void append(char str[], int begin, int end) {
		// The third argument is an end index, not a count: append(a, 2, 5) adds the characters at
		// indexes 2 to 4.
		append(new String(str, begin, end - begin));
	}
	
	public void append(String str) {
		integrityCheck();
		if (parts.isEmpty())
			appendEmptyPart();
			
		// The last part takes what fits and returns the overflow. For example, with maxPartSize 3
		// and a last part holding "12", appending "3456" fills it with "3", and the recursion puts
		// "456" in a new part; longer overflows recurse again.
		String rest = getLastPart().append(str);
		if (rest != null) {
			appendEmptyPart();
			append(rest);
		}
			
		releaseIfNeeded(null);
		integrityCheck();
	}
	
	public boolean contains(int pos) {
		return pos >= 0 && pos < length();
	}

	public String substring(int start) {
		return substring(start, length());
	}
	
	public String substring(int start, int end) {
		int finalEnd = length();
		// A start at or past the length, or an end of 0 or less, gives "" without touching any
		// part; an end past the length is clipped when the loop runs out of parts.
		if (start >= finalEnd || end <= 0)
			return "";
		
		integrityCheck();
		
		StringBuilder res = new StringBuilder();
		Part part = findPart(start);
		// A negative start finds no part and ends here.
		if (part == null)
			throw new IllegalArgumentException("Invalid index " + start + " (length=" + length() + ")");
		
		while (true) {
			// Each part supplies the overlap of [start, end) with its own range. For start 2 and
			// end 7 over parts of 3, the first part gives indexes 2 to 3 and the next gives 3 to
			// 6.
			int localStart = Math.max(start, part.getStart());
			int localEnd = Math.min(end, part.getEnd());
			res.append(part.toString().substring(localStart - part.getStart(), localEnd - part.getStart()));
			
			if (end > part.getEnd()) {
				part = part.getNext();
				if (part == null)
					break;
			} else
				break;
		}
		
		return res.toString();
	}
	
	public int indexOf(String wanted) {
		return indexOf(wanted, 0);
	}
	
	public int indexOf(String wanted, int start) {
		integrityCheck();
		
		Part part = findPart(start);
		if (part == null)
			return -1;

	    // Fast path: searches only the starting part's buffer, from start, and catches every match
	    // that lies wholly inside that part.
	    int simplePos = part.getBuffer().indexOf(wanted, start - part.getStart());
	    if (simplePos != -1)
	    	return simplePos + part.getStart();

	    String partStr = part.toString();
	    // When the quick search fails, a match can only begin within the last wanted.length()
	    // characters of this part, and not before start.
	    int candidatePos = Math.max(start, part.getEnd() - wanted.length());// initial guess
	    
	    // candidatePart is the part containing candidatePos, while part follows the character
	    // being compared, which can run several parts ahead during a partial match.
	    Part candidatePart = part;
	    
	    int posInWanted = 0;
	    while (true) {
		    if (posInWanted == wanted.length())
		    	return candidatePos; 
		    
		    // Moves forward until the compared character lies inside part; if the text ends first,
		    // no match exists.
		    while (candidatePos + posInWanted >= part.getEnd()) {
		    	part = part.getNext();
			    if (part == null)
			    	return -1;
				
				partStr = part.toString();
			}
	    	
		    // At the start of a new attempt, this jumps to the next occurrence of the first wanted
		    // character in the current part. If there is none, the jump lands on the part's last
		    // character so that the mismatch branch moves the search into the next part.
		    if (posInWanted == 0) {
		    	// find next occurence of wanted.charAt(0)
		    	int firstPos = partStr.indexOf(wanted.charAt(0), candidatePos - part.getStart());
		    	if (firstPos == -1)
		    		candidatePos = part.getEnd() - 1;
		    	else
		    		candidatePos = firstPos + part.getStart();
		    }
		    
			// Logs the state when the index below would fall outside partStr, before charAt is
			// reached.
			if (((candidatePos + posInWanted) - part.getStart() >= partStr.length()) || (posInWanted >= wanted.length()))
				Logger.getLogger(LogTopic.Utils.UTILS).error("out of bounds: " + partStr.length() + " " + candidatePos + " " + posInWanted + " " + part.getStart() + " " + part.getEnd() + " " + part.toString().length() + " " + (part.getFile() == null ? "null" : part.getFile().length()) + " " + wanted.length() + " " + posInWanted + " " + simplePos);
		    	
		    if (partStr.charAt((candidatePos + posInWanted ) - part.getStart()) == wanted.charAt(posInWanted))
		    	posInWanted++;
		    else {
		    	// On a mismatch the attempt restarts one position after the old candidate, and
		    	// part is pulled back to the part holding that position.
		    	posInWanted = 0;
		    	candidatePos++;
		    	
		    	// For next iteration
			    if (!candidatePart.contains(candidatePos)) {
			    	candidatePart = findPart(candidatePos);
			    	if (candidatePart == null)
			    		return -1;
			    }
		    	
			    if (part != candidatePart) {
			    	part = candidatePart;
			    	partStr = part.toString();
			    }
		    }
	    }
	}
	
	public void delete(int startPos, int length) {
		if (length == 0)
			return;
		
		integrityCheck();
		
		int toBeDeleted = length;
		Part part = findPart(startPos);
		if (part == null)
			throw new IllegalArgumentException("Position not found: " + startPos);
		Part partBefore = part.getPrev();
		
		// delPos stays in the coordinates from before the call: following parts are only
		// renumbered by connectExtents at the end, so the whole range [startPos, startPos +
		// length) is walked in the original positions.
		int delPos = startPos;
		while (toBeDeleted > 0) {
			while (delPos >= part.getEnd()) {
				part = part.getNext();
				if (part == null)
					throw new IllegalArgumentException("Position not found: " + delPos);
			}

			// A part that starts at delPos and fits wholly in the remaining count is unlinked and
			// dropped; otherwise only the overlapping slice is cut out of it.
			if (delPos == part.getStart() && part.length() <= toBeDeleted) {
				delPos += part.length();
				toBeDeleted -= part.length();
				
				// Full removal
				Part next = part.getNext();
				if (next != null)
					next.prev = part.getPrev();
				Part prev = part.getPrev();
				if (prev != null)
					prev.next = next;
				
				part.cleanUp();
				// The removed part keeps its own next link, which the inner loop follows on the
				// next pass.
				removePart(part);
			} else {
				int toBeDeletedInPart = Math.min(toBeDeleted, part.getEnd() - delPos);
				part.delete(delPos, toBeDeletedInPart);
				delPos += toBeDeletedInPart;
				toBeDeleted -= toBeDeletedInPart;			
			}
		}
		
		// Renumbering starts from the part before the first one touched, or from the head if the
		// deletion began in the first part.
		if (partBefore == null) {
			if (!parts.isEmpty())
				parts.get(0).connectExtents();
		} else
			partBefore.connectExtents();
		
		integrityCheck();
	}
	/////////////////////////////////////////////////////////
	private class Part {
		public Part(Part prev) {
			rememberUse();
			setPrev(prev);
		}
		
		/**
		 * Keeps the current length and places the part at prev's end. A new part has an empty
		 * buffer and a range of 0 to 0, so it starts at prev's end with length 0.
		 */
		public final void setPrev(Part prev) {
			this.prev = prev;
			int length = length();
				
			start = prev == null ? 0 : prev.getEnd();
			setEnd(start + length);				
		}
		
		public void cleanUp() {
			if (file != null) {
				file.delete();
				file = null;
			}
		}
		
		public void releaseCache() {
			if (str == null)
				throw new CannotHappenException();
			
			// The file is written only when the buffer holds changes; a buffer loaded and left
			// unchanged already matches its file.
			if (needSave) {
				try {
					if (file == null) {
						String time = String.valueOf(System.currentTimeMillis());
						// The name takes the last four digits of the current milliseconds, and
						// createTempFile adds its own unique part, so two parts do not share a
						// file.
						file = File.createTempFile(FILE_PREFIX + time.substring(time.length() - 4), FILE_EXT, new File("."));
					}
					
					Writer w = new FileWriter(file);
					try {
						w.append(str.toString());
					} finally {
						w.close();
					}
				} catch (IOException e) {
					logError(e);
					// The buffer stays, still unsaved, so a failed write loses no text.
					return;
				}
				
				needSave = false;
			}
				
			str = null;
		}
		
		public boolean isInMemory() {
			return str != null;
		}
		
		public String append(String toAdd) {
			rememberUse();
			
			// This check uses the range, not the buffer, so a full part that is swapped out is not
			// reloaded just to refuse more text.
			if (length() == maxPartSize)
				return toAdd;
			
			if (str == null)
				loadCache();
			
			needSave = true;
			
			// available is at least 1 here, because a full part has already returned.
			int available = maxPartSize - str.length();
			if (available < toAdd.length()) {
				str.append(toAdd.substring(0, available));
				end += available;
				return toAdd.substring(available);
			} else {
				str.append(toAdd);
				end += toAdd.length();
				return null;
			}			
		}
		
		public void delete(int globalPos, int length) {
			if (length == 0)
				return;
			
			if (!this.contains(globalPos))
				throw new CannotHappenException();
			
			// Both the first and the last deleted position must lie in this part;
			// HugeString.delete trims each slice to the part's end.
			if (!this.contains(globalPos + length - 1))
				throw new CannotHappenException();
			
			rememberUse();
			if (str == null)
				loadCache();
					
			// Positions are global, so they are shifted by start into the buffer; only end
			// shrinks, and later parts are renumbered by the caller.
			int localPos = globalPos - start;				
			str.delete(localPos, localPos + length);
			
			end -= length;
			needSave = true;
		}
		
		public void moveTo(int newStart) {
			int length = length();
			
			start = newStart;
			end = newStart + length;
		}
		
		
		@Override
		public String toString() {
			rememberUse();
			if (str == null)
				loadCache();
			
			return str.toString();			
		}
		
		public File getFile() {
			return file;
		}
		
		public StringBuilder getBuffer() {
			if (str == null)
				loadCache();
			
			return str;
		}
		
		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
		
		public void setEnd(int end) {
			this.end = end;
		}
		
		public void connectExtents() {
			// Renumbers this part and every later one back to back, starting at prev's end; only
			// the lengths are kept.
			int partStart = prev == null ? 0 : prev.getEnd();
			
			for (Part part = this; part != null; part = part.next) {
				part.moveTo(partStart);				
				partStart = part.getEnd();
			}
		}
		
		public Part getPrev() {
			return prev;
		}
		
		public Part getNext() {
			return next;
		}
		
		public void setNext(Part next) {
			this.next = next;
		}
		
		public boolean contains(int pos) {
			return pos >= start && pos < end;
		}
		
		public int length() {
			return end - start;
		}
		
		public long getLastUse() {
			return lastUsed;
		}
		
		public int getUsedRAM() {
			// Counts 2 bytes per Java char; swapped-out parts count 0.
			return str == null ? 0 : toString().length() * 2; // roughly length in bytes
		}
		
		private void loadCache() {
			// Preconditions: the part is not in memory and has no unsaved changes, so the file
			// holds its current text.
			if (isInMemory())
				throw new CannotHappenException();
			
			if (needSave)
				throw new CannotHappenException();

			rememberUse();			
			
			try {
				str = new StringBuilder(Utils.readFile(file.getAbsolutePath(), null));
			} catch (IOException e) {
				logError(e);
				// After a failed read, the buffer holds an error message in place of the text, and
				// later reads return that message.
				str = new StringBuilder("HugeString LOADING FAILED because " + e.getMessage());
			}
			
			// Passing this keeps the part that was just loaded from being chosen for release by
			// the same check.
			releaseIfNeeded(this);
		}
		
		private void rememberUse() {
			lastUsed = System.nanoTime();					
		}

		public void integrityCheck() {
			// The rules every part keeps: its range is contiguous with its neighbours, its length
			// is between 0 and maxPartSize, unsaved text is in memory, and its text lives in
			// memory, on disk, or both.
			if (start != (prev == null ? 0 : prev.getEnd()))
				throw new CannotHappenException();
			if (next != null && end != next.getStart())
				throw new CannotHappenException();
			if (length() < 0)
				throw new CannotHappenException();
			if (length() > maxPartSize)
				throw new CannotHappenException();
			if (needSave && str == null)
				throw new CannotHappenException();
			if (str == null && file == null)
				throw new CannotHappenException();
		}
		
		/**
		 * A new part starts in memory with an empty buffer and no file.
		 */
		private StringBuilder str = new StringBuilder();
		private File file;
		
		private Part prev;
		private Part next;
		
		private int start;
		private int end;
		
		/**
		 * True while the buffer holds changes that are not yet written to the file.
		 */
		private boolean needSave;
		
		private long lastUsed;
		
	}
	/////////////////////////////////////////////////////////
	private void releaseIfNeeded(Part except) {
		integrityCheck();
		// At most one part is released per call, so memory use can stay above maxRamUse after a
		// single call.
		int usedRAM = 0;
		for (Part part : parts)
			usedRAM += part.getUsedRAM();

		long now = System.nanoTime();

		if (usedRAM >= maxRamUse) {
			Part leastUsed = null;
			long maxInterval = Long.MIN_VALUE;
			// Picks the in-memory part, other than except, with the longest time since its last
			// recorded use.
			for (Part part : parts)
				if (part.isInMemory() && part != except) {
					long interval = Utils.nanoTimeDiffInMillis(part.getLastUse(), now); 
					if (interval > maxInterval) {
						maxInterval = interval;
						leastUsed = part;
					}
				}
			
			if (leastUsed != null)
				leastUsed.releaseCache();
		}
		
		integrityCheck();
	}
	
	private Part getLastPart() {
		return parts.isEmpty() ? null : parts.get(parts.size() - 1);
	}
	
	private void appendEmptyPart() {
		Part last = getLastPart();
		// The new part starts empty at the previous part's end and is linked in the chain and in
		// the list.
		Part newPart = new Part(last);
		if (last != null)
			last.setNext(newPart);
		parts.add(newPart);		
	}
	
	private Part findPart(int pos) {
		// The most recent hit is checked first, which makes repeated lookups in the same part
		// cheap.
		if (lastFoundPart != null && lastFoundPart.contains(pos))
			return lastFoundPart;
		
		// The scan starts from whichever end is nearer: with a length of 18 and pos 14, it walks
		// back from the last part. A position outside [0, length) returns null.
		int middle = length() / 2;
		if (pos < middle) {
			for (int partNum = 0; partNum < parts.size(); ++partNum) {
				Part part = parts.get(partNum);
				if (part.contains(pos)) {
					lastFoundPart = part;
					return part;
				}
			}
		} else {
			for (int partNum = parts.size() - 1; partNum >= 0; --partNum) {
				Part part = parts.get(partNum);
				if (part.contains(pos)) {
					lastFoundPart = part;
					return part;
				}
			}			
		}
			
		return null;
	}
	
	private void removePart(Part part) {
		// The cache is cleared so that a removed part is not returned by findPart later.
		if (lastFoundPart == part)
			lastFoundPart = null;
		parts.remove(part);
	}

	private static void logError(Throwable t) {
		Logger.getLogger(LogTopic.Utils.UTILS).error(t);
	}
	/////////////////////////////////////////////////////////
	private List<Part> parts = new ArrayList<Part>();
	private Part lastFoundPart;
	private int maxPartSize;
	private int maxRamUse;
	//////////
	private static final String FILE_PREFIX = "HugeStringSwap-";
	private static final String FILE_EXT = ".swp";
	/////////////////////////////////////////////////////////
}
