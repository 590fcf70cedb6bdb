/*
 * Tests a GitLab deployment entity by starting it on an SshMachineLocation whose ssh tool records
 * scripts instead of running them, then checking the recorded scripts and the entity's attributes.
 * setUp resets the recorder's static state and builds the machine. startNode adds the entity with
 * Nexus settings and starts the app. scriptIndex finds scripts by position, so tests can assert
 * that phases ran in order. Four of the six tests run once for each entity class from the "types"
 * provider; the last renders the phase script and runs it locally with sh against an empty HTTP
 * server.
 */
package com.jalsanex.compose.ci.gitlab;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.brooklyn.api.entity.Entity;
import org.apache.brooklyn.api.entity.EntitySpec;
import org.apache.brooklyn.api.location.LocationSpec;
import org.apache.brooklyn.core.entity.Attributes;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.entity.EntityAsserts;
import org.apache.brooklyn.core.entity.lifecycle.Lifecycle;
import org.apache.brooklyn.core.test.BrooklynAppUnitTestSupport;
import org.apache.brooklyn.entity.software.base.AbstractSoftwareProcessDriver;
import org.apache.brooklyn.entity.software.base.SoftwareProcess;
import org.apache.brooklyn.entity.software.base.SoftwareProcessImpl;
import org.apache.brooklyn.location.ssh.SshMachineLocation;
import org.apache.brooklyn.util.core.internal.ssh.RecordingSshTool;
import org.apache.brooklyn.util.core.internal.ssh.RecordingSshTool.CustomResponse;
import org.apache.brooklyn.util.core.internal.ssh.RecordingSshTool.ExecCmd;
import org.apache.brooklyn.util.time.Duration;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * Runs the entity's lifecycle, under both type names, against a machine whose ssh tool records
 * every script instead of running it.
 */
public class GitlabNodeTest extends BrooklynAppUnitTestSupport {

    /**
     * Rebuilt before every test, so each test's app starts on a new location.
     */
    private SshMachineLocation machine;

    @BeforeMethod(alwaysRun = true)
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The recorded commands and custom responses are kept statically by RecordingSshTool, so
        // without this a test would see scripts and responses left by earlier tests.
        RecordingSshTool.clear();
        // SSH_TOOL_CLASS routes the location's commands to RecordingSshTool. The address reappears
        // in the external_url and MAIN_URI that the first test expects.
        machine = mgmt.getLocationManager().createLocation(LocationSpec.create(SshMachineLocation.class)
                .configure("address", "127.0.0.1")
                .configure(SshMachineLocation.SSH_TOOL_CLASS, RecordingSshTool.class.getName()));
    }

    @DataProvider(name = "types")
    public Object[][] types() {
        // Each row is one class, so every test using this provider runs twice: once with the
        // gitlab package's class and once with the parent package's class.
        return new Object[][] {{GitlabNode.class}, {com.jalsanex.compose.ci.GitlabNode.class}};
    }

    private Entity startNode(Class<? extends Entity> type) {
        return startNode(type, "http://nexus.example/repository/gitlab");
    }

    private Entity startNode(Class<? extends Entity> type, String nexusUrl) {
        // The 50 ms poll period lets the running-state sensor pick up changed check-running
        // responses quickly enough for assertAttributeEqualsEventually.
        Entity node = app.addChild(EntitySpec.create(type)
                .configure("nexusdownloadurl", nexusUrl)
                .configure("nexususer", "admin")
                .configure("nexuspassword", "secret")
                .configure(SoftwareProcess.SERVICE_PROCESS_IS_RUNNING_POLL_PERIOD, Duration.millis(50)));
        // The failed-install test relies on this call throwing when a phase fails.
        app.start(ImmutableList.of(machine));
        return node;
    }

    /** Index of the first recorded script holding the fragment, at or after the given index. */
    private static int scriptIndex(String fragment, int from) {
        // Each ExecCmd holds a list of commands; joining them with newlines lets a fragment match
        // anywhere in one script.
        List<ExecCmd> scripts = RecordingSshTool.getExecCmds();
        for (int i = from; i < scripts.size(); i++) {
            if (Joiner.on('\n').join(scripts.get(i).commands).contains(fragment)) {
                return i;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no script after " + from + " holds: " + fragment + "\n" + scripts);
        return -1;
    }

    private static String phase(Entity node, String phase) {
        // Builds the exact command for one phase, for example
        // "<installDir>/install-gitlab_centos_or_rhel.sh launch" prefixed with "sh ".
        return "sh " + node.getAttribute(SoftwareProcess.INSTALL_DIR) + "/install-gitlab_centos_or_rhel.sh " + phase;
    }

    @Test(dataProvider = "types")
    public void testDeployRunsEveryPhaseInOrder(Class<? extends Entity> type) {
        Entity node = startNode(type);

        // Starting at -1 lets the first step sit at index 0.
        int previous = -1;
        // The escaped quotes match the external_url line as it appears in the recorded command
        // text.
        for (String step : new String[] {phase(node, "preInstall"), phase(node, "install"),
                "echo external_url \\'http://127.0.0.1:81\\' >> /etc/gitlab/gitlab.rb",
                phase(node, "customize"), phase(node, "launch"), phase(node, "postLaunch")}) {
            // Each search starts from 0 and finds the first occurrence. Strictly rising indices,
            // such as 0, 1, 2, 3, 4, 5, prove the phases ran in this order.
            int index = scriptIndex(step, 0);
            assertTrue(index > previous, step + " ran out of order");
            previous = index;
        }
        assertEquals(node.getAttribute(GitlabNode.GITLAB_USERS), "root");
        assertEquals(node.getAttribute(GitlabNode.GITLAB_USERS_PASSWORD), "5iveL!fe");
        assertEquals(node.getAttribute(Attributes.MAIN_URI).toString(), "http://127.0.0.1:81");
        EntityAsserts.assertAttributeEqualsEventually(node, Attributes.SERVICE_STATE_ACTUAL, Lifecycle.RUNNING);
    }

    @Test(dataProvider = "types")
    public void testRunningStateFollowsTheCheckRunningPhase(Class<? extends Entity> type) {
        Entity node = startNode(type);
        String check = ".*install-gitlab_centos_or_rhel.sh check-running.*";

        // Any command matching the regex now exits with 3, so the check-running phase reports the
        // process as down.
        RecordingSshTool.setCustomResponse(check, new CustomResponse(3, "", "gitlab is down"));
        EntityAsserts.assertAttributeEqualsEventually(node, SoftwareProcess.SERVICE_PROCESS_IS_RUNNING, false);
        // Asks the driver directly, so isRunning itself is checked and not only the sensor built
        // on it.
        assertFalse(((SoftwareProcessImpl) Entities.deproxy(node)).getDriver().isRunning(), "isRunning while down");
        RecordingSshTool.setCustomResponse(check, new CustomResponse(0, "", ""));
        EntityAsserts.assertAttributeEqualsEventually(node, SoftwareProcess.SERVICE_PROCESS_IS_RUNNING, true);
    }

    @Test(dataProvider = "types")
    public void testStopRunsTheStopPhase(Class<? extends Entity> type) {
        Entity node = startNode(type);
        // Drops the start scripts, so the search below sees only scripts that stop produced.
        RecordingSshTool.clearCmdHistory();

        ((SoftwareProcess) node).stop();
        scriptIndex(phase(node, "stop"), 0);
        EntityAsserts.assertAttributeEqualsEventually(node, Attributes.SERVICE_STATE_ACTUAL, Lifecycle.STOPPED);
    }

    @Test(dataProvider = "types")
    public void testRestartStopsThenLaunches(Class<? extends Entity> type) {
        Entity node = startNode(type);
        RecordingSshTool.clearCmdHistory();

        ((SoftwareProcess) node).restart();
        // The launch search begins at the stop script's index, so it passes only if a launch
        // follows the stop.
        scriptIndex(phase(node, "launch"), scriptIndex(phase(node, "stop"), 0));
        EntityAsserts.assertAttributeEqualsEventually(node, Attributes.SERVICE_STATE_ACTUAL, Lifecycle.RUNNING);
    }

    @Test
    public void testFailedPhaseFailsTheStartAndStopsThere() {
        // Exit code 22 with a curl-style 404 message stands for a failed package download.
        RecordingSshTool.setCustomResponse(".*install-gitlab_centos_or_rhel.sh install.*",
                new CustomResponse(22, "", "curl: (22) The requested URL returned error: 404"));
        try {
            startNode(GitlabNode.class);
            fail("start passed a failed install phase");
        } catch (RuntimeException expected) {
            // The start failure must carry the phase's exit code in its text.
            assertTrue(expected.toString().contains("22"), expected.toString());
        }
        // The entity stays a child of the app even though its start failed.
        Entity node = app.getChildren().iterator().next();
        assertEquals(node.getAttribute(GitlabNode.GITLAB_USERS), "root");
        // Credentials set before install remain, but MAIN_URI stays unset because start stopped
        // before reaching it.
        assertNull(node.getAttribute(Attributes.MAIN_URI));
        scriptIndex(phase(node, "install"), 0);
        // No recorded script may contain the customize phase, which proves the run stopped after
        // install.
        for (ExecCmd script : RecordingSshTool.getExecCmds()) {
            assertFalse(script.commands.toString().contains("install-gitlab_centos_or_rhel.sh customize"), "customize ran");
        }
    }

    /** Runs the phase script as rendered for the upload, against a Nexus that holds no package. */
    @Test
    public void testPhaseScriptFailsOnMissingPackageAndUnknownPhase() throws Exception {
        // Port 0 picks a free port. With no contexts registered, the server answers every request
        // with 404.
        HttpServer nexus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nexus.start();
        File script = File.createTempFile("install-gitlab", ".sh");
        try {
            Entity node = startNode(GitlabNode.class,
                    "http://127.0.0.1:" + nexus.getAddress().getPort() + "/repository/gitlab");
            AbstractSoftwareProcessDriver driver = (AbstractSoftwareProcessDriver) ((SoftwareProcessImpl) Entities.deproxy(node)).getDriver();
            // processTemplate renders the configured template with this entity's values, so the
            // written script points at the local server's Nexus URL.
            Files.write(script.toPath(), driver.processTemplate(node.getConfig(GitlabNode.GIT_INST_CN_RHEL))
                    .getBytes(StandardCharsets.UTF_8));

            // Expects exit 22, which is curl's code for an HTTP error response.
            assertEquals(runScript(script, "install"), 22, "curl's exit code for a missing package");
            assertTrue(runScript(script, "unknown") != 0, "an unknown phase passed");
        } finally {
            // Runs even when an assertion fails, so the server and temp file never outlive the
            // test.
            nexus.stop(0);
            script.delete();
        }
    }

    private static int runScript(File script, String phase) throws Exception {
        // inheritIO sends the script's output to the test log; waitFor returns its exit code.
        return new ProcessBuilder("sh", script.getPath(), phase).inheritIO().start().waitFor();
    }
}
