package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;

/**
 * Test setup: the profile of the running workbench (named by eclipse.p2.profile) is made anew in
 * the p2 data area, and the IUs of the sample repository (given with -addP2UtilsRepos) are found
 * through P2Utils.
 */
abstract class P2TestSupport {

  static IProvisioningAgent agent() {
    return ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
  }

  @BeforeAll
  static void newProfile() throws Exception {
    IProfileRegistry registry = agent().getService(IProfileRegistry.class);
    registry.removeProfile(IProfileRegistry.SELF);
    registry.addProfile(System.getProperty("eclipse.p2.profile"));
  }

  /** The IU of the sample repository with that id */
  static IInstallableUnit repoIU(String id) throws Exception {
    return P2Utils.getInstallableUnits(QueryUtil.createIUQuery(id), null).iterator().next();
  }

  /** Adds or removes IUs in the profile through p2's engine, not through P2Utils */
  static void provision(boolean add, IInstallableUnit... ius) {
    IEngine engine = agent().getService(IEngine.class);
    IProfileRegistry registry = agent().getService(IProfileRegistry.class);
    IProvisioningPlan plan = engine.createPlan(registry.getProfile(IProfileRegistry.SELF), new ProvisioningContext(agent()));
    for (IInstallableUnit iu : ius) {
      if (add) {
        plan.addInstallableUnit(iu);
      } else {
        plan.removeInstallableUnit(iu);
      }
    }
    assertTrue(engine.perform(plan, null).isOK());
  }

  /** Runs the UI events until no job is running or waiting */
  static void waitForJobs() throws InterruptedException {
    Display display = Display.getCurrent();
    long end = System.currentTimeMillis() + 60_000;
    while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end) {
      if (display == null || !display.readAndDispatch()) {
        Thread.sleep(20);
      }
    }
    while (display != null && display.readAndDispatch()) {
      // the async runnables that the jobs left
    }
  }
}
