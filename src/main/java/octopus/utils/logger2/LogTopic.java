/*
 * Names the application's log topics as enums grouped by area, some nested again, such as
 * Desktop.Gui.Components. LogParameters annotations on a whole enum or on single constants carry a
 * filename, a level or a parameter name. parse turns a dotted text name into a set of topic
 * constants. It walks the nested enum types by reflection from LogTopic downwards and returns
 * either every constant of the enum it reaches or the one constant named by the last segment.
 */
package octopus.utils.logger2;

import java.text.ParseException;
import java.util.EnumSet;
import java.util.Set;

public class LogTopic {

    static public enum Debugging {
    	DEBUGGING
   	       }
    
    /**
     * The annotation on the type sets a level and no filename; neither constant carries an
     * annotation of its own.
     */
    @LogParameters
    (
    level = LogLevel.L.INFO
    )
    static public enum Print {
    	SERVER,CLIENT
   	       }
    
    static public enum General { 
    	@LogParameters(filename="noTopic") NO_TOPIC, 
    	@LogParameters(filename="threads") THREADS,
    	@LogParameters(filename="threads-EDT") THREADS_EDT,
    	@LogParameters(filename="memory") MEMORY,
    	@LogParameters(filename="system") SYSTEM,
    	@LogParameters(filename="stopWatch") STOPWATCH
        }
  
   /**
    * Both the type and two of its constants are annotated: the type with a filename and a DEBUG
    * level, NETWORK_ACTIVITY and SERVICE_FAILOVER with filenames of their own.
    */
   @LogParameters(filename="serverConnection", level = LogLevel.L.DEBUG)
    static public enum ServerConn {
    	SERVERCONNECTION, @LogParameters(filename="serverConnection_net") NETWORK_ACTIVITY,
    	ACTIVESYNC,
    	@LogParameters(filename="failover") SERVICE_FAILOVER
  		}
    
    @LogParameters(filename="dnesjekrasnyden")
    static public enum License{
    	TRACE
    	}
    
    static public enum Beans {
      	USER,
      	ALL
      	}
    
    static public enum Cache{
    	CACHE, MANAGER, WORKER
    	}
    
    static public enum Desktop{
    	MAIN_APP_FRAME, TAB_PANE, DESKTOP, SPLIT, SCREEN, FOCUS, SHORTCUTS, 
    	@LogParameters(filename = "ows") OWS,
    	@LogParameters(filename = "nle") NLE,
    	@LogParameters(filename = "swing") SWING,    	
    	@LogParameters(filename = "activity") ACTIVITY;
    	
    	/**
    	 * parse addresses a nested enum by its dotted path, e.g. "Desktop.Gui" for all of MEDIA to
    	 * DND, or "Desktop.Gui.Components.IMAGE" for one constant.
    	 */
    	public enum Gui{
    		MEDIA, SCRIPT, 
    		@LogParameters(filename = "CGControl") CGCONTROL, 
    		CGPREVIEW, 
    		@LogParameters(filename = "MOSPlugins") MOSPLUGIN, 
    		BGTHREADS,
    		SCREENS,
    		@LogParameters(filename = "events", level = LogLevel.L.DEBUG) EVENTS,
    		DND;
    		
    		public enum Components{
    			CONTROLS,
    			FORMTYPE,
    			RICHTEXTAREA,
    			IMAGE,
    			@LogParameters(filename = "activeXWrapper") ACTIVEXWRAPPER,
    			@LogParameters(filename = "script") SCRIPT,
    			SPLITPANE,
    			WIDGETS,
    			LIST,
    			@LogParameters(filename = "browser") BROWSER,
    			@LogParameters(filename = "browserConsole") BROWSERCONSOLE    			
    		}
    	}
    }
    
    static public enum Export{
    	/**
    	 * The filename "export" is also used by Server.EXPORT, so filename values are not unique
    	 * across topics.
    	 */
    	@LogParameters(filename="export") SCRIPT
    	}
    
    @LogParameters(filename="wires")
    static public enum WiresService{
    	HOUSEKEEPING, SYSTEM_RULES, ENGINE, ANALYSIS, NOTIFICATIONS, WIDGETS, EDITING, PREVIEW
    }
    
    static public enum Rundown{
    	CALC, UPDATE, TIMER, BUDDY;
    	
		public enum Show{
    		CREATE, EDIT, WHATEVER
    	}
    }
    
    static public enum Messaging{
    	XMPP_PACKETS, XMPP_SERVER_CONN, CHAT_SESSION, ENGINE, FILE_TRANSFER, ROSTER, SERVER_SUPPORT;
    	/**
    	 * Shares the simple name Gui with Desktop.Gui. parse tells them apart because findClass
    	 * searches only the classes declared in the enum reached so far.
    	 */
    	public enum Gui{
    		CHATLIST, CHATSECTION, POPUP, ROSTERBOX, HISTORY
    	}
    }
    
    
    static public enum Agent{
    	/**
    	 * Besides a filename, several constants name a parameter (source, port, pluginType);
    	 * GENERIC_AGENT, SMS and CRON carry no annotation.
    	 */
    	@LogParameters(filename="agent", parameter="source") AGENT_UTILS,
    	GENERIC_AGENT,
    	@LogParameters(filename="wires", parameter="source") WIRES,    	
    	@LogParameters(filename="inject", parameter="source") INJECT,
    	@LogParameters(filename="mail", parameter="source") MAIL,
    	@LogParameters(filename="rss", parameter="source") RSS,
    	@LogParameters(filename="fax", parameter="port") FAX,
    	SMS,
    	CRON,
    	@LogParameters(filename="files", parameter="source") FILES,
    	@LogParameters(filename="commercial") COMMERCIAL,
    	@LogParameters(filename="newMedia", parameter = "pluginType") NEW_MEDIA,
    	@LogParameters(filename="conversion") CONVERSION;
 
    	
    	@LogParameters(filename="video")
    	public enum VIDEO{
    		AGENT,
    		TRANSCODER,
    		COMMUNICATOR
    	}

    	@LogParameters(filename="multisite") public enum MULTISITE{
    		AGENT, ACTOR, SERVER, CLIENT, CONNECTION, COMMUNICATION
    		}
        
    	@LogParameters(filename="mos", parameter = "mosId")
    	public enum MOS{
	    	AGENT,  
    		@LogParameters(filename="mosActor", parameter = "mosId")ACTOR,  CONNECTION, COMMUNICATION, MSG,  
	    	@LogParameters(filename="mosListAll") MSG_MOSLISTALL,
	    	ACTIVATION, EVENT, OBJSAVING, HANDLER, RO, SERVER
	    	}
    	
    	@LogParameters(filename="gateway")
    	public enum GATEWAY{
    		/**
    		 * VIZ_API, VIZ_API_MSG and OBJSAVING all name the filename vizApi, while the enum type
    		 * names gateway.
    		 */
    		AGENT, @LogParameters(filename="vizApi") VIZ_API, @LogParameters(filename="vizApi")VIZ_API_MSG,
    		@LogParameters(filename="vizApi") OBJSAVING
    		}
    	
    }
    
    static public enum Server{
    	@LogParameters(filename = "api") API,
    	SERVER, // general server
    	@LogParameters(filename = "serviceFailover") SERVICE_FAILOVER,
    	@LogParameters(filename = "internalProcesses") INT_PROC,
    	@LogParameters(filename = "consistency") CONSISTENCY,
    	@LogParameters(filename = "discovery") DISCOVERY_SERVICE,
    	CONNECTIONS,
    	@LogParameters(filename = "AS") AS,
    	@LogParameters(filename = "fileTransfer") FILE_TRANSFER,
    	@LogParameters(filename = "msgQueue") MSG_QUEUE,
    	@LogParameters(filename = "msgs") MSGS,
    	@LogParameters(filename = "storyUpdate") STORY_UPDATE,
    	@LogParameters(filename = "QL") EQL,
    	@LogParameters(filename = "remote") REMOTE,
    	@LogParameters(filename = "export") EXPORT,
    	@LogParameters(filename = "autoActions") AUTO_ACTIONS, 
    	@LogParameters(filename = "scheduler") SCHEDULER, 
    	@LogParameters(filename = "clients") CLIENTS, 
    	@LogParameters(filename = "transactions") TRANSACTIONS, 
    	@LogParameters(filename = "transfer") TRANSFER,
    	@LogParameters(filename = "storyStatusEngine") STORY_STATUS_ENGINE, 
    	@LogParameters(filename = "storyColorEngine") STORY_COLOR_ENGINE, 
    	@LogParameters(filename = "rightEngine") RIGHT_ENGINE,
    	@LogParameters(filename = "rmi.log", level=LogLevel.L.DEBUG) RMI,
    	@LogParameters(filename = "rmi_ws.log", level=LogLevel.L.DEBUG) RMI_WS,
    	@LogParameters(filename = "clientErrors") CLIENT_ERR,
    	@LogParameters(filename = "profiler") PROFILER,
    	@LogParameters(filename = "jmx", level=LogLevel.L.INFO) JMX_SERVER,
    	@LogParameters(filename = "simpleLogger") SIMPLE_LOGGER,
    	@LogParameters(filename = "mailer") MAILER_SERVICE,
    	@LogParameters(filename = "database") DATABASE,
    	@LogParameters(filename = "cluster") CLUSTER,
    	@LogParameters(filename = "update") UPDATE;
    	
    	
    	@LogParameters(filename = "LDAP") 
    	public enum LDAP{
    		AUTHENTICATION, ENUMERATION
    	}
    	
    	@LogParameters(filename = "http", level=LogLevel.L.INFO) 
    	public enum HTTP{
    		ALL, JWS, MOBILE, API
    	}
    }
    
    @LogParameters(level = LogLevel.L.INFO)
    	static public enum Logging{
    		OCTOPUS, JRE
    	}
    
     static public enum Test{ 
    	 @LogParameters(filename = "testing") UNKNOWN,
    	 @LogParameters(filename = "testing")  TEST,
    	 @LogParameters(filename = "rightTest") RIGHTS}
        
    static public enum Utils {
    	@LogParameters(filename="clusterManager") CLUSTERMANAGER,
    	@LogParameters(filename="remoteObject") REMOTE_OBJECT_CHANNEL,
    	UTILS}
    
    static public enum Contacts {CLIENT,IMPORT,EXPORT}

     /**
      * Traces: "Server" gives all Server constants, and "Server.HTTP" walks Server then HTTP and
      * gives all four HTTP constants. "Server.RMI" finds Server, finds no nested enum named RMI,
      * and gives {Server.RMI}. "Foo.BAR" matches no enum and throws. Every failure becomes a
      * ParseException carrying the input and offset 0.
      */
     static public Set<Enum> parse(String simpleName) throws ParseException{
    	// enumClass tracks the deepest enum matched so far; if no segment matches, it stays
    	// LogTopic and parsing fails at the end.
    	Class enumClass = LogTopic.class;;
    	if (simpleName.contains(".")){
    		// String.split takes a regular expression, where an unescaped "." would match every
    		// character; split drops a trailing empty segment, so "Server." is read as "Server".
    		String[] path = simpleName.split("\\."); // split "." cannot be used
    		// Set once any segment fails to name a nested enum and never reset, so from then on
    		// the last segment is read as a constant of the enum reached.
    		boolean isConst = false;
    		Class c;
	    	for(int i = 0; i<path.length; i++){
	    		// A miss leaves enumClass unchanged, so the next segment is looked up in the same
	    		// enum. "Server.X.HTTP" therefore reaches HTTP and then fails, because HTTP has no
	    		// constant named HTTP.
	    		c = findClass(enumClass, path[i]);
				if (c != null){
					enumClass = c;
				}else{
					isConst = true;
				}
			}
			
			if (!enumClass.equals(LogTopic.class)){
				if (isConst == true){
					try{
						// Enum.valueOf throws IllegalArgumentException for an unknown constant
						// name, as with "Server.NOPE", and that is turned into a ParseException
						// here.
						return EnumSet.of(Enum.valueOf(enumClass, path[path.length-1]));
					}catch(Exception ex){
						throw new ParseException(simpleName, 0);
					}
				}else{
					try{
						// Every segment named a nested enum, so the whole enum is returned, e.g.
						// the three constants of Agent.VIDEO for "Agent.VIDEO".
						return EnumSet.allOf(enumClass);
					}catch(Exception ex){
						throw new ParseException(simpleName, 0);
					}
				}
			}
    	}else{
    		// Without a dot only top-level enums are searched: "Cache" works, but "HTTP" or "RMI"
    		// alone throws.
    		Class c = findClass(enumClass, simpleName);
			if (c != null){
				try{
					return EnumSet.allOf(c);
				}catch(Exception ex){
					throw new ParseException(simpleName, 0);
				}
			}
		}
    	
    	throw new ParseException(simpleName, 0);
    }
    
	/**
	 * Looks only at classes declared directly in parentClass and skips any that are not enums. It
	 * compares simple names case-sensitively and returns null on no match.
	 */
	private static Class findClass(Class parentClass, String name) {
		for(Class c : parentClass.getDeclaredClasses()){
			if ((c.isEnum() == true) && c.getSimpleName().equals(name)){
				return c;
			}
		}

		return null;
	}
 }
