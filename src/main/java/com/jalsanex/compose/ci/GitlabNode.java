/*
 * Declares the configuration keys and sensors of a GitLab software-process entity whose
 * implementation is GitlabNodeImpl. The implementation sets the address key at init. Its SSH
 * driver copies the install script named here during preInstall and sets the login sensors during
 * install. The port key becomes a published attribute that the driver reads when it builds the
 * main URI.
 */
package com.jalsanex.compose.ci;

import org.apache.brooklyn.api.entity.ImplementedBy;
import org.apache.brooklyn.api.sensor.AttributeSensor;
import org.apache.brooklyn.config.ConfigKey;
import org.apache.brooklyn.core.config.ConfigKeys;
import org.apache.brooklyn.core.sensor.PortAttributeSensorAndConfigKey;
import org.apache.brooklyn.core.sensor.Sensors;
import org.apache.brooklyn.entity.software.base.SoftwareProcess;
import org.apache.brooklyn.util.core.flags.SetFromFlag;

@Deprecated
@ImplementedBy(GitlabNodeImpl.class)
public interface GitlabNode extends SoftwareProcess{
	
	@SetFromFlag("version")
	public static final ConfigKey<String> GITLAB_DEFAULT_VERSION = ConfigKeys.newStringConfigKey(
			"gitlab.version", "Version of gitlab to install", "8.11.3");
	@SetFromFlag("scriptPath")
	public static final ConfigKey<String> SCRIPT_PATH = ConfigKeys.newStringConfigKey(
			"script.path", "Path where script is downloaded", "/home/users/compose/install-gitlab_centos_or_rhel.sh");
	/**
	 * Fetched by the driver's copyTemplate in preInstall. Overriding it changes the script that
	 * every later lifecycle step runs.
	 */
	@SetFromFlag("GitlabInstallScript")
	public static final ConfigKey<String> GIT_INST_CN_RHEL = ConfigKeys.newStringConfigKey("gitlab.install.script",
            "Copy gitlab installation script",
            "classpath://com/jalsanex/compose/ci/gitlab/install-gitlab_centos_or_rhel.sh");
	/**
	 * Given as a port range. Brooklyn picks a free port from it on the machine and publishes that
	 * choice as the gitlab.port attribute, which the driver reads.
	 */
	@SetFromFlag("port")
	public final static PortAttributeSensorAndConfigKey GITLAB_PORT =
            new PortAttributeSensorAndConfigKey("gitlab.port", "Gitlab Port", "81");
	/**
	 * Has no default. GitlabNodeImpl sets it to a task that waits for the entity's ADDRESS
	 * attribute.
	 */
	@SetFromFlag("gitlabAddress")
	public static final ConfigKey<String> GITLAB_ADDRESS = ConfigKeys.newStringConfigKey("gitlab.address",
			"Address of the Gitlab, which is required");
	public static final AttributeSensor<String> GITLAB_USERS = Sensors.newStringSensor(
            "gitlab.login.username", "Gitlab Portal username");
	public static final AttributeSensor<String> GITLAB_USERS_PASSWORD = Sensors.newStringSensor(
            "gitlab.login.password", "Gitlab Portal password");
	@SetFromFlag("nexusdownloadurl")
	public static final ConfigKey<String> NEXUS_DOWNLOAD_URL = ConfigKeys.newStringConfigKey("compose.nexus.base.url");
	@SetFromFlag("nexususer")
	public static final ConfigKey<String> NEXUS_USER = ConfigKeys.newStringConfigKey("compose.nexus.username");
	@SetFromFlag("nexuspassword")
	public static final ConfigKey<String> NEXUS_PASSWORD = ConfigKeys.newStringConfigKey("compose.nexus.password");
}
