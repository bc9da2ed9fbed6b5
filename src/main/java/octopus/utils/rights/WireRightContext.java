/*
 * A single wire that keeps its folder id through the parent class.
 */
package octopus.utils.rights;

public class WireRightContext extends WireFolderRightContext {

	private Long wireId;

	/**
	 * The folder id stays null here, since the parent's no-arg constructor runs.
	 */
	public WireRightContext(Long wireId) {
		this.wireId = wireId;
	}

	public WireRightContext(Long wireId, Long folderId) {
		super(folderId);
		this.wireId = wireId;
	}

	public WireRightContext setWireId(Long wireId) {
		this.wireId = wireId;
		return this;
	}

	public Long getWireId() {
		return this.wireId;
	}

	@Override
	public String toString() {
		// With wireId 9 and folder 4 this gives "[WireRightContext wireId: 9, wireFolderId: 4]";
		// with a null wireId only the class name appears.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(this.getClass().getSimpleName());
		if (wireId != null) {
			sb.append(" wireId: ").append(wireId);
		}
		if (wireId != null) {
			sb.append(", wireFolderId: ").append(getWireFolderId());
		}
		sb.append("]");
		return sb.toString();
	}
}
