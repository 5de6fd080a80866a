package com.st.stm32cube.ide.mcu.p2;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the p2 utilities bundle.
 */
public class Activator extends AbstractUIPlugin {

  private static Activator plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set only after super.start returns. If super.start throws, getDefault keeps returning null.
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // Cleared first, so getDefault returns null both during and after super.stop.
    plugin = null;
    super.stop(context);
  }

  /**
   * @return the shared instance, or null before the bundle has started
   */
  public static Activator getDefault() {
    return plugin;
  }

  /**
   * @return true when the debug option of this plug-in is on, false before the bundle has started
   */
  public static boolean isDebuggingStatic() {
    return plugin != null && plugin.isDebugging();
  }
}
