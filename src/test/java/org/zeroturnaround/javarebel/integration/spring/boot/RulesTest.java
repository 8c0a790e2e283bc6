/*
 * Checks the plug-in's helpers one at a time, each built by hand without starting an application,
 * with small fakes in place of Spring's loaders and sources. Lambdas play the property loader and
 * an origin-tracked value, and Source is a reloadable property source that reports a change on
 * every reload. Files are mostly changed by moving their modification time forward with touch
 * rather than by rewriting them.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.springframework.beans.JrBeanCreationEvent;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.JrOriginTrackedValue;
import org.springframework.boot.JrPropertySourceLoader;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.zeroturnaround.javarebel.CacheCleaner;

/**
 * The rules that the jobs rest on, each unit run on its own.
 */
public class RulesTest {

    /**
     * Pairs up alternating keys and values, so document("a", "1", "b", "2") gives {a=1, b=2}; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    @SuppressWarnings("unchecked")
    private static <K> Map<K, Object> document(Object... keysAndValues) {
        Map<K, Object> document = new HashMap<K, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            document.put((K) keysAndValues[i], keysAndValues[i + 1]);
        }
        return document;
    }

    private static void touch(File file) {
        // Two seconds forward, so the change shows even where file times are kept only to whole
        // seconds.
        file.setLastModified(file.lastModified() + 2000);
    }

    @Test
    public void yamlDocumentIsPickedByItsProfiles() {
        Map<String, Object> plain = document("a", "1");
        Map<String, Object> other = document("spring.profiles", "other", "a", "2");
        List<Map<String, Object>> documents = Arrays.asList(plain, other);
        // With no profile, the document without spring.profiles is picked.
        assertEquals(plain, YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(documents, null));
        assertEquals(other, YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(documents,
                YamlPropertySourceLoaderUtil.getCandidateProfilesProperty(other)));
        // An unknown profile matches no document and gives an empty result.
        assertTrue(YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(documents, "missing").isEmpty());
        // Two documents matching the same profile give an empty result rather than either one; the
        // same holds for two documents without a profile.
        assertTrue(YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(Arrays.asList(other, other), "other").isEmpty());
        assertTrue(YamlPropertySourceLoaderUtil.findPropertiesWithMatchingProfilesProperty(Arrays.asList(plain, plain), null).isEmpty());
    }

    @Test
    public void scopedTargetHidesItsProxy() {
        // a is dropped because scopedTarget.a is present; b has no twin and stays, and the order
        // of the rest is kept.
        assertEquals(Arrays.asList("scopedTarget.a", "b"), OnBeanConditionUtil.filterScopedTarget(Arrays.asList("a", "scopedTarget.a", "b")));
        // Sets work too, and the result is a set.
        assertEquals(new HashSet<String>(Arrays.asList("scopedTarget.a")), OnBeanConditionUtil.filterScopedTarget(new HashSet<String>(Arrays.asList("a", "scopedTarget.a"))));
    }

    @Test
    public void reloadingMapTakesInChangesOfItsFile() throws Exception {
        File file = File.createTempFile("reload", ".properties");
        final AtomicReference<Map<Object, Object>> read = new AtomicReference<Map<Object, Object>>();
        // Returns a fresh copy of whatever read holds, and throws while read is null, so a failed
        // read can be tested.
        JrPropertySourceLoader loader = (resource, info, profiles) -> {
            if (read.get() == null) {
                throw new IllegalStateException("unreadable");
            }
            return new HashMap<Object, Object>(read.get());
        };
        // Unwraps to 1, so the starting a equals the plain 1 in later reads.
        JrOriginTrackedValue one = () -> "1";
        ResourceReloadingMap map = new ResourceReloadingMap(document("a", one, "b", "2"), loader, new Profile(null), new FileSystemResource(file), null);
        read.set(document("a", "1", "b", "3"));
        // The file has not changed since the map was made, so nothing is read even though read
        // differs.
        assertFalse(map.jrReloadProps());

        touch(file);
        read.set(document("a", "1", "b", "2"));
        // The file changed but every value is equal, a through its unwrapped value, so no change
        // is reported.
        assertFalse(map.jrReloadProps());

        touch(file);
        read.set(document("a", "1", "b", "3"));
        assertTrue(map.jrReloadProps());
        assertEquals("3", map.get("b"));

        touch(file);
        read.set(document("a", "1"));
        assertTrue(map.jrReloadProps());
        // A key missing from the new read is removed from the map.
        assertFalse(map.containsKey("b"));

        touch(file);
        read.set(null);
        // A read that throws reports no change and keeps the last values.
        assertFalse(map.jrReloadProps());
        assertEquals("1", map.get("a"));

        // Unlike the map, this class keeps b when the new read lacks it, while a takes its new
        // value.
        ResourceReloadingProperties properties = new ResourceReloadingProperties(document("a", "1", "b", "2"), loader, new Profile(null), new FileSystemResource(file), null);
        touch(file);
        read.set(document("a", "2"));
        assertTrue(properties.jrReloadProps());
        assertEquals("2", properties.get("a"));
        assertEquals("2", properties.get("b"));
    }

    @Test
    public void registryKeepsTheFirstSourceOfANameAndClearsTheCacheBeforeAutowire() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        final List<String> events = new ArrayList<String>();
        factory.registerSingleton("bean", new Object());
        factory.addBeanPostProcessor(new BeanPostProcessor() {
            public Object postProcessBeforeInitialization(Object bean, String name) {
                events.add("initialize " + name);
                return bean;
            }

            public Object postProcessAfterInitialization(Object bean, String name) {
                return bean;
            }
        });
        Source first = new Source("a");
        Source second = new Source("a");
        JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) factory;
        // Both sources share the name a; only the first is kept, so a reload calls jrReloadProps
        // on it alone.
        SpringBootRegistry.registerForReloadOnPropertyChange(jrFactory, Arrays.<PropertySource<?>>asList(first, second), "bean");
        SpringBootRegistry.registerCacheCleaner(jrFactory, (CacheCleaner) () -> events.add("clear"));
        jrFactory.getReloader().beforeRequest();
        // Source reports a change, which sets off both steps, and the cache is cleared before bean
        // is initialized again.
        assertEquals(Arrays.asList("clear", "initialize bean"), events);
        assertEquals(1, first.reloads);
        assertEquals(0, second.reloads);
    }

    static class Source extends PropertySource<Object> implements JrReloadablePropertySource {
        int reloads;

        Source(String name) {
            super(name);
        }

        public Object getProperty(String name) {
            return null;
        }

        public boolean jrReloadProps() {
            reloads++;
            // Always true, so every reload counts as a change.
            return true;
        }
    }

    @Test
    public void loggingMonitorsSeeChangedPropertiesAndConfigFile() throws Exception {
        Map<String, Object> values = document("logging.a", "1", "logging.b", "2");
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", values));
        // Watches every key starting with logging.; reported names drop that prefix.
        PropertyMonitor properties = new PropertyMonitor(environment, "logging.");
        File config = new File(Files.createTempDirectory("logging").toFile(), "logback.xml");
        // Set before the config monitor is made, so the monitor watches this path, which does not
        // exist yet.
        values.put("logging.config", config.getPath());
        LoggingConfigMonitor configMonitor = new LoggingConfigMonitor(environment);

        values.put("logging.a", "9");
        values.remove("logging.b");
        values.put("other", "x");
        // Since the monitor was made, a changed, b was removed and config was added; other lies
        // outside the prefix and is ignored.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "config")), new HashSet<String>(properties.getChanges()));
        // A second call reports nothing, so each change is reported once.
        assertTrue(properties.getChanges().isEmpty());

        assertFalse(configMonitor.modified());
        Files.write(config.toPath(), "<configuration/>".getBytes());
        // Creating the file counts as a change; later, a newer time alone and a deletion each
        // count too.
        assertTrue(configMonitor.modified());
        assertFalse(configMonitor.modified());
        touch(config);
        assertTrue(configMonitor.modified());
        config.delete();
        assertTrue(configMonitor.modified());
    }

    @Test
    public void failingRunnerIsLoggedNotRethrown() {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // The runner throws, and the listener must log it without passing it on, or this call
            // would end the test.
            new JrRunCmdLineOnReload(new String[0]).onBeanCreate(new JrBeanCreationEvent((CommandLineRunner) args -> {
                throw new IllegalStateException("broken");
            }));
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString().contains("Failed to execute CommandLineRunner"));
    }
}
