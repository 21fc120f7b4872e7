/*
 * Starts the Spring Boot application, with component scanning and auto-configuration rooted at
 * this package.
 */
package ca.talnobex.jsk;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class JskApplication {

	public static void main(String[] args) {
		SpringApplication.run(JskApplication.class, args);
	}
}
