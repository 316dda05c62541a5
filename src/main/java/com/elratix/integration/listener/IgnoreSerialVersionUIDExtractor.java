/*
 * Rebuilds a DataEvent from an ActiveMQ object message's raw bytes instead of calling the
 * message's own getObject. The bytes are inflated first if the message is flagged compressed. They
 * are then read through an object stream that checks each class descriptor: for the listed class
 * names, a received serialVersionUID that differs from the local class's is replaced by the local
 * descriptor, so those classes still deserialize. The list defaults to OrderedMap's name, and the
 * Builder gives an immutable copy of a chosen list or an empty one. A missing class or an I/O
 * error reaches the caller as a JMSException.
 */
package com.elratix.integration.listener;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.OrderedMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.activemq.util.ByteSequence;
import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.apache.activemq.util.JMSExceptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class IgnoreSerialVersionUIDExtractor implements DataEventConverter {

  /**
   * Logs under the MQDataEventListener category, so these warnings appear with that listener's
   * output.
   */
  private static final Logger LOGGER = LogManager.getLogger(
      MQDataEventListener.class);

  /**
   * Class names whose serialVersionUID is corrected when no other list is given; built once in the
   * static block.
   */
  private static final ImmutableList<String> KNOWN_BROKEN_CLASSES;

  static {
    final ImmutableList.Builder<String> builder = ImmutableList.builder();

    builder.add(OrderedMap.class.getName());

    KNOWN_BROKEN_CLASSES = builder.build();
  }

  private final Collection<String> classesToCorrect;

  IgnoreSerialVersionUIDExtractor() {
    this(KNOWN_BROKEN_CLASSES);
  }
  
  /**
   * Stores the collection as given; the Builder passes an immutable copy, and the no-arg
   * constructor passes the shared immutable default.
   */
  IgnoreSerialVersionUIDExtractor(List<String> classesToCorrect) {
    this.classesToCorrect = classesToCorrect;
  }

  static Builder builder() {
    return new Builder();
  }

  @Override
  public DataEvent convert(Message msg) throws IOException, JMSException {
    ActiveMQObjectMessage message = (ActiveMQObjectMessage) msg;
    DataEvent result = null;
    // A message with no content yields null rather than an exception.
    if (message.getContent() != null) {
      try {
        ByteSequence bytes = message.getContent();
        InputStream is = new ByteArrayInputStream(bytes);
        // The compressed flag means the content was deflated, so it must be inflated before the
        // object stream reads the serialization header.
        if (message.isCompressed()) {
          is = new InflaterInputStream(is);
        }
        DataInputStream dataIn = new DataInputStream(is);
        IgnoreSerialVersionUidObjectStream objIn = new IgnoreSerialVersionUidObjectStream(
            dataIn, classesToCorrect);
        // Copies the message's package allow-list onto the class-loading stream, so
        // deserialization here is limited the same way the message itself would limit it.
        objIn.setTrustedPackages(message.getTrustedPackages());
        objIn.setTrustAllPackages(message.isTrustAllPackages());
        try {
          result = (DataEvent) objIn.readObject();
        } catch (ClassNotFoundException ex) {
          // ClassNotFoundException is not an IOException, so it is wrapped here rather than by the
          // outer handler.
          throw JMSExceptionSupport.create(
            "Failed to build body from content. Serializable class not available to broker. Reason: "
                + ex, ex);
        } finally {
          // The close runs on success and on failure; a close error is only logged so it cannot
          // replace the result or the original exception.
          try {
            dataIn.close();
          } catch (IOException io) {
            LOGGER.warn("error closing input stream", io);
          }
        }
      } catch (IOException e) {
        // Covers I/O failures from building the streams or reading the object, and rethrows them
        // as a JMSException.
        throw JMSExceptionSupport.create("Failed to build body from bytes. Reason: "
                + e, e);
      }
    }

    return result;
  }

  /**
   * Object stream that substitutes the local class descriptor for listed classes whose sender-side
   * serialVersionUID differs.
   */
  private static final class IgnoreSerialVersionUidObjectStream
      extends ClassLoadingAwareObjectInputStream {

    private final Collection<String> broken;

    IgnoreSerialVersionUidObjectStream(InputStream in,
        Collection<String> broken) throws IOException {
      super(in);

      this.broken = Preconditions.checkNotNull(broken);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor()
        throws IOException, ClassNotFoundException {

      // The superclass reads the descriptor written by the sender, including the serialVersionUID
      // the sender had.
      ObjectStreamClass descriptor = super.readClassDescriptor();
      if (broken.contains(descriptor.getName())) {
        try {
          // Class.forName here uses the class loader that defined this class.
          final Class<?> theClass = Class.forName(descriptor.getName());
          final ObjectStreamClass expected = ObjectStreamClass.lookup(
              theClass);
          // Replaced only on mismatch; matching UIDs keep the received descriptor, and the local
          // descriptor then governs how the following field data are read.
          if (expected.getSerialVersionUID()
              != descriptor.getSerialVersionUID()) {

            LOGGER.warn("overriding mismatched " + descriptor
                + ".serialVersionUID {expected="
                + expected.getSerialVersionUID()
                + ", received=" + descriptor.getSerialVersionUID() + "}");
            descriptor = expected;
          }
        } catch (ClassNotFoundException ex) {
          LOGGER.error("Cannot find class", ex);
        }
      }

      return descriptor;
    }
  }

  /**
   * Collects the names to correct; a null selection builds an extractor that corrects nothing.
   */
  static class Builder {

    private Iterable<String> classesToCorrect;

    private Builder() { }

    Builder withNoCorrectedClasses() {
      classesToCorrect = null;

      return this;
    }

    Builder withDefaultCorrectedClasses() {
      classesToCorrect = KNOWN_BROKEN_CLASSES;

      return this;
    }

    Builder correcting(Iterable<String> classesToCorrect)
    {
      this.classesToCorrect = classesToCorrect;

      return this;
    }

    DataEventConverter build() {
      // Snapshots the iterable, so later changes to it do not reach the built extractor; Guava's
      // copyOf rejects null elements with NullPointerException.
      final ImmutableList<String> classes = classesToCorrect == null
          ? ImmutableList.<String>of()
          : ImmutableList.copyOf(classesToCorrect);

      return new IgnoreSerialVersionUIDExtractor(classes);
    }
  }

}
