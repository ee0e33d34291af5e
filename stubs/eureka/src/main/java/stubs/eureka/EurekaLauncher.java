package stubs.eureka;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

/**
 * Stand-in for a Eureka registry (solar's registry type 2; not in Debian): the served Spring Cloud
 * Netflix Eureka server as a lone registry on 127.0.0.1:8761, service URL
 * http://127.0.0.1:8761/eureka/. It neither registers itself nor fetches from peers, and its
 * read cache is off so that a registration is visible at once.
 *
 * <p>Start: {@code mvn -B -q -f stubs/eureka/pom.xml compile exec:java} (runs until killed);
 * {@code -Deureka.port=...} picks another port.
 */
@SpringBootApplication
@EnableEurekaServer
public class EurekaLauncher {

  public static void main(String[] args) {
    SpringApplication.run(EurekaLauncher.class,
        "--server.address=127.0.0.1",
        "--server.port=" + System.getProperty("eureka.port", "8761"),
        "--spring.application.name=eureka-stub",
        "--eureka.client.register-with-eureka=false",
        "--eureka.client.fetch-registry=false",
        "--eureka.server.enable-self-preservation=false",
        "--eureka.server.use-read-only-response-cache=false",
        "--eureka.server.wait-time-in-ms-when-sync-empty=0");
  }
}
