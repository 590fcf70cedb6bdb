/*
 * Marks the driver contract that the GitLab entity asks Brooklyn to create for it.
 */
package com.jalsanex.compose.ci.gitlab;

import org.apache.brooklyn.entity.software.base.SoftwareProcessDriver;

public interface GitlabDriver extends SoftwareProcessDriver{
}
