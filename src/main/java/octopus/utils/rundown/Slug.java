package octopus.utils.rundown;

import java.util.Date;

/**
 * A story as one entry of a rundown. The setters receive the values computed by RundownUtils.
 */
public interface Slug extends Story {
    
    Long getSlugId();
    
    boolean isSkipped();
    
    /**
     * @return the slug retime, or null if there is none
     */
    Date getRetimeDate();
    
    /**
     * Reported directly by the slug. The rundown calculation also treats the slug holding the
     * newest retime as on air.
     */
    boolean isMosOnAir();
    
    /**
     * Tells the slug if it is on-air
     */
    void setOnAir(boolean onAir); 
    
    /**
     * Tells the slug if it lies above the on-air slug
     */
    void setAired(boolean aired);
    
    Date getHitTimeDate();
    
    void setHitTimeDate(Date time);
    
    void setBackTimeDate(Date time);
    
    void setCumeDurationFrames(Integer frames);
    
    void setCumeEstimatedFrames(Integer frames);
    
    void setSegmentDurationFrames(Integer frames);
    
    void setSegmentEstimatedFrames(Integer frames);
    
    void setBackCumeDurationFrames(Integer frames);
    
    /**
     * sets the real (final) duration of the slug
     */
    void setSlugDurationFrames(Integer frames);
    
    /**
     * @return the real duration, see {@link #setSlugDurationFrames(Integer)}
     */
    Integer getSlugDurationFrames();
    
    /**
     * sets the playable duration for others to see
     */
    void setPlayableDurationFrames(Integer frames);
    
    /**
     * The duration a rundown counts for this slug. It may be null when no duration is known.
     */
    Integer getPlayableDurationFrames();
    
}
