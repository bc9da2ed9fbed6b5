/*
 * Defines permission identifiers as nested enums, one per kind of item or feature, all
 * implementing RightType so callers can handle any of them the same way. Each constant prints as
 * TYPE.VALUE, where TYPE is its enum's simple name and VALUE is the constant name. valueOf
 * reverses that mapping by looking up Right's nested classes through reflection. getRightsSet
 * builds a set from a comma-separated list of such identifiers, and toRightsSetString turns a set
 * back into readable text. Constant bodies change only the per-right flags: whether a right is
 * destructive, and the link from a base right to its _OWN variant.
 */
package octopus.utils.rights;

import java.util.HashSet;
import java.util.Set;

public class Right {

    // RightType is the shared contract of all right enums declared in this class
    public interface RightType {
        
        /**
         * Every enum below implements this by returning its own values(), so code holding a single
         * constant can list all the rights of the same kind without naming the enum. values()
         * builds a new array on each call, so callers may change the result without affecting the
         * enum.
         */
        RightType[] getAllValues();
        
        /**
         * Returns true for rights that can cause loss of information, e.g. purging or archiving an item.
         */
        boolean isDestructive();
        
        /**
         * Returns true for the _OWN variants of a right, which apply only to items the user owns.
         */
        boolean isOwnerRestricted();

        
        /**
         * Returns the owner restricted (_OWN) variant of this right, or null if there is none.
         */

        RightType getOwnerRestricted();

        /**
         * Every implementation returns name(), the part after the dot in the full identifier; for
         * WIRE.CREATE that is CREATE.
         */
        String value();
        
        /**
         * Every implementation returns the simple name of the declaring enum, the part before the
         * dot; valueOf matches this text against nested class names, so renaming an enum changes
         * its identifiers.
         */
        String type();
        
        /**
         * Redeclared here so the TYPE.VALUE form is part of the contract; toRightsSetString relies
         * on it when it builds its text.
         */
        @Override
        String toString();
    }
    
    /**
     * Has a single constant and no overrides, so MENU.READ is neither destructive nor
     * owner-restricted and has no _OWN variant.
     */
    public enum MENU implements RightType {
        READ;
        
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * Only MODIFY, DELETE and READ point to an _OWN variant; CREATE, COLOR and COMMENT use the
     * defaults and return null. The link runs one way only: an _OWN constant reports true from
     * isOwnerRestricted, but its own getOwnerRestricted still returns the default null.
     */
    public enum WIRE implements RightType {
        CREATE,
        COLOR,
        COMMENT,
        /**
         * A constant with a body becomes an anonymous subclass of WIRE. type() uses
         * getDeclaringClass rather than getClass, so it still reports WIRE and not the generated
         * subclass name, which keeps toString and valueOf consistent.
         */
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        DELETE {
            @Override
            public RightType getOwnerRestricted() { return DELETE_OWN; }
        },
        DELETE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * The methods below are the defaults for every WIRE constant; each constant body above
         * overrides one of them and inherits the rest.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            // For MODIFY_OWN this gives WIRE, so toString yields WIRE.MODIFY_OWN, which valueOf
            // parses back to the same constant.
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * Exactly four constants are destructive: SLUG_ARCHIVE, SLUG_ARCHIVE_OWN, SLUG_PURGE and
     * SLUG_PURGE_OWN. ARCHIVE and ARCHIVECOPY have no body, so they use the default false.
     */
    public enum CHANNEL_SHOW implements RightType {
        CREATE,
        DELETE,
        MODIFY,
        READ,
        ARCHIVE,
        ARCHIVECOPY,
        MOSOPERATOR,
        LOCK,
        /**
         * Overrides two methods: it is destructive and it links to SLUG_ARCHIVE_OWN. The _OWN
         * constant repeats the destructive override because constant bodies do not share code with
         * each other.
         */
        SLUG_ARCHIVE {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public RightType getOwnerRestricted() { return SLUG_ARCHIVE_OWN; }
        },
        SLUG_ARCHIVE_OWN {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        SLUG_CREATE,
        SLUG_READ,
        SLUG_SKIP,
        SLUG_MOVE,
        SLUG_MANUALSTART,
        /**
         * Has an _OWN variant but is not marked destructive, unlike SLUG_ARCHIVE and SLUG_PURGE.
         */
        SLUG_DELETE {
            @Override
            public RightType getOwnerRestricted() { return SLUG_DELETE_OWN; }
        },
        SLUG_DELETE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        SLUG_PURGE {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public RightType getOwnerRestricted() { return SLUG_PURGE_OWN; }
        },
        SLUG_PURGE_OWN {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        SLUG_MASTEREDIT,
        SLUG_LOCKPICKER;
        
        
        /**
         * Defaults for every CHANNEL_SHOW constant; the eight constants with bodies override one
         * or two of these.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Here PURGE and ARCHIVE, and both of their _OWN variants, are destructive, while DELETE is
     * not. MASTEREDIT, LOCKPICKER and MOSOPERATOR have no _OWN link.
     */
    public enum STORY_FOLDER implements RightType {
        CREATE,
        DELETE {
            @Override
            public RightType getOwnerRestricted() { return DELETE_OWN; }
        },
        DELETE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        PURGE {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public RightType getOwnerRestricted() { return PURGE_OWN; }
        },
        PURGE_OWN {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        /**
         * Destructive and linked to ARCHIVE_OWN; ARCHIVE_OWN repeats the destructive flag in its
         * own body.
         */
        ARCHIVE {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public RightType getOwnerRestricted() { return ARCHIVE_OWN; }
        },
        ARCHIVE_OWN {
            @Override
            public boolean isDestructive() {
                return true;
            }
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        MASTEREDIT,
        LOCKPICKER,
        MOSOPERATOR;
        
        /**
         * Defaults for STORY_FOLDER; only the constants with bodies differ from them.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * Pairs DELETE, READ and MODIFY with _OWN variants; none of the constants is destructive.
     */
    public enum ASSIGNMENT implements RightType {
        CREATE,
        DELETE {
            @Override
            public RightType getOwnerRestricted() { return DELETE_OWN; }
        },
        DELETE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * Defaults for ASSIGNMENT; CREATE and the three base rights depend on them for the
         * destructive flag.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Pairs each base right with an _OWN variant; the nested enums below are separate types that
     * sit next to these rights.
     */
    public enum STORY_FIELD implements RightType {
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * Does not implement RightType. It is a member of STORY_FIELD, not of Right, so
         * Right.class.getClasses() never lists it and valueOf cannot reach it.
         */
        public enum Location {
            ARCHIVE,
            CHANNEL_SHOW,
            STORY_FOLDER,
            TRASH,
        }
        
        /**
         * Also outside RightType and out of reach of valueOf, for the same reason as Location.
         */
        public enum Special {
            ALL_SLUG_FIELDS,
            ALL_FIELDS,
            ALL_STORY_FIELDS,
            REGULAR_SLUG_FIELDS,
            REGULAR_STORY_AND_SLUG_FIELDS,
            REGULAR_STORY_FIELDS,
            SCRIPT,
        }
        
        /**
         * Defaults for STORY_FIELD; the nested enums do not inherit these methods.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * Same layout as STORY_FIELD: MODIFY and READ with _OWN variants, plus nested Location and
     * Special enums that valueOf cannot reach.
     */
    public enum ASSIGNMENT_FIELD implements RightType {
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * A plain enum nested in ASSIGNMENT_FIELD; it has no type() or TYPE.VALUE form.
         */
        public enum Location {
            ASSIGNMENT_FOLDER,
            TRASH;
        }
        
        public enum Special {
            REGULAR_ASSIGNMENT_FIELDS,
            SCHEDULE_ASSIGNMENT_FIELDS;
        }
        
        /**
         * Defaults for ASSIGNMENT_FIELD; none of its constants is destructive.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * isDestructive stays false for both PURGE constants here, so code that filters on that flag
     * treats ASSIGNMENT_TRASH.PURGE differently from STORY_FOLDER.PURGE.
     */
    public enum ASSIGNMENT_TRASH implements RightType {
        PURGE {
            @Override
            public RightType getOwnerRestricted() { return PURGE_OWN; }
        },
        PURGE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * Defaults for ASSIGNMENT_TRASH; the constant bodies override only the _OWN link and the
         * owner-restricted flag.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * No constant has a body, so MODIFY and READ both use the defaults below for every flag.
     */
    public enum SCRIPT_ALTERNATIVE implements RightType {
        MODIFY,
        READ;
        
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }

        @Override
        public boolean isOwnerRestricted() {
            return false;
        }
        
        @Override
        public RightType getOwnerRestricted() {
            return null;
        }
        
        @Override
        public String value() {
            return name();
        }

        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }

        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Same shape as TRASH: PURGE and READ with _OWN variants, none of them destructive.
     */
    public enum ARCHIVE implements RightType {
        PURGE {
            @Override
            public RightType getOwnerRestricted() { return PURGE_OWN; }
            },
        PURGE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
            },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
            },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
            };
        
        /**
         * Defaults for ARCHIVE. The enum shares its simple name with STORY_FOLDER.ARCHIVE only as
         * text; valueOf matches enum names, not constant names.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * PURGE and READ link to _OWN variants; isDestructive stays false for all four constants.
     */
    public enum TRASH implements RightType {
        PURGE {
            @Override
            public RightType getOwnerRestricted() { return PURGE_OWN; }
            },
        PURGE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
            },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
            },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
            };
        
        /**
         * Defaults for TRASH; the constant bodies override only the _OWN link and the
         * owner-restricted flag.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Two rights without bodies, so neither is destructive or owner-restricted.
     */
    public enum STATE implements RightType {
        MODIFY,
        READ;
        
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Pairs DELETE, READ and MODIFY with _OWN variants, the same way ASSIGNMENT does.
     */
    public enum CONTACT_FOLDER implements RightType {
        CREATE,
        DELETE {
            @Override
            public RightType getOwnerRestricted() { return DELETE_OWN; }
        },
        DELETE_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * Defaults for CONTACT_FOLDER; CREATE depends on them entirely.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }

        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * MODIFY and READ with _OWN variants; the nested Special enum is not a RightType.
     */
    public enum CONTACT_FIELD implements RightType {
        MODIFY {
            @Override
            public RightType getOwnerRestricted() { return MODIFY_OWN; }
        },
        MODIFY_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        },
        READ {
            @Override
            public RightType getOwnerRestricted() { return READ_OWN; }
        },
        READ_OWN {
            @Override
            public boolean isOwnerRestricted() { return true; }
        };
        
        /**
         * Nested in CONTACT_FIELD, so it is not among Right's member classes and valueOf cannot
         * resolve it.
         */
        public enum Special {
            REGULAR_CONTACT_FIELDS;
        }
        
        /**
         * Defaults for CONTACT_FIELD.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * DELETE is the only destructive constant, and none of these constants has an _OWN variant.
     */
    public enum NEW_MEDIA implements RightType {
        CREATE,
        READ,
        MODIFY,
        DELETE {
            @Override
            public boolean isDestructive() {
                return true;
            }
            },
        APPROVE,
        PUBLISH,
        UNPUBLISH,
        ARCHIVE,
        MANAGE_RELATIONSHIP,
        MANAGE_WIRE_GROUP;
        
        /**
         * Defaults for NEW_MEDIA; only DELETE overrides isDestructive.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    /**
     * DELETE_REMOTE and DELETE_LOCAL have no body, so isDestructive returns false for both.
     */
    public enum MEDIA implements RightType {
        USE,
        CREATE,
        AUTOCREATE,
        MODIFY,
        DELETE_REMOTE,
        DELETE_LOCAL,
        BROWSER,
        PLAYER,
        EDITOR,
        READ;
        
        /**
         * Defaults for MEDIA; all ten constants use them unchanged.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }
    
    
    /**
     * Five plain rights without bodies, all using the defaults below.
     */
    public enum RIGHT_GROUP implements RightType {
        CREATE,
        MODIFY,
        MODIFY_MEMBERSHIP,
        DELETE,
        READ;
        
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * Roles use the same TYPE.VALUE form, for example ROLE.ADMINISTRATOR, so getRightsSet can
     * parse them into the same set as ordinary rights.
     */
    public enum ROLE implements RightType {
        ADMINISTRATOR,
        POWERUSER,
        REPORTER,
        PRESENTER,
        PERSISTENT,
        IMPERSONATOR,
        MOBILE;
        
        /**
         * Defaults for ROLE; no role is destructive or owner-restricted.
         */
        @Override
        public RightType[] getAllValues() {
            return values();
        }
        
        @Override
        public boolean isDestructive() {
            return false;
        }
        
        @Override
        public boolean isOwnerRestricted() { return false; }
        
        @Override
        public RightType getOwnerRestricted() { return null; }
        
        @Override
        public String value() {
            return name();
        }
        
        @Override
        public String type() {
            return getDeclaringClass().getSimpleName();
        }
        
        @Override
        public String toString() {
            return type() + "." + value();
        }
    }

    /**
     * An instance method of Right itself, separate from RightType; it always returns false and
     * reads no state, since Right has no fields.
     */
    public boolean isDestructive() {
        return false;
    }
    
    /**
     * Like isDestructive above, returns false for any Right instance.
     */
    public boolean isOwnerRestricted() {
        return false;
    }
    
    // Parses a full right identifier of the form TYPE.VALUE, e.g. WIRE.CREATE
    public static RightType valueOf(String s) {
        // split takes a regular expression, so the dot has to be escaped; an unescaped dot would
        // match every character. "WIRE.CREATE" gives ["WIRE", "CREATE"].
        String[] parts = s.split("\\.");
        // Rejects "WIRE" and "A.B.C". split drops trailing empty strings, so "WIRE." also gives
        // one part and is rejected here.
        if (parts.length != 2) {
            throw new RuntimeException("RightsUtils.valueOf() expects full right identifier as an argument (for example WIRE.CREATE)");
        }
        // getClasses returns Right's public member classes, including the RightType interface, but
        // not enums nested inside other enums. The first class whose simple name equals the text
        // before the dot is used.
        for (Class type : Right.class.getClasses()) {
            if (type.getSimpleName().equals(parts[0])) {
                // Enum.valueOf throws IllegalArgumentException when the name after the dot is not
                // a constant of the matched enum, for example "MENU.WRITE"; the exception is not
                // caught here. The raw Class makes this an unchecked call.
                return (RightType)Enum.valueOf(type, parts[1]);
            }
        }
        // Reached when no member class has that simple name, for example "FOO.READ"; callers get
        // null, not an exception.
        return null;
    }
    
    /**
     * Turns a comma-separated list of full identifiers into a set by passing each entry to
     * valueOf. Entries with an unknown type are dropped silently, and duplicates collapse because
     * the result is a HashSet.
     */
    public static Set<RightType> getRightsSet(String rightsString) {
        Set<RightType> rights = new HashSet<>();
        // A null, empty or whitespace-only string gives an empty mutable set, never null.
        if (rightsString != null && rightsString.trim().length() > 0) {
            // Only the whole string is trimmed, not each entry. In "WIRE.READ, MENU.READ" the
            // second entry is " MENU.READ"; its type part " MENU" matches no class name, so
            // valueOf returns null and the right is dropped.
            String[] parts = rightsString.trim().split(",");
            for (String p : parts) {
                RightType r = valueOf(p);
                // Skips entries whose type is unknown; an entry with a bad constant name has
                // already thrown inside valueOf and stops the whole parse.
                if (r != null) {
                    rights.add(r);
                }
            }
        }
        return rights;
    }
    
    /**
     * Builds a display string, not the comma-separated format that getRightsSet reads. The set
     * must not be null, because isEmpty is called on it before anything else.
     */
    public static String toRightsSetString(Set<RightType> rights) {
        if (rights.isEmpty()) {
            // An empty set gets this fixed marker instead of a bare prefix.
            return "<empty set of RightType>";
        }
        StringBuilder sb = new StringBuilder("set of RightType");
        // Each right is added after a space in the set's iteration order, which a HashSet does not
        // fix. {WIRE.READ, MENU.READ} can give "set of RightType WIRE.READ MENU.READ" or the
        // reverse.
        for (RightType right : rights) {
            sb.append(' ');
            sb.append(right.toString());
        }
        return sb.toString();
    }

}
