/*
 * Holds the id of a media item as the context of a rights check, so two contexts can be compared
 * and used as hash keys by that media id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

/**
 * Right context for media (MEDIA rights).
 */
public class MediaRightContext extends RightContext {

	private Long mediaId;

	public MediaRightContext() {
	}

	public MediaRightContext(Long mediaId) {
		this.mediaId = mediaId;
	}

	public Long getMediaId() {
		return mediaId;
	}

	@Override
	public boolean equals(Object obj) {
		// Because this uses instanceof, a subclass instance with the same media id also compares
		// equal.
		if (obj instanceof MediaRightContext) {
			return Utils.nullEquals(this.mediaId, ((MediaRightContext) obj).mediaId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The seed is 43. Media id 5 gives 31*43+5 = 1338, and null gives 1333.
		int hash = 43;
		hash = 31 * hash + (this.mediaId != null ? this.mediaId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + " mediaId=" + mediaId + "]";
	}
}
