/*
 * Field context for a slug, carrying story, show, channel and show-type ids. RightContext builds
 * one from a ChannelShowRightContext through the (storyId, showId) constructor and then copies the
 * channel and show-type ids in with the setters.
 */
package octopus.utils.rights;

/**
 * Keeps its own isScript flag and overrides setScript and isScript. The isScript value given to
 * its constructors goes to the parent's flag, so isScript() reads both flags.
 */
public class SlugFieldRightContext extends StoryFieldRightContext {

	private Long slugId;
	/**
	 * Stays null until one of the setIsShow overloads is called, so isShow() may return null.
	 */
	private Boolean isShow;
        /**
         * Set by setScript; the parent's flag, set by the constructors, counts as well.
         */
        private boolean isScript;
        private Long showId;
        private Long channelId;
        private Long showTypeId;

	public void setIsShow(Boolean isShow) {
		this.isShow = isShow;
	}

	public Boolean isShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public Long getSlugId() {
		return slugId;
	}

	public SlugFieldRightContext(Long slugId) {
		super(null);
		this.slugId = slugId;
	}

	/**
	 * Overloads pick by argument types: (Long, boolean) lands here, setting slugId with a null
	 * storyId, while (Long, Long) lands on the storyId and showId constructor.
	 */
	public SlugFieldRightContext(Long slugId, boolean isScript) {
		super(null, isScript);
		this.slugId = slugId;
	}

        /**
         * Has the same argument count as the next constructor; a Long fourth argument selects this
         * one and sets the field id, and a boolean selects the script flag instead.
         */
        public SlugFieldRightContext(Long storyId, Long channelId, Long showTypeId, Long fieldId) {
		super(storyId, false);
		this.channelId = channelId;
                this.showTypeId = showTypeId;
		super.setFieldId(fieldId);
	}

        public SlugFieldRightContext(Long storyId, Long channelId, Long showTypeId, boolean isScript) {
		super(storyId, isScript);
		this.channelId = channelId;
                this.showTypeId = showTypeId;
	}

        public SlugFieldRightContext(Long storyId, Long showId) {
            super(storyId);
            this.showId = showId;
        }
        public SlugFieldRightContext(Long storyId, Long showId, boolean isScript) {
            super(storyId, isScript);
            this.showId = showId;
        }

	@Override
	public void setScript() {
		this.isScript = true;
	}

	/**
	 * A context built with isScript false still reports true once setScript() has been called.
	 */
	@Override
	public boolean isScript() {
		return isScript || super.isScript();
	}

	public Long getChannelId(){
		return channelId;
	}

	public void setChannelId(Long channelId){
		this.channelId = channelId;
	}

        public Long getShowId(){
		return showId;
	}

	public void setShowId(Long showId){
		this.showId = showId;
	}

        public Long getShowTypeId() {
		return showTypeId;
	}

	public void setShowTypeId(Long showTypeId) {
		this.showTypeId = showTypeId;
	}

}
