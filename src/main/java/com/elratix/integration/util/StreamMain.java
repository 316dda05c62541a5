/*
 * Loads a Spring XML context, first as a classpath resource and then as a file path, then either
 * runs a Flink job built from the context's beans or just keeps the Spring context alive.
 * Parallelism comes from the GlobalConfig property, optionally overridden by a digits-only second
 * argument. A value of at least 1 selects Flink; anything lower, or a property that is not an int,
 * selects the Spring-only loop. In Flink mode the single FlinkSource bean produces a stream of
 * Optional<DataEvent>, which StreamUtils keys and passes through the source's listener before the
 * local environment executes the job and the elapsed minutes are printed.
 */
package com.elratix.integration.util;

import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.KeyedStream;
import org.apache.flink.streaming.api.environment.LocalStreamEnvironment;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Main class to run Flink Stream
 *
 */

public class StreamMain
{
  public static void main(String [] args) {
    if (args.length < 1) {
      System.err.println("Usage: Main <spring config file>");
      System.exit(-1);
    }
    
    ApplicationContext o = null;
    try {
      System.out.println("Trying spring config file as a classpath reference...");
      o = new ClassPathXmlApplicationContext(args[0]);
    }
    catch (BeanDefinitionStoreException fnf) {
      System.out.println("ERROR: Spring config file not available as a classpath reference: " + fnf);
      System.out.println("Trying spring config file as a file reference...");
      o = new FileSystemXmlApplicationContext(args[0]);
    }
    try {
    	// A property value that is not an int makes parseInt throw NumberFormatException, which
    	// the outer catch turns into the Spring-only run.
    	int parallelism = Integer.parseInt(GlobalConfig.getProperty("global.ca.prf.parallelism"));
    	// isNumeric accepts only digits, so "-1" never overrides. A digit string too large for
    	// int, such as "99999999999", passes isNumeric but fails parseInt; the inner catch then
    	// keeps the configured value instead of falling to the outer catch.
    	if(args.length > 1 && StringUtils.isNumeric(args[1])){
    		try {
    			parallelism = Integer.parseInt(args[1]);
    		} catch (NumberFormatException argEx) {
    			System.out.println("Parallelism argument is not a valid int, keeping configured value: " + args[1]);
    		}
    	}
    	// A second argument of "0" gives parallelism 0 and so the Spring-only loop.
    	if(parallelism >= 1){
    		runStream(o, parallelism);
    	}
    	else{
    		runSpring();
    	}
    }catch(NumberFormatException nfe){
    	System.out.println("Will run spring execution and not flink because no global.ca.prf.parallelism in GlobalConfig is found, exception message: " + nfe.toString());
    	runSpring();
    }
    
  }
  
  /**
   * Sleeps forever in ten-second steps; interrupts are printed and ignored.
   */
  private static void runSpring() {
	    System.out.println("Spring context is running...");
	    System.out.flush();

	    // keep the spring context alive
	    // and let them Spring threads do their thing
	    while (true) {
	      try {
	        Thread.sleep(10000);
	      } catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	    }
  }
  
  
  private static void runStream(ApplicationContext ApplicationContext, Integer parallelism) {
	  System.out.println("Stream process started.");

	  run(ApplicationContext, parallelism);
  }
	

  public static void run(ApplicationContext applicationContext, Integer parallelism) {
	Date startDate = new Date();
	System.out.println("Start time: " + startDate);
	LocalStreamEnvironment env;
	// The local environment is created with parallelism 1, and the chosen value is set on it only
	// after the stream is keyed.
	env = StreamExecutionEnvironment.createLocalEnvironment(1);

    try{
      @SuppressWarnings("unchecked")
	  Object[] sources = applicationContext.getBeansOfType(FlinkSource.class).values().toArray();
      
      if(sources.length < 1){
    	  System.out.println("Less than one Flink Source is defined, should be only one.");
    	  System.exit(1);
      }
      if(sources.length > 1){
    	  System.out.println("More than one Flink Source is defined, should be only one.");
    	  System.exit(1);
      }
      
	  FlinkSource inputFunction = (FlinkSource) sources[0];
      
      // create a stream of data and then apply the listener on it
	  DataStream<Optional<DataEvent>> payloadStream = inputFunction.process(env);

      KeyedStream<Optional<DataEvent>, String> keyedStream = StreamUtils.keyStream(payloadStream);
      env.setParallelism(parallelism);
      
      // Without a listener no function is applied after keying, but the job is still executed.
      if(inputFunction.getListener() != null){
      	StreamUtils.applyMapFunction(keyedStream, inputFunction.getListener());
      }
      else {
      	System.out.println("\nSource bean has no listener, listener is empty.");
      }
    }
    catch(NoSuchBeanDefinitionException ex){
    	ex.printStackTrace();
      System.err.println("\nFlinkSource is missing in client adapter spring.xml");
      throw ex;
    }

    try {
    	// The execution plan is printed first; execute blocks until the job ends, and any failure
    	// exits with status 1.
    	System.out.println(env.getExecutionPlan());
    	env.execute();
    } catch (Exception ex) {
    	ex.printStackTrace();
    	System.exit(1);
    }
    
    
    
    Date endDate = new Date();
    // toMinutes truncates, so a run of 119 seconds prints "1m".
    long duration = TimeUnit.MILLISECONDS.toMinutes(endDate.getTime()-startDate.getTime());
    
    System.out.println("End time: " + endDate + ". Duration: " + duration +"m");
    
  }
}
