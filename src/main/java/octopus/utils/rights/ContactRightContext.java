/*
 * Carries a contact folder id, optionally a contact id, and optionally an owner flag passed to the
 * base RightContext; the ids are fixed at construction, as there are no setters.
 */
package octopus.utils.rights;

public class ContactRightContext extends RightContext {
    private Long contactId;
    private Long folderId;

    public Long getContactId() {
        return contactId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public ContactRightContext(Long folderId) {
        this.folderId = folderId;
    }

    public ContactRightContext(Long folderId, Long contactId) {
        this.contactId = contactId;
        this.folderId = folderId;
    }

    public ContactRightContext(Long folderId, Long contactId, boolean owner) {
        this.contactId = contactId;
        this.folderId = folderId;
        super.setOwner(owner);
    }
}
