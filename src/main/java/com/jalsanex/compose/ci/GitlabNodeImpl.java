/*
 * Implements the GitLab entity by pairing it with the GitlabDriver contract and wiring its
 * service-up state to the driver's running check. At init it makes the address config and a
 * post-install command wait for the ADDRESS attribute. As a result, the external URL written into
 * GitLab's configuration uses the machine's real address.
 */
package com.jalsanex.compose.ci;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.apache.brooklyn.core.entity.Attributes;
import org.apache.brooklyn.core.entity.Entities;
import org.apache.brooklyn.core.sensor.DependentConfiguration;
import org.apache.brooklyn.entity.software.base.SoftwareProcess;
import org.apache.brooklyn.entity.software.base.SoftwareProcessImpl;
import org.apache.brooklyn.util.ssh.BashCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class GitlabNodeImpl extends SoftwareProcessImpl implements GitlabNode {

	private static final Logger LOGGER=LoggerFactory.getLogger(GitlabNodeImpl.class);
	@Override
	public final Class getDriverInterface() {
		return GitlabDriver.class;
	}
	
	/**
	 * connectServiceUpIsRunning polls the driver's isRunning to report whether the process is up.
	 */
	@Override
    protected final void connectSensors() {
        super.connectSensors();
        connectServiceUpIsRunning();
        LOGGER.info("connectSensor method of the GitlabNodeImpl");
    }
	
	public final void init() {
        super.init();
        // Throws NoSuchElementException when Entities.descendants yields no GitlabNode.
        GitlabNode gitlab = Entities.descendants(this, GitlabNode.class).iterator().next();
        gitlab.config().set(GITLAB_ADDRESS, DependentConfiguration.attributeWhenReady(gitlab, Attributes.ADDRESS));
        // Once the address is known, append the external URL to gitlab.rb after install
        Function<String, String> gitLabAddressFun= new Function<String, String>() {
            @Override
            @Nullable
            public String apply(@Nullable final String gitLabAddress) {
            	return BashCommands.sudo("sudo sh -c \"echo external_url \\'http://" 
            			+ gitLabAddress + ":" 
            			+ "81" + "\\' >> /etc/gitlab/gitlab.rb\"");
            }
        };
        gitlab.config().set(SoftwareProcess.POST_INSTALL_COMMAND,
                DependentConfiguration.valueWhenAttributeReady(gitlab, Attributes.ADDRESS, gitLabAddressFun));
    }
	
	/**
	 * Undoes connectServiceUpIsRunning so the running check stops with the entity.
	 */
	@Override
    protected final void disconnectSensors() {
        super.disconnectSensors();
        super.disconnectServiceUpIsRunning();
	}

}
