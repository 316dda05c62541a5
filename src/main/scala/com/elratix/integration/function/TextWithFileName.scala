/*
 * Flink text input format that appends "file_name:" plus the open split's file name (or
 * "unknown-file-path" when no split is set) to each line, so "a,b" read from x.csv becomes
 * "a,bfile_name:x.csv".
 */
package com.elratix.integration.function

import org.apache.flink.api.java.io.TextInputFormat
import org.apache.flink.core.fs.Path

class TextWithFileName(p: Path) extends TextInputFormat(p) {

  override def readRecord(reusable: String, bytes: Array[Byte], offset: Int, numBytes: Int): String = {
    val filename = if (currentSplit == null) "unknown-file-path" else currentSplit.getPath.getName
    super.readRecord(reusable, bytes, offset, numBytes)  + "file_name:" + filename
  }
}
