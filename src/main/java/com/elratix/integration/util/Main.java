/*
 * Starts a Spring context from the XML file named by the first argument, first as a classpath
 * resource and, if that throws BeanDefinitionStoreException, as a filesystem path, then sleeps
 * forever in ten-second steps so the context's threads keep running.
 */
package com.elratix.integration.util;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Main {

  public static void main(String [] args) {
    // Without an argument the process exits with status -1 before loading anything.
    if (args.length < 1) {
      System.err.println("Usage: Main <spring config file>");
      System.exit(-1);
    }

    try {
      System.out.println("Trying spring config file as a classpath reference...");
      new ClassPathXmlApplicationContext(args[0]);
    }
    catch (BeanDefinitionStoreException ex) {
      System.out.println("Spring config file not available as a classpath reference: " + ex);
      System.out.println("Trying spring config file as a file reference...");
      // An exception from this second attempt is not caught and ends main.
      new FileSystemXmlApplicationContext(args[0]);
    }

    System.out.println("Spring context is running...");
    System.out.flush();

    // keep the spring context alive
    // and let them Spring threads do their thing
    while (true) {
      // Interrupts are printed and ignored, so the loop ends only when the process is stopped.
      try {
        Thread.sleep(10000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

}
