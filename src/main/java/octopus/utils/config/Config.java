/*
 * Declares every configuration variable of the application as a public static field, grouped in
 * nested folder classes and tagged with a type-specific Params annotation that holds its default,
 * range, length or options. The fields stay null until init runs. init walks the five root folders
 * by reflection and builds one ConfigVar per field by calling the field type's String constructor
 * with the field name. It then passes the Field and the folder's computed lock default to setup,
 * writes the object back into the field, and registers it in a list and a name-keyed map. Lock
 * defaults flow down the folder tree through FolderParams and calcIBool. After init, callers reach
 * a variable either through its field or by name through getVar, so field names must be unique
 * across the whole tree.
 */
package octopus.utils.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octopus.utils.config.types.ConfigBoolean;
import octopus.utils.config.types.ConfigColor;
import octopus.utils.config.types.ConfigCombo;
import octopus.utils.config.types.ConfigList;
import octopus.utils.config.types.ConfigNumber;
import octopus.utils.config.types.ConfigString;

/**
 * Holds both the variable declarations and the reflection code that turns them into registered
 * ConfigVar objects. Loading this class registers nothing: the folder classes are only walked when
 * init is called, and until then getVars is empty and getVar throws for any name.
 */
public class Config {

	/**
	 * Both scripting constants spell exactly the option values of System.scriptingEngine, so a
	 * value read from that variable can be compared with them. Changing an option value there
	 * without changing the matching constant here breaks that comparison. They sit on Config
	 * itself, which init never scans. If moved into a folder class, a public static String would
	 * be built through String's own String constructor and then rejected by the ConfigVar type
	 * check, stopping init.
	 */
	public static final String SCRIPTING_ENGINE_RHINO = "rhino";
	/**
	 * "js" is the value whose option text reads "(default)" in scriptingEngine, yet that
	 * variable's own dflt is the rhino value. The constant's name therefore does not describe the
	 * variable's default.
	 */
	public static final String SCRIPTING_ENGINE_DEFAULT = "js";

	/**
	 * A root folder explicitly marked unlocked. Roots must say YES or NO because
	 * createVariablesUnderRoot rejects INHERITED. Nested folders here that carry no FolderParams
	 * take this unlocked default unchanged.
	 */
	@FolderParams(locked = IBool.NO)
	public static class User {

		/**
		 * Folder class names such as Incoming and Wires reappear under System. That is allowed
		 * because only field names go into the duplicate check; the folder names never become part
		 * of a variable's name.
		 */
		public static class Incoming {
			public static class Wires {
				/**
				 * ConfigSet.Params serves both ConfigCombo and ConfigList fields. Here the choices
				 * come from a named optionSource instead of an inline options array, so only the
				 * default font name is fixed in this file and the allowed values are not listed
				 * here.
				 */
				@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo previewFontName;
				/**
				 * Only a lower bound of 1.0 is declared, so no upper limit on the preview size
				 * comes from this annotation.
				 */
				@ConfigNumber.Params(dflt = 12.0, min = 1.0) public static ConfigNumber previewFontSize;
				/**
				 * An empty default with a 500-character cap. storyFolderPreviewOrientation and
				 * rundownPreviewOrientation further down use the same shape.
				 */
				@ConfigString.Params(dflt = "", length = 500) public static ConfigString previewOrientation;
				@ConfigBoolean.Params(dflt = true) public static ConfigBoolean commentsVisible;
				/**
				 * Print font sizes across this file use the narrower 6 to 48 range, unlike the 10
				 * to 36 range of the Gui.Fonts sizes.
				 */
				@ConfigNumber.Params(dflt = 12.0, min = 6.0, max = 48.0) public static ConfigNumber wiresPrintFontSize;
				@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo wiresPrintFontName;
				/**
				 * Each COption pairs a stored value with display text; here both sides are the
				 * same words. The default WYSIWYG is spelled exactly as one of the values,
				 * including case, and any new default must be as well.
				 */
				@ConfigSet.Params(
						dflt = "WYSIWYG",
						options = {
								@COption(value = "WYSIWYG", text = "WYSIWYG"),
								@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
								@COption(value = "CUSTOM", text = "CUSTOM"),
								@COption(value = "DEFAULT", text = "DEFAULT") }) public static ConfigCombo wiresPrintType;
				@ConfigBoolean.Params(dflt = true) public static ConfigBoolean wiresPrintPageBreaks;
			}
		}

		/**
		 * Shares its class name with System.Assignment but declares different field names. A
		 * repeated field name anywhere in the tree stops init with the duplicate error from
		 * createVariables.
		 */
		public static class Assignment {
			/**
			 * The declared range is 0 to 1440 with a default of 60, so a zero length is accepted
			 * by the bounds.
			 */
			@ConfigNumber.Params(dflt = 60.0, min = 0.0, max = 1440.0) public static ConfigNumber defaultScheduleLength;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean defaultAllDayAssignment;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean showAttachmentsInSeparatedTab;
			/**
			 * Values are day counts written as strings: the value "14" carries the text "2 Weeks",
			 * and "28" carries "4 Weeks". Code that needs a number must parse the value side, not
			 * the text. The default "4" is one of the listed values.
			 */
			@ConfigSet.Params(dflt = "4", options = {
					@COption(value = "2", text = "2 Days"),
					@COption(value = "3", text = "3 Days"),
					@COption(value = "4", text = "4 Days"),
					@COption(value = "5", text = "5 Days"),
					@COption(value = "6", text = "6 Days"),
					@COption(value = "14", text = "2 Weeks"),
					@COption(value = "21", text = "3 Weeks"),
					@COption(value = "28", text = "4 Weeks") }) public static ConfigCombo customNumberOfDays;
			/**
			 * Locked per variable even though its User root is unlocked. setup receives the folder
			 * default false together with the Field, and this field's annotation carries the YES.
			 */
			@ConfigNumber.Params(dflt = 366.0, min = 1.0, max = 3660.0, locked = IBool.YES) public static ConfigNumber repeatAssignmentItemsLimit;
			/**
			 * Each boolean here carries only a default; no lock setting, so the folder's unlocked
			 * default is what setup receives.
			 */
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showFullAssignmentFolderPath;

			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo assignmentPrintFontName;
			@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber assignmentPrintFontSize;
			/**
			 * Offers three print types, without the WYSIWYG choice that wiresPrintType and
			 * defaultPrintType include; its default is DEFAULT.
			 */
			@ConfigSet.Params(dflt = "DEFAULT", options = {
					@COption(value = "DEFAULT", text = "DEFAULT"),
					@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
					@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo assignmentPrintType;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean assignmentPrintHorizontalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean assignmentPrintVerticalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean assignmentPrintAlternateOddRows;
		}

		public static class Gui {
			/**
			 * The locale and four date/time format strings all default to empty and are capped at
			 * 10 characters each.
			 */
			@ConfigString.Params(dflt = "", length = 10) public static ConfigString userLocale;
			@ConfigString.Params(dflt = "", length = 10) public static ConfigString shortDateFormat;
			@ConfigString.Params(dflt = "", length = 10) public static ConfigString longDateFormat;
			@ConfigString.Params(dflt = "", length = 10) public static ConfigString shortTimeFormat;
			@ConfigString.Params(dflt = "", length = 10) public static ConfigString longTimeFormat;
			/**
			 * Four display modes; the default TEXT_UNDER_ICON matches one of the values exactly.
			 */
			@ConfigSet.Params(dflt = "TEXT_UNDER_ICON", options = {
					@COption(value = "TEXT_ONLY", text = "TEXT_ONLY"),
					@COption(value = "TEXT_UNDER_ICON", text = "TEXT_UNDER_ICON"),
					@COption(value = "TEXT_AFTER_ICON", text = "TEXT_AFTER_ICON"),
					@COption(value = "ICON_ONLY", text = "ICON_ONLY") }) public static ConfigCombo toolbarViewMode;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean toolbarViewModeSave;
			/**
			 * No min or max is declared, so any number passes this annotation.
			 */
			@ConfigNumber.Params(dflt = 5.0) public static ConfigNumber dragDropThreshold;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean itemIsCreatedAboveCursor;
			/**
			 * The stored value "LINK" is shown as "ASSIGN", so code comparing the chosen action
			 * must use LINK, not the visible text. Among the drag-drop combos, only this one
			 * offers DFLT_TEMP_ACTION. All four are locked per variable inside the unlocked User
			 * root.
			 */
			@ConfigSet.Params(dflt = "COPY", locked = IBool.YES, options = {
					@COption(value = "COPY", text = "COPY"),
					@COption(value = "MOVE", text = "MOVE"),
					@COption(value = "LINK", text = "ASSIGN"),
					@COption(value = "DFLT_TEMP_ACTION", text = "TEMPLATE ACTION") }) public static ConfigCombo dragDropDefaultStoryAction;
			/**
			 * Same values as the story action minus the template choice, also defaulting to COPY.
			 */
			@ConfigSet.Params(dflt = "COPY", locked = IBool.YES, options = {
					@COption(value = "COPY", text = "COPY"),
					@COption(value = "MOVE", text = "MOVE"),
					@COption(value = "LINK", text = "ASSIGN") }) public static ConfigCombo dragDropDefaultNonStoryToStoryAction;
			/**
			 * The drag variant defaults to COPY, while dropDefaultMyStoriesAction on the next
			 * declaration uses the same two options but defaults to LINK.
			 */
			@ConfigSet.Params(dflt = "COPY", locked = IBool.YES, options = {
					@COption(value = "COPY", text = "COPY"),
					@COption(value = "LINK", text = "ASSIGN") }) public static ConfigCombo dragDropDefaultMyStoriesAction;			
			@ConfigSet.Params(dflt = "LINK", locked = IBool.YES, options = {
					@COption(value = "COPY", text = "COPY"),
					@COption(value = "LINK", text = "ASSIGN") }) public static ConfigCombo dropDefaultMyStoriesAction;			
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean listVerticalGridLines;
			/**
			 * ConfigColor defaults are plain int values. This field, like most in Gui, sets no
			 * transparent attribute.
			 */
			@ConfigColor.Params(dflt = 13948116) public static ConfigColor listVerticalGridLinesColor;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean listPaintInnerGridInGridForm;
			@ConfigNumber.Params(dflt = 95.0) public static ConfigNumber listStripingCoefficient; // 0..100
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean usersCanModifyForms;
			/**
			 * The two insets default to 2 and declare no bounds.
			 */
			@ConfigNumber.Params(dflt = 2.0) public static ConfigNumber listHorizFieldInset;
			@ConfigNumber.Params(dflt = 2.0) public static ConfigNumber listVertFieldInset;
			@ConfigNumber.Params(dflt = 20.0) public static ConfigNumber listRecommendedSortWait; // seconds
			/**
			 * A non-empty default scheme name, capped at 32 characters.
			 */
			@ConfigString.Params(dflt = "Octopus", length = 32) public static ConfigString shortcutsScheme;
			/**
			 * shortcuts and the locked i18n string both allow 64000 characters and default to
			 * empty.
			 */
			@ConfigString.Params(dflt = "", length = 64000) public static ConfigString shortcuts;
			@ConfigString.Params(dflt = "", length = 64000, locked = IBool.YES) public static ConfigString i18n;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean widgetsOnTop;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean topPanelShowMostUsedToolbar;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean topPanelShowDesktopToolbar;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean topPanelShowBookmarksToolbar;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean topPanelShowClock;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean topPanelClockLocalTime;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean openSearchInline;
			/**
			 * A bare ConfigColor.Params takes every attribute, including the default colour, from
			 * the annotation's own declared defaults. The same applies to previewDividerColor
			 * below.
			 */
			@ConfigColor.Params public static ConfigColor splitDividerColor;
			@ConfigColor.Params public static ConfigColor previewDividerColor;
			/**
			 * Divider widths are bounded to 2 through 12, with a default of 4 inside that range.
			 */
			@ConfigNumber.Params(dflt = 4.0, min = 2.0, max = 12.0) public static ConfigNumber splitDividerWidth;
			@ConfigNumber.Params(dflt = 4.0, min = 2.0, max = 12.0) public static ConfigNumber previewDividerWidth;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean useCefBrowser;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean cefBrowserGPU;
			/**
			 * The only field in this file marked real = true. With the 0 to 1 range and a default
			 * of 0.2, it is a fraction; the other numbers leave real unset or set it to false.
			 */
			@ConfigNumber.Params(dflt = 0.2, min = 0.0, max = 1.0, real = true) public static ConfigNumber inactiveTabOverlayAlpha;
			@ConfigColor.Params(dflt = 12632256) public static ConfigColor inactiveTabOverlayColor;
			@ConfigNumber.Params(dflt = 600.0) public static ConfigNumber tabIdlenessDelay; // seconds
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean filterAutoApply;
			/**
			 * Declared range 1 to 999999, default 64000.
			 */
			@ConfigNumber.Params(dflt = 64000.0, min = 1.0, max = 999999.0) public static ConfigNumber maxTextInputChars;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean streamAttachedVideoFiles;
			
			/**
			 * All six sizes share a default of 12 and the range 10 to 36. Changing the common
			 * range means editing each field separately.
			 */
			public static class Fonts {
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber defaultFontSize;
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber listFontSize;
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber toolbarFontSize;
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber popupMenuFontSize;
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber menuFontSize;
				@ConfigNumber.Params(dflt = 12.0, min = 10.0, max = 36.0) public static ConfigNumber widgetFontSize;
				
				/**
				 * Sits three folders below User, and none of them carries FolderParams, so User's
				 * unlocked default reaches this field unchanged.
				 */
				public static class OSX {
					@ConfigString.Params(dflt = "", length = 32) public static ConfigString defaultFontFaceOverrideOSX;
				}
				
			}
		}

		/**
		 * Two booleans; as with every User folder, they inherit the unlocked default.
		 */
		public static class CGControl {
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean cgControlShowsEmptyStories;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean cgControlSelectsOneConnection;
		}
	}

	/**
	 * The only root folder locked by default. Inside Config, the simple name System now means this
	 * class, so any code in Config needing the platform class must write java.lang.System.
	 * System.class in init refers to this folder.
	 */
	@FolderParams(locked = IBool.YES)
	public static class System {
		/**
		 * The options attribute comes before dflt here. Attribute order in an annotation does not
		 * matter, and PAL is one of the three values.
		 */
		@ConfigSet.Params(options = {	@COption(value = "PAL", text = "PAL"),
				@COption(value = "NTSC", text = "NTSC"),
				@COption(value = "NTSCD", text = "NTSCD")
		}, dflt = "PAL") public static ConfigCombo timingStandard;
		/**
		 * An empty default with options drawn from a named source. Whether the empty string is
		 * accepted depends on how that source is read, since no req attribute is set.
		 */
		@ConfigSet.Params(dflt = "", optionSource = "localeManager") public static ConfigCombo clientLocale;
		@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clientNetworkDownloadsThroughServer;
		/**
		 * real is set to false explicitly here and on the next field; the default is 0.
		 */
		@ConfigNumber.Params(dflt = 0.0, real = false) public static ConfigNumber idleClientDisconnectAfter; // minutes
		@ConfigNumber.Params(dflt = 5.0, real = false) public static ConfigNumber disconnectOctSiteConnectionAfter; // minutes
		@ConfigBoolean.Params(dflt = false) public static ConfigBoolean htmlTextEditor;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber mainMenuShowReloadInterval;
		@ConfigNumber.Params(dflt = 5000.0) public static ConfigNumber maxIndexReaderAge; // 5 seconds
		@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber ftsIndexingMergeInterval;
		@ConfigNumber.Params(dflt = 30000.0) public static ConfigNumber deadServerRemoteTimeout;
		@ConfigNumber.Params(dflt = 30.0) public static ConfigNumber clientPingTimeout;
		@ConfigNumber.Params(dflt = 15.0) public static ConfigNumber agentPingTimeout;
		/**
		 * 5242880 is 5 × 1024 × 1024, so the trailing MB notes count binary megabytes. The same
		 * factor gives 200 × 1048576 = 209715200 and 15 × 1048576 = 15728640 on the next two
		 * lines.
		 */
		@ConfigNumber.Params(dflt = 5242880.0) public static ConfigNumber maxFileTransfer; // 5MB
		/**
		 * These size limits declare min 0, while maxFileTransfer above declares no bounds.
		 */
		@ConfigNumber.Params(dflt = 209715200.0, min = 0.0) public static ConfigNumber maxUserUploadedFileSize; // 200MB
		@ConfigNumber.Params(dflt = 15728640.0, min = 0.0) public static ConfigNumber maxFileAnalyzeSize; // 15MB
		@ConfigNumber.Params(dflt = 5242880.0, min = 0.0) public static ConfigNumber maxEmailAttachmentFileSize; // 5MB
		/**
		 * Defaults to false, so the boolean starts in its off state.
		 */
		@ConfigBoolean.Params(dflt = false) public static ConfigBoolean allowUserExecutableFileUpload;
		@ConfigNumber.Params(dflt = 4000.0) public static ConfigNumber msgQueueAckTimeout;
		@ConfigNumber.Params(dflt = 15000.0) public static ConfigNumber msgQueueCommitTimeout;
		/**
		 * Retry count 10 and base delay 100 declare no bounds, so zero or negative values are not
		 * refused by these annotations.
		 */
		@ConfigNumber.Params(dflt = 10.0) public static ConfigNumber maxTransactionRetryCount;
		@ConfigNumber.Params(dflt = 100.0) public static ConfigNumber basicTransactionRetryDelay;
		@ConfigNumber.Params(dflt = 10000.0) public static ConfigNumber maxTransactionMsgDeliveryWait;
		/**
		 * The note of 5 minutes for 300 implies seconds: 300 / 60 = 5.
		 */
		@ConfigNumber.Params(dflt = 300.0) public static ConfigNumber maxTransactionDuration; // 5 minutes
		@ConfigNumber.Params(dflt = 2000.0) public static ConfigNumber minTransactionDurationToLogQL;
		@ConfigNumber.Params(dflt = 1024.0) public static ConfigNumber unvacuumedDataWarningThreshold;
		@ConfigNumber.Params(dflt = 5.0) public static ConfigNumber memoryLoggingInterval;
		@ConfigNumber.Params(dflt = 20.0) public static ConfigNumber threadLoggingInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber showScheduleInterval; // 1 minute
		@ConfigNumber.Params(dflt = 20.0) public static ConfigNumber osProcessLoggingInterval;
		@ConfigNumber.Params(dflt = 20.0) public static ConfigNumber dbProcessLoggingInterval;
		@ConfigNumber.Params(dflt = 5.0) public static ConfigNumber storyUpdateInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber storyLockScavengerInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber unfinishedFileUploadScavengerInterval;
		@ConfigNumber.Params(dflt = 24.0) public static ConfigNumber storyLockTimeout; // hour
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber wireScavengerInterval;
		/**
		 * Batch sizes here, and notificationScavengerBatchSize, default to 250 with no lower bound
		 * declared.
		 */
		@ConfigNumber.Params(dflt = 250.0) public static ConfigNumber wireScavengerBatchSize;
		@ConfigNumber.Params(dflt = 45.0) public static ConfigNumber smsScavengerInterval;
		@ConfigNumber.Params(dflt = 50.0) public static ConfigNumber trashScavengerInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber storyExpirationInterval;
		@ConfigNumber.Params(dflt = 15.0) public static ConfigNumber notificationScavengerInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber notificationMessageScavengerInterval;
		@ConfigNumber.Params(dflt = 250.0) public static ConfigNumber notificationScavengerBatchSize;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber folderAutoActionInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber destinationAutoActionInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber showAutoActionInterval;
		@ConfigNumber.Params(dflt = 43200.0) public static ConfigNumber showAutoActionRetryInterval;
		@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber newMediaUpdateInterval;
		@ConfigNumber.Params(dflt = 30.0) public static ConfigNumber digitalUserProfileSyncInterval;
		@ConfigNumber.Params(dflt = 10.0) public static ConfigNumber digitalUserAccountSyncInterval;
		/**
		 * showAutoActionMaxCount and batchInvocationBatchSize both default to 1 with no bounds.
		 */
		@ConfigNumber.Params(dflt = 1.0) public static ConfigNumber showAutoActionMaxCount;
		@ConfigNumber.Params(dflt = 10.0) public static ConfigNumber showExtentRecalcInterval;
		@ConfigNumber.Params(dflt = 1.0) public static ConfigNumber batchInvocationBatchSize;
		@ConfigBoolean.Params(dflt = true) public static ConfigBoolean simpleLoggerServerUserExcluded;
		@ConfigNumber.Params(dflt = 25.0) public static ConfigNumber simpleLoggerBatchSize;
		@ConfigNumber.Params(dflt = 5000.0) public static ConfigNumber simpleLoggerProcessingDelay;
		/**
		 * A minimum of 1 keeps the batch size positive; the delay on the next line may be 0 and
		 * defaults to 0.
		 */
		@ConfigNumber.Params(dflt = 200.0, min = 1.0) public static ConfigNumber ftsIndexingBatchSize;
		@ConfigNumber.Params(dflt = 0.0, min = 0.0) public static ConfigNumber ftsIndexingBatchDelay; // milliseconds
		@ConfigNumber.Params(dflt = 9.0) public static ConfigNumber ftsMaxWords;
		@ConfigNumber.Params(dflt = 10000.0) public static ConfigNumber ftsMaxWildcardClauses;
		/**
		 * The range is 0 to 2 and the default sits at the upper bound, so the value can only be
		 * lowered.
		 */
		@ConfigNumber.Params(dflt = 2.0, min = 0.0, max = 2.0) public static ConfigNumber ftsMaxFuzzyEdits;
		@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rightChangeReloadsAS;
		/**
		 * Defaults to 0 with no bounds declared.
		 */
		@ConfigNumber.Params(dflt = 0.0) public static ConfigNumber activeXThreadStackSize;

		/**
		 * Stored values are two-letter codes, while the texts are full day names. The default "mo"
		 * is the value whose text is Monday.
		 */
		@ConfigSet.Params(dflt = "mo", options = {
				@COption(value = "su", text = "Sunday"),
				@COption(value = "mo", text = "Monday"),
				@COption(value = "tu", text = "Tuesday"),
				@COption(value = "we", text = "Wednesday"),
				@COption(value = "th", text = "Thursday"),
				@COption(value = "fr", text = "Friday"),
				@COption(value = "sa", text = "Saturday") }) public static ConfigCombo firstDayOfWeek;

		/**
		 * The default here equals SCRIPTING_ENGINE_RHINO. The option valued "js", which equals
		 * SCRIPTING_ENGINE_DEFAULT, is the one whose text reads "(default)".
		 */
		@ConfigSet.Params(dflt = "rhino", options = {
				@COption(value = "js", text = "(default)"),
				@COption(value = "rhino", text = "Rhino") }) public static ConfigCombo scriptingEngine;

		/**
		 * apiResultLimitDefault is 100 and apiResultLimitMax is 1000, but no bound ties one to the
		 * other, so nothing here keeps the default below the maximum.
		 */
		public static class Api {
			@ConfigNumber.Params(dflt = 100.0) public static ConfigNumber apiResultLimitDefault;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber apiResultLimitMax;
			@ConfigNumber.Params(dflt = 100.0) public static ConfigNumber apiResultMessageLimit;
			@ConfigNumber.Params(dflt = 5000.0) public static ConfigNumber apiResultMessageSleep;
		}

		/**
		 * Two show counts default to 2, and a boolean defaults to true.
		 */
		public static class Mobile {
			@ConfigNumber.Params(dflt = 2.0) public static ConfigNumber mobileApiShowsBack;
			@ConfigNumber.Params(dflt = 2.0) public static ConfigNumber mobileApiShowsAhead;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mobilePasswordEnabled;
		}

		/**
		 * Result and day limits without declared bounds.
		 */
		public static class Reports {
			@ConfigNumber.Params(dflt = 10000.0) public static ConfigNumber maxReportResults;
			@ConfigNumber.Params(dflt = 90.0) public static ConfigNumber maxReportDays;
		}

		/**
		 * The list lengths, result caps and merge intervals declare no bounds and no relation to
		 * each other; for example, initialListLength is not checked against maxListLength.
		 */
		public static class AS {
			@ConfigNumber.Params(dflt = 500.0) public static ConfigNumber initialListLength;
			@ConfigNumber.Params(dflt = 500.0) public static ConfigNumber additionalListPieceLength;
			@ConfigNumber.Params(dflt = 5000.0) public static ConfigNumber maxListLength;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber maxFtsResults;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber maxSpotlightResults;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean sortFtsResultsByDate;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean refreshFtsLists;
			/**
			 * The server merge interval defaults to 200 and the client one to 400.
			 */
			@ConfigNumber.Params(dflt = 200.0) public static ConfigNumber serverEventMergeInterval;
			@ConfigNumber.Params(dflt = 400.0) public static ConfigNumber clientEventMergeInterval;
			@ConfigNumber.Params(dflt = 1000000.0) public static ConfigNumber maxASDecisions;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean sendAllVisibleFieldsAsHidden;
		}

		/**
		 * Mirrors the folder path of User.Incoming.Wires with different field names. The two paths
		 * stay separate because each field keeps its own name.
		 */
		public static class Incoming {
			public static class Wires {
				/**
				 * Bounded to 10 through 5000, with a default of 500.
				 */
				@ConfigNumber.Params(dflt = 500.0, min = 10.0, max = 5000.0) public static ConfigNumber initialWiresListLength;

				/**
				 * The empty string is a real option value, with the text "(none)", and it is also
				 * the default. A blank choice is therefore a listed option, not a missing value.
				 */
				@ConfigSet.Params(
						dflt = "",
						options = {
								@COption(value = "", text = "(none)"),
								@COption(value = "USERNAME", text = "Username"),
								@COption(value = "FOLDER_FQ_NAME", text = "Fully qualified folder name"),
								@COption(value = "FOLDER_NAME", text = "Short folder name") }) public static ConfigCombo defaultSourceFieldValue;
				/**
				 * Stored values are upper-case words; PRIVATE carries the text "Private only".
				 */
				@ConfigSet.Params(dflt = "ENABLED", options = {
						@COption(value = "ENABLED", text = "Enabled"),
						@COption(value = "PRIVATE", text = "Private only"),
						@COption(value = "DISABLED", text = "Disabled") }) public static ConfigCombo notificationRules;
				@ConfigBoolean.Params(dflt = false) public static ConfigBoolean allowEmptyNotificationRules;
				/**
				 * A minimum of 1 keeps the token length positive.
				 */
				@ConfigNumber.Params(dflt = 3.0, min = 1.0) public static ConfigNumber minNotificationRuleTextTokenLength;
				/**
				 * The default 0 lies inside the 0 to 1024 range.
				 */
				@ConfigNumber.Params(dflt = 0.0, min = 0.0, max = 1024.0) public static ConfigNumber descriptionLength;

				/**
				 * The day limit and message limit both have a minimum of 1.
				 */
				public static class Folders {
					@ConfigNumber.Params(dflt = 7.0, min = 1.0) public static ConfigNumber defaultDaysLimit;
					@ConfigNumber.Params(dflt = 10000.0, min = 1.0) public static ConfigNumber defaultMessagesLimit;
				}

				/**
				 * Five colour fields with no transparent attribute.
				 */
				public static class Style {
					@ConfigColor.Params(dflt = 8421504) public static ConfigColor readText;
					@ConfigColor.Params(dflt = 16776960) public static ConfigColor flashText;
					@ConfigColor.Params(dflt = 16711680) public static ConfigColor flashBackground;
					@ConfigColor.Params(dflt = 8421504) public static ConfigColor flashReadText;
					@ConfigColor.Params(dflt = 8388608) public static ConfigColor flashReadBackground;
				}

				public static class Flash {
					@ConfigBoolean.Params(dflt = false) public static ConfigBoolean forceToEveryone;
				}

				/**
				 * The user-to-user limit defaults to 0 and may be 0, while its two siblings
				 * require at least 1.
				 */
				public static class Notification {
					@ConfigNumber.Params(dflt = 14.0, min = 1.0) public static ConfigNumber notificationDaysLimit;
					@ConfigNumber.Params(dflt = 14.0, min = 1.0) public static ConfigNumber notificationWireDaysLimit;
					@ConfigNumber.Params(dflt = 0.0, min = 0.0) public static ConfigNumber notificationUserToUserDaysLimit;
				}

				/**
				 * Favorite limits default to 180 days and 150 messages, each with a minimum of 1.
				 */
				public static class Favorite {
					@ConfigNumber.Params(dflt = 180.0, min = 1.0) public static ConfigNumber favoriteDaysLimit;
					@ConfigNumber.Params(dflt = 150.0, min = 1.0) public static ConfigNumber favoriteMessagesLimit;
				}

			}
		}

		/**
		 * Show settings stay locked by default because they sit in the System root.
		 */
		public static class Shows {

			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean archivingOfShowProtectReusedStories;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean archivingOfShowProtectFolders;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean copyingOfShowCopiesReused;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber initialPosInterval;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean unlockShowCanOnlyLocker;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean usingMosChannels;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean usingProdReq;
			@ConfigNumber.Params(dflt = 4000.0) public static ConfigNumber cgControlResponseTimeout;
			/**
			 * The default pattern holds two %-prefixed tokens separated by a space, within a
			 * 200-character cap.
			 */
			@ConfigString.Params(dflt = "%CHANNEL %START", length = 200) public static ConfigString showNamingPattern;
			/**
			 * The minimum is 0, so zero protection days is accepted.
			 */
			@ConfigNumber.Params(dflt = 4.0, min = 0.0) public static ConfigNumber usedShowProtectionDays;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean airedRundownsCanBeModified;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean checkUniqueStoryNamesInShows;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean checkUniqueStoryNamesInFolders;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean checkUniqueAssignmentsInFolders;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean listActionOpensRundown;
			/**
			 * Locked per variable, in addition to the locked folder default, with a
			 * 65535-character cap.
			 */
			@ConfigString.Params(dflt = "", length = 65535, locked = IBool.YES) public static ConfigString rundownImportScript; // JavaScript
		}

		/**
		 * Shares its class name with Core.Story; the fields differ, which is what the duplicate
		 * check requires.
		 */
		public static class Story {
			/**
			 * The range -1 to 999 admits a value below zero, so readers of this variable must
			 * handle a negative depth. mergeHistoryMaxTime below uses the same lower bound of -1.
			 */
			@ConfigNumber.Params(dflt = 32.0, min = -1.0, max = 999.0) public static ConfigNumber maxHistoryDepth;
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean autoVersionOnCopy;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mergeHistoryPerUser;
			@ConfigNumber.Params(dflt = 5.0, min = -1.0, max = 1440.0) public static ConfigNumber mergeHistoryMaxTime;
			/**
			 * A fixed sample paragraph serves as the default. It is locked and capped at 10000
			 * characters, far above the default's own length.
			 */
			@ConfigString.Params(
					dflt = "U.S. Secretary of State Condoleezza Rice met Libyan leader Muammar Gaddafi -- once reviled as a \"mad dog\" by a U.S. president -- on Friday on a historic visit which she said proved that Washington had no permanent enemies. Rice's trip, the first by a U.S. secretary of state to the North African country in 55 years, is intended to end decades of enmity, five years after Libya gave up its weapons of mass destruction program. \"I think we are off to a good start. It is only a start but after many, many years, I think it is a very good thing that the United States and Libya are establishing a way forward,\" Rice told a news conference after talks with Gaddafi at a compound bombed by U.S. warplanes in 1986.",
					locked = IBool.YES, length = 10000) public static ConfigString readingSpeedText;
			/**
			 * Trash age and item caps: at least 1 day, and 1 to 1000 items.
			 */
			@ConfigNumber.Params(dflt = 7.0, min = 1.0) public static ConfigNumber trashDeleteDays;
			@ConfigNumber.Params(dflt = 100.0, min = 1.0, max = 1000.0) public static ConfigNumber maxTrashDeleteItems;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber maxAutoActionItems;
			/**
			 * Four values; BOTH combines the state text with initials, according to its option
			 * text.
			 */
			@ConfigSet.Params(dflt = "TEXT", options = {
					@COption(value = "TEXT", text = "State text"),
					@COption(value = "INITIALS", text = "Initials of last modifier"),
					@COption(value = "SHORTNAME", text = "Shortname of last modifier"),
					@COption(value = "BOTH", text = "Both state text and initials") }) public static ConfigCombo statusFieldContent;

			/**
			 * ALL, ELEMENT and COMMAND are the stored values; the default ALL is listed.
			 */
			@ConfigSet.Params(dflt = "ALL", options = {
					@COption(value = "ALL", text = "All media"),
					@COption(value = "ELEMENT", text = "Element media"),
					@COption(value = "COMMAND", text = "MOS command media") }) public static ConfigCombo storyClipIdsInOutsMode;
			/**
			 * NONE is a real option value here, unlike the empty-string "(none)" options used
			 * elsewhere.
			 */
			@ConfigSet.Params(dflt = "LABEL", options = {
					@COption(value = "NONE", text = "(none)"),
					@COption(value = "TYPE", text = "Type"),
					@COption(value = "LABEL", text = "Label") }) public static ConfigCombo storyClipIdsElementFormat;

			/**
			 * Only NAME and ID are offered, and NAME is the default.
			 */
			@ConfigSet.Params(dflt = "NAME", options = {
					@COption(value = "NAME", text = "Name"),
					@COption(value = "ID", text = "Id") }) public static ConfigCombo storyTapeReadableId;

			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean dragStoriesByName;
			/**
			 * Two options on one line; the default TEXT matches the first value.
			 */
			@ConfigSet.Params(dflt = "TEXT", options = {
					@COption(value = "TEXT", text = "Text only"), @COption(value = "SCRIPT", text = "Whole script") }) public static ConfigCombo scriptAlternativeMode;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showFullStoryFolderPath;
			/**
			 * The default NONE is a listed value, so no expiry action is the starting state.
			 */
			@ConfigSet.Params(dflt = "NONE", options = {
					@COption(value = "NONE", text = "(none)"),
					@COption(value = "DELETE", text = "Delete"),
					@COption(value = "ARCHIVE", text = "Archive") }) public static ConfigCombo expiredStoryAction;
			/**
			 * Values are mixed case, such as "scheduleTo", so comparisons against this variable
			 * must match that case exactly.
			 */
			@ConfigSet.Params(dflt = "scheduleTo", options = {
					@COption(value = "scheduleTo", text = "Schedule to"),
					@COption(value = "expiration", text = "Expiration") }) public static ConfigCombo expiredStoryField;
			/**
			 * The same 1 to 1000 item range as maxTrashDeleteItems.
			 */
			@ConfigNumber.Params(dflt = 100.0, min = 1.0, max = 1000.0) public static ConfigNumber maxExpiredStoryDeleteItems;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean scheduleDateRange;
			/**
			 * A ConfigList declared through the same ConfigSet.Params as the combos. req = false
			 * with an empty default allows no selection, and the variable is locked per field.
			 */
			@ConfigSet.Params(options = {
					@COption(value = "REPORTER", text = "Reporter assignment"),
					@COption(value = "PLAN_DUR", text = "Planned duration"),
					@COption(value = "STATUS", text = "Status"),
					@COption(value = "SCRIPT", text = "Script"),
					@COption(value = "ANY", text = "Any modification") }, dflt = "", req = false, locked = IBool.YES) public static ConfigList storyNotification;
		}

		/**
		 * Assignment trash and auto-action settings: two declare minimums and the other three
		 * declare no bounds.
		 */
		public static class Assignment {
			@ConfigNumber.Params(dflt = 7.0, min = 1.0) public static ConfigNumber assignmentTrashDeleteDays;
			@ConfigNumber.Params(dflt = 100.0, min = 1.0, max = 1000.0) public static ConfigNumber maxAssignmentTrashDeleteItems;
			@ConfigNumber.Params(dflt = 50.0) public static ConfigNumber assignmentTrashScavengerInterval;
			@ConfigNumber.Params(dflt = 1000.0) public static ConfigNumber maxAssignmentFolderAutoActionItems;
			@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber assignmentFolderAutoActionInterval;
		}

		/**
		 * Three numbers without declared bounds.
		 */
		public static class NewMedia {
			@ConfigNumber.Params(dflt = 14.0) public static ConfigNumber maxTwitterTrendsDays;
			@ConfigNumber.Params(dflt = 10.0) public static ConfigNumber maxTwitterTrendsItems;
			@ConfigNumber.Params(dflt = 23.0) public static ConfigNumber twitterShortenedURLLength;
		}

		/**
		 * Commercial settings, locked by default as part of System.
		 */
		public static class Commercials {
			/**
			 * 1 to 65535 covers every TCP and UDP port number except 0.
			 */
			@ConfigNumber.Params(dflt = 35000.0, min = 1.0, max = 65535.0) public static ConfigNumber commercialAgentPort;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean commercialAgentInsertsStories;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean commercialAgentErrDescr;
			/**
			 * The default -1 comes with no bounds; commercialAgentShowsAhead on the next line does
			 * the same.
			 */
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber commercialAgentShowsBack;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber commercialAgentShowsAhead;
			@ConfigString.Params(dflt = "Commercial", length = 100) public static ConfigString commercialAgentStoryElementLabel;
			@ConfigNumber.Params(dflt = 0.0) public static ConfigNumber commercialAgentInsertInterval;
		}

		/**
		 * The warn age 60 lies below the kick age 300, but no bound enforces that order.
		 */
		public static class Multisite {
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean multisiteAgentFullReplication;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean multisiteSharedClientAuth;
			@ConfigNumber.Params(dflt = 60.0) public static ConfigNumber multisiteSharedClientAuthWarnAge;
			@ConfigNumber.Params(dflt = 300.0) public static ConfigNumber multisiteSharedClientAuthKickAge;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean multisiteSharedClientAuthBypass;
			@ConfigNumber.Params(dflt = 2000.0) public static ConfigNumber multisiteSearchWait;
			@ConfigNumber.Params(dflt = 168.0) public static ConfigNumber maxMultisiteTaskAge; // Hours (7 days)
		}
		/**
		 * The field names x and y become the global variable names "x" and "y". No other folder
		 * anywhere in the tree may declare a field with either name.
		 */
		public static class Tray {
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean showPopups;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean showPanel;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber x;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber y;
		}
		/**
		 * Unlocks a subtree inside the locked System root: calcIBool(true, NO) gives false, so
		 * fields here default to unlocked while the rest of System stays locked.
		 */
		@FolderParams(locked = IBool.NO)
		public static class Messaging {
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean chatEnabled;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean popupOnOnline;
			/**
			 * The default BY_STATUS matches the value side, not the text "by status".
			 */
			@ConfigSet.Params(dflt = "BY_STATUS", options = {
					@COption(value = "BY_NAME", text = "by name"),
					@COption(value = "BY_STATUS", text = "by status") }) public static ConfigCombo rosterSortMode;
			/**
			 * The five custom status strings default to empty, with 100 characters each.
			 */
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString customStatusOnline;
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString customStatusAway;
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString customStatusDND;
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString customStatusChat;
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString customStatusNA;
			@ConfigNumber.Params(dflt = 300.0) public static ConfigNumber setAwayAfter;
			/**
			 * The message and user colours set no transparent attribute.
			 */
			@ConfigColor.Params(dflt = 255) public static ConfigColor hyperlinkColor;
			@ConfigColor.Params(dflt = 255) public static ConfigColor incomingUrgentUserColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor outgoingUrgentUserColor;
			@ConfigColor.Params(dflt = 255) public static ConfigColor incomingUserColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor outgoingUserColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor incomingUrgentMessageColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor outgoingUrgentMessageColor;
			@ConfigColor.Params(dflt = 0) public static ConfigColor incomingMessageColor;
			@ConfigColor.Params(dflt = 0) public static ConfigColor outgoingMessageColor;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean onlineOnly;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean flatView;
			/**
			 * Both hide delays have a minimum of 0, so zero is accepted.
			 */
			@ConfigNumber.Params(dflt = 30.0, min = 0.0) public static ConfigNumber hideUrgentAfter; // seconds
			@ConfigNumber.Params(dflt = 10.0, min = 0.0) public static ConfigNumber hidePopupsAfter; // seconds
			@ConfigColor.Params(dflt = 16711935) public static ConfigColor selectedForegroundColor;
			@ConfigColor.Params(dflt = 65280) public static ConfigColor selectedBackgroundColor;
			/**
			 * Sound file names default to plain file names, capped at 100 characters.
			 */
			@ConfigString.Params(dflt = "message.mp3", length = 100) public static ConfigString messageFile;
			@ConfigString.Params(dflt = "urgent.mp3", length = 100) public static ConfigString urgentFile;
			@ConfigString.Params(dflt = "story.mp3", length = 100) public static ConfigString storyFile;
			@ConfigString.Params(dflt = "wire.mp3", length = 100) public static ConfigString wireFile;
			/**
			 * A number with a minimum of 0 and a default of 0.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0) public static ConfigNumber borderType;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean messageBold;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean urgentMessageBold;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor urgentPopupColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor normalPopupColor;
			@ConfigColor.Params(dflt = 16777215) public static ConfigColor urgentMessageForegroundColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor urgentMessageBackgroundColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor urgentPopupBackgroundColor;
			@ConfigString.Params(dflt = "", length = 100) public static ConfigString setAwayComment;
			/**
			 * Window position defaults of -1 come with no bounds, while the size fields below have
			 * a minimum of 0.
			 */
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber contactListX;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber contactListY;
			@ConfigNumber.Params(dflt = 180.0, min = 0.0) public static ConfigNumber contactListHeight; // pixels
			@ConfigNumber.Params(dflt = 350.0, min = 0.0) public static ConfigNumber contactListWidth; // pixels
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showIncomingMessagePopup;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber popupX;
			@ConfigNumber.Params(dflt = -1.0) public static ConfigNumber popupY;
			@ConfigNumber.Params(dflt = 700.0, min = 0.0) public static ConfigNumber popupHeight; // pixels
			@ConfigNumber.Params(dflt = 700.0, min = 0.0) public static ConfigNumber popupWidth; // pixels
			/**
			 * A minimum of 0 allows a popup limit of zero.
			 */
			@ConfigNumber.Params(dflt = 3.0, min = 0.0) public static ConfigNumber popupsMAX; // number of popups
			@ConfigNumber.Params(dflt = 20.0, min = 0.0) public static ConfigNumber rosterCloseDelay;
			/**
			 * Stored values are digits written as strings, and the default "2" is the option with
			 * the text "Modeless".
			 */
			@ConfigSet.Params(options = {
					@COption(value = "0", text = "Horizontal Split"),
					@COption(value = "1", text = "Vertical Split"),
					@COption(value = "2", text = "Modeless"),
					@COption(value = "3", text = "New Tab"),
					@COption(value = "4", text = "Window")}, dflt = "2") public static ConfigCombo openChatIn;
			/**
			 * The same digits mean different things here: "3" is "In browser", whereas in
			 * openChatIn "3" is "New Tab", and "4" exists only there. Code must read each variable
			 * against its own options.
			 */
			@ConfigSet.Params(options = {
					@COption(value = "0", text = "Horizontal Split"),
					@COption(value = "1", text = "Vertical Split"),
					@COption(value = "2", text = "Modeless"),
					@COption(value = "3", text = "In browser")}, dflt = "2") public static ConfigCombo openVideoIn;
			/**
			 * An empty default with a 500-character cap.
			 */
			@ConfigString.Params(dflt = "", length = 500) public static ConfigString expandedNodes;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean sortContactsByName;
			/**
			 * Relocks inside the unlocked Messaging folder: calcIBool(false, YES) gives true, so
			 * these two fields default to locked again.
			 */
			@FolderParams(locked = IBool.YES)
			public static class SMS {
				/**
				 * The minimum of -1 admits a negative day count, one below zero; sentSMSMaxDays on
				 * the next line does the same.
				 */
				@ConfigNumber.Params(dflt = 7.0, min = -1.0) public static ConfigNumber unsentSMSMaxDays;
				@ConfigNumber.Params(dflt = 30.0, min = -1.0) public static ConfigNumber sentSMSMaxDays;
			}
		}
		
		/**
		 * Four widget colours without the transparent attribute.
		 */
		public static class Widgets {
			@ConfigColor.Params(dflt = 65280) public static ConfigColor foregroundColor;
			@ConfigColor.Params(dflt = 0) public static ConfigColor backgroundColor;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor urgentForegroundColor;
			@ConfigColor.Params(dflt = 16777215) public static ConfigColor urgentBackgroundColor;
		}
	}

	/**
	 * An unlocked root, scanned last by init, so its names are checked against every name
	 * registered before it.
	 */
	@FolderParams(locked = IBool.NO)
	public static class Exchange {

		public static class Import {
			/**
			 * The only Import string with a non-empty default; the others default to empty.
			 */
			@ConfigString.Params(dflt = "reportero", length = 200) public static ConfigString nsmlStoryImportReporterField;
			@ConfigString.Params(dflt = "", length = 200) public static ConfigString nsmlStoryImportDefaultElement;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean nsmlStoryImportSkipTextBeforeFirstElement;

			@ConfigString.Params(dflt = "", length = 200) public static ConfigString nsmlStoryImportMosObjectIdentityField;

			/**
			 * Four MOS object id fields are offered; the default objSlug is one of them.
			 */
			@ConfigSet.Params(
					dflt = "objSlug",
					options = {
							@COption(value = "objId", text = "objId"),
							@COption(value = "objSlug", text = "objSlug"),
							@COption(value = "jobId", text = "jobId"),
							@COption(value = "secondaryId", text = "secondaryId") }) public static ConfigCombo nsmlStoryImportOctopusMosObjectIdField;

			@ConfigString.Params(dflt = "", length = 200) public static ConfigString nsmlStoryImportOctopusMosObjectMosId;
			/**
			 * The two pattern strings default to empty and allow 200 characters.
			 */
			@ConfigString.Params(dflt = "", length = 200) public static ConfigString storyImportIgnoreMosIdPattern;
			@ConfigString.Params(dflt = "", length = 200) public static ConfigString storyImportBoundMosIdPattern;
		}

		/**
		 * Media player settings.
		 */
		public static class Media {
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mediaPlayerVisible;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean useVlcPlayer;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mediaPlayerAutoStart;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean mediaClip1Visible;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean mediaClip2Visible;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mediaKeyframesVisible;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean mediaXmlVisible;
			@ConfigString.Params(dflt = "", length = 200) public static ConfigString avelridxIndexUrl;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showDisconnectedMosObjects;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean sendDisconnectedMosObjectsToCommercialServer;
			/**
			 * The aspect width and height default to 4 and 3, each with a minimum of 1 so neither
			 * can be zero.
			 */
			@ConfigNumber.Params(dflt = 4.0, min = 1.0) public static ConfigNumber lowresAspectRatioWidth;
			@ConfigNumber.Params(dflt = 3.0, min = 1.0) public static ConfigNumber lowresAspectRatioHeight;
			/**
			 * A minimum of 1 is declared, so a zero interval is outside the range.
			 */
			@ConfigNumber.Params(dflt = 700.0, min = 1.0) public static ConfigNumber playerRefreshInterval; // Interval in milliseconds
			/**
			 * The volume range is 0 to 100, with a default of 50.
			 */
			@ConfigNumber.Params(dflt = 50.0, min = 0.0, max = 100.0) public static ConfigNumber mediaPlayerVolume;
		}


		public static class Mos {

			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean usingMos;
			@ConfigString.Params(dflt = "%CHANNEL %SHORTNAME", length = 100) public static ConfigString mosAlternativeChannelPattern;
			/**
			 * Stored values are short mixed-case codes such as "deact" and "offAirStatus"; the
			 * default is "never".
			 */
			@ConfigSet.Params(
					dflt = "never",
					options = {
							@COption(value = "never", text = "Never"),
							@COption(value = "deact", text = "When deactivated"),
							@COption(value = "offAirStatus", text = "When off-air status") }) public static ConfigCombo markShowsAired;
			/**
			 * Defaults to 0 and may be 0.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0) public static ConfigNumber removeManualActivations; // minutes
			/**
			 * The options attribute precedes dflt; STARTS_WITH is the default.
			 */
			@ConfigSet.Params(options = { 
					@COption(value = "STARTS_WITH", text = "from the beginning"), 
					@COption(value = "ENDS_WITH", text = "from the end")  
			}, dflt = "STARTS_WITH") public static ConfigCombo mosObjectReadableIdSearch;

			/**
			 * Four empty strings: the web form URL allows 200 characters and each script allows
			 * 100.
			 */
			public static class Aveco {
				@ConfigString.Params(dflt = "", length = 200) public static ConfigString avecoWebFormUrl;
				@ConfigString.Params(dflt = "", length = 100) public static ConfigString avecoPlayerScript;
				@ConfigString.Params(dflt = "", length = 100) public static ConfigString avecoBrowserScript;
				@ConfigString.Params(dflt = "", length = 100) public static ConfigString avecoEditorScript;
			}

		}
	}

	/**
	 * An unlocked root scanned third, after User and System.
	 */
	@FolderParams(locked = IBool.NO)
	public static class Other {
		/**
		 * The range is 0 to 100, with a default of 25.
		 */
		@ConfigNumber.Params(dflt = 25.0, min = 0.0, max = 100.0) public static ConfigNumber maxContactNameDifference;
		@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo contactBidPrintFontName;
		@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber contactBidPrintFontSize;
		/**
		 * Offers the three-value print type list also used for contactPrintType and
		 * storyFolderPrintType.
		 */
		@ConfigSet.Params(dflt = "DEFAULT", options = {
				@COption(value = "DEFAULT", text = "DEFAULT"),
				@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
				@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo contactBidPrintType;
		@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo contactPrintFontName;
		@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber contactPrintFontSize;
		@ConfigSet.Params(dflt = "DEFAULT", options = {
				@COption(value = "DEFAULT", text = "DEFAULT"),
				@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
				@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo contactPrintType;
	}

	/**
	 * An unlocked root scanned fourth. It holds the largest groups: Script and Rundown.
	 */
	@FolderParams(locked = IBool.NO)
	public static class Core {
		public static class Script {
			/**
			 * Locked per variable inside the unlocked Core root, like several other fields in
			 * Script.
			 */
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean inbuiltTurkishSpellCheck;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean spellCheck;
			/**
			 * req = false permits no selection even though the default selects "en_US". The
			 * dictionary list comes from a named source, not from inline options.
			 */
			@ConfigSet.Params(dflt = "en_US", req = false, optionSource = "dictionaryManager")
			public static ConfigCombo spellCheckDictionaryLanguage; // No option selected means no dictionary
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean cueInOut;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean clipManualInOutAlwaysVisible;
			/**
			 * Two options written on one line; LTR is the default.
			 */
			@ConfigSet.Params(dflt = "LTR", options = { @COption(value = "LTR", text = "LTR"), @COption(value = "RTL", text = "RTL") }) public static ConfigCombo textOrientation;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean assetDetachConfirm;
			@ConfigNumber.Params(dflt = 30.0, min = 0.0) public static ConfigNumber autoSavePeriod; // seconds
			@ConfigNumber.Params(dflt = 15.0, min = 0.0) public static ConfigNumber virtualUpdatePeriod; // seconds
			/**
			 * The range is 1 to 999, with a default of 70.
			 */
			@ConfigNumber.Params(dflt = 70.0, min = 1.0, max = 999.0) public static ConfigNumber defaultReadingSpeed; // words per minute
			/**
			 * Uses clientFontSource, while the print font names use clientServerFontSource, so the
			 * two kinds of font combos draw options from different named sources.
			 */
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientFontSource") public static ConfigCombo fontFamily;
			@ConfigNumber.Params(dflt = 16.0, min = 8.0, max = 72.0) public static ConfigNumber fontSize;
			/**
			 * The value "SIDE-BY-SIDE" contains hyphens and must be compared exactly as spelled.
			 */
			@ConfigSet.Params(dflt = "COMBINED", options = { @COption(value = "COMBINED", text = "COMBINED"), @COption(value = "SIDE-BY-SIDE", text = "SIDE-BY-SIDE") }) public static ConfigCombo diffMode;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean diffInPlainText;																			
			/**
			 * The two diff colours set no transparent attribute.
			 */
			@ConfigColor.Params(dflt = 16726843) public static ConfigColor diffDeleteBackground;														
			@ConfigColor.Params(dflt = 3800889) public static ConfigColor diffInsertBackground;
			@ConfigSet.Params(dflt = "OUT", options = { @COption(value = "OUT", text = "OUT"), @COption(value = "DUR", text = "DUR") }) public static ConfigCombo cgOutMode;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean checkCommandTimecodeOrder;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean cgDlgModeless;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean cgPreviewWhileTyping;
			/**
			 * Only a maximum of 100 is declared, so no lower bound comes from the annotation.
			 */
			@ConfigNumber.Params(dflt = 15.0, max = 100.0) public static ConfigNumber clipWhispererMaxResults;
			/**
			 * Of the four FULL/SMART combos, durationTagTimecodeFormat alone defaults to SMART;
			 * the others default to FULL.
			 */
			@ConfigSet.Params(dflt = "FULL", options = { @COption(value = "FULL", text = "FULL"), @COption(value = "SMART", text = "SMART") }) public static ConfigCombo scriptTimecodeFormat;
			@ConfigSet.Params(dflt = "SMART", options = { @COption(value = "FULL", text = "FULL"), @COption(value = "SMART", text = "SMART") }) public static ConfigCombo durationTagTimecodeFormat;
			/**
			 * The field name starts with capitals, and the variable name is the field name as
			 * written, so getVar needs "CGTimecodeFormat" exactly. The same holds for
			 * MOSCueOutMode and MOSCueInOutTimecodeFormat.
			 */
			@ConfigSet.Params(dflt = "FULL", options = { @COption(value = "FULL", text = "FULL"), @COption(value = "SMART", text = "SMART") }) public static ConfigCombo CGTimecodeFormat;
			@ConfigSet.Params(dflt = "OUT", options = { @COption(value = "OUT", text = "OUT"), @COption(value = "DUR", text = "DUR") }) public static ConfigCombo MOSCueOutMode;
			@ConfigSet.Params(dflt = "FULL", options = { @COption(value = "FULL", text = "FULL"), @COption(value = "SMART", text = "SMART") }) public static ConfigCombo MOSCueInOutTimecodeFormat;
			/**
			 * Media width and height default to 600 and 500, with a minimum of 0.
			 */
			@ConfigNumber.Params(dflt = 600.0, min = 0.0) public static ConfigNumber mediaWidth;
			@ConfigNumber.Params(dflt = 500.0, min = 0.0) public static ConfigNumber mediaHeight;
			/**
			 * By default the user is asked on each conversion whether the bound object is set.
			 */
			@ConfigSet.Params(dflt = "ask", options = { @COption(value = "true", text = "Yes"), @COption(value = "false", text = "No"), @COption(value = "ask", text = "Ask") })
			public static ConfigCombo scriptElemConversionSetBound;
			/**
			 * Two matching modes; POSITION is the default.
			 */
			@ConfigSet.Params(dflt = "POSITION", options = {
					@COption(value = "POSITION", text = "Position"), @COption(value = "LABEL", text = "Label") }) public static ConfigCombo conversionElementMatchingMode;
			/**
			 * FORBIDDEN appears in both this and the next combo, with different texts, so each is
			 * read against its own options.
			 */
			@ConfigSet.Params(dflt = "FILL", options = { @COption(value = "FILL", text = "Fill"), @COption(value = "FORBIDDEN", text = "Forbidden") }) public static ConfigCombo conversionMissingElementsAction;
			@ConfigSet.Params(dflt = "END", options = {
					@COption(value = "END", text = "Put extra elements at the end"), @COption(value = "FORBIDDEN", text = "Forbidden") }) public static ConfigCombo conversionExtraElementsAction;
			/**
			 * Locked, empty by default, with a 255-character cap.
			 */
			@ConfigString.Params(dflt = "", length = 255, locked = IBool.YES) public static ConfigString conversionExistingTemplateNamePattern;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean scriptMosObjInsertOverwritesBound;
			/**
			 * Three locked booleans: usingMosCommands, usingPluginlessMosCreate and
			 * usingScriptElements.
			 */
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean usingMosCommands;
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean usingPluginlessMosCreate;
			@ConfigBoolean.Params(dflt = true, locked = IBool.YES) public static ConfigBoolean usingScriptElements;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean useWhitespaceTextBreaker;
			@ConfigNumber.Params(dflt = 12.0, min = 6.0, max = 48.0) public static ConfigNumber scriptPrintFontSize;
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo scriptPrintFontName;
			/**
			 * Four print types, including WYSIWYG; DEFAULT comes first and is the default.
			 */
			@ConfigSet.Params(dflt = "DEFAULT", options = {
					@COption(value = "DEFAULT", text = "DEFAULT"),
					@COption(value = "WYSIWYG", text = "WYSIWYG"),
					@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
					@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo scriptPrintType;
			@ConfigNumber.Params(dflt = 12.0, min = 6.0, max = 48.0) public static ConfigNumber prompterPrintFontSize;
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo prompterPrintFontName;
			/**
			 * Adds an AS_SCRIPT value that scriptPrintType does not offer.
			 */
			@ConfigSet.Params(
					dflt = "DEFAULT",
					options = {
							@COption(value = "DEFAULT", text = "DEFAULT"),
							@COption(value = "AS_SCRIPT", text = "AS_SCRIPT"),
							@COption(value = "WYSIWYG", text = "WYSIWYG"),
							@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
							@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo prompterPrintType;
			/**
			 * The default 0 lies inside the 0 to 512 range.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0, max = 512.0) public static ConfigNumber maxParagraphLength;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean breakOversizedParagraphs;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showParagraphMarks;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean focusNewCommands;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showCGPreviewInCommands;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean includeDontCountInParagraphLength;
			/**
			 * The two clip column widths share the range 20 to 999 and a default of 250.
			 */
			@ConfigNumber.Params(dflt = 250.0, min = 20.0, max = 999.0) public static ConfigNumber clipNameWidth;
			@ConfigNumber.Params(dflt = 250.0, min = 20.0, max = 999.0) public static ConfigNumber clipIdWidth;
			/**
			 * A locked boolean that defaults to true.
			 */
			@ConfigBoolean.Params(dflt = true, locked = IBool.YES) public static ConfigBoolean scriptCollaborativeEditing;

			/**
			 * From here to scriptFocusedCommandForeground, each command kind has a foreground and
			 * background pair, all marked transparent = false.
			 */
			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptMosObjectForeground;
			@ConfigColor.Params(dflt = 39270, transparent = false) public static ConfigColor scriptMosObjectBackground;

			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptMosCommandForeground;
			@ConfigColor.Params(dflt = 10027008, transparent = false) public static ConfigColor scriptMosCommandBackground;

			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptCgCommandForeground;
			@ConfigColor.Params(dflt = 39372, transparent = false) public static ConfigColor scriptCgCommandBackground;

			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptCgCommandLineForeground;
			@ConfigColor.Params(dflt = 52428, transparent = false) public static ConfigColor scriptCgCommandLineBackground;

			@ConfigColor.Params(dflt = 0, transparent = false) public static ConfigColor scriptNoteCommandForeground;
			@ConfigColor.Params(dflt = 13421772, transparent = false) public static ConfigColor scriptNoteCommandBackground;

			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptInsertCommandForeground;
			@ConfigColor.Params(dflt = 10027059, transparent = false) public static ConfigColor scriptInsertCommandBackground;

			/**
			 * The color cannot be transparent, so zero alpha will not be honored.
			 */
			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptTagForeground;
			/**
			 * The color cannot be transparent, so zero alpha will not be honored.
			 */
			@ConfigColor.Params(dflt = 39372, transparent = false) public static ConfigColor scriptTagBackground;

			/**
			 * The color cannot be transparent, so zero alpha will not be honored.
			 */
			@ConfigColor.Params(dflt = 16777215, transparent = false) public static ConfigColor scriptMarkerForeground;
			/**
			 * The color cannot be transparent, so zero alpha will not be honored.
			 */
			@ConfigColor.Params(dflt = 39372, transparent = false) public static ConfigColor scriptMarkerBackground;

			// The color cannot be transparent
			@ConfigColor.Params(dflt = 16762880, transparent = false) public static ConfigColor scriptFocusedCommandBackground;
			/**
			 * Pairs with scriptFocusedCommandBackground just above, and is also non-transparent.
			 */
			@ConfigColor.Params(dflt = 0, transparent = false) public static ConfigColor scriptFocusedCommandForeground;

			/**
			 * Locked script text with a 65535-character cap, matching rundownImportScript in
			 * System.Shows.
			 */
			@ConfigString.Params(dflt = "", length = 65535, locked = IBool.YES) public static ConfigString scriptMosXmlImportScript; // JavaScript
		}

		/**
		 * Shares its class name with System.Story, with different field names.
		 */
		public static class Story {
			/**
			 * REMOVE and PURGE are stored as upper-case words; REMOVE is the default.
			 */
			@ConfigSet.Params(dflt = "REMOVE", options = {
					@COption(value = "REMOVE", text = "Remove"),
					@COption(value = "PURGE", text = "Purge") }) public static ConfigCombo defaultRemoveOperation;
			/**
			 * The default CG size is 400 by 300, each with a minimum of 0.
			 */
			@ConfigNumber.Params(dflt = 400.0, min = 0.0) public static ConfigNumber defaultCGWidth;
			@ConfigNumber.Params(dflt = 300.0, min = 0.0) public static ConfigNumber defaultCGHeight;
			/**
			 * A non-transparent background colour with a default of 0.
			 */
			@ConfigColor.Params(dflt = 0, transparent = false) public static ConfigColor defaultCGBackground;
			/**
			 * Locked, empty by default, and at most 10 characters.
			 */
			@ConfigString.Params(dflt = "", length = 10, locked = IBool.YES) public static ConfigString storyGroupDelimiter;
			/**
			 * The range is 50 to 300, with a default of 100.
			 */
			@ConfigNumber.Params(dflt = 100.0, min = 50.0, max = 300.0) public static ConfigNumber storyGroupWidth;
		}

		public static class Export {
			/**
			 * The two export paths default to relative slash-separated paths and allow 999
			 * characters.
			 */
			@ConfigString.Params(dflt = "export/rundowns", length = 999) public static ConfigString exportRundownPath;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportRundownAsciiFilesystemPathAndNames;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportRundownFilePerStory;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportRundownTxt;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportRundownXml;
			@ConfigString.Params(dflt = "export/folders", length = 999) public static ConfigString exportStoryFolderPath;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportStoryTxt;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean exportStoryXml;
		}

		public static class StoryFolder {
			/**
			 * Print settings for story folders follow the same pattern as Assignment and
			 * TopicPreview.
			 */
			@ConfigString.Params(dflt = "", length = 500) public static ConfigString storyFolderPreviewOrientation;
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo storyFolderPrintFontName;
			@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber storyFolderPrintFontSize;
			@ConfigSet.Params(dflt = "DEFAULT", options = {
					@COption(value = "DEFAULT", text = "DEFAULT"),
					@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
					@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo storyFolderPrintType;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean storyFolderPrintHorizontalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean storyFolderPrintVerticalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean storyFolderPrintAlternateOddRows;
		}

		/**
		 * Rundown display, timing, colour and selector settings, unlocked by default under Core.
		 */
		public static class Rundown {
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean showDurationsOfSkippedSlugs;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean showTotalDurationsInFullFormat;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownEndTimeChangeAffectPlannedDuration;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean buddyIsAboveScript;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clearRetimeOnMove;
			/**
			 * Among the Rundown booleans, this one and several below are locked per variable.
			 */
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean clipRemovalFromMosActiveLocationConfirmation;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean offAirSlugIsFluctuant;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean segmentSlugIsFluctuant;
			@ConfigBoolean.Params(dflt = true, locked = IBool.YES) public static ConfigBoolean segmentSlugCountsAbove;
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean segmentSlugsAreMovedAsGroup;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean centerTextSlug;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean wrapTextSlug;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean colorizeNewestRetimeSlugAsOnAir;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean autoMoveCursorWhenRetimed;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean slugHitTimeAffectsShowExtent;
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean slugDurationIsAlwaysPlanDur;
			@ConfigString.Params(dflt = "", length = 500) public static ConfigString rundownPreviewOrientation;
			/**
			 * DISABLE, NORMAL and ALL; the default NORMAL sits in the middle of the list.
			 */
			@ConfigSet.Params(
					dflt = "NORMAL",
					options = {
							@COption(value = "DISABLE", text = "disable"),
							@COption(value = "NORMAL", text = "normal"),
							@COption(value = "ALL", text = "all") }) public static ConfigCombo flashSlugMode;
			/**
			 * The flash line count may be 0; the two intervals below have lower bounds of 50 and
			 * 500.
			 */
			@ConfigNumber.Params(dflt = 10.0, min = 0.0, max = 100.0) public static ConfigNumber flashSlugLineCount;
			@ConfigNumber.Params(dflt = 100.0, min = 50.0, max = 1000.0) public static ConfigNumber flashSlugLineInterval; // ms
			@ConfigNumber.Params(dflt = 1000.0, min = 500.0, max = 5000.0) public static ConfigNumber flashSlugIconInterval; // ms
			/**
			 * Each of the four duration thresholds is bounded to 0 through 3600.
			 */
			@ConfigNumber.Params(dflt = 5.0, min = 0.0, max = 3600.0) public static ConfigNumber durTresholdOver;
			@ConfigNumber.Params(dflt = 8.0, min = 0.0, max = 3600.0) public static ConfigNumber durTresholdUnder;
			@ConfigNumber.Params(dflt = 60.0, min = 0.0, max = 3600.0) public static ConfigNumber durTresholdSlugOver;
			@ConfigNumber.Params(dflt = 20.0, min = 0.0, max = 3600.0) public static ConfigNumber durTresholdSlugUnder;
			/**
			 * transparent = true marks this and the following duration colours as allowed to carry
			 * transparency, unlike the script colours marked false.
			 */
			@ConfigColor.Params(dflt = -256, transparent = true) public static ConfigColor fgDurationOver; // default: yellow
			@ConfigColor.Params(dflt = -65536, transparent = true) public static ConfigColor bgDurationOver; // default: red
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor fgDurationUnder; // default: black
			@ConfigColor.Params(dflt = -1525760, transparent = true) public static ConfigColor bgDurationUnder; // default: yellow
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor fgDurationLimit; // default: black
			/**
			 * Has no trailing default note, unlike its neighbours.
			 */
			@ConfigColor.Params(dflt = -8877569, transparent = true) public static ConfigColor bgDurationLimit;
			@ConfigColor.Params(dflt = -256, transparent = true) public static ConfigColor fgDurationSlugOver; // default: bright yellow
			@ConfigColor.Params(dflt = -65536, transparent = true) public static ConfigColor bgDurationSlugOver; // default: bright red
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor fgDurationSlugUnder; // default: black
			@ConfigColor.Params(dflt = -1525760, transparent = true) public static ConfigColor bgDurationSlugUnder; // default: yellow
			@ConfigColor.Params(dflt = 0, transparent = true) public static ConfigColor fgDurationSlugLimit; // default: transparent
			@ConfigColor.Params(dflt = 0, transparent = true) public static ConfigColor bgDurationSlugLimit; // default: transparent
			/**
			 * Both manual-start thresholds default to 0 within 0 to 3600.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0, max = 3600.0) public static ConfigNumber manualStartThresholdSlugOver;
			@ConfigNumber.Params(dflt = 0.0, min = 0.0, max = 3600.0) public static ConfigNumber manualStartThresholdSlugUnder;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor fgManualStartSlugOver; // default: black
			@ConfigColor.Params(dflt = -1525760, transparent = true) public static ConfigColor bgManualStartSlugOver; // default: yellow
			@ConfigColor.Params(dflt = -256, transparent = true) public static ConfigColor fgManualStartSlugUnder; // default: bright yellow
			@ConfigColor.Params(dflt = -65536, transparent = true) public static ConfigColor bgManualStartSlugUnder; // default: bright red
			@ConfigColor.Params(dflt = 0, transparent = true) public static ConfigColor fgManualStartSlugLimit; // default: transparent
			@ConfigColor.Params(dflt = 0, transparent = true) public static ConfigColor bgManualStartSlugLimit; // default: transparent
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean expandOnAirSegments;
			/**
			 * A minimum of 0 with a default of 0.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0) public static ConfigNumber expandOnAirSegmentsAhead;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean viewFollowsOnAirSlug;
			/**
			 * The range is 0 to 100, with a default of 30.
			 */
			@ConfigNumber.Params(dflt = 30.0, min = 0.0, max = 100.0) public static ConfigNumber viewFollowsOnAirSlugPerc;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockRundownRunning;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockRundownCountdown;

			/**
			 * One of few combos that set req = true explicitly; START_PLAN is the default.
			 */
			@ConfigSet.Params(
					options = {
							@COption(value = "START_ACTUAL", text = "Start + Actual duration"),
							@COption(value = "START_PLAN", text = "Start + Planned duration"),
							@COption(value = "SCHEDULED_PLAN", text = "Scheduled start + Planned duration") }, dflt = "START_PLAN", req = true) public static ConfigCombo clockRundownCountdownMode;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockRundownDiff;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean clockRundownEnd;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSegmentRunning;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSegmentCountdown;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSegmentDiff;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockPrevSegmentDiff;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockNextSegmentDiff;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSlugRunning;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSlugCountdown;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockSlugDiff;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean clockStopwatch;
			/**
			 * The warning threshold is bounded to 0 through 3600, with a default of 3.
			 */
			@ConfigNumber.Params(dflt = 3.0, min = 0.0, max = 3600.0) public static ConfigNumber clockWarnThreshold;
			/**
			 * Clock colours set no transparent attribute, unlike the slug colours that follow.
			 */
			@ConfigColor.Params(dflt = 0) public static ConfigColor clockBackground;
			@ConfigColor.Params(dflt = 16777215) public static ConfigColor clockBorder;
			@ConfigColor.Params(dflt = 65280) public static ConfigColor clockLocalBorder;
			@ConfigColor.Params(dflt = 16762880) public static ConfigColor clockWarn;
			@ConfigColor.Params(dflt = 65280) public static ConfigColor clockNorm;
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor clockOver;
			@ConfigColor.Params(dflt = 13434828) public static ConfigColor clockRunningRundown;
			@ConfigColor.Params(dflt = 13421823) public static ConfigColor clockRunningSlug;
			/**
			 * From here through skippedSlugBackground, every slug colour is marked transparent =
			 * true.
			 */
			@ConfigColor.Params(dflt = -1, transparent = true) public static ConfigColor retimeForeground;
			@ConfigColor.Params(dflt = -8355712, transparent = true) public static ConfigColor retimeBackground;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor jingleSlugForeground;
			@ConfigColor.Params(dflt = -3342388, transparent = true) public static ConfigColor jingleSlugBackground;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor breakSlugForeground;
			@ConfigColor.Params(dflt = -13108, transparent = true) public static ConfigColor breakSlugBackground;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor insertSlugForeground;
			@ConfigColor.Params(dflt = -39322, transparent = true) public static ConfigColor insertSlugBackground;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor segmentSlugForeground;
			@ConfigColor.Params(dflt = -1694459393, transparent = true) public static ConfigColor segmentSlugBackground;
			@ConfigColor.Params(dflt = -16777216, transparent = true) public static ConfigColor textSlugForeground;
			@ConfigColor.Params(dflt = -1899181056, transparent = true) public static ConfigColor textSlugBackground;
			@ConfigColor.Params(dflt = -1, transparent = true) public static ConfigColor offAirSlugForeground;
			@ConfigColor.Params(dflt = -65485, transparent = true) public static ConfigColor offAirSlugBackground;
			@ConfigColor.Params(dflt = -1, transparent = true) public static ConfigColor onAirSlugForeground;
			@ConfigColor.Params(dflt = -251710720, transparent = true) public static ConfigColor onAirSlugBackground;
			@ConfigColor.Params(dflt = -3355444, transparent = true) public static ConfigColor airedSlugForeground;
			@ConfigColor.Params(dflt = -256855888, transparent = true) public static ConfigColor airedSlugBackground;
			@ConfigColor.Params(dflt = -1, transparent = true) public static ConfigColor latestManualStartForeground;
			@ConfigColor.Params(dflt = -256180224, transparent = true) public static ConfigColor latestManualStartBackground;
			@ConfigColor.Params(dflt = -13421773, transparent = true) public static ConfigColor cuedSlugForeground;
			@ConfigColor.Params(dflt = -268370176, transparent = true) public static ConfigColor cuedSlugBackground;
			@ConfigColor.Params(dflt = -3355444, transparent = true) public static ConfigColor skippedSlugForeground;
			@ConfigColor.Params(dflt = -260013952, transparent = true) public static ConfigColor skippedSlugBackground;
			/**
			 * The two manual element channel colours set no transparent attribute.
			 */
			@ConfigColor.Params(dflt = 16711680) public static ConfigColor manualSlugElementChannelForeground;
			@ConfigColor.Params(dflt = 16777215) public static ConfigColor manualSlugElementChannelBackground;
			/**
			 * The range is 0 to 50, with a default of 0.
			 */
			@ConfigNumber.Params(dflt = 0.0, min = 0.0, max = 50.0) public static ConfigNumber onAirSlugVerticalGap;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownListEditableByTyping;
			/**
			 * Options come from a fixed eql query string instead of an inline list. No value is
			 * spliced into it, and with req = false and an empty default, no selection is allowed.
			 */
			@ConfigSet.Params(eql = "select groupId, name from UserGroup where access='PUBLIC_RO' order by name", dflt = "", req = false) public static ConfigCombo rundownLockPickers;
			/**
			 * A ConfigList whose three values may be combined or left empty, since req is false.
			 */
			@ConfigSet.Params(options = {
					@COption(value = "SCRIPT", text = "Script"),
					@COption(value = "SLUG", text = "Slug"),
					@COption(value = "OTHER", text = "Other") }, dflt = "", req = false) public static ConfigList rundownLockExtent;
			/**
			 * Import and reverse-sort flags are locked per variable; the expand flags below are
			 * not.
			 */
			@ConfigBoolean.Params(dflt = false, locked = IBool.YES) public static ConfigBoolean rundownImportActionEnabled;
			@ConfigBoolean.Params(dflt = true, locked = IBool.YES) public static ConfigBoolean rundownSelectorReverseSort;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownSelectorExpandAll;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rundownSelectorExpandCurrent;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rundownSelectorExpandDateTime;
			/**
			 * Mode0 declares the full option list, and Mode1 through Mode9 copy it by name through
			 * optionCopy. Renaming rundownSelectorMode0 therefore requires editing those nine
			 * strings. Values ending in # are separate options from their plain counterparts:
			 * "MONTH" has the text year-month, while "MONTH#" has month only.
			 */
			@ConfigSet.Params(
					dflt = "",
					options = {
							@COption(value = "", text = "(not used)"),
							@COption(value = "CHANNEL", text = "channel"),
							@COption(value = "NAMED", text = "named"),
							@COption(value = "YEAR", text = "year"),
							@COption(value = "MONTH", text = "year-month"),
							@COption(value = "WEEK_OF_YEAR", text = "year-week"),
							@COption(value = "WEEK_OF_MONTH", text = "year-month-week"),
							@COption(value = "DATE", text = "year-month-day"),
							@COption(value = "HOUR", text = "date and hours"),
							@COption(value = "MINUTE", text = "date and hours:minutes"),
							@COption(value = "MONTH#", text = "month only"),
							@COption(value = "WEEK_OF_YEAR#", text = "week of year only"),
							@COption(value = "WEEK_OF_MONTH#", text = "week of month only"),
							@COption(value = "DAY_OF_YEAR#", text = "day of year only"),
							@COption(value = "DAY_OF_MONTH#", text = "day of month only"),
							@COption(value = "DAY_OF_WEEK#", text = "day of week only"),
							@COption(value = "DAY_OF_WEEK_IN_MONTH#", text = "day of week in month only"),
							@COption(value = "HOUR#", text = "hours only"),
							@COption(value = "MINUTE#", text = "minutes only") }) public static ConfigCombo rundownSelectorMode0;
			/**
			 * Each selector slot has an amount bounded to 1 through 366; only slot 6 changes the
			 * default, to 4.
			 */
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount0;
			/**
			 * Each slot's format string is capped at 20 characters and is empty unless a default
			 * is set, as in slots 4 and 6.
			 */
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat0;
			/**
			 * Slot defaults across the ten slots: 0 is empty, 1 is CHANNEL, 2 is NAMED, 3 is
			 * empty, 4 is DATE, 5 is empty, 6 is HOUR, and 7 through 9 are empty.
			 */
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "CHANNEL") public static ConfigCombo rundownSelectorMode1;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount1;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat1;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "NAMED") public static ConfigCombo rundownSelectorMode2;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount2;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat2;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "") public static ConfigCombo rundownSelectorMode3;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount3;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat3;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "DATE") public static ConfigCombo rundownSelectorMode4;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount4;
			/**
			 * The only slot format whose default is wrapped in braces.
			 */
			@ConfigString.Params(dflt = "{MEDIUM}", length = 20) public static ConfigString rundownSelectorFormat4;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "") public static ConfigCombo rundownSelectorMode5;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount5;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat5;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "HOUR") public static ConfigCombo rundownSelectorMode6;
			@ConfigNumber.Params(dflt = 4.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount6;
			/**
			 * Pairs with the HOUR mode and an amount of 4 in this slot.
			 */
			@ConfigString.Params(dflt = "HH:mm", length = 20) public static ConfigString rundownSelectorFormat6;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "") public static ConfigCombo rundownSelectorMode7;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount7;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat7;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "") public static ConfigCombo rundownSelectorMode8;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount8;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat8;
			@ConfigSet.Params(optionCopy = "rundownSelectorMode0", dflt = "") public static ConfigCombo rundownSelectorMode9;
			@ConfigNumber.Params(dflt = 1.0, min = 1.0, max = 366.0) public static ConfigNumber rundownSelectorAmount9;
			@ConfigString.Params(dflt = "", length = 20) public static ConfigString rundownSelectorFormat9;


			/**
			 * The plan and duration display flags; only the difference flag defaults to true.
			 */
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownShowPlanStoryDurationSum;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rundownShowPlanActualDurationDifference;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownShowPlanRundownStorySumDurationDifference;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownShowPlanActualEndTimeDifference;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownShowPlanEndTime;
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo rundownPrintListFontName;
			@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber rundownPrintListFontSize;
			/**
			 * Defaults to FIXED_SIZE, while the other three-value print type lists default to
			 * DEFAULT.
			 */
			@ConfigSet.Params(dflt = "FIXED_SIZE", options = {
				@COption(value = "DEFAULT", text = "DEFAULT"),
				@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
				@COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo rundownPrintListType;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rundownPrintAlternateOddRows;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean rundownPrintHorizontalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean rundownPrintVerticalLines;
		}

		public static class TopicPreview {
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo topicPreviewPrintListFontName;
			@ConfigNumber.Params(dflt = 11.0, min = 6.0, max = 48.0) public static ConfigNumber topicPreviewPrintListFontSize;
			/**
			 * Three options written on one line; DEFAULT is the default.
			 */
			@ConfigSet.Params(dflt = "DEFAULT", options = { @COption(value = "DEFAULT", text = "DEFAULT"), @COption(value = "FIXED_SIZE", text = "FIXED_SIZE"), @COption(value = "CUSTOM", text = "CUSTOM") }) public static ConfigCombo topicPreviewPrintListType;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean topicPreviewPrintAlternateOddRows;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean topicPreviewPrintHorizontalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean topicPreviewPrintVerticalLines;
		}

		public static class Print {
			/**
			 * The fallback print settings. defaultPrintType lists four options and defaults to
			 * WYSIWYG.
			 */
			@ConfigNumber.Params(dflt = 12.0, min = 6.0, max = 48.0) public static ConfigNumber defaultPrintFontSize;
			@ConfigSet.Params(dflt = "Verdana", optionSource = "clientServerFontSource") public static ConfigCombo defaultPrintFontName;
			@ConfigSet.Params(dflt = "WYSIWYG", options = {
					@COption(value = "WYSIWYG", text = "WYSIWYG"),
					@COption(value = "FIXED_SIZE", text = "FIXED_SIZE"),
					@COption(value = "CUSTOM", text = "CUSTOM"),
					@COption(value = "DEFAULT", text = "DEFAULT") }) public static ConfigCombo defaultPrintType;
			@ConfigBoolean.Params(dflt = true) public static ConfigBoolean defaultPrintHorizontalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean defaultPrintVerticalLines;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean defaultPrintAlternateOddRows;
			/**
			 * Both booleans default to false.
			 */
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean normalizeUnicodeBeforePrinting;
			@ConfigBoolean.Params(dflt = false) public static ConfigBoolean htmlPrint;
		}

	}

	/**
	 * Unchecked, so the throws clauses on the getVar methods only document it. It is thrown both
	 * for an unknown name and for a name whose variable has the wrong class.
	 */
	public static class ConfigVarNotFoundException extends RuntimeException {
		public ConfigVarNotFoundException(String msg) {
			super(msg);
		}
	}

	// -------------------- public accessors to config vars --------------------

	public static List<ConfigVar> getVars() {
		// Returns the live synchronized list, not a copy. Callers that iterate must hold its lock,
		// as the Collections.synchronizedList contract requires, and anything added through it
		// changes the registry. It is empty before init.
		return vars;
	}

	/**
	 * Finds the variable by exact field name, then checks its runtime class with isInstance, so
	 * subclasses of clazz pass. For example, "fontSize" with ConfigNumber.class returns
	 * Core.Script.fontSize, while the same name with ConfigBoolean.class throws "is not of type".
	 * A null clazz fails on the isInstance call.
	 */
	public static <T> T getVar(String name, Class<T> clazz) throws ConfigVarNotFoundException {
		// An unknown name throws here with the "does not exist" message before the type check
		// runs.
		ConfigVar var = getVar(name);
		if (!clazz.isInstance(var)) {
			throw new ConfigVarNotFoundException("Configuration variable \"" + name + "\" is not of type " + clazz.getName());
		}
		// The cast is erased to Object; the isInstance check above is what ensures the returned
		// object is an instance of clazz.
		return (T) var;
	}

	/**
	 * @see Config#getVar(java.lang.String, java.lang.Class)
	 */
	public static ConfigVar getVar(String name) throws ConfigVarNotFoundException {
		// HashMap accepts a null key, so a null name simply finds nothing and leads to the "does
		// not exist" exception.
		ConfigVar var = varMap.get(name);
		if (var == null) {
			throw new ConfigVarNotFoundException("Configuration variable \"" + name + "\" does not exist");
		}
		return var;
	}

	/**
	 * This class only creates and returns defaultMap; it never adds entries to it.
	 */
	public static ConfigMap getDefaultMap() {
		return defaultMap;
	}

	// -------------------- boring initialization stuff below --------------------

	public static void init() {
		// Config folders hierarchy must go from root folder created in this class to final subfolders in which actual variables are located.
		Set<String> usedNames = new HashSet<>();
		// Scan order is User, System, Other, Core, Exchange. It fixes the order of vars and
		// decides that the later occurrence of a duplicated name is the one reported. Each init
		// call starts a fresh name set, so a second call would build new objects, append them to
		// vars again, replace the map entries and overwrite the static fields.
		createVariablesUnderRoot(User.class, usedNames);
		createVariablesUnderRoot(System.class, usedNames);
		createVariablesUnderRoot(Other.class, usedNames);
		createVariablesUnderRoot(Core.class, usedNames);
		createVariablesUnderRoot(Exchange.class, usedNames);
	}

	/**
	 * RUNTIME retention is needed because getAnnotation reads it while the program runs. With a
	 * shorter retention, every lookup would return null, all roots would default to locked, and
	 * the nested overrides on Messaging and SMS would have no effect.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface FolderParams {
		/**
		 * Because INHERITED is the default, an annotated nested folder without an explicit value
		 * behaves like an unannotated one; at a root it is rejected.
		 */
		IBool locked() default IBool.INHERITED;
	}

	/**
	 * A three-state lock flag: YES and NO set the value, and INHERITED passes on the parent's.
	 */
	public static enum IBool { // for locked param
		YES, NO, INHERITED;
	}

	/**
	 * Examples: calcIBool(true, NO) is false (Messaging under System), calcIBool(false, YES) is
	 * true (SMS under Messaging), and calcIBool(false, INHERITED) is false.
	 */
	public static boolean calcIBool(boolean parentValue, IBool myValue) {
		return myValue == IBool.INHERITED ? parentValue : myValue == IBool.YES;
	}

	/**
	 * Built at class initialization with a null argument; the same instance is returned on every
	 * call.
	 */
	private static ConfigMap defaultMap = new ConfigMap(null);
	/**
	 * Wraps an ArrayList, so the list keeps variables in the order createVariables discovers them.
	 */
	private static List<ConfigVar> vars = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Keyed by field name; a put with an existing key replaces the earlier entry.
	 */
	private static Map<String, ConfigVar> varMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Computes the starting lock value for one root and hands the whole subtree to
	 * createVariables.
	 */
	private static void createVariablesUnderRoot(java.lang.Class rootFolder, Set<String> usedNames) {
		// Returns null when the root carries no FolderParams.
		FolderParams params = (FolderParams) rootFolder.getAnnotation(FolderParams.class);
		// A root has no parent to inherit from, so INHERITED is refused with a RuntimeException.
		if (params != null && params.locked() == IBool.INHERITED) {
			throw new RuntimeException("Root config folder must not have locked=INHERITED");
		}
		// A root without the annotation starts locked. All five current roots carry one, and
		// System is the only one set to YES.
		createVariables(rootFolder, usedNames, params == null ? true : params.locked() == IBool.YES);
	}

	/**
	 * Works depth-first: first this folder's own fields, then each nested folder with its computed
	 * lock default. usedNames is shared across the entire walk.
	 */
	private static void createVariables(java.lang.Class configFolder, Set<String> usedNames, boolean defaultLocked) {
		// getDeclaredFields returns only fields declared in this class, and the platform does not
		// promise an order, so the order of vars follows what reflection returns.
		for (Field field : configFolder.getDeclaredFields()) {
			// Fields that are not both public and static are skipped, so such helpers can live
			// inside a folder class without becoming variables.
			if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
				continue;
			}
			String varName = field.getName();
			// The name set spans all roots, so the same field name in two unrelated folders is
			// still a duplicate.
			if (usedNames.contains(varName)) {
				throw new RuntimeException("There are multiple config variables called \"" + varName + "\" in " + Config.class.getName() + " !");
			}
			usedNames.add(varName);
			Object obj;
			try {
				java.lang.Class type = field.getType();
				// The field type needs a public constructor taking a String, since getConstructor
				// finds only public ones. A primitive type such as int has none, so the lookup
				// throws and is wrapped below. An exception thrown by the constructor itself
				// arrives wrapped and is wrapped again.
				Constructor cons = type.getConstructor(new java.lang.Class[] { String.class });
				obj = cons.newInstance(new Object[] { varName });
			} catch (Exception ex) {
				throw new RuntimeException("Could not create Config variable \"" + varName + "\"", ex);
			}
			// Any class with a public String constructor gets this far. A public static String
			// field would be built as new String(name) and rejected here.
			if (!(obj instanceof ConfigVar)) {
				throw new RuntimeException("Type of config variable \"" + varName + "\" is not subclass of ConfigVar !");
			}
			ConfigVar var = (ConfigVar) obj;
			// setup runs before the object is published, so the field, vars and varMap only ever
			// receive variables that set up without throwing.
			var.setup(field, defaultLocked);
			try {
				// The receiver is null because the field is static. A static final field makes
				// this call throw IllegalAccessException, which is wrapped here.
				field.set(null, var);
			} catch (Exception ex) {
				throw new RuntimeException("Could not save Config variable reference (" + varName + ")", ex);
			}
			// Registration happens after the field is set. If an earlier step throws, nothing is
			// registered for this variable, but variables from earlier folders stay in vars and
			// varMap.
			vars.add(var);
			varMap.put(varName, var);
		}
		// getDeclaredClasses lists every member class of this folder, and each one is walked
		// recursively after the folder's own fields.
		for (java.lang.Class subClass : configFolder.getDeclaredClasses()) {
			FolderParams params = (FolderParams) subClass.getAnnotation(FolderParams.class);
			// No annotation means the parent's lock default passes down unchanged, the same result
			// that INHERITED gives through calcIBool.
			if (params == null) {
				createVariables(subClass, usedNames, defaultLocked);
			} else {
				// YES or NO replaces the parent's default for this folder and everything beneath
				// it, until a deeper FolderParams overrides it again.
				createVariables(subClass, usedNames, calcIBool(defaultLocked, params.locked()));
			}
		}
	}
	
}
