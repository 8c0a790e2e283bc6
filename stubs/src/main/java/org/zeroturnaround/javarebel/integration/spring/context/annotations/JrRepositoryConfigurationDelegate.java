// Stand-in of the host: the type that the plug-in adds to Spring Data's repository configuration
// delegate; the host needs no members of it here.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

public interface JrRepositoryConfigurationDelegate {
}
