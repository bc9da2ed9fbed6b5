/*
 * Checks that EntityLinkProps.find matches on both entity type and id, including a null id, and
 * that LinkedEntityProps.copy keeps the type, id and Props values while giving the copy Props
 * separate from the original's.
 */
package octopus.utils.link;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import octopus.common.EntityType;
import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Struct;

class LinkJobsTest {

    @Test
    void findLinkByTypeAndId() {
        EntityLinkProps story = new EntityLinkProps(EntityType.STORY, 5L, new DynProps());
        EntityLinkProps wire = new EntityLinkProps(EntityType.WIRE, 5L, new DynProps());
        EntityLinkProps second = new EntityLinkProps(EntityType.WIRE, 5L, new DynProps());
        EntityLinkProps noId = new EntityLinkProps(EntityType.URL, null, new DynProps());
        List<EntityLinkProps> list = List.of(story, wire, second, noId);
        // Two WIRE entries share id 5, and the first in list order is returned. A null id matches
        // only an entry whose id is null, so URL/null is found while WIRE/null is not.
        assertSame(wire, EntityLinkProps.find(EntityType.WIRE, 5L, list));
        assertSame(story, EntityLinkProps.find(EntityType.STORY, 5L, list));
        assertNull(EntityLinkProps.find(EntityType.CONTACT, 5L, list));
        assertNull(EntityLinkProps.find(EntityType.STORY, 6L, list));
        assertSame(noId, EntityLinkProps.find(EntityType.URL, null, list));
        assertNull(EntityLinkProps.find(EntityType.WIRE, null, list));
    }

    @Test
    void copyKeepsValuesButNotProps() {
        // A Struct is put into Global before the DynProps below are created from values.
        Global.setStruct(new Struct());
        LinkedEntityProps a = new LinkedEntityProps(EntityType.URL, -1L,
                DynProps.createFromValues("order", 2), DynProps.createFromValues("url.url", "http://x.invalid"));
        // The copy must carry over the entity type, the id and the values of both Props bags.
        LinkedEntityProps b = a.copy();
        assertEquals(EntityType.URL, b.otherEntityType);
        assertEquals(-1L, b.otherEntityId);
        assertEquals(2, b.linkProps.getInt("order"));
        assertEquals("http://x.invalid", b.entityProps.getString("url.url"));
        // After the copy's Props are changed, the original still holds 2 and the first URL, so the
        // copy's Props are not shared with it.
        b.linkProps.set("order", 3);
        b.entityProps.set("url.url", "http://y.invalid");
        assertEquals(2, a.linkProps.getInt("order"));
        assertEquals("http://x.invalid", a.entityProps.getString("url.url"));
    }
}
