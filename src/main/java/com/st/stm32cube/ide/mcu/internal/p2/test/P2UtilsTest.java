/*
 * Runs a command as a background job that either installs units chosen from a checkbox table or
 * uninstalls an installed unit typed in by id. The job runs off the UI thread, so each dialog is
 * built and opened through the workbench display's syncCall, and the p2 queries and provisioning
 * run in the job between those calls. On install, units matching a property filter are listed in
 * InnerMessageDialog, and the checked ones are read back after it closes. On remove, the typed id
 * is checked against installed units, and a unit that is not a group is replaced by its features
 * before uninstalling.
 */
package com.st.stm32cube.ide.mcu.internal.p2.test;

import com.st.stm32cube.ide.mcu.p2.IUsNotFoundException;
import com.st.stm32cube.ide.mcu.p2.P2Utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class P2UtilsTest extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The whole flow runs on a worker thread so that p2 queries and provisioning do not block
		// the UI.
		Job j = new Job("P2 Util tester") {
			
			@Override
			public IStatus run(IProgressMonitor monitor) {
				Properties props = new Properties();
				// The "openstlinux" property set to "true" is passed to getInstallableUnits to
				// pick which units are offered.
				props.setProperty("openstlinux", Boolean.TRUE.toString());
				// Two work units are planned: one after the query and one after the install; the
				// remove branch reports no worked units.
				monitor.beginTask("Installing OpenSTLinux...", 2);
				try {
					int result = PlatformUI.getWorkbench().getDisplay().syncCall(() -> MessageDialog.open(MessageDialog.QUESTION, 
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
							"install or remove?", "Would you install of remove plugins",
							SWT.SHEET, new String[] {"Install","Remove"}));
					
					// The dialog returns the index of the pressed button, so 0 means Install; any
					// other result, including closing the dialog without a button, takes the
					// remove branch.
					if(result==0) {
						Set<IInstallableUnit> ius = P2Utils.getInstallableUnits(props, monitor);
						monitor.worked(1);
												
						// The dialog is constructed inside syncCall because its constructor
						// creates SWT images, which must be made on the UI thread.
						InnerMessageDialog dialog = PlatformUI.getWorkbench().getDisplay().syncCall(() -> new InnerMessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() , 
								ius,
								"Select IU to install...",null, "Please select the features to install", MessageDialog.QUESTION, 0, new String[] {"Install","Cancel"}));
						// open blocks until the dialog closes, and 0 is the index of the Install
						// label.
						if(PlatformUI.getWorkbench().getDisplay().syncCall(dialog::open) == 0){
							// Reads the array captured in close, because the table widgets are
							// disposed by this point.
							IInstallableUnit[] iuToInstall = dialog.getCheckedIu();
							// If nothing is checked, nothing is installed and the monitor is not
							// advanced.
							if(iuToInstall.length>0) {
								P2Utils.install(Arrays.asList(iuToInstall), true, true, monitor);
								monitor.worked(1);
							}
						}
					}else {
						InputDialog d = PlatformUI.getWorkbench().getDisplay().syncCall(() -> new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
								"IU ID?", "Fill IU id", "", new IInputValidator() {							
							@Override
							public String isValid(String newText) {
								// The validator runs on the UI thread on every edit and queries
								// the installed units for the typed id, using the job's monitor.
								if(P2Utils.getInstalledIU(newText, null, monitor).isEmpty()) {
									return newText+" is not installed";
								}
								return null;
							}
						}));
						if(PlatformUI.getWorkbench().getDisplay().syncCall(d::open)==Window.OK) {
							// The query is repeated with the accepted text; the validator had just
							// found it non-empty, so next has an element to return.
							Set<IInstallableUnit> ius = P2Utils.getInstalledIU(d.getValue(), null, monitor);
							//uninstall feature or group
							IInstallableUnit iu = ius.iterator().next();
							// A plain unit is swapped for the features that contain it, so the
							// uninstall removes the feature rather than that single unit.
							if(!QueryUtil.isGroup(iu)) {
								ius = P2Utils.getFeatureFromIU(iu, monitor);
							}
							IStatus s = P2Utils.uninstall(ius, true, true, monitor);
							System.out.println(s);
						}
					}
					monitor.done();
				} catch (ProvisionException | IUsNotFoundException e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		// Marks the job as user-initiated so its progress is shown to the user.
		j.setUser(true);	
		j.schedule();
		// Returns at once; the work goes on in the scheduled job.
		return null;
	}
	
	/**
	 * Adds a checkbox table of units to a message dialog and keeps a copy of the checked units
	 * once the dialog closes.
	 */
	class InnerMessageDialog extends MessageDialog{

		private Set<IInstallableUnit> ius;
		private CheckboxTableViewer viewer; 
		private IInstallableUnit []checkedIus;
		private Image iuImage;
		private Image iuDisabledImage;

		public InnerMessageDialog(Shell parentShell, 
				Set<IInstallableUnit> ius,
				String dialogTitle,
				Image dialogTitleImage,
				String dialogMessage,
				int dialogImageType,
				int defaultIndex,
				String[] dialogButtonLabels) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex,
					dialogButtonLabels);			
			this.ius = ius;
			try {
				// Loads the unit icon from the p2 UI bundle through a platform URL; if the URL
				// cannot be formed, the image field stays null.
				URL url= URI.create("platform:/plugin/org.eclipse.equinox.p2.ui/icons/obj/iu_obj.png").toURL();
				iuImage = ImageDescriptor.createFromURL(url).createImage();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			try {
				URL url= URI.create("platform:/plugin/org.eclipse.equinox.p2.ui/icons/obj/iu_disabled_obj.png").toURL();
				iuDisabledImage = ImageDescriptor.createFromURL(url).createImage();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		protected Control createCustomArea(Composite parent) {
			viewer = CheckboxTableViewer.newCheckList(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL 
					| SWT.BORDER |  SWT.FULL_SELECTION);
			Table table = viewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			viewer.setContentProvider(ArrayContentProvider.getInstance());

			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(140);
			column.getColumn().setText("Name");
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IInstallableUnit iu = (IInstallableUnit) element;
					return iu.getProperty("org.eclipse.equinox.p2.name",null);
				}
				
				@Override
				public Image getImage(Object element) {
					IInstallableUnit iu = (IInstallableUnit) element;
					// Installed units get the disabled icon. The installed check runs for each row
					// whenever its label is refreshed.
					if(P2Utils.isIUInstalled(iu,new NullProgressMonitor())){
						return iuDisabledImage;
					}
					return iuImage;
				}
			});

			
			column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(230);
			column.getColumn().setText("Version");	
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IInstallableUnit iu = (IInstallableUnit) element;
					// Shows the unit's openstlinux_version property, or null when the unit has
					// none.
					return iu.getProperty("openstlinux_version");
				}
				
			});
			
			column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setWidth(50);
			column.getColumn().setText("Id");	
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IInstallableUnit iu = (IInstallableUnit) element;
					// For example, id "a.b" with version 1.0.0 is shown as "a.b_1.0.0".
					return iu.getId()+"_"+iu.getVersion();
				}
				
			});

			// The set is copied into an array for ArrayContentProvider, so the rows follow the
			// set's iteration order.
			viewer.setInput(ius.toArray(new IInstallableUnit[ius.size()]));
			return viewer.getTable();
		}

		@Override
		public boolean close() {
			// The checked elements arrive as Object[] and are copied into a typed array. This must
			// happen before super.close disposes the table. The images are disposed here because
			// this dialog created them.
			checkedIus = Arrays.copyOf(viewer.getCheckedElements(),viewer.getCheckedElements().length, IInstallableUnit[].class);
			iuImage.dispose();
			iuDisabledImage.dispose();
			return super.close();
		}
		
		/**
		 * Returns null until close has run.
		 */
		public IInstallableUnit[] getCheckedIu() {
			return checkedIus;
		}
	}
}
