/*
 * Field context for a story in the trash; any true value passed in the varargs marks it as script,
 * and passing none leaves it unmarked.
 */
package octopus.utils.rights;

public class TrashFieldRightContext extends StoryFieldRightContext {

	public TrashFieldRightContext(Long storyId) {
		super(storyId);
	}

	public TrashFieldRightContext(Long storyId, Long fieldId) {
		super(storyId);
		super.setFieldId(fieldId);
	}

	public TrashFieldRightContext(Long storyId, boolean... isScript) {
		super(storyId);
		for (boolean b : isScript) {
			if (b) {
				super.setScript();
			}
		}
	}
}
