/*
 * Reads one resource's property document into a map, filtered by accepted profiles.
 */
package org.springframework.boot;

import java.util.Map;

import org.springframework.core.io.Resource;

public interface JrPropertySourceLoader {
	Map<Object, Object> jrReadMap(Resource resource, JrPropertyDocumentIdentifier info, Object acceptedProfiles);
}
