/*
 * Collects the attachments of one wire as a create/value diff. New URL, wire GUID and media GUID
 * entities go to the created side under temporary negative ids, and existing uploaded files go to
 * the added side under their own id. Callers read the whole diff through getAttachments.
 */
package octopus.utils.wires;

import java.io.Serializable;

import octopus.common.EntityType;
import octopus.utils.CreateValueDiff;
import octopus.utils.DynProps;
import octopus.utils.link.EntityLinkProps;
import octopus.utils.link.LinkedEntityProps;

public class WireAttachmentSupport implements Serializable {
  /**
   * Returned as is by getAttachments, so changes callers make through it are visible here too.
   */
  private CreateValueDiff<EntityLinkProps, LinkedEntityProps> diff = new CreateValueDiff<EntityLinkProps, LinkedEntityProps>();

  /**
   * Next temporary id for a created entity, counting down -1, -2, -3. clear() does not reset it,
   * so ids stay distinct within one instance.
   */
  private long nextCreatedId = -1;

  public WireAttachmentSupport() {
  }

  public void addUrl(String url, String description) {
    diff.getCreated().add(new LinkedEntityProps(EntityType.URL, nextCreatedId--, new DynProps(),
        DynProps.createFromValues("url.url", url)));
  }

  public void addGuid(String guid) {
    diff.getCreated().add(new LinkedEntityProps(EntityType.WIRE_GUID, nextCreatedId--, new DynProps(),
        DynProps.createFromValues("guid.guid", guid)));
  }

  public void addMediaGuid(String mediaGuid) {
    diff.getCreated().add(new LinkedEntityProps(EntityType.MEDIA_GUID, nextCreatedId--, new DynProps(),
        DynProps.createFromValues("guid.guid", mediaGuid)));
  }

  /**
   * Links an already stored file by its id instead of creating a new entity.
   */
  public void addUploadedFile(long fileId) {
    diff.getAdded().add(new EntityLinkProps(EntityType.UPLOADED_FILE,fileId,new DynProps()));
  }

  public void clear() {
    diff.getAdded().clear();
    diff.getCreated().clear();
  }

  public boolean isEmpty() {
    return diff.getAdded().isEmpty() && diff.getCreated().isEmpty();
  }

  public CreateValueDiff<EntityLinkProps, LinkedEntityProps> getAttachments() {
    return diff;
  }
}
