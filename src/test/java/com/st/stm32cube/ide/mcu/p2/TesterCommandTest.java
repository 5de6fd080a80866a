/*
 * Runs the tester command through the handler service and drives its dialogs with nested whenShown
 * callbacks. Each callback arms the watcher for the next dialog before it presses the button that
 * opens it, because pressing that button returns only once the next dialog closes. waitForJobs
 * after the command lets the command's jobs finish before the profile and the collected values are
 * checked.
 */
package com.st.stm32cube.ide.mcu.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

/** J7: the "P2 Util tester" command, run as its menu entry runs it */
class TesterCommandTest extends P2TestSupport {

  static void runCommand() throws Exception {
    PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.st.stm32cube.ide.mcu.p2.tester", null);
    waitForJobs();
  }

  @Test
  void removesAnInstalledIU() throws Exception {
    provision("sample.group.a", "sample.bundle.a");
    List<Object> seen = new ArrayList<>();
    whenShown("install or remove?", question -> {
      whenShown("IU ID?", input -> {
        List<Text> texts = controls(input, Text.class);
        // Typing an id that is not installed fills the second text with a message and disables OK;
        // both are read right after setText.
        texts.get(0).setText("sample.group.b");
        seen.add(texts.get(1).getText());
        seen.add(controls(input, Button.class).stream().anyMatch(b -> b.getText().equals("OK") && b.isEnabled()));
        // An installed id makes OK usable, and pressing it removes that group.
        texts.get(0).setText("sample.group.a");
        press(input, "OK");
      });
      press(question, "Remove");
    });
    runCommand();
    assertEquals(List.of("sample.group.b is not installed", false), seen);
    assertFalse(installed("sample.group.a"));
  }

  @Test
  void listsTheOpenSTLinuxIUs() throws Exception {
    provision("sample.group.a", "sample.bundle.a");
    List<String> rows = new ArrayList<>();
    List<Image> images = new ArrayList<>();
    List<Job> uiThreadJobs = new ArrayList<>();
    whenShown("install or remove?", question -> {
      whenShown("Select IU to install...", select -> {
        // the tester fetched the IUs and waits for this dialog outside the UI thread
        uiThreadJobs.add(Job.getJobManager().currentJob());
        for (TableItem item : controls(select, Table.class).get(0).getItems()) {
          // Cells are name, openstlinux_version (5.4 for group a, 6.1 for group b) and id with
          // version.
          rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
          images.add(item.getImage());
        }
        press(select, "Cancel");
      });
      press(question, "Install");
    });
    runCommand();
    // Sorted because the table's row order is not asserted.
    rows.sort(null);
    assertEquals(List.of("Sample A|5.4|sample.group.a_1.0.0", "Sample B|6.1|sample.group.b_2.0.0",
        "Sample broken|0.0|sample.group.broken_1.0.0"), rows);
    assertTrue(images.stream().allMatch(i -> i != null));
    // Three rows carry exactly two distinct images, with sample.group.a the only installed group
    // among them.
    assertEquals(2, images.stream().distinct().count());
    assertFalse(installed("sample.group.b"));
    // Exactly one callback ran, and no job was current in it.
    assertEquals(Collections.singletonList(null), uiThreadJobs);
  }
}
