package com.st.stm32cube.common.utils;

import org.eclipse.core.runtime.Platform;

/**
 * The utilities of the STM32CubeIDE common plug-ins, a part of the larger IDE that is not in this
 * repository: only the members that this plug-in calls.
 */
public class MCUUtilsPlugin {

  /**
   * @param name
   *          the argument to look for, such as "-addP2UtilsRepos"
   * @return the argument that follows name among the command-line arguments of the running
   *         application, or null when name is not there
   */
  public static String getRuntimeArgument(String name) {
    String[] args = Platform.getApplicationArgs();
    // The loop stops one short of the end, because a name given as the last argument has no value
    // after it and yields null.
    for (int i = 0; i < args.length - 1; i++) {
      if (name.equals(args[i])) {
        return args[i + 1];
      }
    }
    return null;
  }
}
