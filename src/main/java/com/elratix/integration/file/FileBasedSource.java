/*
 * Gives file sources one call that stamps an event with its file name as originator and source
 * description, and counts it as read in FileTransactionMonitor.
 */
package com.elratix.integration.file;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;

public interface FileBasedSource {


    default void addFileNameInformation(DataEvent payload, String fileName) {
        payload.setHeaderField(HeaderFields.ORIGINATOR_ID, fileName);
        payload.setHeaderField(HeaderFields.SOURCE_DESCRIPTION, fileName);

        FileTransactionMonitor.transactionRead(payload, fileName);
    }
}
