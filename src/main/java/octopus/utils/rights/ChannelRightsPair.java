/*
 * Holds an immutable show-type/channel pair in which a null member acts as a wildcard when
 * matching; equals and hashCode use both members, so pairs can serve as set or map keys.
 */
package octopus.utils.rights;

import java.io.Serializable;

import octopus.utils.Utils;

public class ChannelRightsPair implements Serializable {

    private final Long showTypeId;
    private final Long channelId;

    public ChannelRightsPair() {
        this(null,null);
    }

    public ChannelRightsPair(Long showTypeId, Long channelId) {
        this.showTypeId = showTypeId;
        this.channelId = channelId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public Long getShowTypeId() {
        return showTypeId;
    }

    public boolean matchChannel(Long channelId) {
        return this.channelId == null || this.channelId.equals(channelId);
    }

    public boolean matchShowType(Long showTypeId) {
        return this.showTypeId == null || this.showTypeId.equals(showTypeId);
    }

    /**
     * Both parts must match: pair (null, 4) matches show type 9 with channel 4 but not channel 5;
     * the arguments take show type first, as the constructor does.
     */
    public boolean match(Long showTypeId, Long channelId) {
        return matchChannel(channelId) && matchShowType(showTypeId);
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null and any other runtime class, subclasses included, before comparing the two
        // ids.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final ChannelRightsPair other = (ChannelRightsPair) obj;
        return Utils.nullEquals(this.channelId, other.channelId)
                && Utils.nullEquals(this.showTypeId, other.showTypeId);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.showTypeId != null ? this.showTypeId.hashCode() : 0);
        hash = 97 * hash + (this.channelId != null ? this.channelId.hashCode() : 0);
        return hash;
    }
}
