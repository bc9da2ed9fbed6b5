/*
 * Identifies a script alternative by an id fixed in the constructor and maps to ScriptAlternative
 * in getType; equality and hashing depend on that id alone.
 */
package octopus.utils.rights;

import octopus.utils.Utils;

public class ScriptAlternativeRightContext extends RightContext {

    private Long scriptAlternativeId;

    public ScriptAlternativeRightContext(Long scriptAlternativeId) {
        this.scriptAlternativeId = scriptAlternativeId;
    }

    public Long getScriptAlternativeId() {
        return scriptAlternativeId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScriptAlternativeRightContext) {
            return Utils.nullEquals(this.scriptAlternativeId, ((ScriptAlternativeRightContext) obj).scriptAlternativeId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For id 10 the hash is 37*5+10 = 195, and a null id gives 185.
        int hash = 5;
        hash = 37 * hash + (this.scriptAlternativeId != null ? this.scriptAlternativeId.hashCode() : 0);
        return hash;
    }
}
