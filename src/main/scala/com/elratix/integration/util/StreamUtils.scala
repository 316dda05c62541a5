/*
 * Flink stream helpers for the event pipeline. They key events by configured data fields and run a
 * DataEventProcessor per event with the transaction id set in the logging context. They also keep
 * text lines whose tagged file name passes a filter, and send control events to every parallel
 * instance alongside normally routed data events.
 */
package com.elratix.integration.util

import java.util.{Date, Optional}

import com.elratix.globalconfig.GlobalConfig
import com.elratix.integration.data.{DataEvent, DataEventProcessor, EventType, HeaderFields}
import org.apache.flink.api.common.functions.{FilterFunction, MapFunction}
import org.apache.flink.api.java.functions.KeySelector
import org.apache.flink.streaming.api.datastream.{DataStream, KeyedStream}
import org.apache.logging.log4j.{LogManager, Logger, ThreadContext}

object StreamUtils {
  private val log: Logger = LogManager.getLogger(this.getClass)

  /**
   * The property is a comma-separated list of field names whose values are joined with "@". For
   * example, "CLIENT,DESK" with CLIENT=A and DESK=B gives the key "A@B". A missing field appears
   * as "null", and empty or non-data events all share the key "".
   */
  def keyStream(mappedStream:DataStream[Optional[DataEvent]]): KeyedStream[Optional[DataEvent], String] = {
    val partitionKey:String = GlobalConfig.getProperty("global.ca.prf.partitionkey");
    val keys = partitionKey.split(",");
    mappedStream.keyBy(new KeySelector[Optional[DataEvent], String] {
      override def getKey(value: Optional[DataEvent]): String = {
        // Data events are recognised by their text form containing the DATA_EVENT name.
        if (value.isPresent && value.get().toString.contains(EventType.DATA_EVENT.toString)) {
          keys.map(value.get.getDataField(_).asInstanceOf[String]).mkString("@")
        } else ""
      }
    })
  }

  /**
   * Yields true when the listener succeeds and false for an empty value or a thrown exception. The
   * exception is logged rather than rethrown, so one bad record does not stop the stream.
   */
  def applyMapFunction(keyedStream:KeyedStream[Optional[DataEvent], String], listener:DataEventProcessor): DataStream[Boolean] = {
    keyedStream.map(new MapFunction[Optional[DataEvent], Boolean] {
      override def map(value: Optional[DataEvent]): Boolean = {
        if (value.isPresent) {
          try {
            val transactionId: String = Util.getTransactionId(value.get())
            ThreadContext.put("transaction.id", transactionId)
            listener.process(value.get())
            true
          } catch {
            case e: Exception => {
              log.error("Caught an exception processing value: " + value)
              e.printStackTrace()
              false
            }
          } finally {
            // Clearing in finally keeps one record's transaction id out of the logging context of
            // the next record handled on the same thread.
            ThreadContext.clearAll()
          }
        } else {
          false
        }
      }
    })
  }

  /**
   * Keeps the last dot- or dash-separated segment of the name, so "a.b.MyJob" prints as "MyJob".
   * The value must be present.
   */
  def startLog(name:String, value: Optional[DataEvent]): Unit = {
    val simpleName = name.replace(".","-").split("-").last;
    println("LOG-" + simpleName + "-Started at:" + new Date() + " for: " + value.get.getDataField("CLIENT"))
  }

  def filterByFileName(stream: DataStream[String], fileFilter: java.util.List[String]): DataStream[String] = {
    stream.filter(new FilterFunction[String]() {
      @throws[Exception]
      override def filter(value: String): Boolean = {
        val fileName = TextInputFormatWithFileName.takeFileName(value).fileName
        Utils.isFileMatches(fileFilter, fileName)
      }
    }).setParallelism(1)
  }

  /**
   * Each value must be present. Control events are broadcast to every downstream parallel
   * instance, while data events keep normal partitioning before the two streams are unioned.
   */
  def applyBroadcastToControlMessages(stream: DataStream[Optional[DataEvent]]): DataStream[Optional[DataEvent]] = {
    val transactionEvents = stream.filter(new FilterFunction[Optional[DataEvent]] {
      override def filter(value: Optional[DataEvent]): Boolean = value.get.getHeaderField(HeaderFields.EVENTCATEGORY) == EventType.DATA_EVENT
    })
    val controlEvents = stream.filter(new FilterFunction[Optional[DataEvent]] {
      override def filter(value: Optional[DataEvent]): Boolean = value.get.getHeaderField(HeaderFields.EVENTCATEGORY) == EventType.CONTROL_EVENT
    })
    transactionEvents.union(controlEvents.broadcast())
  }

}
