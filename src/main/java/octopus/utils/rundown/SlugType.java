/*
 * Pairs each StoryType with an optional foreground and background ConfigColor used to colour
 * rundown slugs, and resolves those colours against a ConfigStore. STORY carries no colours, so
 * both of its resolving getters return null instead of reading config.
 */
package octopus.utils.rundown;

import java.awt.Color;

import octopus.common.StoryType;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.types.ConfigColor;

public enum SlugType {

	STORY(StoryType.STORY, null, null),
	JINGLE(StoryType.JINGLE, Config.Core.Rundown.jingleSlugForeground, Config.Core.Rundown.jingleSlugBackground),
	BREAK(StoryType.BREAK, Config.Core.Rundown.breakSlugForeground, Config.Core.Rundown.breakSlugBackground),
	INSERT(StoryType.INSERT, Config.Core.Rundown.insertSlugForeground, Config.Core.Rundown.insertSlugBackground),
	SEGMENT(StoryType.SEGMENT, Config.Core.Rundown.segmentSlugForeground, Config.Core.Rundown.segmentSlugBackground),
	TEXT(StoryType.TEXT, Config.Core.Rundown.textSlugForeground, Config.Core.Rundown.textSlugBackground),
	OFFAIR(StoryType.OFFAIR, Config.Core.Rundown.offAirSlugForeground, Config.Core.Rundown.offAirSlugBackground),
	
	;
	
	private final StoryType type;
	private final ConfigColor foreground;
	private final ConfigColor background;
	
	private SlugType(StoryType type, ConfigColor foreground, ConfigColor background) {
		this.type = type;
		this.foreground = foreground;
		this.background = background;
	}
	
	public StoryType getType() {
		return type;
	}
	
	/**
	 * The id is the name of the wrapped StoryType, not of this enum constant.
	 */
	public String getId() {
		return type.name();
	}
	
	public ConfigColor getForeground() {
		return foreground;
	}
	
	/**
	 * Returns null when this constant has no configured colour (only STORY), otherwise the
	 * ConfigColor's value read from the given store.
	 */
	public Color getForeground(ConfigStore config) {
		return foreground == null ? null : foreground.get(config);
	}
	
	public ConfigColor getBackground() {
		return background;
	}
	
	public Color getBackground(ConfigStore config) {
		return background == null ? null : background.get(config);
	}
	
}
