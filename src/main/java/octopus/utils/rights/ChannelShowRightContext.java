/*
 * Describes a right check on a show or on a channel/show-type combination, carried as optional ids
 * plus a three-state isShow flag. Equality and hashing use only showTypeId and channelId, so
 * contexts that differ only in showId or isShow count as equal.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

public class ChannelShowRightContext extends RightContext {
    /**
     * Boxed so it stays null unless a constructor or setIsShow sets it; isShow() returns that null
     * as well.
     */
    private Boolean isShow;
    protected Long showId;
    
    protected Long showTypeId;
    protected Long channelId;

    public ChannelShowRightContext() { }

    public ChannelShowRightContext(Long showId) {
        this.showId = showId;
    }

    public ChannelShowRightContext(Long showId, boolean isShow) {
        this.showId = showId;
        this.isShow = isShow;
    }

    /**
     * Argument order is channel first, unlike ChannelRightsPair which takes show type first; this
     * form always marks the context as a show.
     */
    public ChannelShowRightContext(Long channelId, Long showTypeId) {
        this.channelId = channelId;
        this.showTypeId = showTypeId;
        isShow = true;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public void setShowTypeId(Long showTypeId) {
        this.showTypeId = showTypeId;
    }

    public Long getShowId() {
        return showId;
    }

    public Long getShowTypeId() {
        return showTypeId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public Boolean isShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getClass().getSimpleName());
        // Every id is appended even when null, so unset ids print as "null".
        sb.append(" showId: "); sb.append(showId);
        sb.append(" showTypeId: "); sb.append(showTypeId);
        sb.append(" channelId: "); sb.append(channelId);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof accepts subclasses, unlike ChannelRightsPair.equals, which requires the exact
        // class.
        if (!(obj instanceof ChannelShowRightContext)) {
            return false;
        }
        ChannelShowRightContext c = (ChannelShowRightContext) obj;
        return Utils.nullEquals(showTypeId, c.showTypeId) && Utils.nullEquals(channelId, c.channelId);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + (showTypeId != null ? showTypeId.hashCode() : 0);
        hash = 53 * hash + (channelId != null ? channelId.hashCode() : 0);
        return hash;
    }
}
