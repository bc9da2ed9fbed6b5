/*
 * Story folder right context built from a story id alone, adding no behavior of its own.
 */
package octopus.utils.rights;

public class ConsistencyCheckerStoryRightContext extends StoryFolderRightContext {

    public ConsistencyCheckerStoryRightContext(Long storyId) {
        super(storyId);
    }
}
