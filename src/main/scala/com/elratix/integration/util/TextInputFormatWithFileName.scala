/*
 * A Flink text input format that appends the source file name to every line, separated by
 * "file_name:". takeFileName splits a tagged line back into its text and its file name.
 */
package com.elratix.integration.util

import org.apache.flink.api.java.io.TextInputFormat
import org.apache.flink.core.fs.Path

import scala.util.Try

/**
  * this class appending its input file name to output string
  */
class TextInputFormatWithFileName(filePath: Path) extends TextInputFormat(filePath) {

  override def readRecord(reusable: String, bytes: Array[Byte], offset: Int, numBytes: Int): String = {
    // Falls back to a fixed name when the current split or its path cannot be read.
    val fileName = Try {
      currentSplit.getPath.getName
    } getOrElse("unknown-file-path")
    TextInputFormatWithFileName.addFileName(super.readRecord(reusable, bytes, offset, numBytes), fileName)
  }

}

object TextInputFormatWithFileName extends Serializable {
  val seperator = "file_name:"

  /**
   * For example, line "a,b" from "x.csv" becomes "a,bfile_name:x.csv".
   */
  def addFileName(str: String, fileName: String): String = List(str, fileName).mkString(seperator)

  def takeFileName(str: String): TextWithFileName = {
    // The text is taken before the first separator and the file name after the last one. A line
    // with no separator returns the whole string for both parts.
    val splitText = str.split(seperator)
    new TextWithFileName(splitText.head, splitText.last)
  }
}

class TextWithFileName(val text: String, val fileName: String)
