/*
 * Marks the driver contract that the GitLab entity asks Brooklyn to create for it.
 */
package com.jalsanex.compose.ci;

import org.apache.brooklyn.entity.software.base.SoftwareProcessDriver;

@Deprecated
public interface GitlabDriver extends SoftwareProcessDriver{
}
