package octopus.utils.rights;

import java.io.Serializable;

/**
 * Base for the objects passed to rights checks. Subclasses carry the ids that locate the checked
 * item, and getType maps each subclass to one ContextType.
 */
public abstract class RightContext implements Serializable {

	/**
	 * Boxed Booleans stay null until set, so a context where nobody set them reads as neither true
	 * nor false.
	 */
	private Boolean owner;
	private Boolean absoluteCriteria;

	public Boolean getAbsoluteCriteria() {
		return absoluteCriteria;
	}

	public void setAbsoluteCriteria(Boolean absoluteCriteria) {
		this.absoluteCriteria = absoluteCriteria;
	}

	public Boolean getOwner() {
		return owner;
	}

	/**
	 * Takes a primitive, so once called the owner flag is never null again.
	 */
	final public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public enum ContextType {

		Contact,
		Field,
		StoryFolder,
		AssignmentFolder,
		AssignmentField,
		AssignmentTrash,
		ScriptAlternative,
		Wire,
		Story,
		Assignment,
		Menu,
		WireFolder,
		ChannelShow,
		State,
		Trash,
		Archive,
		NewMedia,
		Media,
		RightGroup
	}

	/**
	 * Order matters: a subclass must be tested before its parent, because instanceof also matches
	 * the parent. WireRightContext comes before WireFolderRightContext, and
	 * StoryStoryFolderRightContext before StoryFolderRightContext, for this reason. Both
	 * contact classes map to Contact. Returns null for any class not listed.
	 */
	public ContextType getType() {

		if (this instanceof WireRightContext) {
			return ContextType.Wire;
		}

		if (this instanceof WireFolderRightContext) {
			return ContextType.WireFolder;
		}

		if (this instanceof StoryRightContext) {
			return ContextType.Story;
		}

		if (this instanceof StoryStoryFolderRightContext) {
			return ContextType.Story;
		}

		if (this instanceof StoryFolderRightContext) {
			return ContextType.StoryFolder;
		}

		if (this instanceof AssignmentFolderRightContext) {
			return ContextType.AssignmentFolder;
		}

		if (this instanceof AssignmentFieldRightContext) {
			return ContextType.AssignmentField;
		}

		if (this instanceof ScriptAlternativeRightContext) {
			return ContextType.ScriptAlternative;
		}

		if (this instanceof TrashRightContext) {
			return ContextType.Trash;
		}
		
		if (this instanceof ArchiveRightContext) {
			return ContextType.Archive;
		}
		

		if (this instanceof MenuRightContext) {
			return ContextType.Menu;
		}
		
		if (this instanceof StateRightContext) {
			return ContextType.State;
		}
		
		if (this instanceof StoryFieldRightContext) {
			return ContextType.Field;
		}
		
		if (this instanceof ChannelShowRightContext) {
			return ContextType.ChannelShow;
		}
		
		if (this instanceof ContactRightContext) {
			return ContextType.Contact;
		}
		
		if (this instanceof ContactFolderRightContext) {
			return ContextType.Contact;
		}
		
		if (this instanceof NewMediaContext) {
			return ContextType.NewMedia;
		}
		
		if (this instanceof MediaRightContext) {
			return ContextType.Media;
		}
		
		if (this instanceof RightGroupRightContext) {
			return ContextType.RightGroup;
		}
		
		return null;
	}

	/**
	 * The varargs flag is only read at index 0. An absent, null or empty array means not a script.
	 */
	private static StoryFolderFieldRightContext createFieldRightContext(Long storyId, StoryFolderRightContext ctx, boolean... isScript) {
		StoryFolderFieldRightContext c = new StoryFolderFieldRightContext(storyId, ctx.getFolderId(), null);
		if (isScript != null && isScript.length > 0 && isScript[0]) {
			c.setScript();
		}
		return c;
	}

	/**
	 * Return the right matching context for a StoryFieldRightContext
	 * @param storyId Identifies the story owing the field
	 * @param ctx Any right context. For example, an ArchiveRightContext
	 * @param archived Tels if the field is archived
	 * @param trashed Tels if the field is a trash's one
	 * @param isScript Tels if the field is a script's one
	 * @return A StoryFieldRightContext
	 */
	public static StoryFieldRightContext createFieldRightContext(Long storyId, RightContext ctx, boolean archived, boolean trashed, boolean isScript) {
		if (ctx instanceof StoryFieldRightContext) {
			return (StoryFieldRightContext) ctx;
		}

		if (archived) {
			return new ArchiveFieldRightContext(storyId, isScript);
		}
		if (trashed) {
			return new TrashFieldRightContext(storyId, isScript);
		}
		if (ctx instanceof StoryFolderRightContext) {
			return createFieldRightContext(storyId, (StoryFolderRightContext) ctx, isScript);
		}
		if (ctx instanceof ChannelShowRightContext) {
			return createFieldRightContext(storyId, (ChannelShowRightContext) ctx, isScript);
		}
		if (ctx instanceof ArchiveRightContext) {
			return new ArchiveFieldRightContext(storyId, isScript);
		}
		if (ctx instanceof TrashRightContext) {
			return new TrashFieldRightContext(storyId, isScript);
		}
		if (ctx instanceof StoryRightContext) {
			return new AnyFieldRightContext(null, storyId, isScript);
		}
		throw new RuntimeException("invalid context in parameter");
	}

	/**
	 * 
	 * @param storyId Identifies the story owning the field
	 * @param ctx Any right context. For example, an ArchiveRightContext
	 * @return a matching StoryFieldRightContext
	 */
	public static StoryFieldRightContext createFieldRightContext(Long storyId, RightContext ctx) {
		// Same as the full version with archived, trashed and script all false.
		return createFieldRightContext(storyId, ctx, false, false, false);
	}

	/**
	 * Copies channel and show type from the show context so the slug field is checked against the
	 * same show.
	 */
	private static SlugFieldRightContext createFieldRightContext(Long storyId, ChannelShowRightContext ctx, boolean... isScript) {
		SlugFieldRightContext c = new SlugFieldRightContext(storyId, ctx.getShowId());
		c.setChannelId(ctx.getChannelId());
		c.setShowTypeId(ctx.getShowTypeId());
		if (isScript != null && isScript.length > 0 && isScript[0]) {
			c.setScript();
		}
		return c;
	}
}
