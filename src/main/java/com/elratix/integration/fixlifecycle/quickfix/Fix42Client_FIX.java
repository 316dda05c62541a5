/*
 * Replays a file of raw FIX lines to a counterparty that connects in, acting as the accepting side
 * of the session. init reads the session settings and starts a SocketAcceptor with this object as
 * its callback handler. It then polls until a session is logged on and hands over to
 * readMessagesFromFileAndSend. That method parses each line, drops logon lines, stamps
 * SecurityType CS on the rest and sends them on the session whose ID onCreate or onLogon last
 * stored. The acceptor is stopped once the file is done or reading fails.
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

import quickfix.Acceptor;
import quickfix.Application;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.FileStoreFactory;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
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
import quickfix.SocketAcceptor;
import quickfix.UnsupportedMessageType;
import quickfix.field.SecurityType;

public class Fix42Client_FIX implements Application {

  private static final CountDownLatch shutdownLatch = new CountDownLatch(1);

  private static Logger log = LogManager.getLogger(Fix42Client_FIX.class);

  private boolean initiatorStarted = false;
  private Acceptor acceptor = null;
  private String inputFile;
  private String settingsFile;
  private LinkedBlockingQueue<DataEvent> workQueue = new LinkedBlockingQueue<>();
  private SessionID sessionID;

  public void setSettingsFile(String filename) {
    this.settingsFile = filename;
  }

  /**
   * Call setSettingsFile and setInputFile first. Starts the acceptor, waits for the counterparty's
   * logon, replays the whole file, then stops the acceptor, so sessions close as soon as the last
   * line has been sent.
   */
  public void init() throws Exception {
    InputStream settingsStream = new FileInputStream(settingsFile);
    SessionSettings settings = new SessionSettings(settingsStream);
    settingsStream.close();

    // Boolean.valueOf is true only for "true" in any letter case. So -DlogHeartbeats=false, or any
    // other value such as yes, hides heartbeats from the screen log.
    boolean logHeartbeats = Boolean.valueOf(System.getProperty("logHeartbeats", "true"));

    // Sequence numbers and messages are kept in files at the place the settings name, so they
    // outlast this process.
    MessageStoreFactory messageStoreFactory = new FileStoreFactory(settings);
    LogFactory logFactory = new ScreenLogFactory(true, true, true, logHeartbeats);
    MessageFactory messageFactory = new DefaultMessageFactory();

    acceptor =
        new SocketAcceptor(
            this, messageStoreFactory, settings, logFactory, messageFactory);

    acceptor.start();

    // Messages sent before the counterparty has logged on would only be stored, not sent.
    while (!acceptor.isLoggedOn()) {
      Thread.sleep(500);
    }

    try {
      readMessagesFromFileAndSend();
    } finally {
      // Runs whether the replay ends normally or throws. An IOException or SessionNotFound still
      // takes the listener and its sessions down before init rethrows it.
      acceptor.stop();
    }
  }

  /**
   * Reads the input file line by line in the platform's default charset and sends each parsed line
   * in file order. Lines that cannot be parsed are printed and skipped, while an IOException or
   * SessionNotFound ends the replay.
   */
  private void readMessagesFromFileAndSend() throws IOException, SessionNotFound {
    try (FileInputStream fstream = new FileInputStream(inputFile);
        DataInputStream in = new DataInputStream(fstream)) {
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      /** Read input data */
      String strLine = null;
      while ((strLine = br.readLine()) != null) {
        Message message = null;
        try {
          // The message type is read from the line after its first four characters; a shorter
          // line, such as a blank one, is skipped below.
          String messageType = MessageUtils.getMessageType(strLine.substring(4));

          // Only logon (type A) lines are dropped. Every other type, heartbeats and logouts
          // included, is parsed and sent.
          if (!messageType.equals("A")) {
            MessageFactory messageFactory = Session.lookupSession(sessionID).getMessageFactory();
            message = MessageUtils.parse(messageFactory, null, strLine);
            // setField replaces any SecurityType already on the line, so every sent message
            // carries CS whatever the file held.
            message.setField(new SecurityType("CS"));
            Session.sendToTarget(message, sessionID);
            try {
              // Leaves at least 50 ms between sends, so a 1,000-line file takes 50 seconds or
              // more. An interrupt only cuts one pause short, and the loop carries on.
              Thread.sleep(50);
            } catch (InterruptedException ignored) {}
          }
        } catch (InvalidMessage | StringIndexOutOfBoundsException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public void onCreate(SessionID sessionID) {
    log.info("onCreate");
    // sessionID is written by both callbacks and read by the replay loop. With several sessions
    // configured, the last one created or logged on is the one used.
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
