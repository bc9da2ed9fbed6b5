/*
 * Callback interface that receives the configuration variable whose value changed.
 */
package octopus.utils.config;

public interface ConfigChangeListener {
	public void onConfigVarChange(ConfigVar var);
}
