package com.elratix.integration.util;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.apache.commons.lang3.ClassUtils;

public final class Util {

    private Util() {
    }

    /**
     * The id that names an event in logs: the client order id of an order, amend or cancel, the
     * execution id of an execution, the trade id of a trade, else the originator id.
     */
    public static String getTransactionId(DataEvent event) {
        Object id = null;
        Object eventType = event.getDataField("EVENTTYPE");
        if (eventType != null) {
            switch (eventType.toString()) {
                case "ORDER":
                case "AMEND":
                case "CANCEL":
                    id = event.getDataField("CLIENTORDERID");
                    break;
                case "EXEC":
                    id = event.getDataField("EXECUTIONID");
                    break;
                case "TRADE":
                    id = event.getDataField("TRADEID");
                    break;
                default:
                    break;
            }
        }
        if (id == null) {
            id = event.getHeaderField(HeaderFields.ORIGINATOR_ID);
        }
        return String.valueOf(id);
    }

    /**
     * The date as yyyyMMdd.
     */
    public static String getDatestamp(Date date) {
        return getDatestamp(date, TimeZone.getDefault());
    }

    /**
     * The date as yyyyMMdd in the given time zone.
     */
    public static String getDatestamp(Date date, TimeZone timezone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setTimeZone(timezone);
        return format.format(date);
    }

    public static Class<?> getPrimitiveWrapperClass(Class<?> type) {
        return ClassUtils.primitiveToWrapper(type);
    }

    /**
     * The "valueOf" of String fields, looked up by reflection where a converter maps text onto a
     * field by its type.
     */
    public static String valueOfString(String value) {
        return value;
    }
}
