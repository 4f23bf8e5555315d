/*
 * Console logger with one global threshold: each DLOG_ method passes its fixed severity to
 * LogToConsole, which prints a tagged line only when that level's code is at or below
 * LogLevelFilter's code. The filter starts at LOG_DISABLED (-1), so nothing prints until a caller
 * raises it.
 */
package tw.com.evvelio.util;

public class Log {
	
	public static LogLevel LogLevelFilter = LogLevel.LOG_DISABLED;
	
	private static void LogToConsole(LogLevel level, String message) {
		// Lower codes are more severe; with the filter at LOG_WARNING (4), ERR (3) prints and INFO
		// (6) is dropped.
		if (level.getLevelCode() <= LogLevelFilter.getLevelCode()){
			switch(level){
			case LOG_EMERG:
				System.out.format("[EMERG] %s\n", message);
				break;
			case LOG_ALERT:
				System.out.format("[ALERT] %s\n", message);
				break;
			case LOG_CRIT:
				System.out.format("[CRIT] %s\n", message);
				break;
			case LOG_ERR:
				System.out.format("[ERR] %s\n", message);
				break;
			case LOG_WARNING:
				System.out.format("[WARNING] %s\n", message);
				break;
			case LOG_NOTICE:
				System.out.format("[NOTICE] %s\n", message);
				break;
			case LOG_INFO:
				System.out.format("[INFO] %s\n", message);
				break;
			case LOG_DEBUG:
				System.out.format("[DEBUG] %s\n", message);
				break;
			// Only LOG_DISABLED can reach here; it has no tag and prints nothing.
			default:
				break;				
			}
		}						
	}
	
	public static void DLOG_EMERG(String message) {
		LogToConsole(LogLevel.LOG_EMERG, message);		
	}
	
	public static void DLOG_ALERT(String message) {
		LogToConsole(LogLevel.LOG_ALERT, message);		
	}
	
	public static void DLOG_CRIT(String message) {
		LogToConsole(LogLevel.LOG_CRIT, message);	
	}
	
	public static void DLOG_ERR(String message) {
		LogToConsole(LogLevel.LOG_ERR, message);
	}
	
	public static void DLOG_WARNING(String message) {
		LogToConsole(LogLevel.LOG_WARNING, message);		
	}
	
	public static void DLOG_NOTICE(String message) {
		LogToConsole(LogLevel.LOG_NOTICE, message);
	}
	
	public static void DLOG_INFO(String message) {
		LogToConsole(LogLevel.LOG_INFO, message);
	}
	
	public static void DLOG_DEBUG(String message) {
		LogToConsole(LogLevel.LOG_DEBUG, message);
	}
	
	public static enum LogLevel {
		/**
		 * Its code of -1 is below every real level, so as a filter it blocks all messages.
		 */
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
		private LogLevel(int levelCode) {
			this.levelCode = levelCode;
		}
		
		public int getLevelCode() {
			return levelCode;
		}
	};
}
