/*
 * A Spring Boot web application, started from main, that serves one JSON endpoint, registers a
 * command-line runner and declares a JPA entity. The endpoint reads the same two example.* keys
 * twice: once through the bound Settings bean and once straight from the Environment. This puts
 * the two views side by side in one response.
 */
package example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers GET / with the bound settings, the Environment's values of the same keys, whether this
 * package's logger is at DEBUG, and the JPA vendor adapter's JPA properties.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Autowired
    private Settings settings;
    @Autowired
    private Environment environment;
    @Autowired
    private JpaVendorAdapter jpaVendorAdapter;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/")
    public Map<String, Object> values() {
        // A LinkedHashMap iterates in insertion order, so the JSON response lists the keys in the
        // order they are put here.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("greeting", settings.getGreeting());
        values.put("farewell", settings.getFarewell());
        // Reads the raw property, which is null when no property source defines example.greeting.
        values.put("environment.greeting", environment.getProperty("example.greeting"));
        values.put("environment.farewell", environment.getProperty("example.farewell"));
        // Evaluated on each request, so it shows the level in force for this class's logger at
        // that moment.
        values.put("debug", log.isDebugEnabled());
        // Put as-is, so the response carries whatever entries the adapter holds at the time of the
        // request.
        values.put("jpaPropertyMap", jpaVendorAdapter.getJpaPropertyMap());
        return values;
    }

    /** Bound from example.* in config/application.properties and config/application.yml. */
    @Component
    @ConfigurationProperties("example")
    public static class Settings {
        /**
         * Both stay null until a property example.greeting or example.farewell is bound.
         */
        private String greeting;
        private String farewell;

        public String getGreeting() {
            return greeting;
        }

        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        public String getFarewell() {
            return farewell;
        }

        public void setFarewell(String farewell) {
            this.farewell = farewell;
        }
    }

    @Component
    public static class Runner implements CommandLineRunner {
        public void run(String... args) {
            // Prints to standard output rather than the logger, with the application arguments
            // Spring Boot hands to each CommandLineRunner after start-up.
            System.out.println("Runner ran with " + Arrays.toString(args));
        }
    }

    /**
     * The entity name Note is the name JPQL queries use for this class.
     */
    @Entity(name = "Note")
    public static class Note {
        /**
         * Null until the JPA provider assigns a value when the entity is persisted.
         */
        @Id
        @GeneratedValue
        private Long id;
        private String text;
    }
}
