/*
 * Queries the sample repository by properties and by p2 queries, and checks the debug output and
 * the caching of the resolution step. Debug is switched on through DebugOptions, and its output is
 * read back from the Eclipse log that P2TestSupport collects. resolvedNow parses that trace to
 * tell which groups were resolved by the latest call. Tests that switch debug on switch it off in
 * finally, so that later tests log nothing.
 */
package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.st.stm32cube.ide.mcu.p2.P2Utils.P2Properties;

class RepositoryQueryTest extends P2TestSupport {

  /**
   * The three groups of the sample repository with openstlinux true; sample.group.broken cannot be
   * resolved.
   */
  static final Set<String> OPENSTLINUX_GROUPS = Set.of("sample.group.a", "sample.group.b", "sample.group.broken");

  static Properties openstlinux() {
    Properties props = new Properties();
    props.setProperty("openstlinux", "true");
    return props;
  }

  /** The resolution traces that P2Utils' debug output holds since the last call */
  static Set<String> resolvedNow() {
    String trace = logged.stream().map(IStatus::getMessage).collect(Collectors.joining());
    // Clearing the log makes each call see only the trace of the calls made since.
    logged.clear();
    // (?s) lets .* span lines; a group counts as resolved when a line reading Unit and its id is
    // followed by a line that starts with two tabs and Times.
    return OPENSTLINUX_GROUPS.stream().filter(id -> trace.matches("(?s).*Unit " + id + " [^\n]*\n\t\tTimes.*"))
        .collect(Collectors.toSet());
  }

  /** J1: by properties, groups only, all of them matching, with or without the resolvable ones only */
  @Test
  void findsTheGroupsOfTheRepositories() throws Exception {
    assertEquals(OPENSTLINUX_GROUPS, ids(P2Utils.getInstallableUnits(openstlinux(), null)));
    Properties props = openstlinux();
    props.setProperty("openstlinux_version", "5.4");
    // Adding openstlinux_version 5.4 narrows the result to group a, so all the properties must
    // match.
    assertEquals(Set.of("sample.group.a"), ids(P2Utils.getInstallableUnits(props, null)));
    Properties product = new Properties();
    product.setProperty("org.eclipse.equinox.p2.type.product", "true");
    // The product IU is not returned by a property search, so nothing matches and an exception is
    // thrown rather than an empty set.
    assertThrows(IUsNotFoundException.class, () -> P2Utils.getInstallableUnits(product, null));

    // Cleared so the resolvable-only result is not served from a cache filled by an earlier test.
    P2Utils.clearResolveModalCache();
    // With true, the unresolvable sample.group.broken is dropped.
    assertEquals(Set.of("sample.group.a", "sample.group.b"), ids(P2Utils.getInstallableUnits(openstlinux(), true, null)));
  }

  static void debug(boolean on) {
    DebugOptions options = P2Utils.getService(Activator.getDefault().getBundle().getBundleContext(), DebugOptions.class);
    // Only the global switch follows on; the plug-in's option is set to true either way.
    options.setDebugEnabled(on);
    options.setOption("com.st.stm32cube.ide.mcu.p2/debug", "true");
  }

  /** J8: the bundle is started, and P2Utils' debug output reaches the Eclipse log only when its option is on */
  @Test
  void logsDebugOutputOnlyWhenAsked() throws Exception {
    // The bundle must be started, since Activator.isDebuggingStatic reports false before start.
    assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
    P2Utils.getInstallableUnits(openstlinux(), null);
    assertTrue(logged.stream().noneMatch(s -> s.getPlugin().equals("com.st.stm32cube.ide.mcu.p2")));
    debug(true);
    try {
      P2Utils.getInstallableUnits(openstlinux(), null);
      assertTrue(logged.stream().anyMatch(s -> s.getPlugin().equals("com.st.stm32cube.ide.mcu.p2")
          && s.getMessage().contains("\tUnit sample.group.a 1.0.0")));
    } finally {
      debug(false);
    }
  }

  /** J1: the resolution of each IU is cached until it is cleared or the repository list changes */
  @Test
  void cachesTheResolution() throws Exception {
    debug(true);
    IMetadataRepositoryManager manager = agent().getService(IMetadataRepositoryManager.class);
    // A file URI of a directory named empty-repo in this plug-in's state area.
    URI other = new File(Platform.getStateLocation(Activator.getDefault().getBundle()).toFile(), "empty-repo").toURI();
    try {
      P2Utils.clearResolveModalCache();
      P2Utils.getInstallableUnits(openstlinux(), true, null);
      assertEquals(OPENSTLINUX_GROUPS, resolvedNow());
      P2Utils.getInstallableUnits(openstlinux(), true, null);
      // The second call resolves nothing, as every group comes from the cache.
      assertEquals(Set.of(), resolvedNow());

      P2Utils.clearResolveModalCache();
      P2Utils.getInstallableUnits(openstlinux(), true, null);
      assertEquals(OPENSTLINUX_GROUPS, resolvedNow());

      // Creating the repository adds it to the manager's list; the list change must invalidate the
      // cache, so all three groups are resolved again, while the result stays at two because the
      // new repository holds no IU.
      manager.createRepository(other, "empty", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, Map.of());
      assertEquals(2, P2Utils.getInstallableUnits(openstlinux(), true, null).size());
      assertTrue(logged.stream().anyMatch(s -> s.getMessage().equals("Repo list has changed, invalidating the cache")));
      assertEquals(OPENSTLINUX_GROUPS, resolvedNow());
    } finally {
      // Removed in finally so that later tests see the original repository list.
      manager.removeRepository(other);
      debug(false);
    }
  }

  /** J2: a query built from properties, all of them or any one */
  @Test
  void convertsPropertiesToQueries() throws Exception {
    P2Properties p2Props = new P2Properties();
    p2Props.setProperty("openstlinux", "true");
    p2Props.setProperty("org.eclipse.equinox.p2.name", "Sample B");
    // With true both properties must match, leaving only Sample B; with false openstlinux alone
    // matches all three groups.
    assertEquals(Set.of("sample.group.b"), ids(P2Utils.getInstallableUnits(P2Utils.convertToQuery(p2Props, true), null)));
    assertEquals(OPENSTLINUX_GROUPS, ids(P2Utils.getInstallableUnits(P2Utils.convertToQuery(p2Props, false), null)));

    Properties props = new Properties();
    props.setProperty("org.eclipse.equinox.p2.name", "Sample A");
    props.setProperty("openstlinux_version", "6.1");
    assertThrows(IUsNotFoundException.class, () -> P2Utils.getInstallableUnits(P2Utils.convertToQuery(props, true), null));
    // No IU is named Sample A with version 6.1, so all-match fails; any-match returns A by name
    // and B by its 6.1.
    assertEquals(Set.of("sample.group.a", "sample.group.b"),
        ids(P2Utils.getInstallableUnits(P2Utils.convertToQuery(props, false), null)));
  }
}
