/*
 * Boots the printer service as a Spring Boot application, scanning every com.bramelia package and
 * switching on Spring's cache annotations.
 */
package com.bramelia.printer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * Starts the printer service. Scans com.bramelia so the com.bramelia.common beans are found.
 */
@SpringBootApplication(scanBasePackages = "com.bramelia")
@EnableCaching
public class PrinterServiceApplication {
    public static void main(String[] args) {
        SpringApplication.run(PrinterServiceApplication.class, args);
    }
}
