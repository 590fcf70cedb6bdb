/*
 * Installs and runs GitLab over SSH by handing every Brooklyn lifecycle step to one shell script
 * copied onto the machine. preInstall installs helper tools, creates the install directory, copies
 * the script from the entity's configured URL and makes it executable. install, customize, launch,
 * postLaunch, stop and the running check each call that script under sudo with a matching
 * subcommand. Because the script path is built from the install directory and
 * installScriptFileName, preInstall must have copied the file before any later step can succeed.
 * postLaunch also publishes the main URI from the hostname and mapped port.
 */
package com.jalsanex.compose.ci.gitlab;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.brooklyn.core.entity.Attributes;
import org.apache.brooklyn.core.location.access.BrooklynAccessUtils;
import org.apache.brooklyn.entity.software.base.AbstractSoftwareProcessSshDriver;
import org.apache.brooklyn.location.ssh.SshMachineLocation;
import org.apache.brooklyn.util.collections.MutableMap;
import org.apache.brooklyn.util.ssh.BashCommands;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitlabSshDriver extends AbstractSoftwareProcessSshDriver implements GitlabDriver{

	private static final String UBUNTU_OS = "ubuntu";
	private static final String SUSE_OS = "suse";
	/**
	 * Holds the name from the machine's OS details. It stays null when those details are absent
	 * and becomes unknown when reading them throws.
	 */
	private transient String osname;
	/**
	 * Starts with the CentOS/RHEL script name, so the path is valid even if preInstall has not run
	 * on this instance.
	 */
	private transient String installScriptFileName="install-gitlab_centos_or_rhel.sh";
	private static final String AFTERLAUNCH = "postLaunch";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GitlabSshDriver.class);
	
	/**
	 * Reads the OS name once, at construction.
	 */
	public GitlabSshDriver(GitlabNodeImpl entity, SshMachineLocation machine){
		super(entity,machine);
		setOsName();
	}
	
	private void setOsName(){
        try {
            // Both null checks avoid a NullPointerException. When either is null, osname keeps its
            // initial null.
            if (super.getMachine() != null && super.getMachine().getOsDetails() != null) {
            	osname = this.getMachine().getOsDetails().getName();
            }
            
        } catch(Exception e) {
        	LOGGER.info(e.getMessage());
        	osname = "unknown";
        }
	}
	
	/**
	 * For an install directory of /opt/gitlab this gives
	 * /opt/gitlab/install-gitlab_centos_or_rhel.sh.
	 */
	private String getInstallFilePath(){
		return String.format("%s/%s", super.getInstallDir(), installScriptFileName);
	}
	
	/**
	 * Runs two scripts in order, because the first must create the install directory before
	 * copyTemplate writes into it.
	 */
	@Override
	public final void preInstall(){
		LOGGER.info("Inside preInstall() method.");
		
		List<String> commands = new LinkedList<String>();
		commands.add("sudo yum install dos2unix -y");
		commands.add(BashCommands.INSTALL_TAR);
		commands.add(BashCommands.INSTALL_CURL);
		commands.add(String.format("mkdir -p %s", super.getInstallDir()));
		// The null check is needed because a switch on a null String throws. ubuntu and suse only
		// log; any other name, including unknown, selects the CentOS/RHEL script.
		if(osname!=null){
			switch(osname){
			case UBUNTU_OS: 
				LOGGER.info("Inside case UBUNTU_OS of preinstall method");
		        break;
			case SUSE_OS:
	        	LOGGER.info("Inside case SUSE_OS of preinstall method");
	        	break;
	        default: 
	        	LOGGER.info("Inside case CentOS_or_RHEL of preinstall method");
	        	installScriptFileName="install-gitlab_centos_or_rhel.sh";
	        	break;
			}
		}
		
		// Fails the lifecycle task if any setup command exits non-zero.
		newScript(INSTALLING).updateTaskAndFailOnNonZeroResultCode().body.append(commands).execute();
		commands.clear();
		// copyTemplate renders the configured URL as a template and writes it to the install path.
		String scriptPath = entity.getConfig(GitlabNode.GIT_INST_CN_RHEL);
        copyTemplate(scriptPath,getInstallFilePath());
        
        // Converts the script's line endings in place so sh can run a file saved with CRLF
        // endings. It then makes the file executable and runs its preInstall stage.
        commands.add(String.format("sudo dos2unix %s %s", getInstallFilePath(), getInstallFilePath()));
		commands.add(BashCommands.sudo(String.format("chmod +x %s ", getInstallFilePath())));
        commands.add(BashCommands.sudo(String.format("sh %s preInstall", getInstallFilePath())));
        
		newScript("installIncomplete").updateTaskAndFailOnNonZeroResultCode().body.append(commands).execute();
	
	}
	
	@Override
	public final void install(){
		// The login sensors are published before the install script runs, so they are set even if
		// the script fails.
		entity.sensors().set(GitlabNode.GITLAB_USERS, "root");
        entity.sensors().set(GitlabNode.GITLAB_USERS_PASSWORD, "5iveL!fe");
        LOGGER.info("Inside install() method.");
		List<String> commands = new LinkedList<String>();
		commands.add(BashCommands.sudo(String.format("sh %s install", getInstallFilePath())));
		newScript("installIncomplete").updateTaskAndFailOnNonZeroResultCode().body.append(commands).execute();
	}
	
	/**
	 * Returns null until Brooklyn has assigned a port from the GITLAB_PORT range.
	 */
	public final Integer getHttpPort() {
        LOGGER.info("Inside getHttpPort() method.");
        return entity.getAttribute(GitlabNode.GITLAB_PORT);
    }

    public final Integer getMappedPort() {
        LOGGER.info("Inside getMappedPort() method.");
        // The result may differ from the HTTP port when Brooklyn reaches the machine through a
        // port mapping.
        HostAndPort hostAndPort = BrooklynAccessUtils.getBrooklynAccessibleAddress(entity, getHttpPort());
        return hostAndPort.getPort();
    }
	
	@Override
	public final void customize() {
		LOGGER.info("Inside customize() method.");
		List<String> commands = new LinkedList<String>();
		commands.add(BashCommands.sudo(String.format("sh %s customize", getInstallFilePath())));
		newScript(CUSTOMIZING).updateTaskAndFailOnNonZeroResultCode().body.append(commands).execute();
	}
	
	@Override
	public final void launch() {
		LOGGER.info("Inside launch() method.");
		List<String> commands = new LinkedList<String>();
		commands.add(BashCommands.sudo(String.format("sh %s launch", getInstallFilePath())));
		// No PID file is used, so the script itself manages the process.
		newScript(MutableMap.of(USE_PID_FILE, Boolean.FALSE), LAUNCHING).updateTaskAndFailOnNonZeroResultCode().body
		.append(commands).execute();
	}
	
	@Override
	public final void postLaunch() {
		LOGGER.info("Inside postLaunch() method.");
		super.postLaunch();
		Integer port = getHttpPort();
		List<String> commands = new LinkedList<String>();
		// Throws NullPointerException with this message if no port was assigned, stopping
		// postLaunch before any URI is set.
		Preconditions.checkNotNull(port, "HTTP_PORT sensors not set; is an acceptable port available?");
		String host=entity.getAttribute(Attributes.HOSTNAME);
		try {
			entity.sensors().set(Attributes.MAIN_URI,new URIBuilder().setScheme("http").setHost(host).setPort(getMappedPort()).build());
		} catch (URISyntaxException e) {
			LOGGER.error(e.toString());
		}
		
		commands.add(BashCommands.sudo(String.format("sh %s postLaunch", getInstallFilePath())));
		newScript(AFTERLAUNCH).updateTaskAndFailOnNonZeroResultCode().body.append(commands).execute();
	}
	
	@Override
	public final void stop() {
		LOGGER.info("stopping GitlabSshDriver");
		List<String> commands = new LinkedList<String>();
		commands.add(BashCommands.sudo(String.format("sh %s stop", getInstallFilePath())));
		newScript(MutableMap.of(USE_PID_FILE, Boolean.FALSE), STOPPING).updateTaskAndFailOnNonZeroResultCode().body
				.append(commands).execute();
	}
	
	@Override
	public final boolean isRunning() {
		LOGGER.info("Inside isRunning() method.");
		// A non-zero exit does not fail the task here. Exit code 0 means running and any other
		// code means not running, and this result feeds the service-up check.
		return newScript(MutableMap.of(USE_PID_FILE, Boolean.FALSE), CHECK_RUNNING).failOnNonZeroResultCode(false)
				.body.append(BashCommands.sudo(String.format("sh %s check-running", getInstallFilePath()))).execute() == 0;
	}

}
