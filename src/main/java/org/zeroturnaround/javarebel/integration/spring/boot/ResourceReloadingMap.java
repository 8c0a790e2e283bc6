package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.JrPropertyDocumentIdentifier;
import org.springframework.boot.JrPropertySourceLoader;
import org.springframework.core.io.Resource;

/**
 * Reloading map class implementing the {@link Map} interface by delegating to a target map originating from the selected {@link Resource}.
 */
public class ResourceReloadingMap extends AbstractReloadingPropertyMap implements Map<Object,Object> {
  
  public ResourceReloadingMap( final Map<Object,Object> map, final JrPropertySourceLoader reloadable, final JrPropertyDocumentIdentifier identifier, final Resource resource, final Object acceptedProfiles) {
    super(reloadable, map, identifier, resource, acceptedProfiles);
  }

  /**
   * Overridden to support removal of the properties in the reloaded map.
   */
  boolean updateMapContents( final Map<Object,Object> targetMapContents, Map<Object,Object> oldMapContents, final Map<Object,Object> newMapContents ) {
    // Snapshot the current contents before clearing, replacing whatever was passed in; without the
    // copy, clear() would also empty the old contents used for the comparison below.
    oldMapContents = new HashMap<Object,Object>( targetMapContents );
    // Lets remove all the old properties. We will later compare if there were actually some old keys not present in the reloaded file.
    targetMapContents.clear();
    boolean result = super.updateMapContents( targetMapContents, oldMapContents, newMapContents );
    // Removed keys only need checking when nothing else reported a change, or when trace logging
    // is on so every removed key gets logged.
    if ( !result || log.isTraceEnabled() ) {
      // A key counts as removed when it was in the snapshot but is absent from the refilled target
      // map.
      for ( final Object key : oldMapContents.keySet() ) {
        if ( !targetMapContents.containsKey( key ) ) {
          log.trace( "old key '{}' removed. ", key );
          result = true;
        }
      }
    }
    return result;
  }
  
  /**
   * Every Map operation delegates to targetMap, so callers always see the contents of the latest
   * reload.
   */
  public int size() {
    return targetMap.size();
  }

  public boolean isEmpty() {
    return targetMap.isEmpty();
  }

  public boolean containsKey( final Object key ) {
    return targetMap.containsKey( key );
  }

  public boolean containsValue( final Object value ) {
    return targetMap.containsValue( value );
  }

  public Object get( final Object key ) {
    return targetMap.get( key );
  }

  public Object put( final Object key, final Object value ) {
    return targetMap.put( key, value );
  }

  public Object remove( final Object key ) {
    return targetMap.remove( key );
  }

  public void putAll( final Map<? extends Object,? extends Object> m ) {
    targetMap.putAll( m );
  }

  public void clear() {
    targetMap.clear();
  }

  public Set<Object> keySet() {
    return targetMap.keySet();
  }

  public Collection<Object> values() {
    return targetMap.values();
  }

  public Set<Entry<Object,Object>> entrySet() {
    return targetMap.entrySet();
  }

}
