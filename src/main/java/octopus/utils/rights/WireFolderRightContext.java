package octopus.utils.rights;

/**
 * Wire folder context whose id may be unset. The setter returns this so calls can chain, and
 * toString leaves out a null id, e.g. "[WireFolderRightContext wireFolderId: 4]".
 */
public class WireFolderRightContext extends RightContext {

	private Long wireFolderId;

	public WireFolderRightContext() {
	}

	public WireFolderRightContext(Long wireFolderId) {
		this.wireFolderId = wireFolderId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(this.getClass().getSimpleName());

		if (wireFolderId != null) {
			sb.append(" wireFolderId: ").append(wireFolderId);
		}
		sb.append("]");
		return sb.toString();
	}

	public WireFolderRightContext setWireFolderId(Long wireFolderId) {
		this.wireFolderId = wireFolderId;
		return this;
	}

	public Long getWireFolderId() {
		return this.wireFolderId;
	}
}
