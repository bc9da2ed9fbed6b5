/*
 * Contract for mapping legacy IDs to new IDs, looked up by numeric ID or by name. A failed lookup
 * throws IDNotFoundException, whose message names the map and the key that was not found.
 */
package octopus.utils.legacy;

import java.io.IOException;
import java.util.Map;

public interface IDMap {
	public boolean contains(long oldId);

	public long getNewId(long oldId) throws IDNotFoundException;

	public long getNewIdByName(String oldId) throws IDNotFoundException;

	public void addNewPair(long oldId, long newId) throws IOException;

	public Long getSomeNewId();

	public Map<Long, Long> getOldIdToNewIdMap();

	public boolean isEmpty();

	public static class MapNotFoundException extends Exception {
	}

	public static class MapReadingException extends Exception {
		public MapReadingException(Throwable t) {
			super(t);
		}
	}

	public static class IDNotFoundException extends Exception {

		private Long oldIdKey;
		private String nameKey;
		private String mapName;

		protected IDNotFoundException(String mapName) {
			this.mapName = mapName;
		}

		public IDNotFoundException(String mapName, long oldId) {
			this(mapName);
			this.oldIdKey = oldId;
		}

		public IDNotFoundException(String mapName, String name) {
			this(mapName);
			this.nameKey = name;
		}

		/**
		 * The message uses the numeric key when one was set, otherwise the name. For example,
		 * ("user", 42) gives "Could not find user with ID 42".
		 */
		@Override
		public String getMessage() {
			return oldIdKey == null ? "Could not find " + mapName + " with ID " + nameKey
					: "Could not find " + mapName + " with ID " + oldIdKey;
		}
	}
}
