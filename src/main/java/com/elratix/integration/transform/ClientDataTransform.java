package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 ** Inbound join of clients requirements for custom data fields given that they
 ** could be any number of custom data fields. The clients custom fields are determined by
 ** having the prefix CLIENTDATA_.
 **
 ** That would mean we need to build two lists, one list where such fields exist (ClientDataFieldNames) and one list
 ** where the values exist(ClientDataFieldValues)
 **
 */
public class ClientDataTransform implements DataEventProcessor {

    /**
     * Next processor for the payload
     **/
    private DataEventProcessor listener;

    /** プレフィックス */
    public static final String CLIENT_DATA_PREFIX = "CLIENTDATA_";

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }


    @Override
    public boolean process(DataEvent payload) throws Exception {

        // These are parallel lists: index i in names pairs with index i in values.
        List<String> fieldNames = new ArrayList<String>();
        List<String> fieldValues = new ArrayList<String>();

        Object fieldsName[] = payload.getData().get_SCHEMA();
        int length = payload.getData().size();
        for ( int i = 0; i < length ; i++ ) {

            //
            // フィールド名を取得する（比較用に大文字へ変換）
            //
            String columnName = fieldsName[i].toString();
            // Using Locale.ENGLISH makes the prefix match case-insensitive whatever the default
            // locale is.
            String checkSuffix = fieldsName[i].toString().toUpperCase(Locale.ENGLISH);


            //
            // プレフィックスから始まるんだったら
            //
            if ( checkSuffix.startsWith(CLIENT_DATA_PREFIX) ) {

                // データ取得
                Object columnValue = payload.getDataField(columnName);
                // Null values are skipped for both lists together, which keeps the two lists the
                // same length.
                if (columnValue != null) {

                    //
                    // プレフィックスを取る
                    //
                    fieldNames.add( columnName.substring(CLIENT_DATA_PREFIX.length()) );

                    //
                    // 値文字列追加
                    //
                    fieldValues.add(columnValue.toString());
                }
            }
        }

        // フィールド群セット
        payload.setDataField("ClientDataFieldNames", fieldNames);
        // Both lists are always set, even when empty because no prefixed field had a value.
        payload.setDataField("ClientDataFieldValues", fieldValues);

        // ハンドラ有り無し
        if (listener != null) {
            // The result is whatever the listener returns; with no listener the event counts as
            // handled.
            return listener.process(payload);
        } else {
            return true;
        }
    }
}
