/*
 * Plugin entry point that hooks Spring Boot classes. checkDependencies probes the given resource
 * source for marker classes to decide whether the plugin applies. preinit registers class
 * processors by fully qualified class name against this plugin's own class loader. Where one
 * processor is given several names, those names are alternative packages or spellings of the same
 * class. The TEST_HACKS flag is read from configuration once, at class initialization, and adds an
 * extra processor when set.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.AbstractRepositoryConfigurationSourceSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.BeanTypeRegistryCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.BinderCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ConfigFileApplicationListenerLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ConfigurationBeanFactoryMetadataCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ConfigurationPropertiesBinderCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ConfigurationPropertiesBindingPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.JpaBaseConfigurationCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.JpaPropertiesCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.LoggingApplicationListenerCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.OnBeanConditionCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.OriginTrackedValueCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.PropertiesPropertySourceLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ServletOutputStreamImplCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.SpringApplicationCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.StandardLoggingSystemCBP;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.YamlPropertySourceLoaderCBP;

public class SpringBootPlugin implements Plugin {

	/**
	 * Logger name shared with other classes in this package, such as JrRunCmdLineOnReload and
	 * SpringBootRegistry.
	 */
	public static final String PRODUCT_PREFIX = "Spring-Boot";
	private static Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX);

	private static boolean isTesting() {
		return ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
	}

	/**
	 * Evaluated once during static initialization, so changing rebel.enable_test_hacks later does
	 * not change this flag.
	 */
	public static final boolean TEST_HACKS = isTesting();

	public void preinit() {
		Integration integration = IntegrationFactory.getInstance();
		// Every processor below is registered against the class loader that loaded this plugin
		// class.
		ClassLoader cl = SpringBootPlugin.class.getClassLoader();

		integration.addIntegrationProcessor(cl, "org.springframework.boot.env.PropertiesPropertySourceLoader", new PropertiesPropertySourceLoaderCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.env.YamlPropertySourceLoader", new YamlPropertySourceLoaderCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor", new ConfigurationPropertiesBindingPostProcessorCBP());
		// Both capitalizations of the metadata class name map to one processor instance.
		integration.addIntegrationProcessor(cl, new String[] {
				"org.springframework.boot.context.properties.ConfigurationBeanFactoryMetadata",
				"org.springframework.boot.context.properties.ConfigurationBeanFactoryMetaData" },
				new ConfigurationBeanFactoryMetadataCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.context.properties.ConfigurationPropertiesBinder", new ConfigurationPropertiesBinderCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.context.properties.bind.Binder", new BinderCBP());
		// The $ form is the binary name of the nested Loader class inside
		// ConfigFileApplicationListener.
		integration.addIntegrationProcessor(cl, "org.springframework.boot.context.config.ConfigFileApplicationListener$Loader", new ConfigFileApplicationListenerLoaderCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.SpringApplication", new SpringApplicationCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.autoconfigure.condition.BeanTypeRegistry", new BeanTypeRegistryCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.autoconfigure.data.AbstractRepositoryConfigurationSourceSupport", new AbstractRepositoryConfigurationSourceSupportCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.autoconfigure.condition.OnBeanCondition", new OnBeanConditionCBP());
		integration.addIntegrationProcessor(cl, new String[] { "org.springframework.boot.logging.LoggingApplicationListener" },
				new LoggingApplicationListenerCBP());
		// One StandardLoggingSystemCBP instance serves both the Logback and the Log4J2 logging
		// system classes.
		integration.addIntegrationProcessor(cl, new String[] { "org.springframework.boot.logging.logback.LogbackLoggingSystem",
				"org.springframework.boot.logging.log4j2.Log4J2LoggingSystem" },
				new StandardLoggingSystemCBP());
		// Each JPA class is listed under two package names, and both names share one processor.
		integration.addIntegrationProcessor(cl, new String[] { "org.springframework.boot.jpa.autoconfigure.JpaProperties",
				"org.springframework.boot.autoconfigure.orm.jpa.JpaProperties" },
				new JpaPropertiesCBP());
		integration.addIntegrationProcessor(cl, new String[] { "org.springframework.boot.jpa.autoconfigure.JpaBaseConfiguration",
				"org.springframework.boot.autoconfigure.orm.jpa.JpaBaseConfiguration" },
				new JpaBaseConfigurationCBP());
		integration.addIntegrationProcessor(cl, "org.springframework.boot.origin.OriginTrackedValue", new OriginTrackedValueCBP());
		
		// The Undertow output stream processor is registered only when test hacks are enabled.
		if (TEST_HACKS) {
			integration.addIntegrationProcessor(cl, "io.undertow.servlet.spec.ServletOutputStreamImpl", new ServletOutputStreamImplCBP());
		}
	}

	/**
	 * Returns true only when SpringApplication is present, neither Grails marker class is present,
	 * and spring_plugin is enabled.
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		if (crs.getClassResource("org.springframework.boot.SpringApplication") != null) {
			// Not enabled for Grails applications
			if (crs.getClassResource("org.codehaus.groovy.grails.cli.fork.ForkedGrailsProcess") != null
					|| crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") != null) {
				return false;
			}
			// Only this refusal is echoed to the user; the missing-SpringApplication and Grails
			// cases return false silently.
			if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
				log
						.echo("Spring Boot plugin requires enabled Spring plugin, which is currently disabled. Spring Boot plugin will be disabled.");
				return false;
			}
			return true;
		}
		return false;
	}

	public String getId() {
		return "spring_boot_plugin";
	}

	public String getName() {
		return "Spring Boot Plugin";
	}

	public String getDescription() {
		return "<li>Provides Spring Boot properties integration</li>";
	}

	/**
	 * No author or website is reported; both getters return null.
	 */
	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}
}
