package tw.com.evvelio.util;

public class Log {
	public static enum LogLevel {
		LOG_DISABLED(-1),
		LOG_EMERG(0),
		LOG_ALERT(1),
		LOG_CRIT(2),
		LOG_ERR(3),
		LOG_WARNING(4),
		LOG_NOTICE(5),
		LOG_INFO(6),
		LOG_DEBUG(7);
		
		private final int levelCode;
		
		private LogLevel(int levelCode)
		{
			this.levelCode = levelCode;
		}
		
		public int getLevelCode() {
			return this.levelCode;
		}
	}
	
/************************************************************************************************************/
/*
 *	Logs the message to console.
 */
/************************************************************************************************************/
	public static LogLevel LogLevelFilter = LogLevel.LOG_DISABLED;

	private static void LogToConsole(LogLevel __level, final String __message)
	{
		if( __level.getLevelCode() <= LogLevelFilter.getLevelCode() ) {
			switch( __level ) {
			case LOG_EMERG: System.out.format("[EMERG] %s\n", __message); break;
			case LOG_ALERT: System.out.format("[ALERT] %s\n", __message); break;
			case LOG_CRIT: System.out.format("[CRIT] %s\n", __message); break;
			case LOG_ERR: System.out.format("[ERR] %s\n", __message); break;
			case LOG_WARNING: System.out.format("[WARNING] %s\n", __message); break;
			case LOG_NOTICE: System.out.format("[NOTICE] %s\n", __message); break;
			case LOG_INFO: System.out.format("[INFO] %s\n", __message); break;
			case LOG_DEBUG: System.out.format("[DEBUG] %s\n", __message); break;
			default: break;
			}
		}
	}
	
	public static void DLOG_EMERG(final String msg) {
		LogToConsole(LogLevel.LOG_EMERG, msg);
	}
	
	public static void DLOG_ALERT(final String msg) {
		LogToConsole(LogLevel.LOG_ALERT, msg);
	}
	
	public static void DLOG_CRIT(final String msg) {
		LogToConsole(LogLevel.LOG_CRIT, msg);
	}
	
	public static void DLOG_ERR(final String msg) {
		LogToConsole(LogLevel.LOG_ERR, msg);
	}
	
	public static void DLOG_WARNING(final String msg) {
		LogToConsole(LogLevel.LOG_WARNING, msg);
	}
	
	public static void DLOG_NOTICE(final String msg) {
		LogToConsole(LogLevel.LOG_NOTICE, msg);
	}
	
	public static void DLOG_INFO(final String msg) {
		LogToConsole(LogLevel.LOG_INFO, msg);
	}
	
	public static void DLOG_DEBUG(final String msg) {
		LogToConsole(LogLevel.LOG_DEBUG, msg);
	}
}
