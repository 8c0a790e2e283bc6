/*
 * Reinitializes a logging system when either of two triggers fires. The first is a property reload
 * in the bean factory that changes a watched "logging." property. The second is a change to the
 * external logging config, which is checked before each request. The constructor only builds the
 * monitors. start registers the property listener with the factory's reloader and the request
 * listener with the request integration, and nothing fires until it runs. Both listeners share the
 * same loggingSystem and call its reinitialize.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import java.util.List;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPropertyChangeListener;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.JrLoggingSystem;
import org.springframework.core.env.ConfigurableEnvironment;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

public class LoggingApplicationListenerHelper {

  private static final Logger log = LoggerFactory.getLogger("Spring-Boot");

  /**
   * The listeners are created once per helper and kept in fields, so the objects handed to the
   * reloader and to the request integration are the ones this helper holds.
   */
  private final JrPropertyChangeListener pl = new PropertyListener();
  private final RequestListenerAdapter rl = new RequestListener();

  private final JrLoggingSystem loggingSystem;

  private final BeanFactory beanFactory;
  private final PropertyMonitor propertyMonitor;
  private final LoggingConfigMonitor configMonitor;

  public LoggingApplicationListenerHelper(JrLoggingSystem loggingSystem, ConfigurableEnvironment env, BeanFactory beanFactory) {
    this.loggingSystem = loggingSystem;
    this.beanFactory = beanFactory;
    // Watches only environment properties whose keys start with "logging.".
    this.propertyMonitor = new PropertyMonitor(env, "logging.");
    this.configMonitor = new LoggingConfigMonitor(env);
  }

  public void start() {
    // For any other factory type, start registers nothing and logging is never reinitialized by
    // this helper.
    if (beanFactory instanceof JrDefaultListableBeanFactory) {
      JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) beanFactory;
      jrFactory.getReloader().addPropertyChangeListener(pl);
      // Only the listener's weak member is registered, not rl itself.
      RequestIntegrationFactory.getInstance().addRequestListener(rl.weak);
    }
  }

  class PropertyListener implements JrPropertyChangeListener {

    @Override
    public void onPropertiesChanged() {
      StopWatch sw = log.createStopWatch("LoggingApplicationListenerHelper#onPropertiesChanged");
      try {
        // getChanges returns the watched properties that changed. An empty list means the reload
        // touched nothing under "logging." and the logger is left alone.
        List changedProperties = propertyMonitor.getChanges();
        if (!changedProperties.isEmpty()) {
          log.info("Logger restart triggered by logging." + changedProperties);
          loggingSystem.reinitialize();
        }
      } catch (Exception e) {
        log.error(e);
      } finally {
        sw.stop();
      }
    }
  }

  class RequestListener extends RequestListenerAdapter {

    @Override
    public void beforeRequest() throws Exception {
      StopWatch sw = log.createStopWatch("LoggingApplicationListenerHelper#beforeRequest");
      try {
        // Runs before every request. Unlike the property listener there is no catch, so an
        // exception from modified or reinitialize propagates to the request integration; the
        // finally block still stops the stopwatch.
        if (configMonitor.modified()) {
          log.info("Logger restart triggered by external logging.config");
          loggingSystem.reinitialize();
        }
      } finally {
        sw.stop();
      }
    }
  }

}
