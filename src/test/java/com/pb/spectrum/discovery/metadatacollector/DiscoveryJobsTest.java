/*
 * Builds the host Spring context against a fresh in-memory H2 database for each test. It exercises
 * discovery, semantic result merging, cancel, delete, entity update and profile status end to end.
 * setUp writes a settings file that maps the name ds1 to that database, and passes the file to the
 * context through the connections.file system property. The tests watch semantic jobs through the
 * task semaphore's job map and complete them by hand through the local profiling engine, polling
 * instead of waiting on real analysis.
 */
package com.pb.spectrum.discovery.metadatacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionInfo;
import com.pb.spectrum.discovery.common.configuration.ColumnProperty;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.configuration.SemanticValue;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisTaskSemaphore;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.persistence.DiscoveryMetadataPersister;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataManagerImpl;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataRuntimeProvider;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatacollector.webservice.DiscoverMetadataManagerService;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.profiling.api.LocalProfilingEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Drives the module's jobs through the context the host builds, on an H2 connection "ds1" with the
 * tables CUSTOMER and ORDERS, each with the columns ID and EMAIL.
 */
public class DiscoveryJobsTest {

    /**
     * Gives each test its own database name, so a database kept alive by DB_CLOSE_DELAY does not
     * carry tables into the next test.
     */
    private static int databases;

    /**
     * Holds the connections settings file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection database;
    private ClassPathXmlApplicationContext context;
    private DiscoverMetadataManagerImpl manager;
    private DiscoverMetadataRuntimeProvider runtime;
    private DiscoverMetadataManagerService service;
    private LocalProfilingEngine engine;

    @Before
    public void setUp() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so connections
        // opened during discovery see the tables created here.
        String url = "jdbc:h2:mem:ds" + ++databases + ";DB_CLOSE_DELAY=-1";
        database = DriverManager.getConnection(url);
        database.createStatement().execute("CREATE TABLE CUSTOMER(ID INT, EMAIL VARCHAR(100))");
        database.createStatement().execute("CREATE TABLE ORDERS(ID INT, EMAIL VARCHAR(100))");
        Path settings = folder.newFile().toPath();
        // ds1 is the only name written to the settings file; a name such as unregistered is not in
        // it.
        Files.write(settings, ("ds1=" + url).getBytes());
        // Set before the context is created, so the context built next can read it.
        System.setProperty("connections.file", settings.toString());
        context = new ClassPathXmlApplicationContext("host-context.xml");
        manager = context.getBean(DiscoverMetadataManagerImpl.class);
        runtime = context.getBean(DiscoverMetadataRuntimeProvider.class);
        service = context.getBean(DiscoverMetadataManagerService.class);
        engine = context.getBean(LocalProfilingEngine.class);
    }

    @After
    public void tearDown() throws Exception {
        // In runDiscovery the context is already closed; closing it again has no effect.
        context.close();
        database.close();
    }

    @Test
    public void runDiscovery() throws Exception {
        // The service maps the failing licence check to HTTP 403, and the failed run must leave no
        // state behind, so the status stays none.
        try {
            service.runDiscovery("ds1", "h2");
            fail("the licence check let the run start");
        } catch (WebApplicationException e) {
            assertEquals(403, e.getResponse().getStatus());
        }
        assertEquals("none", manager.getDiscoveryStatus("ds1"));

        // Calling discoverMetadata directly skips the licence check.
        manager.discoverMetadata("ds1", "h2", true);
        // Child ids keep the column order of the CREATE TABLE statement and use the underscore
        // form of column ids.
        assertEquals(Arrays.asList("ds1.PUBLIC.CUSTOMER_ID", "ds1.PUBLIC.CUSTOMER_EMAIL"),
                ((TableProperty) entity("ds1.PUBLIC.CUSTOMER").getProperties()).getChildIds());
        assertEquals("EMAIL", entity("ds1.PUBLIC.ORDERS_EMAIL").getName());
        // One semantic job per table.
        assertEquals(2, waitForJobs(2).size());
        // The runtime refuses a new run while the state is still in progress.
        try {
            runtime.runDiscovery("ds1", "h2");
            fail("a second run started while one is in progress");
        } catch (DiscoveryManagementException expected) {
        }

        try {
            manager.discoverMetadata("unregistered", "h2", true);
            fail("an unreachable connection was discovered");
        } catch (DiscoveryManagementException e) {
            // The cause of the failure is kept in getException.
            assertTrue(e.getException() instanceof ResourceConnectionException);
        }

        context.close();
        // After the context closes, the executor thread has about five seconds to end: 100 checks,
        // 50 ms apart.
        for (int wait = 0; wait < 100 && semanticExecutorRuns(); wait++) {
            Thread.sleep(50);
        }
        assertFalse("the semantic executor's thread outlived the context", semanticExecutorRuns());
    }

    @Test
    public void semanticResultsAreMergedAndTheRunCompletes() throws Exception {
        manager.discoverMetadata("ds1", "h2", true);
        // runs.get(0) is the lower run id.
        List<Long> runs = waitForJobs(2);
        String table = job(runs.get(0)).getTableEntityId();
        Map<String, Float> email = new LinkedHashMap<>();
        email.put("Text", 0.4f);
        email.put("Email", 0.9f);
        // The stored order Email, Text differs from the insertion order Text, Email used here.
        finishWithResults(runs.get(0), email);
        assertEquals(Arrays.asList("Email", "Text"), semanticTypes(table + "_EMAIL"));
        // One of two tables is finished, so the run stays in progress.
        assertEquals("DiscoveryInProgress", manager.getDiscoveryStatus("ds1"));

        // The failed second job sets the semantic error and its reason yet still counts as
        // discovered, so 2 of 2 completes the run, and the error status survives completion.
        engine.finishTask(runs.get(1), "failed", "profiler stopped", null);
        Map<?, ?> state = state();
        assertEquals("SemanticError", state.get("SemanticProcessStatus"));
        assertEquals("profiler stopped", state.get("Reason"));
        assertEquals("DiscoveryComplete", manager.getDiscoveryStatus("ds1"));
        try {
            // With the run complete the runtime's status check passes; the licence check, which
            // fails in this context, is what throws.
            runtime.runDiscovery("ds1", "h2");
            fail("the licence check let the run start");
        } catch (LicenseException expected) {
            // the status check let a new run through to the licence check
        }

        // A repeat run with firstDiscoveryRun false reads the stored columns back and keeps their
        // semantic types.
        manager.discoverMetadata("ds1", "h2", false);
        assertEquals(Arrays.asList("Email", "Text"), semanticTypes(table + "_EMAIL"));
    }

    @Test
    public void cancelDiscovery() throws Exception {
        // Adds T3 to T6, which gives six tables in all.
        for (int table = 3; table <= 6; table++) {
            database.createStatement().execute("CREATE TABLE T" + table + "(ID INT)");
        }
        manager.discoverMetadata("ds1", "h2", true);
        waitForJobs(4);
        runtime.cancelDiscovery("ds1");
        assertEquals("DiscoveryAborted", manager.getDiscoveryStatus("ds1"));
        assertEquals("The run was cancelled.", state().get("Reason"));
        // Gives cancelled tasks time to deregister before the job map and the job records are
        // checked.
        Thread.sleep(300);
        assertTrue(waitForJobs(0).isEmpty());
        assertTrue(context.getBean(StoreIndexQueryManagerImpl.class).executeQuery("discovery_searchquery_index",
                "connectionName", "ds1", SemanticJobDetailEntity.class).isEmpty());

        try {
            // A second cancel finds no run in progress; the service maps that failure to HTTP 500.
            service.cancelDiscovery("ds1");
            fail("a cancel without a running discovery succeeded");
        } catch (WebApplicationException e) {
            assertEquals(500, e.getResponse().getStatus());
        }
    }

    @Test
    public void deleteConnectionEntities() throws Exception {
        manager.discoverMetadata("ds1", "h2", true);
        // Deleting drops the index, so the status falls back to none and ds1 no longer maps to an
        // index.
        runtime.deleteConnectionEntities(Collections.singletonList("ds1"));
        assertEquals("none", manager.getDiscoveryStatus("ds1"));
        assertNull(context.getBean(EntityOperation.class).findConnectionEntityIndexName("ds1"));

        // A run after deletion creates a fresh index; with firstDiscoveryRun false and nothing
        // stored, each column gets an empty type list.
        manager.discoverMetadata("ds1", "h2", false);
        ResourceConnectionInfo connection = new ResourceConnectionInfo();
        connection.setName("ds1");
        // Removing the connection through the persister also deletes its discovered entities, so
        // the status is none again.
        context.getBean(DiscoveryMetadataPersister.class).remove(connection);
        assertEquals("none", manager.getDiscoveryStatus("ds1"));
    }

    @Test
    public void updateEntity() throws Exception {
        manager.discoverMetadata("ds1", "h2", true);
        // The JSON sets semanticType on the column's properties; the runtime returns true on
        // success.
        assertTrue(runtime.updateEntity("ds1", "ds1.PUBLIC.CUSTOMER_EMAIL",
                "{\"semanticType\":[{\"value\":\"Email\",\"probability\":1.0,\"manual\":true}]}"));
        SemanticValue value = ((ColumnProperty) entity("ds1.PUBLIC.CUSTOMER_EMAIL").getProperties()).getSemanticType().get(0);
        assertEquals("Email", value.getValue());
        assertTrue(value.getManual());

        try {
            // The service maps an unknown entity id to HTTP 400.
            service.updateEntity("ds1", "ds1.PUBLIC.MISSING", "{}");
            fail("an unknown entity was updated");
        } catch (WebApplicationException e) {
            assertEquals(400, e.getResponse().getStatus());
        }
    }

    @Test
    public void profileStatus() throws Exception {
        manager.discoverMetadata("ds1", "h2", true);
        long run = waitForJobs(2).get(0);
        String table = job(run).getTableEntityId();
        // Before any results, no column has semantic types.
        assertFalse(service.getProfileStatus("ds1", table).isProfiled());
        // Results for the EMAIL column alone are enough to mark the table profiled.
        finishWithResults(run, Collections.singletonMap("Email", 0.8f));
        assertTrue(service.getProfileStatus("ds1", table).isProfiled());
    }

    private void finishWithResults(long run, Map<String, Float> emailColumn) {
        // Builds the nested result shape the engine takes: table, then SemanticAnalysis, then
        // column EMAIL, then the type-to-probability map.
        engine.finishTask(run, "success", null, Collections.singletonMap("table",
                Collections.singletonMap("SemanticAnalysis", Collections.singletonMap("EMAIL", emailColumn))));
    }

    /** Waits until the given number of semantic jobs is registered, and gives their run ids. */
    @SuppressWarnings("unchecked")
    private List<Long> waitForJobs(int count) throws InterruptedException {
        Map<Long, String> jobs = context.getBean(SemanticAnalysisTaskSemaphore.class).getSemanticJobIdMap();
        // Polls up to 100 times, 50 ms apart, for about five seconds, then asserts the count.
        for (int wait = 0; wait < 100 && jobs.size() != count; wait++) {
            Thread.sleep(50);
        }
        assertEquals(count, jobs.size());
        List<Long> runs = new ArrayList<>(jobs.keySet());
        // Sorted ascending, so callers can index the runs in a stable order.
        Collections.sort(runs);
        return runs;
    }

    private static boolean semanticExecutorRuns() {
        // Detects the executor by any live thread whose stack holds a frame of a class named
        // SemanticAnalysisExecutor.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith(".SemanticAnalysisExecutor")));
    }

    private SemanticJobDetailEntity job(long run) throws Exception {
        // Job records are stored in the shared search index under SemanticJobId_ followed by the
        // run id.
        return context.getBean(StoreIndexQueryManagerImpl.class).executeQueryById("discovery_searchquery_index",
                "SemanticJobId_" + run, SemanticJobDetailEntity.class);
    }

    private Entity entity(String id) throws Exception {
        // Looks up the index ds1 maps to at call time, so it follows a recreated index.
        return context.getBean(StoreIndexQueryManagerImpl.class).executeQueryById(index(), id, Entity.class);
    }

    private Map<?, ?> state() throws Exception {
        // The discovery state document of ds1, read as a raw map.
        return context.getBean(StoreIndexQueryManagerImpl.class).executeQueryById(index(), "DiscoveryState", Map.class);
    }

    private String index() {
        return context.getBean(EntityOperation.class).findConnectionEntityIndexName("ds1");
    }

    private List<String> semanticTypes(String columnId) throws Exception {
        // Only the type names, in stored order.
        return ((ColumnProperty) entity(columnId).getProperties()).getSemanticType().stream()
                .map(SemanticValue::getValue).collect(Collectors.toList());
    }
}
