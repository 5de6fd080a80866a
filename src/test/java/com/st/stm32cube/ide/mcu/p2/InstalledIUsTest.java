/*
 * Checks the queries on the running profile, by IU, by id and version, by property name and value,
 * and by a set of properties, both before and after provisioning. In the sample data
 * sample.group.a is version 1.0.0 with openstlinux true and openstlinux_version 5.4.
 */
package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.Test;

/** J5: what is installed, from the running profile */
class InstalledIUsTest extends P2TestSupport {

  @Test
  void findsWhatTheProfileHolds() throws Exception {
    // A freshly made profile holds no product IU.
    assertTrue(P2Utils.getProductIU(null).isEmpty());
    provision("sample.group.a", "sample.product");
    IInstallableUnit group = repoIU("sample.group.a");
    assertTrue(P2Utils.isIUInstalled(group, null));
    // A null version matches the id at any version.
    assertTrue(P2Utils.isIUInstalled("sample.group.a", (Version) null, null));
    assertTrue(P2Utils.isIUInstalled("sample.group.a", Version.create("1.0.0"), null));
    assertFalse(P2Utils.isIUInstalled("sample.group.a", Version.create("2.0.0"), null));
    // The string pair is a property name and value, matched here by sample.group.a.
    assertTrue(P2Utils.isIUInstalled("openstlinux_version", "5.4", null));
    Properties props = new Properties();
    props.setProperty("openstlinux", "true");
    assertTrue(P2Utils.isIUInstalled(props, null));
    assertEquals(Set.of(group), P2Utils.getInstalledIU("sample.group.a", null, null));
    // Only sample.group.a has openstlinux true; the installed product does not match.
    assertEquals(Set.of(group), P2Utils.getInstalledIU(props, null));
    assertEquals(Set.of("sample.product"), ids(P2Utils.getProductIU(null)));

    assertFalse(P2Utils.isIUInstalled(repoIU("sample.group.b"), null));
    assertFalse(P2Utils.isIUInstalled("openstlinux_version", "6.1", null));
    props.setProperty("openstlinux_version", "6.1");
    // Adding a property that no installed IU has makes the set fail, so every property must match.
    assertFalse(P2Utils.isIUInstalled(props, null));
    assertTrue(P2Utils.getInstalledIU(props, null).isEmpty());
    assertTrue(P2Utils.getInstalledIU("sample.group.b", null, null).isEmpty());
  }
}
