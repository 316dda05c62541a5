/*
 * Replays a file of raw FIX lines to a counterparty by connecting out as the initiating side. init
 * loads the session settings and builds a SocketInitiator with this object as its callback
 * handler. It blocks in logon until a session is up, then sends the file line by line, skipping
 * logon and logout lines. Whenever the initiator is no longer logged on, it calls logon again
 * first. Sends go to the session last passed to onCreate or onLogon, and msBetweenSends sets the
 * pause after each send. The initiator is left running when the file ends, and stop ends the whole
 * JVM.
 */
package com.elratix.integration.fixlifecycle.quickfix;

import com.elratix.integration.data.DataEvent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.FileStoreFactory;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Initiator;
import quickfix.InvalidMessage;
import quickfix.LogFactory;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.MessageUtils;
import quickfix.RejectLogon;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionNotFound;
import quickfix.SessionSettings;
import quickfix.SocketInitiator;
import quickfix.UnsupportedMessageType;

public class Fix42Client_FIXInitiator implements Application {

  private static final CountDownLatch shutdownLatch = new CountDownLatch(1);

  private static Logger log = LogManager.getLogger(Fix42Client_FIXInitiator.class);

  private boolean initiatorStarted = false;
  private Initiator initiator = null;
  private String inputFile;
  private String settingsFile;
  private LinkedBlockingQueue<DataEvent> workQueue = new LinkedBlockingQueue<>();
  private SessionID sessionID;
  /**
   * Zero, the default, sends lines back to back. A negative value would make Thread.sleep throw
   * IllegalArgumentException, which ends the replay.
   */
  private int msBetweenSends = 0;

  public void setMsBetweenSends(int msBetweenSends) {
    this.msBetweenSends = msBetweenSends;
  }

  /**
   * Blocks the caller until the initiator reports a logged-on session, polling every 500 ms with
   * no time limit. The first call starts the initiator. If start throws, the call fails and
   * initiatorStarted stays false, so the next call tries start again. Later calls ask every
   * session to log on again.
   * Synchronized so that two callers cannot both start the initiator.
   */
  public synchronized void logon() {
    if (!initiatorStarted) {
      try {
        initiator.start();
        initiatorStarted = true;
      } catch (Exception e) {
        log.error("Logon failed", e);
        throw new IllegalStateException("Logon failed", e);
      }
    } else {
      for (Object o : initiator.getSessions()) {
        SessionID sessionId = (SessionID) o;
        Session.lookupSession(sessionId).logon();
      }
    }
    while (!initiator.isLoggedOn()) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // Catching the interrupt clears the thread's interrupted flag, so the wait goes on
        // polling; an interrupt cannot end it.
        e.printStackTrace();
      }
    }
  }

  public void logout() {
    for (Object o : initiator.getSessions()) {
      SessionID sessionId = (SessionID) o;
      // Sends a logout with this reason text on every session but leaves the initiator running. A
      // later logon call asks the sessions to log on again.
      Session.lookupSession(sessionId).logout("user requested");
    }
  }

  public void stop() {
    // Ends the whole JVM with status 0, not just this client, so this call never returns to its
    // caller.
    System.exit(0);
  }

  public void setSettingsFile(String filename) {
    this.settingsFile = filename;
  }

  public void init() throws Exception {
    SessionSettings settings;
    // try-with-resources closes the settings file even if SessionSettings rejects its contents.
    try (InputStream settingsStream = new FileInputStream(settingsFile)) {
      settings = new SessionSettings(settingsStream);
    }

    boolean logHeartbeats = Boolean.valueOf(System.getProperty("logHeartbeats", "true"));

    MessageStoreFactory messageStoreFactory = new FileStoreFactory(settings);
    LogFactory logFactory = new ScreenLogFactory(true, true, true, logHeartbeats);
    MessageFactory messageFactory = new DefaultMessageFactory();

    initiator =
        new SocketInitiator(this, messageStoreFactory, settings, logFactory, messageFactory);

    // Returns only once a session is logged on, so the replay below never starts before the
    // counterparty has accepted the logon.
    logon();

    readMessagesFromFileAndSend();
  }

  private void readMessagesFromFileAndSend() throws IOException, SessionNotFound {
    try (FileInputStream fstream = new FileInputStream(inputFile);
        DataInputStream in = new DataInputStream(fstream)) {
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      /** Read input data */
      String strLine = null;
      while ((strLine = br.readLine()) != null) {
        // Checked before every line. If the link has dropped, logon asks the sessions to log on
        // again and blocks until one is back, so the remaining lines wait for it.
        if (!initiator.isLoggedOn()) {
          logon();
        }
        Message message = null;
        try {
          // If the type cannot be read, InvalidMessage is thrown and caught below, so the line is
          // printed and skipped.
          String messageType = MessageUtils.getMessageType(strLine);
          // Logon (A) and logout (5) lines are left to the session itself. For example, a file
          // whose lines are A, D, 8, 5 sends only D and 8.
          if ((!messageType.equals("A")) && (!messageType.equalsIgnoreCase("5"))) {
            MessageFactory messageFactory = Session.lookupSession(sessionID).getMessageFactory();
            message = MessageUtils.parse(messageFactory, null, strLine);
            // SessionNotFound is not caught here, so an unknown sessionID ends the replay and
            // propagates out of init.
            Session.sendToTarget(message, sessionID);

            if (msBetweenSends != 0) {
              try {
                Thread.sleep(msBetweenSends);
              } catch (InterruptedException ignored) {}
            }
          }
        } catch (InvalidMessage ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public void onCreate(SessionID sessionID) {
    log.info("onCreate");
    this.sessionID = sessionID;
  }

  public void onLogon(SessionID sessionID) {
    log.info("onLogon");
    this.sessionID = sessionID;
  }

  public void onLogout(SessionID sessionID) {
    log.info("onLogout");
  }

  public void toAdmin(Message message, SessionID sessionID) {
    log.info("toAdmin");
  }

  public void fromAdmin(Message message, SessionID sessionID)
      throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
    log.info("fromAdmin");
  }

  public void toApp(Message message, SessionID sessionID) throws DoNotSend {
    log.info("toApp");
  }

  public void fromApp(Message message, SessionID sessionID)
      throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
    log.info("fromApp");
  }

  public void setInputFile(String inputFile) {
    this.inputFile = inputFile;
  }
}
