/*
 * Drives installing, uninstalling and the feature and bundle lookups of P2Utils against the sample
 * repository, each test starting from the fresh profile that P2TestSupport makes. Each install or
 * uninstall is followed by waitForJobs, so that the profile is checked only once the job manager
 * is idle. The cancel paths arm whenShown before the call, because a call that shows its dialog
 * returns only after that dialog is closed.
 */
package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** J3, J4 and J6 against the sample repository: sample.bundle.a names the bundle org.osgi.util.function */
class InstallTest extends P2TestSupport {

  /**
   * sample.bundle.a names this bundle, so its state shows whether an install started it or an
   * uninstall stopped it.
   */
  static final Bundle HOT = Platform.getBundle("org.osgi.util.function");

  /** J3 */
  @Test
  void installs() throws Exception {
    // Stopped first, so that ACTIVE after the install proves that the install started it.
    HOT.stop();
    List<IInstallableUnit> group = List.of(repoIU("sample.group.a"));
    assertTrue(P2Utils.install(group, false, true, true, null).isOK());
    waitForJobs();
    assertTrue(installed("sample.group.a"));
    assertTrue(installed("sample.bundle.a"));
    assertEquals(Bundle.ACTIVE, HOT.getState());
    // After an install the progress view is expected to be open in the active page.
    assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.ui.views.ProgressView"));

    // sample.group.broken cannot be resolved, so an ERROR comes back and that same status object
    // must be in the log.
    IStatus unresolved = P2Utils.install(List.of(repoIU("sample.group.broken")), false, true, true, null);
    assertEquals(IStatus.ERROR, unresolved.getSeverity());
    assertTrue(logged.contains(unresolved));
    waitForJobs();
    assertFalse(installed("sample.group.broken"));

    whenShown("Install", shell -> press(shell, "Cancel"));
    // assertSame requires the shared CANCEL_STATUS constant, not just any status with cancel
    // severity.
    assertSame(Status.CANCEL_STATUS, P2Utils.install(List.of(repoIU("sample.group.b")), true, true, true, null));
    waitForJobs();
    assertFalse(installed("sample.group.b"));
  }

  /** J4 */
  @Test
  void uninstalls() throws Exception {
    // Provisioned through p2's engine, so only the uninstall goes through P2Utils.
    provision("sample.group.a", "sample.bundle.a");
    // Started so that a later non-ACTIVE state can only come from the uninstall.
    HOT.start();
    Set<IInstallableUnit> group = P2Utils.getInstalledIU("sample.group.a", null, null);

    whenShown("Uninstall", shell -> press(shell, "Cancel"));
    assertSame(Status.CANCEL_STATUS, P2Utils.uninstall(group, true, true, true, null));
    waitForJobs();
    assertTrue(installed("sample.group.a"));
    assertEquals(Bundle.ACTIVE, HOT.getState());

    assertTrue(P2Utils.uninstall(group, true, true, null).isOK());
    // Checked before waitForJobs: the bundle is already stopped when the call returns.
    assertNotEquals(Bundle.ACTIVE, HOT.getState());
    waitForJobs();
    assertFalse(installed("sample.group.a"));
    assertFalse(installed("sample.bundle.a"));
  }

  /** J6 */
  @Test
  void followsFeaturesAndBundles() throws Exception {
    // sample.group.b is also installed, so each lookup must single out group a and its bundle
    // alone.
    provision("sample.group.a", "sample.bundle.a", "sample.group.b");
    IInstallableUnit bundle = P2Utils.getInstalledIU("sample.bundle.a", null, null).iterator().next();
    IInstallableUnit group = P2Utils.getInstalledIU("sample.group.a", null, null).iterator().next();
    assertEquals(Set.of(group), P2Utils.getFeatureFromIU(bundle, null));
    assertEquals(Set.of(bundle), P2Utils.getBundlesFromFeature(group, null));
  }
}
