package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;

/**
 * Test setup: before each test the profile of the running workbench (named by eclipse.p2.profile)
 * is made anew in the p2 data area. The IUs of the sample repository (given with -addP2UtilsRepos)
 * are found through P2Utils. The tests run in the UI thread.
 */
abstract class P2TestSupport {

  /** What reaches the Eclipse log */
  static final List<IStatus> logged = new CopyOnWriteArrayList<>();

  static {
    // Registered once, when the class loads. Jobs can log from other threads, hence the
    // copy-on-write list.
    Platform.addLogListener((status, plugin) -> logged.add(status));
  }

  static IProvisioningAgent agent() {
    return ProvisioningUI.getDefaultUI().getSession().getProvisioningAgent();
  }

  @BeforeEach
  void newProfile() throws Exception {
    IProfileRegistry registry = agent().getService(IProfileRegistry.class);
    // SELF resolves to the running profile. Adding a profile back under the same id leaves it
    // empty, so nothing installed by an earlier test remains.
    registry.removeProfile(IProfileRegistry.SELF);
    registry.addProfile(System.getProperty("eclipse.p2.profile"));
    // Cleared last, so entries logged while the profile was rebuilt are not seen by the test.
    logged.clear();
  }

  /** The IU of the sample repository with that id */
  static IInstallableUnit repoIU(String id) throws Exception {
    // Takes the first match; the id must exist in the sample repository.
    return P2Utils.getInstallableUnits(QueryUtil.createIUQuery(id), null).iterator().next();
  }

  static boolean installed(String id) {
    return P2Utils.isIUInstalled(id, (Version) null, null);
  }

  static Set<String> ids(Set<IInstallableUnit> ius) {
    return ius.stream().map(IInstallableUnit::getId).collect(Collectors.toSet());
  }

  /** Adds IUs of the sample repository to the profile through p2's engine, not through P2Utils */
  static void provision(String... ids) throws Exception {
    IEngine engine = agent().getService(IEngine.class);
    IProfileRegistry registry = agent().getService(IProfileRegistry.class);
    IProvisioningPlan plan = engine.createPlan(registry.getProfile(IProfileRegistry.SELF), new ProvisioningContext(agent()));
    for (String id : ids) {
      plan.addInstallableUnit(repoIU(id));
    }
    assertTrue(engine.perform(plan, null).isOK());
  }

  /** Runs the UI events until no job is running or waiting */
  static void waitForJobs() throws InterruptedException {
    Display display = Display.getCurrent();
    // After 60 seconds the wait gives up, and the test's own asserts decide the outcome instead of
    // the run hanging.
    long end = System.currentTimeMillis() + 60_000;
    while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end) {
      // The tests run on the UI thread, so jobs waiting on it can only finish if its events are
      // dispatched here. The thread sleeps only when no event is pending.
      if (!display.readAndDispatch()) {
        Thread.sleep(20);
      }
    }
    while (display.readAndDispatch()) {
      // the runnables that the jobs left
    }
  }

  /** Runs the action on the dialog with that title once the UI shows it */
  static void whenShown(String title, Consumer<Shell> action) {
    Display display = Display.getCurrent();
    // Polls every 300 ms. If the dialog never shows, the polling goes on forever.
    display.timerExec(300, new Runnable() {
      @Override
      public void run() {
        for (Shell shell : display.getShells()) {
          if (shell.isVisible() && title.equals(shell.getText())) {
            action.accept(shell);
            // Acts once, on the first visible shell with that title.
            return;
          }
        }
        display.timerExec(300, this);
      }
    });
  }

  static void press(Shell shell, String label) {
    // get throws if no button has that label. The Selection event is sent straight to the
    // listeners, not as a real click.
    controls(shell, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().get()
        .notifyListeners(SWT.Selection, new Event());
  }

  /** The controls of that type in the composite and below */
  static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Control c : parent.getChildren()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Composite) {
        // A Composite of the wanted type is both added and searched.
        found.addAll(controls((Composite) c, type));
      }
    }
    return found;
  }
}
