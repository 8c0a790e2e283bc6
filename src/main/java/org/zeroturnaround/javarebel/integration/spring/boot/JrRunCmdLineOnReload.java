/*
 * Calls run with the stored command-line arguments on every newly created bean that is a
 * CommandLineRunner, and ignores all other beans.
 */
package org.zeroturnaround.javarebel.integration.spring.boot;

import org.springframework.beans.JrBeanCreationEvent;
import org.springframework.beans.JrBeanCreationListener;
import org.springframework.boot.CommandLineRunner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JrRunCmdLineOnReload implements JrBeanCreationListener {
	private static Logger log = LoggerFactory.getLogger(SpringBootPlugin.PRODUCT_PREFIX);
	private String[] args;

	public JrRunCmdLineOnReload(String[] args) {
		this.args = args;
	}
	
	public void onBeanCreate(JrBeanCreationEvent event) {
		if (event.instance instanceof CommandLineRunner) {
			CommandLineRunner lineRunner = (CommandLineRunner)event.instance;
			try {
				lineRunner.run(args);
			} catch (Exception ex) {
				log.error(new IllegalStateException("Failed to execute CommandLineRunner", ex));
				log.errorEcho("Failed to execute CommandLineRunner '" + lineRunner + "'");
			}
		}
	}
}
