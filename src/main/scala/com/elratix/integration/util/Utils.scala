/*
 * Helpers that choose a decoder, event type or suffix from a file name, and test names against
 * filters.
 */
package com.elratix.integration.util

import java.util

import com.elratix.integration.data.{DataEventStreamPullSource, EventType}

import scala.collection.JavaConverters._

object Utils {

  def getDecoderByType(fileType: String, streamDecoderMap: util.Map[String, DataEventStreamPullSource]): Option[DataEventStreamPullSource] = {
    // Takes the first key ending in fileType in the map's iteration order, or None when no key
    // matches.
    streamDecoderMap.asScala.filterKeys(_.endsWith(fileType)).headOption.map(_._2)
  }
  def getEventType(fileName: String): EventType = if(fileName.endsWith("ctrl")) EventType.CONTROL_EVENT else EventType.DATA_EVENT

  /**
   * A name without dots comes back whole, so "report" gives "report" and "a.b.csv" gives "csv".
   */
  def getSuffix(fileName: String):String = fileName.split('.').last

  // Each filter entry is treated as a regular expression over the whole file name
  def isFileMatches(fileFilter: util.List[String], fileMame: String):Boolean = fileFilter.asScala.find(fileMame.matches(_)).isDefined

}
