/*
 * Right context for either a destination or a submission: the private constructor forces use of
 * the two factories, each of which sets exactly one id and leaves the other null.
 */
package octopus.utils.rights;

public class NewMediaContext extends RightContext {

    private Long destinationId;
    private Long submissionId;

    private NewMediaContext(Long destinationId, Long submissionId) {
        this.destinationId = destinationId;
        this.submissionId = submissionId;
    }

    public static NewMediaContext createDestinationContext(Long destinationId) {
        return new NewMediaContext(destinationId, null);
    }

    public static NewMediaContext createSubmissionContext(Long submissionId) {
        return new NewMediaContext(null, submissionId);
    }

    public Long getDestinationId() {
        return destinationId;
    }

    public Long getSubmissionId() {
        return submissionId;
    }
}
