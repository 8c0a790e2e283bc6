/*
 * Runs the plug-in end to end against one application context that start builds once for the whole
 * class. Each test edits a config file or a class file, calls reload to fire the host's
 * before-request listeners, and then checks the Environment, beans, loggers or the captured
 * console. All tests share the context, the property map and the console capture, so an edit made
 * by one test stays in force for every test that runs after it. processed checks single processors
 * apart from the running application: it runs the host's processor for a named Spring class over a
 * class of the same shape declared here and loads the result in its own class loader.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.undertow.servlet.spec.ServletOutputStreamImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.JrOriginTrackedValue;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnSingleCandidate;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.util.StreamUtils;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.spring.boot.cbp.ConfigFileApplicationListenerLoaderCBP;

/**
 * One test per job of the plug-in, in a JVM that runs the host's agent with the plug-in's jar: a
 * Spring Boot 1.4.7 application reads its config from a temporary folder, a file is edited, and
 * the host's check before a request runs.
 */
public class JobsTest {
    /**
     * Collects every byte written to System.out since start, so tests can search it for console
     * messages; it is never cleared.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The real standard output, put back by stop.
     */
    private static final PrintStream console = System.out;
    /**
     * Every key ever set, in first-insertion order; editProperties rewrites application.properties
     * from all of them, so an edit keeps the earlier keys, and changing a value keeps the key's
     * place.
     */
    private static final Map<String, String> properties = new LinkedHashMap<String, String>();
    private static File dir;
    private static ConfigurableApplicationContext context;
    /**
     * Counts writes so each file written gets a modification time n seconds ahead of now, where n
     * is the write count; the third write, for example, is stamped now plus 3000 ms, so a rewrite
     * within the same clock tick still looks newer.
     */
    private static int edits;

    @BeforeClass
    public static void start() throws Exception {
        // FilterOutputStream's array write falls back to this single-byte write, so every printed
        // byte lands in both the capture and the real console.
        System.setOut(new PrintStream(new FilterOutputStream(console) {
            @Override
            public void write(int b) throws IOException {
                log.write(b);
                super.write(b);
            }
        }, true));
        dir = Files.createTempDirectory("jobs").toFile();
        // Sets job.file to WARN; logging.config below points Spring Boot at this file.
        write("logback.xml", "<configuration><logger name='job.file' level='WARN'/></configuration>");
        // The first YAML document holds the default job values; the second applies only under
        // profile other, which nothing here activates, so job.farewell resolves to bye; job.gone
        // exists so a later edit can show a removed key disappearing.
        write("application.yml", "job:\n  farewell: bye\n  gone: here\n---\nspring:\n  profiles: other\njob:\n  farewell: other-bye\n");
        properties.put("job.greeting", "hello");
        properties.put("logging.config", new File(dir, "logback.xml").getPath());
        // The two keys put above reach the file only through this call, which writes all three.
        editProperties("spring.jpa.show-sql", "false");
        // File.toURI of an existing directory ends with a slash, which Boot needs to read the
        // location as a folder; alpha and beta become the arguments every runner receives.
        context = new SpringApplicationBuilder(App.class).properties("spring.config.location=" + dir.toURI()).run("alpha", "beta");
    }

    @AfterClass
    public static void stop() {
        // Closing the context before restoring System.out keeps the shutdown output in the
        // capture.
        context.close();
        System.setOut(console);
    }

    private static void write(String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(System.currentTimeMillis() + 1000 * ++edits);
    }

    private static void editProperties(String key, String value) throws IOException {
        properties.put(key, value);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        write("application.properties", text.toString());
    }

    private static void reload() {
        // Runs the before-request listeners registered with the host, where reloading happens in
        // these tests, without sending an HTTP request.
        RequestIntegrationFactory.getInstance().fireBeforeRequest();
    }

    private static String property(String key) {
        // Reads from the live Environment, so it shows reloaded property sources apart from any
        // values bound into beans.
        return context.getEnvironment().getProperty(key);
    }

    @Test
    public void startAppliesOnlyToSpringBootWithTheSpringPlugin() throws Exception {
        // jrGetProcessor is not a Spring method, so finding it shows SpringApplication was changed
        // at load time; getMethod throws instead of returning null when a method is missing.
        assertTrue(SpringApplication.class.getMethod("jrGetProcessor") != null);
        SpringBootPlugin plugin = new SpringBootPlugin();
        ClassLoader cl = getClass().getClassLoader();
        // Finds classes as the test class loader does, turning a.b.C into a/b/C.class.
        ClassResourceSource app = name -> cl.getResource(name.replace('.', '/') + ".class");
        assertTrue(plugin.checkDependencies(cl, app));
        // A source that finds no class at all fails the check.
        assertFalse(plugin.checkDependencies(cl, name -> null));
        // Answering any name ending in SpringResource with Object's class file also fails, so
        // finding a class under that name is not enough; its contents matter.
        assertFalse(plugin.checkDependencies(cl, name -> name.endsWith("SpringResource") ? app.getClassResource("java.lang.Object") : app.getClassResource(name)));
        // With host.spring_plugin set to false, the plug-in refuses even the source that passed
        // above and prints that it is disabled.
        System.setProperty("host.spring_plugin", "false");
        try {
            assertFalse(plugin.checkDependencies(cl, app));
            assertTrue(log.toString().contains("Spring Boot plugin will be disabled"));
        } finally {
            // Cleared in finally so a failed assertion does not leave the property set for the
            // rest of this JVM.
            System.clearProperty("host.spring_plugin");
        }
    }

    @Test
    public void editedPropertiesAreBoundAgain() throws Exception {
        editProperties("job.greeting", "howdy");
        reload();
        assertEquals("howdy", property("job.greeting"));
        Settings settings = context.getBean(Settings.class);
        assertEquals("howdy", settings.getGreeting());
        settings.setGreeting("unchanged");
        // No file changed since the last reload, so the value set by hand is not bound over.
        reload();
        assertEquals("unchanged", settings.getGreeting());
    }

    @Test
    public void editedYamlIsBoundAgain() throws Exception {
        // The profile document is kept unchanged, so only the default document differs: farewell
        // changes and job.gone is dropped.
        write("application.yml", "job:\n  farewell: so long\n---\nspring:\n  profiles: other\njob:\n  farewell: other-bye\n");
        reload();
        assertEquals("so long", property("job.farewell"));
        assertEquals("so long", context.getBean(Settings.class).getFarewell());
        // A key gone from the file is removed from the Environment instead of keeping its old
        // value.
        assertNull(property("job.gone"));
    }

    @Test
    public void loggingFollowsItsPropertiesAndConfigFile() throws Exception {
        // A logging.level key picked up on reload changes that logger's level, while job.file
        // keeps the level logback.xml gave it.
        editProperties("logging.level.job.level", "DEBUG");
        reload();
        assertTrue(LoggerFactory.getLogger("job.level").isDebugEnabled());
        assertTrue(LoggerFactory.getLogger("job.file").isWarnEnabled());
        // Only the config file changes here, with the properties untouched; moving job.file to
        // ERROR turns WARN off.
        write("logback.xml", "<configuration><logger name='job.file' level='ERROR'/></configuration>");
        reload();
        assertFalse(LoggerFactory.getLogger("job.file").isWarnEnabled());
    }

    @Test
    public void runnerCreatedByAReloadRunsWithTheStartArguments() throws Exception {
        // Settles any changes pending from earlier tests, so that only the runner's class file
        // counts as changed below; runs is cleared after it.
        reload();
        Runner.runs.clear();
        // The class file on disk in the test classes folder; moving its time two seconds ahead
        // makes it look recompiled.
        File classFile = new File(Runner.class.getResource("JobsTest$Runner.class").toURI());
        classFile.setLastModified(classFile.lastModified() + 2000);
        reload();
        // Exactly one run, with the alpha and beta the context was started with, shows the
        // recreated runner ran once with the original arguments.
        assertEquals(Arrays.asList(Arrays.asList("alpha", "beta")), Runner.runs);
    }

    @Test
    public void profileInfoIsEchoed() {
        // Checks a line printed at start-up; no profile is activated anywhere in this class.
        assertTrue(log.toString().contains("Profile info: No active profile set"));
    }

    @Test
    public void jpaPropertiesRepopulateTheVendorAdapter() throws Exception {
        // The adapter exposes spring.jpa.show-sql as hibernate.show_sql; start wrote false, so a
        // true value can only come from the reload.
        editProperties("spring.jpa.show-sql", "true");
        reload();
        assertEquals("true", context.getBean(JpaVendorAdapter.class).getJpaPropertyMap().get("hibernate.show_sql"));
    }

    @Test
    public void scopedTargetTwinCountsAsOneCandidate() {
        // ScopedConfig registers greeter and scopedTarget.greeter, both Greeters, so single exists
        // only if the condition counts them as one.
        assertTrue(context.containsBean("single"));
    }

    @Test
    public void eagerClassLoadingCheckIsDisabled() throws Exception {
        // Unprocessed, test returns true through isAllowEagerClassLoading, so false shows the
        // processor changed that path.
        Predicate<String> registry = processed("org.springframework.boot.autoconfigure.condition.BeanTypeRegistry", Registry.class);
        assertFalse(registry.test(null));
    }

    @Test
    public void repositoryScansAreReported() {
        assertTrue(log.toString().contains("Repository scan of org.springframework.data.jpa.repository.config.JpaRepositoryConfigExtension"));
    }

    @Test
    public void hostFolderIsNotHidden() throws Exception {
        // Latin-1 maps each byte to one char, so the class bytes can be searched as text; the
        // pattern captures the dot-prefixed name that follows !" in the processor's embedded
        // source.
        byte[] code = StreamUtils.copyToByteArray(ConfigFileApplicationListenerLoaderCBP.class.getResourceAsStream("ConfigFileApplicationListenerLoaderCBP$1.class"));
        Matcher hostFolder = Pattern.compile("!\"(\\.\\w+)\"").matcher(new String(code, StandardCharsets.ISO_8859_1));
        assertTrue(hostFolder.find());
        Predicate<String> loader = processed("org.springframework.boot.context.config.ConfigFileApplicationListener$Loader", Loader.class);
        // A path through that folder is no longer treated as hidden, while any other dot folder
        // still is.
        assertFalse(loader.test("config/" + hostFolder.group(1) + "/application.yml"));
        assertTrue(loader.test("config/.hidden/application.yml"));
    }

    @Test
    public void undertowFlushNpeIsLoggedAndRethrown() {
        try {
            // The ServletOutputStreamImpl in the test sources always throws from flush; the
            // processed flush must log and let the exception through.
            new ServletOutputStreamImpl().flush();
            fail();
        } catch (NullPointerException e) {
            assertTrue(log.toString().contains("NPE on ServletOutputStreamImpl.flush"));
        }
    }

    @Test
    public void originTrackedValuesCanBeUnwrapped() throws Exception {
        // Registry has a getValue method; the processor for OriginTrackedValue must make it
        // implement JrOriginTrackedValue.
        assertTrue(JobsTest.<Object>processed("org.springframework.boot.origin.OriginTrackedValue", Registry.class) instanceof JrOriginTrackedValue);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onBoot2BoundBeansAreBoundAgainAfterTheCacheIsCleared() throws Exception {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        Counted bound = new Counted();
        Counted other = new Counted();
        factory.registerSingleton("bound", bound);
        factory.registerSingleton("other", other);
        // Builds, through reflection on processed classes, the chain from post-processor to
        // properties binder to binder, the same chain the public fields of those classes describe.
        Object binder = processed("org.springframework.boot.context.properties.bind.Binder", Binder.class);
        // The cache starts with one entry, so an empty cache at the end shows the reload cleared
        // it.
        Map<String, Object> cache = (Map<String, Object>) binder.getClass().getField("cache").get(binder);
        Object propertiesBinder = processed("org.springframework.boot.context.properties.ConfigurationPropertiesBinder", PropertiesBinder.class);
        propertiesBinder.getClass().getField("binder").set(propertiesBinder, binder);
        // Source always reports a change on reload, which makes the reloader act on the beans
        // recorded for it.
        propertiesBinder.getClass().getField("propertySources").set(propertiesBinder, Arrays.asList(new RulesTest.Source("changed")));
        Object postProcessor = processed("org.springframework.boot.context.properties.ConfigurationPropertiesBindingPostProcessor", BindingPostProcessor.class);
        postProcessor.getClass().getField("registry").set(postProcessor, factory);
        postProcessor.getClass().getField("binder").set(postProcessor, propertiesBinder);
        postProcessor.getClass().getMethod("afterPropertiesSet").invoke(postProcessor);
        Method postProcess = postProcessor.getClass().getMethod("postProcessBeforeInitialization", Object.class, String.class);
        // Both beans pass through the post-processor, but only bound reaches bind with itself.
        postProcess.invoke(postProcessor, bound, "bound");
        postProcess.invoke(postProcessor, other, "other");
        ((JrDefaultListableBeanFactory) factory).getReloader().beforeRequest();
        // Only bound was bound, so only it is initialized again, once; other stays at zero.
        assertEquals(1, bound.inits);
        assertEquals(0, other.inits);
        assertTrue(cache.isEmpty());
    }

    /**
     * Runs the processor that the host holds for the target class on a test class of the same
     * shape, and makes an instance of the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T processed(String target, Class<?> own) throws Exception {
        // Reads the class's own bytes from its loader under the a/b/C.class resource name.
        byte[] code = StreamUtils.copyToByteArray(own.getClassLoader().getResourceAsStream(own.getName().replace('.', '/') + ".class"));
        // The processor is looked up by the Spring class name, but it is given the test class's
        // name and bytes.
        code = IntegrationFactory.getInstance().getProcessor(target).process(own.getClassLoader(), own.getName(), code);
        // defineClass in the child does not ask the parent first, so the result is a class
        // distinct from own; callers use it through Predicate, Object or reflection because a cast
        // to own's type would fail.
        Class<?> c = new ProcessedLoader(own.getClassLoader()).define(own.getName(), code);
        // Needs a public no-argument constructor, which every class passed in here has.
        return (T) c.getDeclaredConstructor().newInstance();
    }

    private static class ProcessedLoader extends ClassLoader {
        ProcessedLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] code) {
            return defineClass(name, code, 0, code.length);
        }
    }

    /** The shape of Boot 1.2/1.3's BeanTypeRegistry, and of Boot 2's OriginTrackedValue. */
    public static class Registry implements Predicate<String> {
        public boolean test(String ignored) {
            return get();
        }

        boolean get() {
            return isAllowEagerClassLoading();
        }

        boolean isAllowEagerClassLoading() {
            return true;
        }

        public Object getValue() {
            return null;
        }
    }

    /** The shape of Boot 2.3's ConfigFileApplicationListener.Loader. */
    public static class Loader implements Predicate<String> {
        public boolean test(String path) {
            return hasHiddenPathElement(path);
        }

        private boolean hasHiddenPathElement(String path) {
            for (String element : path.split("/")) {
                // Any path element starting with a dot counts as hidden:
                // config/.hidden/application.yml splits into config, .hidden and application.yml,
                // and .hidden returns true.
                if (element.startsWith(".")) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The shapes of Boot 2.3's ConfigurationPropertiesBindingPostProcessor, ConfigurationPropertiesBinder and Binder. */
    public static class BindingPostProcessor {
        public Object registry;
        public Object binder;

        public Object postProcessBeforeInitialization(Object bean, String beanName) {
            // Any bean other than the one named bound reaches bind as null.
            bind(beanName.equals("bound") ? bean : null);
            return bean;
        }

        private void bind(Object bean) {
        }

        public void afterPropertiesSet() {
        }
    }

    public static class PropertiesBinder {
        public Iterable<?> propertySources;
        public Object binder;
    }

    public static class Binder {
        /**
         * Starts with one entry, so an empty cache afterwards can only come from clearing it.
         */
        public final Map<String, Object> cache = new HashMap<String, Object>(Collections.singletonMap("key", "value"));
    }

    public static class Counted implements InitializingBean {
        /**
         * Counts afterPropertiesSet calls, which is how a re-initialization by the reloader shows.
         */
        int inits;

        public void afterPropertiesSet() {
            inits++;
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @Import({ ScopedConfig.class, SingleCandidateConfig.class })
    public static class App {
        // Declared as a bean so that @ConfigurationProperties binding applies to it.
        @Bean
        public Settings settings() {
            return new Settings();
        }

        @Bean
        public Runner runner() {
            return new Runner();
        }
    }

    @ConfigurationProperties("job")
    public static class Settings {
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

    public static class Runner implements CommandLineRunner {
        /**
         * Static, so runs from a recreated runner land in the same list as the first runner's.
         */
        static final List<List<String>> runs = new ArrayList<List<String>>();

        public void run(String... args) {
            runs.add(Arrays.asList(args));
        }
    }

    public static class Greeter {
    }

    @Configuration
    public static class ScopedConfig {
        @Bean
        public Greeter greeter() {
            return new Greeter();
        }

        /**
         * scopedTarget. is the prefix Spring gives a scoped proxy's target bean; here both are
         * plain beans of the same type.
         */
        @Bean(name = "scopedTarget.greeter")
        public Greeter scopedGreeter() {
            return new Greeter();
        }
    }

    @Configuration
    public static class SingleCandidateConfig {
        /**
         * Two Greeter beans with no primary would not count as a single candidate, so this bean
         * exists only if scopedTarget.greeter is left out of the count.
         */
        @Bean
        @ConditionalOnSingleCandidate(Greeter.class)
        public String single() {
            return "single";
        }
    }
}
