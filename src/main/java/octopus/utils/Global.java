/*
 * Holds process-wide settings: a Struct and a TimingStandard, each in a DynamicThreadLocal, plus
 * the scripting engine name. configure fills the engine name and timing standard from a
 * ConfigStore, and reset puts the engine back to "rhino" and clears both holders.
 */
package octopus.utils;

import octopus.common.TimeCodeFormat;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;
import octopus.utils.thread.DynamicThreadLocal;

public class Global {
	/////////////////////////////////////////////////////////
	private static DynamicThreadLocal<Struct> struct = new DynamicThreadLocal<Struct>();
	private static DynamicThreadLocal<TimingStandard> ts = new DynamicThreadLocal<TimingStandard>();
	/////////////////////////////////////////////////////////
	public static String scriptingEngine = "rhino";
	/////////////////////////////////////////////////////////
	public static void setPerThread(boolean perThread) {
		// Both holders are switched together, so the struct and the timing standard share one
		// scoping mode.
		struct.setPerThread(perThread);
		ts.setPerThread(perThread);
	}

	public static Struct getStruct() {
		return struct.get();
	}

	public static void setStruct(Struct struct) {
		Global.struct.set(struct);
	}
	/////////////////////////////////////////////////////////
	public static TimingStandard getTS() {
		return ts.get();
	}
	
	public static TimeCodeFormat getTSDefaultFmt() {
		return TimeCodeFormat.SMART;
	}

	public static void setTS(TimingStandard ts) {
		Global.ts.set(ts);
	}
	/////////////////////////////////////////////////////////
	public static String getScriptingEngineName() {
		return scriptingEngine;
	}
	/////////////////////////////////////////////////////////
	public static void configure(ConfigStore config) {
		scriptingEngine = Config.System.scriptingEngine.get(config);
		// The timing standard is read at ADMIN level with a null default, and the raw value is
		// mapped to an instance through TimingStandard.getTS.
		setTS(TimingStandard.getTS(Config.System.timingStandard.get(config, ConfigVar.Level.ADMIN, null)));
	}

	public static void reset() {
		scriptingEngine = "rhino";
		// Clearing goes through the setters, so it acts on whatever scope the holders currently
		// use.
		Global.setStruct(null);
		Global.setTS(null);
	}
}
