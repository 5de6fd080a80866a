package com.st.stm32cube.ide.mcu.p2;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.utils.MCUUtilsPlugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.ExpressionMatchQuery;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public class P2Utils {

  public static class P2Properties implements Iterable<P2Property> {

    /**
     * A list rather than a map is used, so the same key may be set more than once and insertion
     * order is kept. With an AND query, two different values for one key can never both match.
     */
    private ArrayList<P2Property> list = new ArrayList<>();

    public void setProperty(String key, String value) {
      list.add(new P2Property(key, value));
    }

    @Override
    public Iterator<P2Property> iterator() {
      return list.iterator();
    }

    public void addAll(P2Properties props) {
      this.list.addAll(props.list);
    }
  }

  private static class P2Property {
    final String value;
    final String key;

    public P2Property(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * Both fields are asserted non-null, so a cached entry always holds a repository array and a
   * status.
   */
  private static class Tuple<X, Y> {
    public final X x;
    public final Y y;

    public Tuple(X x, Y y) {
      Assert.isNotNull(x);
      Assert.isNotNull(y);
      this.x = x; this.y = y;
    }
  }

  /**
   * Cache of the resolution status of each IU, together with the repositories used to resolve it.
   */
  private static final HashMap<IInstallableUnit, Tuple<URI[],IStatus>> resolveModalCache = new HashMap<>();

  /**
   * Forces the next getInstallableUnits call with includeOnlyResolvableIU to resolve every unit
   * again.
   */
  public static void clearResolveModalCache() {
    resolveModalCache.clear();
  }
  
  /**
   * Runtime argument holding additional repositories, separated by a semicolon (";")
   */
  private static final String ADD_P2UTILS_REPOSITORIES = "-addP2UtilsRepos";

  public static IQuery<IInstallableUnit> convertToQuery(P2Properties properties, boolean and) {
    List<String> conditionList = new ArrayList<>();
    List<Object> paramList = new ArrayList<>();
    int i = 0;
    for (P2Property prop : properties) {
      // Java evaluates the format arguments left to right, so each property takes two consecutive
      // slots: the first gives "properties[$0] == $1", the second "properties[$2] == $3". The key
      // is added to paramList before the value to keep even indices for keys and odd ones for
      // values. Reordering either add breaks the match.
      conditionList.add(String.format("properties[$%d] == $%d", (i++), (i++)));
      paramList.add(prop.key);
      paramList.add(prop.value);
    }

    final IExpression matchExpression = ExpressionUtil.parse(String.join(and ? " && " : " || ", conditionList));

    @SuppressWarnings("unchecked")
    IQuery<IInstallableUnit> query = new ExpressionMatchQuery<>(
        IInstallableUnit.class, matchExpression, paramList.toArray());

    return query;
  }

  public static IQuery<IInstallableUnit> convertToQuery(Properties properties, boolean and) {
    List<String> conditionList = new ArrayList<>();
    List<Object> paramList = new ArrayList<>();
    int i = 0;
    // Keys and values are passed to the expression as objects without conversion. A Boolean value,
    // as in getProductIU, is matched as a Boolean and not as the string "true".
    for(Map.Entry<Object, Object> entry : properties.entrySet()) {
      conditionList.add(String.format("properties[$%d] == $%d", (i++), (i++)));
      paramList.add(entry.getKey());
      paramList.add(entry.getValue());
    }

    final IExpression matchExpression = ExpressionUtil.parse(String.join(and ? " && " : " || ", conditionList));

    @SuppressWarnings("unchecked")
    IQuery<IInstallableUnit> query = new ExpressionMatchQuery<>(
        IInstallableUnit.class, matchExpression, paramList.toArray());

    return query;
  }

  /**
   * Returns the installable units in configured repositories that match the specified match
   * criteria (properties) assuming that it's a group.
   *
   * @param properties
   *            Properties to be present in the installable units.
   * @param monitor
   *            The progress monitor to be notified
   * @return The found installable units
   * @throws ProvisionException
   *             if there was a problem querying p2
   * @throws IUsNotFoundException
   *             if no installable unit matches
   */
  public static Set<IInstallableUnit> getInstallableUnits(Properties properties, IProgressMonitor monitor)
      throws ProvisionException, IUsNotFoundException {
    return getInstallableUnits(properties, false, monitor);
  }

  /**
   * Returns the installable units in configured repositories that match the specified match
   * criteria (properties) assuming that it's a group.
   *
   * @param properties
   *            Properties to be present in the installable units.
   * @param includeOnlyResolvableIU
   *            This parameter allows to not include the installable units which dependencies
   *            cannot be resolved.
   * @param monitor
   *            The progress monitor to be notified
   * @return The found installable units
   * @throws ProvisionException
   *             if there was a problem querying p2
   * @throws IUsNotFoundException
   *             if no installable unit matches
   */
  public static Set<IInstallableUnit> getInstallableUnits(Properties properties, boolean includeOnlyResolvableIU,
      IProgressMonitor monitor) throws ProvisionException, IUsNotFoundException {
    // With null properties the query only matches group IUs.
    if(properties == null)
      properties = new Properties();
	  // The caller's Properties object is modified in place. Afterwards it carries the group key
	  // set to the string "true" whenever the caller had not set that key.
	  if(properties.get("org.eclipse.equinox.p2.type.group")==null) {
	      properties.setProperty("org.eclipse.equinox.p2.type.group", Boolean.TRUE.toString()); //If is not specified, use group as default
	  }
    IQuery<IInstallableUnit> query = convertToQuery(properties, true);
    return getInstallableUnits(query, includeOnlyResolvableIU, monitor);
  }

  /**
   * Returns the installable units in configured repositories that match the specified query
   *
   * @param query
   *            The query the installable units must match.
   * @param monitor
   *            The progress monitor to be notified
   * @throws IUsNotFoundException
   *             if no installable unit matches
   * @return The found installable units
   * @throws ProvisionException
   *             if there was a problem querying p2
   */
  public static Set<IInstallableUnit> getInstallableUnits(IQuery<IInstallableUnit> query, IProgressMonitor monitor)
      throws ProvisionException, IUsNotFoundException {
    return getInstallableUnits(query, false, monitor);
  }

  /**
   * Returns the installable units in configured repositories that match the specified query
   *
   * @param query
   *            The query the installable units must match.
   * @param includeOnlyResolvableIU
   *            This parameter allows to not include the installable units which dependencies
   *            cannot be resolved.
   * @param monitor
   *            The progress monitor to be notified
   * @return The found installable units
   * @throws ProvisionException
   *             if there was a problem querying p2
   * @throws IUsNotFoundException
   *             if the matching parameter list completes into an empty Installation Unit List
   */
  public static Set<IInstallableUnit> getInstallableUnits(IQuery<IInstallableUnit> query, boolean includeOnlyResolvableIU, IProgressMonitor monitor)
      throws ProvisionException, IUsNotFoundException {
    Set<IInstallableUnit> result = new HashSet<IInstallableUnit>();
    
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ProvisioningUI ui = ProvisioningUI.getDefaultUI();
    ui.signalRepositoryOperationStart();
    IMetadataRepositoryManager manager =
        (IMetadataRepositoryManager) ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
    
    //User can add its repositories when starts the IDE by a parameter
    final String customRepos = MCUUtilsPlugin.getRuntimeArgument(ADD_P2UTILS_REPOSITORIES);
    if (customRepos != null) {
      // The argument is a list separated by ";". Each entry must be a valid URI, otherwise
      // URI.create throws IllegalArgumentException.
      for (String url : customRepos.split(";")) {
        // Extra repositories are added to the manager before getKnownRepositories is read, so they
        // are included in the query below.
        manager.addRepository(URI.create(url));
      }
    }
    
    //All repositories should be considered
    final URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL), ui, monitor);
    
    if(monitor == null)
      monitor = new NullProgressMonitor();
    // Each repository gets 100 ticks (50 to load, 50 to query) and resolution shares a fixed 1000.
    // For example, 3 repositories give 3 * 100 + 1000 = 1300 ticks in total.
    final SubMonitor submonitor = SubMonitor.convert(monitor, "Fetching repositories",
        repositories.length * 100 + 1000);

    submonitor.subTask("Querying repositories...");
    Set<IInstallableUnit> units = new HashSet<>();
    for (URI repo : repositories) {
      // Cancelling keeps the units gathered so far. It does not discard them.
      if (monitor.isCanceled())
        break;
      pw.println("Repo: " + repo); //$NON-NLS-1$
      try {
        IMetadataRepository repository = manager.loadRepository(repo, submonitor.newChild(50));
        if (monitor.isCanceled())
          break;
        units.addAll(repository.query(query, submonitor.newChild(50)).toSet());
      } catch (ProvisionException e) {
        MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2",e);
      }
    }

    // This is also thrown when the monitor was cancelled before any repository returned units.
    // Repositories that failed to load are only logged, so they count as empty here.
    if (units.isEmpty()) {
      throw new IUsNotFoundException();
    }

    int unitCount = 1;

    for (IInstallableUnit unit : units) {
      // On cancellation the result holds only the units verified so far.
      if (monitor.isCanceled())
        break;
      submonitor.subTask(NLS.bind("Verifying toolchain list... ({0}/{1})", unitCount++, units.size()));
      pw.println("\tUnit " + unit);
      if (includeOnlyResolvableIU) {
        // The cache is consulted only when includeOnlyResolvableIU is set. Otherwise every
        // matching unit is returned without resolution.
        IStatus status = getResolutionFromCache(unit, repositories);
        if(status == null) {
          long time1 = System.currentTimeMillis();
          final InstallOperation installOperation =
              ui.getInstallOperation(Arrays.asList(new IInstallableUnit[] { unit }), repositories);
          long time2 = System.currentTimeMillis();
          // The 1000 resolution ticks are divided evenly among the units, so 4 units get 250 each.
          // With more than 1000 units the integer division gives 0 ticks per child.
          status = installOperation.resolveModal(submonitor
              .newChild(1000 / units.size()));
          long time3 = System.currentTimeMillis();
          pw.println(String.format("\t\tTimes: %d ms; %d ms", time2-time1, time3-time2));
          // Failed statuses are cached too, so an unresolvable unit is not resolved again until
          // the repository list changes or clearResolveModalCache is called.
          resolveModalCache.put(unit, new Tuple<URI[], IStatus>(repositories, status));
        }
        long time4 = System.currentTimeMillis();
        pw.println("\t\tStatus: " + status.isOK());
        if (status.isOK()) {
          pw.println("\t\tReq: ");
          for (Object o: unit.getRequirements())
            pw.println("\t\t\t" + o);
          pw.println("\t\tFragments: ");
          for (Object o: unit.getFragments())
            pw.println("\t\t\t" + o);
          result.add(unit);
        } else {
          pw.println("\t\tFail: " + status);
        }
        long time5 = System.currentTimeMillis();
        pw.println(String.format("\t\tPretty-print Result Time: %d ms", time5-time4));
      } else {
        result.add(unit);
      }
    }
    // The per-repository and per-unit trace is collected in every case, but it is written only
    // when debugging is enabled.
    if (Activator.isDebuggingStatic()) {
      MCULoggerPlugin.debugLog("com.st.stm32cube.ide.mcu.p2", true, null, sw.toString());
    }
    // This is reached only when no exception was thrown; it closes the operation started above.
    ui.signalRepositoryOperationComplete(null, false);
    return result;
  }

  /**
   * Get the IStatus for installing this IU from the set of repos, or null if it's not in the
   * cache, or the cache is invalid.
   * @param unit the installable unit
   * @param repos the repositories used for the resolution
   * @return the cached status, or null
   */
  private static IStatus getResolutionFromCache(IInstallableUnit unit, URI[] repos) {
    Tuple<URI[], IStatus> t = resolveModalCache.get(unit);
    if (t != null) {
      URI[] cachedRepos = t.x;
      // The comparison ignores order: [a, b] and [b, a] count as the same repositories. A mismatch
      // clears the whole cache, not only this entry, so every unit is resolved again on the next
      // call.
      if (cachedRepos.length != repos.length ||
          !Arrays.asList(cachedRepos).containsAll(Arrays.asList(repos))) {
        //Repo list has changed, the cache is invalid
        MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.p2",
            "Repo list has changed, invalidating the cache");
        clearResolveModalCache();
      }
      else {        
        return t.y;
      }
    }
    return null;
  }

  /**
   * Installs the installable units provided.
   *
   * @param toInstall
   *            The installable units to install.
   * @param user
   *            Whether installation request was initiated by the user or as part of some background
   *            job.
   * @param monitor
   *            The progress monitor to be notified.
   * @return The status of the installation operation.
   * @throws ProvisionException
   *             if there was a problem querying p2
   */
  public static IStatus install(Collection<IInstallableUnit> toInstall,boolean user, boolean hotLoad, IProgressMonitor monitor)
      throws ProvisionException {
    // This overload shows the wizard. The matching uninstall overload does not.
    return install(toInstall, true, user, hotLoad, monitor);
  }

  /**
   * Installs the installable units provided.
   *
   * @param toInstall the installable units to install.
   * @param showWizard If the installation wizard should be displayed.
   * @param user Whether the request was initiated by the user or as part of some background job
   * @param hotLoad if the IU should be installed without reopening the IDE
   * @param monitor the progress monitor to be notified
   * @return the status (resolution) of the installation operation. Status.OK_STATUS means success,
   *         other values imply errors.
   * @throws ProvisionException
   *             if there was a problem querying p2
   */
  public static IStatus install(Collection<IInstallableUnit> toInstall, boolean showWizard, boolean user, boolean hotLoad, IProgressMonitor monitor)
      throws ProvisionException {
    final ProvisioningUI ui = getNewProvisioningUI();
    ui.signalRepositoryOperationStart();
    IMetadataRepositoryManager manager =
        (IMetadataRepositoryManager) ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
    URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL), ui, monitor);

    if(monitor == null)
      monitor = new NullProgressMonitor();
    
    //p2 restart policy: 2 when the bundles can be hot loaded, 3 otherwise
    final int restartPolicy;
    if(hotLoad) {
      restartPolicy = 2;
    }else {
      restartPolicy = 3;
    }
    // The policy is set before the install operation is created and before the wizard or job uses
    // it.
    ui.getPolicy().setRestartPolicy(restartPolicy);

    final InstallOperation installOperation = ui.getInstallOperation(toInstall, repositories);
    // With the wizard, scheduling and hot loading are left to the wizard, and doHotLoadUnload is
    // never called on this path.
    if(showWizard) {
      AtomicInteger res = new AtomicInteger();

      // syncExec blocks until the wizard closes on the display thread. The AtomicInteger carries
      // the return code out of the lambda, which can only capture effectively final locals.
      PlatformUI.getWorkbench().getDisplay().syncExec( ( ) ->
      res.set(ui.openInstallWizard(toInstall, installOperation, null))
          );
      
      if(res.get() == Window.OK) {
        // Window.OK returns the resolution result computed by the operation, not the outcome of
        // the provisioning job that the wizard launches.
        return installOperation.getResolutionResult();
      }else {
        return Status.CANCEL_STATUS;
      }
    }else {
      final IStatus status = installOperation.resolveModal(monitor);
      if(status.isOK()) {
        ProvisioningJob job = installOperation.getProvisioningJob(monitor);
        ui.manageJob(job, restartPolicy);
        // The listener is attached before schedule() so that done() cannot fire before it is
        // registered.
        job.addJobChangeListener(new JobChangeAdapter() {
          @Override
          public void done(IJobChangeEvent event) {
            ui.signalRepositoryOperationComplete(null, user);
            // Bundles are started only when the provisioning job itself succeeded, not merely when
            // resolution did.
            if(event.getResult().isOK() && hotLoad)
              doHotLoadUnload(toInstall, true);
          }
        });
        job.setUser(user); //Tells if this request was initiated by the user
        job.schedule();

        //Open ProgressView after job started
        PlatformUI.getWorkbench().getDisplay().asyncExec( ( ) -> {
          try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProgressView");
          } catch (PartInitException e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
          }
        });
      }else {
        // A resolution failure is only logged and returned. No job is scheduled in this case.
        MCULoggerPlugin.log(status);
      }
      return status;
    }
  }

  /**
   * Helper method to quickly get a new P2UI instance without using ProvisioningUI.getDefaultUI().
   */
  private static ProvisioningUI getNewProvisioningUI() {
    final IProvisioningAgent agent = getService(
        Activator.getDefault().getBundle().getBundleContext(), IProvisioningAgent.class);
    ProvisioningSession session = new ProvisioningSession(agent);
    Policy p = getService(Activator.getDefault().getBundle().getBundleContext(), Policy.class);
    // When no Policy service is registered, a default Policy is used.
    if (p == null)
      p = new Policy();
    // "_SELF_" is the p2 alias for the profile of the running application. A new UI instance is
    // built instead of the shared default one.
    return new ProvisioningUI(session, "_SELF_", p);
  }

  /**
   * Utility to get services with a bundle context
   * 
   * @param c
   *          the bundle context
   * @param clazz
   *          the service class
   * @return An instance of the service or null.
   */
  public static <T> T getService(BundleContext c, Class<T> clazz) {
    // Returns null when there is no context or no registered service.
    if (c == null) {
      return null;
    }
    ServiceReference<T> r = c.getServiceReference(clazz);
    if (r == null) {
      return null;
    }
    T res = c.getService(r);
    // The reference is released right after the service object is obtained. The object is still
    // returned to the caller.
    c.ungetService(r);
    return res;
  }

  /**
   * Uninstalls the installable units provided.
   *
   * @param toRemove
   *            The installable units to remove.
   * @param user
   *            Whether installation request was initiated by the user or as part of some background
   *            job.
   * @param monitor
   *            The progress monitor to be notified
   * @return The status of the uninstall operation.
   * @throws ProvisionException
   *             if there was a problem querying p2
   */
  public static IStatus uninstall(Collection<IInstallableUnit> toRemove, boolean user, boolean hotLoad,
      IProgressMonitor monitor)
          throws ProvisionException {
    // Unlike install, this overload runs without a wizard and resolves and schedules directly.
    return uninstall(toRemove, false, user, hotLoad,  monitor);
  }

  /**
   * Uninstalls the installable units provided.
   *
   * @param toRemove The installable units to remove.
   * @param showWizard If the uninstall wizard should be displayed.
   * @param user Whether installation request was initiated by the user or as part of some background
   *            job.
   * @param hotLoad if the IU should be removed without reopening the IDE
   * @param monitor the progress monitor to be notified
   * @return the status (resolution) of the uninstall operation. Status.OK_STATUS means success,
   *         other values imply errors.
   * @throws ProvisionException
   *             if there was a problem querying p2
   */
  public static IStatus uninstall(Collection<IInstallableUnit> toRemove, boolean showWizard, boolean user, boolean hotLoad,
      IProgressMonitor monitor)
          throws ProvisionException {
    final ProvisioningUI ui = getNewProvisioningUI();
    ui.signalRepositoryOperationStart();
    IMetadataRepositoryManager manager =
        (IMetadataRepositoryManager) ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
    URI[] repositories = filterRepositories(manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL), ui, monitor);

    if(monitor == null)
      monitor = new NullProgressMonitor();
    
    //p2 restart policy: 2 when the bundles can be hot unloaded, 3 otherwise
    final int restartPolicy;
    if(hotLoad) {
      restartPolicy = 2;
    }else {
      restartPolicy = 3;
    }

    UninstallOperation uninstallOperation = ui.getUninstallOperation(toRemove, repositories);

    if(showWizard) {
      AtomicInteger res = new AtomicInteger();

      PlatformUI.getWorkbench().getDisplay().syncExec( ( ) ->
      res.set(ui.openUninstallWizard(toRemove, uninstallOperation, null))
          );

      if(res.get() == Window.OK) {
        IStatus status = uninstallOperation.getResolutionResult();
        if(status.isOK()) {
          //Run the garbage collector
          invokeGarbage(ui);
        }
        return status;
      }else {
        return Status.CANCEL_STATUS;
      }

    }else {
      final IStatus status = uninstallOperation.resolveModal(monitor);
      if(status.isOK()) {
        if(hotLoad) {
          // On uninstall the bundles are stopped before the provisioning job is created and
          // scheduled. Install starts them only after its job has finished successfully.
          doHotLoadUnload(toRemove, false);
        }
        ProvisioningJob job = uninstallOperation.getProvisioningJob(monitor);
        // The restart policy is set on the UI policy before manageJob, so that both use the same
        // value.
        ui.getPolicy().setRestartPolicy(restartPolicy);
        ui.manageJob(job, restartPolicy);
        job.addJobChangeListener(new JobChangeAdapter() {
          @Override
          public void done(IJobChangeEvent event) {
            //Run the garbage collector
            invokeGarbage(ui);
            ui.signalRepositoryOperationComplete(null, user);
          }
        });
        job.setUser(user);
        job.schedule();

        //Open ProgressView after job started
        PlatformUI.getWorkbench().getDisplay().asyncExec( ( ) -> {
          try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProgressView");
          } catch (PartInitException e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2", e);
          }
        });
      }else {
        // A resolution failure is only logged and returned. No bundles are stopped and no job is
        // scheduled.
        MCULoggerPlugin.log(status);
      }

      return status;
    }
  }


  /**
   * Clean up old IUs by running the p2 garbage collector on the current profile.
   *
   * @param ui the provisioning UI giving access to the provisioning agent
   */
  private static void invokeGarbage(ProvisioningUI ui) {
    final IProfileRegistry profileRegistry = ui.getSession().getProvisioningAgent().getService(IProfileRegistry.class);
    // Garbage collection always targets the running application's own profile.
    IProfile profile = profileRegistry.getProfile("_SELF_");
    final GarbageCollector gc = (GarbageCollector) ui.getSession().getProvisioningAgent().getService(GarbageCollector.SERVICE_NAME);
    // Removes artifacts that the profile no longer references.
    gc.runGC(profile);
  }

  private static URI[] filterRepositories(URI[] knownRepositories, ProvisioningUI ui, IProgressMonitor monitor) {
    final RepositoryTracker tracker = ui.getSession().getProvisioningAgent().getService(RepositoryTracker.class);
    List<URI> validList = new ArrayList<>();
    for (URI uri: knownRepositories) {
      // Passing true lets the tracker contact each repository, so this loop can be slow. Locations
      // that fail validation are dropped silently, and the order of the rest is kept.
      if (tracker.validateRepositoryLocation(ui.getSession(), uri, true, monitor).isOK()) {
        validList.add(uri);
      }
    }
    return validList.toArray(new URI[validList.size()]);
  }

  private static void doHotLoadUnload(Collection<IInstallableUnit> features, boolean start) {
    HashSet<String> bundles = new HashSet<>();
    for (IInstallableUnit feature: features) {
      Set<IInstallableUnit> iuBundles = getBundlesFromFeature(feature, new NullProgressMonitor());
      for (IInstallableUnit iuBundle: iuBundles) {
        // getBundlesFromFeature returns every IU matching any requirement. Only IUs that provide
        // an "osgi.bundle" capability contribute symbolic names here. The HashSet removes
        // duplicates shared by several features.
        bundles.addAll(iuBundle.getProvidedCapabilities()
            .stream()
            .filter(cap -> "osgi.bundle".equals(cap.getNamespace())) //$NON-NLS-1$
            .map(IProvidedCapability::getName)
            .collect(Collectors.toList()));
      }
    }
    MCULoggerPlugin.debugLog("com.st.stm32cube.ide.mcu.p2", Activator.isDebuggingStatic(), null, String.format("doHotLoadUnload(%s, %s)",
        bundles.stream().collect(Collectors.joining(", ")),
        start));

    // Iteration order over the HashSet is not defined, so bundles start or stop in no particular
    // order.
    for(String bundleId: bundles) {
      Bundle bundle = Platform.getBundle(bundleId);
      // Bundles that are not present in the running framework are skipped. A failure on one bundle
      // is logged and the loop goes on with the others.
      if (bundle != null) {
        try {
          if (start) {
            bundle.start();
          }
          else {
            bundle.stop();
          }
        } catch (BundleException e) {
          MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.p2",e);
        }
      }
    }
  }

  /**
   * Checks whether the given {@link IInstallableUnit} is installed in this application.<br>
   * It's preferable to call {@link #isIUInstalled(String, Version, IProgressMonitor)}.
   * 
   * @param iu
   *          the {@link IInstallableUnit} whose id and version are searched for
   * @param monitor
   *          the monitor to observe this task's progress
   * 
   * @return true if the IU is proprerly installed
   */
  public static boolean isIUInstalled(IInstallableUnit iu, IProgressMonitor monitor) {
    return isIUInstalled(iu.getId(), iu.getVersion(), monitor);
  }

  /**
   * Checks whether is installed in this application an {@link IInstallableUnit} with the specified parameters.
   * 
   * @param id
   *          the identifier of the {@link IInstallableUnit}
   * @param version
   *          the version (this can be null to get all versions of the desired IU)
   * @param monitor
   *          the monitor to observe this task's progress
   * 
   * @return true if the IU is proprerly installed
   */
  public static boolean isIUInstalled(String id, Version version, IProgressMonitor monitor) {
    // This is true when at least one installed IU has this id, and, when a version is given, that
    // version.
    return !getInstalledIU(id, version, monitor).isEmpty();
  }

  /**
   * Checks whether is installed in this application an {@link IInstallableUnit} with the specified parameters.
   * 
   * @param p2property
   *          the property to search for
   * @param value
   *          the value of the property
   * @param monitor
   *          the monitor to observe this task's progress
   * 
   * @return true if the IU is proprerly installed
   */
  public static boolean isIUInstalled(String p2property, String value,  IProgressMonitor monitor) {
    ProvisioningUI ui = ProvisioningUI.getDefaultUI();
    ui.signalRepositoryOperationStart();
    final IProfile profile = getProfile(ui);
    IQueryResult<IInstallableUnit> result  = null;
    // When no profile is registered, no query is run and result stays null.
    if(profile!=null) {
      result = profile.query(
          QueryUtil.createIUPropertyQuery(p2property, value),
          monitor);
    }
    ui.signalRepositoryOperationComplete(null, false);
    // A missing profile gives an empty result, so this returns false instead of throwing.
    return !Optional.ofNullable(result).orElse(Collector.emptyCollector()).isEmpty();
  }

  /**
   * Checks whether is installed in this application an {@link IInstallableUnit} with the specified parameters.
   * 
   * @param props
   *          properties to search for
   * @param monitor
   *          the monitor to observe this task's progress
   * 
   * @return true if the IU is proprerly installed
   */
  public static boolean isIUInstalled(Properties props,  IProgressMonitor monitor) {
    //Query for the properties
    IQuery<IInstallableUnit> query = convertToQuery(props, true);
    ProvisioningUI ui = ProvisioningUI.getDefaultUI();
    ui.signalRepositoryOperationStart();
    final IProfile profile = getProfile(ui);
    IQueryResult<IInstallableUnit> result  = null;
    if(profile!=null) {
      result = profile.query(
          query,
          monitor);
    }
    ui.signalRepositoryOperationComplete(null, false);
    return !Optional.ofNullable(result).orElse(Collector.emptyCollector()).isEmpty();
  }

  /**
   * Returns all the installable units from a specific id with a specific version
   * 
   * @param id
   *          the id of the toolchain that we want to obtain
   * @param version
   *          the version of the toolchain to search for (this can be null to get all versions of the desired IU)
   * @param monitor
   *          the monitor to observe this task's progress
   * @return all the IU with the given id and version
   */
  public static Set<IInstallableUnit> getInstalledIU(String id, Version version, IProgressMonitor monitor) {
    ProvisioningUI ui = ProvisioningUI.getDefaultUI();
    ui.signalRepositoryOperationStart();

    final IProfile profile = getProfile(ui);
    IQueryResult<IInstallableUnit> result  = null;
    if(profile!=null) {
      result = profile.query(
          QueryUtil.createIUQuery(id, version),
          monitor);
    }
    ui.signalRepositoryOperationComplete(null, false);
    // An empty set is returned when no profile is found. A null version matches every version of
    // the id.
    return Optional.ofNullable(result).orElse(Collector.emptyCollector()).toSet();
  }

  /**
   * Returns all the installable units with the given properties.
   * 
   * @param prop
   *          the properties for the desired IUs.
   * @param monitor
   *          the monitor to observe this task's progress
   * @return all the IU with the given properties
   */
  public static Set<IInstallableUnit> getInstalledIU(Properties prop, IProgressMonitor monitor) {
  	ProvisioningUI ui = ProvisioningUI.getDefaultUI();
  	ui.signalRepositoryOperationStart();
  	
  	IQuery<IInstallableUnit> query = convertToQuery(prop, true);
  	IProfile profile = getProfile(ui);
  	IQueryResult<IInstallableUnit> result = null;
  	if(profile != null)
  		result = profile.query(query, monitor);
  	ui.signalRepositoryOperationComplete(null, false);
  	return Optional.ofNullable(result).orElse(Collector.emptyCollector()).toSet();
	}

	/**
	 * Returns the feature which asks for the desired IU
	 * 
	 * @param iu
	 *          the IU to search for
	 * @param monitor
	 *          the monitor to observe this task's progress
	 * @return the feature which asks for the IU
	 */
	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit iu, IProgressMonitor monitor) {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		
		IProfile profile = getProfile(ui);
		IQueryResult<IInstallableUnit> result = null;
		if (profile != null)
			result = profile.query(QueryUtil.createQuery(
			    "select(parent | parent.properties['org.eclipse.equinox.p2.type.group'] == true && parent.requirements.exists(rc | everything.exists(iu | iu.id == $0 && iu ~= rc)))",
			    iu.getId()), monitor);
		ui.signalRepositoryOperationComplete(null, false);
		return Optional.ofNullable(result).orElse(Collector.emptyCollector()).toSet();
	}
	
	/**
   * Returns the bundles associated to a feature (which are the bundles that a feature needs)
   * 
   * @param iu
   *          the feature to search for
   * @param monitor
   *          the monitor to observe this task's progress
   * @return all the bundles associated to the feature
   */
	public static Set<IInstallableUnit> getBundlesFromFeature(IInstallableUnit iu,  IProgressMonitor monitor) {
		
		List<IExpression> reqExp = new ArrayList<>();
		Collection<IRequirement> req = iu.getRequirements();
		for(IRequirement r : req) {
			reqExp.add(r.getMatches());
		}
		
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.signalRepositoryOperationStart();
		
		@SuppressWarnings("unchecked")
		IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(ExpressionUtil.getFactory().or(reqExp.toArray(new IExpression[reqExp.size()])));
		IProfile profile = getProfile(ui);
    IQueryResult<IInstallableUnit> result = null;
    if (profile != null) {
      // The monitor argument is not passed on; the query always uses a NullProgressMonitor.
      result = profile.query(query, new NullProgressMonitor());
    }
    ui.signalRepositoryOperationComplete(null, false);
    return Optional.ofNullable(result).orElse(Collector.emptyCollector()).toSet();
	}
	
	/**
   * Returns the installable units of type product
   * 
   * @param monitor
   *          the monitor to observe this task's progress
   * @return all the installable units of type product
   */
	public static Set<IInstallableUnit> getProductIU(IProgressMonitor monitor) {
	  Properties prop = new Properties();
    // Passed as a Boolean, so the query compares against a Boolean value.
    prop.put("org.eclipse.equinox.p2.type.product", true); //true here is a Boolean, not a string
    return getInstalledIU(prop, monitor);
	}

	private static IProfile getProfile(ProvisioningUI ui) {
		final IProfileRegistry registry = (IProfileRegistry) ui.getSession().getProvisioningAgent().getService(IProfileRegistry.SERVICE_NAME);
		return registry.getProfile("_SELF_");
	}
}
