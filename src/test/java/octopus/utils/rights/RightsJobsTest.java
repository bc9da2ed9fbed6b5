/*
 * Checks the rights model: the RightType enums nested in Right and their text forms,
 * owner-restricted and destructive variants, RightContext subclasses with their types, equality
 * and field-context factory, channel/show pairs, and per-control edit rights kept in Props. Two
 * tests find the RightType enums by reflection over the public member classes of Right, so an enum
 * added there is checked automatically and shifts the expected counts. The edit-rights test sets a
 * Struct on Global before it creates the DynProps it writes to.
 */
package octopus.utils.rights;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.Struct;
import octopus.utils.rights.Right.RightType;
import octopus.utils.rights.RightContext.ContextType;

class RightsJobsTest {

    @Test
    void rightsRoundTripByNameForEveryRightEnum() {
        int enums = 0;
        // getClasses returns public member classes; the filter keeps only enums that implement
        // RightType.
        for (Class<?> c : Right.class.getClasses()) {
            if (!c.isEnum() || !RightType.class.isAssignableFrom(c)) {
                continue;
            }
            enums++;
            Set<RightType> all = new HashSet<>();
            StringBuilder names = new StringBuilder();
            for (Object o : c.getEnumConstants()) {
                RightType r = (RightType) o;
                // valueOf takes "TYPE.VALUE" and must return the very same constant, and toString
                // must give the enum's simple name, a dot, and the constant name.
                assertSame(r, Right.valueOf(r.toString()), r.toString());
                assertEquals(c.getSimpleName() + "." + ((Enum<?>) r).name(), r.toString());
                all.add(r);
                // Builds the comma-separated list that getRightsSet parses.
                names.append(names.length() > 0 ? "," : "").append(r);
            }
            assertEquals(all, Right.getRightsSet(names.toString()));
            String text = Right.toRightsSetString(all);
            assertTrue(text.startsWith("set of RightType "), text);
            // The set text has a fixed prefix followed by space-separated names, so replacing
            // spaces with commas parses back to the same set.
            assertEquals(all, Right.getRightsSet(text.substring("set of RightType ".length()).replace(' ', ',')));
        }
        // Adding or removing a RightType enum in Right changes this count.
        assertEquals(18, enums);
        assertEquals(Set.of(Right.WIRE.CREATE, Right.CHANNEL_SHOW.SLUG_PURGE),
                Right.getRightsSet("WIRE.CREATE,CHANNEL_SHOW.SLUG_PURGE"));
        // the slip: SCRIPT_ALTERNATIVE had no TYPE.VALUE toString
        assertEquals("set of RightType SCRIPT_ALTERNATIVE.READ",
                Right.toRightsSetString(Set.of(Right.SCRIPT_ALTERNATIVE.READ)));
        // An empty set has its own text, with no prefix or list.
        assertEquals("<empty set of RightType>", Right.toRightsSetString(new HashSet<>()));
    }

    @Test
    void rightNameErrorsAndSkippedEntries() {
        // A missing value or an extra dot throws.
        assertThrows(RuntimeException.class, () -> Right.valueOf("WIRE."));
        assertThrows(RuntimeException.class, () -> Right.valueOf("A.B.C"));
        // A known type with an unknown value throws IllegalArgumentException, while an unknown
        // type returns null.
        assertThrows(IllegalArgumentException.class, () -> Right.valueOf("WIRE.PURGE"));
        assertNull(Right.valueOf("NOPE.READ"));
        // Entries that fail to resolve are skipped. The leading space in " WIRE.CREATE" makes its
        // type unknown, so that entry is dropped too.
        assertEquals(Set.of(Right.WIRE.READ), Right.getRightsSet("WIRE.READ,NOPE.READ, WIRE.CREATE"));
        assertTrue(Right.getRightsSet("  ").isEmpty());
        // Blank and null input both give an empty set, not an error.
        assertTrue(Right.getRightsSet(null).isEmpty());
    }

    @Test
    void ownerRestrictedAndDestructiveRights() {
        int pairs = 0;
        for (Class<?> c : Right.class.getClasses()) {
            if (!c.isEnum() || !RightType.class.isAssignableFrom(c)) {
                continue;
            }
            for (Object o : c.getEnumConstants()) {
                RightType r = (RightType) o;
                RightType own = r.getOwnerRestricted();
                // Being owner-restricted must match exactly a value that ends in "_OWN".
                assertEquals(r.value().endsWith("_OWN"), r.isOwnerRestricted(), r.toString());
                if (own != null) {
                    pairs++;
                    // Each counterpart has the same type, the value plus "_OWN", and the same
                    // destructive flag.
                    assertTrue(own.isOwnerRestricted());
                    assertEquals(r.type(), own.type());
                    assertEquals(r.value() + "_OWN", own.value());
                    assertEquals(r.isDestructive(), own.isDestructive(), r.toString());
                }
            }
        }
        // The counterpart pairs across all enums must total 28.
        assertEquals(28, pairs);
        assertNull(Right.WIRE.CREATE.getOwnerRestricted());
        // An _OWN right has no further counterpart.
        assertNull(Right.WIRE.READ_OWN.getOwnerRestricted());
        // These rights must count as destructive, both plain and _OWN ones.
        for (RightType r : new RightType[] {Right.STORY_FOLDER.PURGE, Right.STORY_FOLDER.ARCHIVE_OWN,
                Right.CHANNEL_SHOW.SLUG_ARCHIVE, Right.CHANNEL_SHOW.SLUG_PURGE_OWN, Right.NEW_MEDIA.DELETE}) {
            assertTrue(r.isDestructive(), r.toString());
        }
        // Purging the archive or trash, deleting a slug and similar actions must not count as
        // destructive.
        for (RightType r : new RightType[] {Right.ARCHIVE.PURGE, Right.TRASH.PURGE, Right.ASSIGNMENT_TRASH.PURGE,
                Right.CHANNEL_SHOW.SLUG_DELETE, Right.WIRE.DELETE, Right.MEDIA.DELETE_REMOTE}) {
            assertFalse(r.isDestructive(), r.toString());
        }
    }

    @Test
    void everyContextGivesItsType() {
        // Pairs each context with its expected type. Several classes share a type: the
        // story-in-folder context reports Story, and the consistency-checker context reports
        // StoryFolder.
        Object[][] cases = {
            {new WireRightContext(1L, 2L), ContextType.Wire},
            {new WireFolderRightContext(2L), ContextType.WireFolder},
            {new StoryRightContext(1L), ContextType.Story},
            {new StoryStoryFolderRightContext(1L, 2L), ContextType.Story},
            {new StoryFolderRightContext(2L), ContextType.StoryFolder},
            {new ConsistencyCheckerStoryRightContext(1L), ContextType.StoryFolder},
            {new AssignmentFolderRightContext(2L), ContextType.AssignmentFolder},
            {new AssignmentFolderFieldRightContext(1L, 2L, 3L), ContextType.AssignmentField},
            {new AssignmentAnyFieldRightContext(3L, 1L), ContextType.AssignmentField},
            {new AssignmentTrashFieldRightContext(1L, 3L), ContextType.AssignmentField},
            {new ScriptAlternativeRightContext(4L), ContextType.ScriptAlternative},
            {new TrashRightContext(1L), ContextType.Trash},
            {new ArchiveRightContext(1L), ContextType.Archive},
            {new MenuRightContext(5L), ContextType.Menu},
            {new StateRightContext(6L), ContextType.State},
            {new AnyFieldRightContext(3L, 1L), ContextType.Field},
            {new SlugFieldRightContext(1L, 7L), ContextType.Field},
            {new StoryFolderFieldRightContext(1L, 2L, 3L), ContextType.Field},
            {new ArchiveFieldRightContext(1L), ContextType.Field},
            {new TrashFieldRightContext(1L), ContextType.Field},
            {new ChannelShowRightContext(7L), ContextType.ChannelShow},
            {new ContactRightContext(8L, 9L), ContextType.Contact},
            {new ContactFolderRightContext(8L), ContextType.Contact},
            {NewMediaContext.createDestinationContext(10L), ContextType.NewMedia},
            {new MediaRightContext(11L), ContextType.Media},
            {new RightGroupRightContext(12L), ContextType.RightGroup},
        };
        Set<ContextType> seen = EnumSet.noneOf(ContextType.class);
        for (Object[] c : cases) {
            assertEquals(c[1], ((RightContext) c[0]).getType(), c[0].getClass().getSimpleName());
            seen.add((ContextType) c[1]);
        }
        // Assignment and AssignmentTrash have no context class of their own
        assertEquals(EnumSet.complementOf(EnumSet.of(ContextType.Assignment, ContextType.AssignmentTrash)), seen);
        // A role context reports no type at all.
        assertNull(new RoleRightContext().getType());
    }

    @Test
    void contextsWithEqualIdsAreEqual() {
        // Each pair is built from the same ids and must match in equals and hashCode. A null
        // archive id equals the no-argument constructor.
        RightContext[][] equal = {
            {new StoryFolderRightContext(2L), new StoryFolderRightContext(2L)},
            {new StoryStoryFolderRightContext(1L, 2L), new StoryStoryFolderRightContext(1L, 2L)},
            {new StoryRightContext(1L), new StoryRightContext(1L)},
            {new TrashRightContext(1L), new TrashRightContext(1L)},
            {new ArchiveRightContext(null), new ArchiveRightContext()},
            {new AssignmentFolderRightContext(2L), new AssignmentFolderRightContext(2L)},
            {new MenuRightContext(5L), new MenuRightContext(5L)},
            {new ContactFolderRightContext(8L), new ContactFolderRightContext(8L)},
            {new MediaRightContext(11L), new MediaRightContext(11L)},
            {new RightGroupRightContext(12L), new RightGroupRightContext(12L)},
            {new StateRightContext(6L), new StateRightContext(6L)},
            {new ScriptAlternativeRightContext(4L), new ScriptAlternativeRightContext(4L)},
        };
        for (RightContext[] p : equal) {
            assertEquals(p[0], p[1]);
            assertEquals(p[0].hashCode(), p[1].hashCode());
        }
        // Different ids must make contexts unequal.
        assertNotEquals(new StoryFolderRightContext(2L), new StoryFolderRightContext(3L));
        // the folder id from the parent takes part
        assertNotEquals(new StoryStoryFolderRightContext(1L, 2L), new StoryStoryFolderRightContext(1L, 3L));
        assertNotEquals(new StoryStoryFolderRightContext(1L, 2L), new StoryStoryFolderRightContext(4L, 2L));
        // Checked both ways: a story-folder context and a story-in-folder context with the same
        // folder id are unequal, so the class takes part in equals.
        assertNotEquals(new StoryFolderRightContext(2L), new StoryStoryFolderRightContext(null, 2L));
        assertNotEquals(new StoryStoryFolderRightContext(null, 2L), new StoryFolderRightContext(2L));
        // The same id in two context classes must not compare equal.
        assertNotEquals(new MenuRightContext(5L), new MediaRightContext(5L));
        assertNotEquals(new RightGroupRightContext(12L), new RightGroupRightContext(13L));
    }

    @Test
    void fieldContextForEachStoryLocation() {
        AnyFieldRightContext field = new AnyFieldRightContext(3L, 1L);
        // An existing field context is returned unchanged.
        assertSame(field, RightContext.createFieldRightContext(1L, field, true, true, true));

        // The first flag selects the archive field context even when the trash flag is also set,
        // and the third flag sets isScript.
        StoryFieldRightContext c = RightContext.createFieldRightContext(1L, new StoryFolderRightContext(2L), true, true, true);
        assertEquals(ArchiveFieldRightContext.class, c.getClass());
        assertTrue(c.isScript());
        c = RightContext.createFieldRightContext(1L, new StoryFolderRightContext(2L), false, true, false);
        assertEquals(TrashFieldRightContext.class, c.getClass());
        assertFalse(c.isScript());

        // A story-in-folder parent gives a folder field context that carries folder id 2.
        c = RightContext.createFieldRightContext(1L, new StoryStoryFolderRightContext(1L, 2L), false, false, true);
        assertEquals(StoryFolderFieldRightContext.class, c.getClass());
        assertEquals(2L, ((StoryFolderFieldRightContext) c).getFolderId());
        assertTrue(c.isScript());

        // A channel-show parent gives a slug field context that keeps the show id.
        c = RightContext.createFieldRightContext(1L, new ChannelShowRightContext(7L, true), false, false, true);
        SlugFieldRightContext slug = (SlugFieldRightContext) c;
        assertEquals(7L, slug.getShowId());
        assertTrue(slug.isScript());
        // The overload without flags creates a non-script context that keeps the channel and show
        // type ids.
        slug = (SlugFieldRightContext) RightContext.createFieldRightContext(1L, new ChannelShowRightContext(4L, 5L));
        assertEquals(4L, slug.getChannelId());
        assertEquals(5L, slug.getShowTypeId());
        assertFalse(slug.isScript());

        // An archive parent gives the archive field context even without flags.
        assertEquals(ArchiveFieldRightContext.class, RightContext.createFieldRightContext(1L, new ArchiveRightContext(1L)).getClass());
        c = RightContext.createFieldRightContext(1L, new TrashRightContext(1L), false, false, true);
        assertEquals(TrashFieldRightContext.class, c.getClass());
        assertTrue(c.isScript());
        // A plain story parent gives an any-field context with no field id.
        c = RightContext.createFieldRightContext(1L, new StoryRightContext(1L), false, false, true);
        assertEquals(AnyFieldRightContext.class, c.getClass());
        assertNull(c.getFieldId());
        assertTrue(c.isScript());
        // Each factory result carries the story id that was passed in.
        for (StoryFieldRightContext f : new StoryFieldRightContext[] {c, slug,
                RightContext.createFieldRightContext(1L, new ArchiveRightContext(9L))}) {
            assertEquals(1L, f.getStoryId());
        }
        // A parent with no story location, such as a menu context, makes the factory throw.
        assertThrows(RuntimeException.class, () -> RightContext.createFieldRightContext(1L, new MenuRightContext(5L)));
    }

    @Test
    void fieldContextSlips() {
        // In this constructor the field id comes first and the story id second.
        AnyFieldRightContext any = new AnyFieldRightContext(9L, 2L, true);
        assertEquals(9L, any.getFieldId());
        assertTrue(any.isScript());
        assertEquals(2L, any.getStoryId());
        assertTrue(new SlugFieldRightContext(1L, 2L, 3L, true).isScript());
        assertTrue(new SlugFieldRightContext(1L, 2L, true).isScript());
        assertTrue(new SlugFieldRightContext(5L, true).isScript());
        assertFalse(new SlugFieldRightContext(1L, 2L, 3L, false).isScript());
        // toString lists the folder and field ids, and leaves them out when only the assignment id
        // was given.
        assertEquals("[AssignmentFolderFieldRightContext folderId: 2 fieldId: 3]",
                new AssignmentFolderFieldRightContext(1L, 2L, 3L).toString());
        assertEquals("[AssignmentFolderFieldRightContext]", new AssignmentFolderFieldRightContext(1L).toString());
        assertEquals(1L, new AssignmentFolderFieldRightContext(1L, 2L, 3L).getAssignmentId());
    }

    @Test
    void channelAndShowMatching() {
        // A null channel matches any channel in match, including null, while the show type must
        // equal 5.
        ChannelRightsPair pair = new ChannelRightsPair(null, 5L);
        assertTrue(pair.match(3L, 5L));
        assertTrue(pair.match(null, 5L));
        assertFalse(pair.match(3L, 6L));
        assertFalse(pair.matchChannel(null));
        assertTrue(pair.matchShowType(9L));
        // The no-argument pair matches every combination, nulls included.
        ChannelRightsPair any = new ChannelRightsPair();
        assertTrue(any.match(null, null) && any.match(1L, 2L));
        ChannelRightsPair both = new ChannelRightsPair(3L, 5L);
        assertTrue(both.match(3L, 5L));
        assertFalse(both.match(4L, 5L));
        // Pairs with the same ids are equal.
        assertEquals(both, new ChannelRightsPair(3L, 5L));
        // A MOS pair counts as unconditional only when both ids are null.
        assertTrue(new MosDeviceObjGroupPair().isUnconditional());
        assertFalse(new MosDeviceObjGroupPair(1L, null).isUnconditional());
        assertFalse(new MosDeviceObjGroupPair(null, 2L).isUnconditional());
    }

    @Test
    void controlEditRights() {
        Global.setStruct(new Struct()); // as the launcher does before props are read
        Props props = new DynProps();
        // A control with no stored right gives null, and canModify(null) is true, so an unset
        // control stays editable.
        assertNull(EditRights.getForControl("title", props));
        assertTrue(EditRights.canModify(null));
        // Rights are stored per control name, so setting "title" leaves "text" unset.
        EditRights.setForControl(EditRights.READ_ONLY, "title", props);
        assertEquals(EditRights.READ_ONLY, EditRights.getForControl("title", props));
        assertNull(EditRights.getForControl("text", props));
        assertFalse(EditRights.canModify(EditRights.getForControl("title", props)));
        assertFalse(EditRights.canModify(EditRights.NONE));
        // A second set for the same control replaces the first.
        EditRights.setForControl(EditRights.MODIFY, "title", props);
        assertTrue(EditRights.canModify(EditRights.getForControl("title", props)));
    }
}
