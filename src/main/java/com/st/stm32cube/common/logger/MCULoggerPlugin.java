package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The logger of the STM32CubeIDE common plug-ins, a part of the larger IDE that is not in this
 * repository: only the members that this plug-in calls, all writing to the Eclipse log.
 */
public class MCULoggerPlugin {

  public static void logException(String pluginId, Throwable e) {
    // The status keeps the caller's plug-in id. The entry goes to the log of the bundle that holds
    // this class.
    log(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
  }

  public static void logInfoMessage(String pluginId, String message) {
    log(new Status(IStatus.INFO, pluginId, message));
  }

  /**
   * Logs the message (and the exception, if any) only when debug is true.
   */
  public static void debugLog(String pluginId, boolean debug, Throwable e, String message) {
    if (debug) {
      // Severity is INFO here even when an exception is given.
      log(new Status(IStatus.INFO, pluginId, message, e));
    }
  }

  public static void log(IStatus status) {
    ILog.of(MCULoggerPlugin.class).log(status);
  }
}
