/*
 * Builds QuickFIX/J FIX 4.2 order, cancel, cancel/replace and execution-report messages from a
 * DataEvent whose values are looked up by upper-case key names. Each public builder passes the
 * message's constructor fields first, then sets further fields one by one, reading every value
 * through getData, which returns "0" for a missing key. Character fields take the first character
 * of the value, and numeric fields are parsed from its text. Instrument fields such as contract
 * multiplier, maturity, put/call and strike are set only when their key exists in the event. Every
 * other field is always written, with "0" when its key is missing.
 */
package com.elratix.integration.fixlifecycle.quickfix;

import com.elratix.integration.data.DataEvent;

import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.ClientID;
import quickfix.field.ContractMultiplier;
import quickfix.field.CumQty;
import quickfix.field.Currency;
import quickfix.field.ExDestination;
import quickfix.field.ExecID;
import quickfix.field.ExecTransType;
import quickfix.field.ExecType;
import quickfix.field.HandlInst;
import quickfix.field.IDSource;
import quickfix.field.LastMkt;
import quickfix.field.LastPx;
import quickfix.field.LastShares;
import quickfix.field.LeavesQty;
import quickfix.field.MaturityMonthYear;
import quickfix.field.MultiLegReportingType;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.PutOrCall;
import quickfix.field.Rule80A;
import quickfix.field.SecurityExchange;
import quickfix.field.SecurityID;
import quickfix.field.SecurityType;
import quickfix.field.Side;
import quickfix.field.StopPx;
import quickfix.field.StrikePrice;
import quickfix.field.Symbol;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.OrderCancelReplaceRequest;
import quickfix.fix42.OrderCancelRequest;

public class QuickFixTestMessageFactory {

    /**
     * Required fields go into the constructor: ClOrdID, HandlInst, Symbol, Side, a fresh
     * TransactTime and OrdType, using the enum constant name as the lookup key. A missing
     * HANDLINST becomes "0", so HandlInst is the char '0'. A present but empty string makes
     * charAt(0) throw StringIndexOutOfBoundsException.
     */
    public static NewOrderSingle getNewOrderSingle(DataEvent input) {
        NewOrderSingle newOrderSingle = new NewOrderSingle(
                new ClOrdID(getData(input, Fix42Fields.CLORDID.name())),
                new HandlInst(getData(input, Fix42Fields.HANDLINST.name()).toString().charAt(0)),
                new Symbol(getData(input, Fix42Fields.SYMBOL.name()).toString()),
                new Side(getData(input, Fix42Fields.SIDE.name()).toString().charAt(0)),
                new TransactTime(),
                new OrdType(getData(input, Fix42Fields.ORDTYPE.name()).toString().charAt(0)));

        // These fields are set whether or not their key exists, so an event without CURRENCY still
        // yields a Currency field holding "0", not an absent tag.
        newOrderSingle.set(new Currency(getData(input, "CURRENCY").toString()));
        newOrderSingle.set(new Rule80A(getData(input, "RULE80A").toString().charAt(0)));
        newOrderSingle.set(new SecurityID(getData(input, "SECURITYID").toString()));
        newOrderSingle.set(new IDSource(getData(input, "IDSOURCE").toString()));
        newOrderSingle.set(new SecurityType(getData(input, "SECURITYTYPE").toString()));
        newOrderSingle.set(new ClientID(getData(input, "CLIENTID").toString()));
        newOrderSingle.set(new SecurityExchange(getData(input, "SECURITYEXCHANGE").toString()));
        // Numeric text is parsed with Double.valueOf: a missing ORDERQTY gives "0" and so 0.0,
        // while text like "abc" throws NumberFormatException and no message is returned.
        newOrderSingle.set(new OrderQty(Double.valueOf(getData(input, "ORDERQTY").toString())));
        newOrderSingle.set(new Price(Double.valueOf(getData(input, "PRICE").toString())));
        newOrderSingle.set(new TimeInForce(getData(input, "TIMEINFORCE").toString().charAt(0)));
        // StopPx is always written, so an event without STOPPX still carries a stop price of 0.0.
        newOrderSingle.set(new StopPx(Double.valueOf(getData(input, "STOPPX").toString())));
        newOrderSingle.set(new ExDestination(getData(input, "EXDESTINATION").toString()));
        // Presence is tested on the raw field, not through getData, because getData never returns
        // null; that is what lets these instrument tags stay off the message instead of being set
        // to zero.
        if (input.getDataField("CONTRACTMULTIPLIER") != null) {
            newOrderSingle.set(new ContractMultiplier(Double.valueOf(getData(input, "CONTRACTMULTIPLIER").toString())));
        }
        if (input.getDataField("MATURITYMONTHYEAR") != null) {
            newOrderSingle.set(new MaturityMonthYear(getData(input, "MATURITYMONTHYEAR").toString()));
        }
        if (input.getDataField("PUTORCALL") != null) {
            // PutOrCall is parsed as an int, so a value stored as "1" works but "1.0" throws
            // NumberFormatException.
            newOrderSingle.set(new PutOrCall(Integer.parseInt(getData(input, "PUTORCALL").toString())));
        }
        if (input.getDataField("STRIKEPRICE") != null) {
            newOrderSingle.set(new StrikePrice(Double.parseDouble(getData(input, "STRIKEPRICE").toString())));
        }

        return newOrderSingle;
    }

    /**
     * Converts whatever object the event holds with toString, so an Integer 100 becomes "100". A
     * null or missing field becomes "0", which the builders then treat as the char '0' or the
     * number 0.0.
     */
    private static String getData(DataEvent input, String field) {
        Object value = input.getDataField(field);
        return value == null ? "0" : value.toString();
    }

    /**
     * The constructor takes OrigClOrdID, ClOrdID, Symbol, Side and a fresh TransactTime. Unlike
     * the order builders, no HandlInst, OrdType, price or currency fields are read here.
     */
    public static OrderCancelRequest getOrderCancelRequest(DataEvent input) {
        OrderCancelRequest orderCancelRequest = new OrderCancelRequest(
                new OrigClOrdID(getData(input, Fix42Fields.ORIGCLORDID.name()).toString()),
                new ClOrdID(getData(input, Fix42Fields.CLORDID.name())),
                new Symbol(getData(input, Fix42Fields.SYMBOL.name()).toString()),
                new Side(getData(input, Fix42Fields.SIDE.name()).toString().charAt(0)),
                new TransactTime()
        );

        // Identification and quantity fields are always set; a missing ORDERQTY gives 0.0 rather
        // than leaving the tag out.
        orderCancelRequest.set(new SecurityID(getData(input, "SECURITYID").toString()));
        orderCancelRequest.set(new IDSource(getData(input, "IDSOURCE").toString()));
        orderCancelRequest.set(new SecurityType(getData(input, "SECURITYTYPE").toString()));
        orderCancelRequest.set(new ClientID(getData(input, "CLIENTID").toString()));
        orderCancelRequest.set(new SecurityExchange(getData(input, "SECURITYEXCHANGE").toString()));
        orderCancelRequest.set(new OrderQty(Double.valueOf(getData(input, "ORDERQTY").toString())));
        // The same four optional instrument fields as in the new-order builder are added only when
        // their key is present in the event.
        if (input.getDataField("CONTRACTMULTIPLIER") != null) {
            orderCancelRequest.set(new ContractMultiplier(Double.valueOf(getData(input, "CONTRACTMULTIPLIER").toString())));
        }
        if (input.getDataField("MATURITYMONTHYEAR") != null) {
            orderCancelRequest.set(new MaturityMonthYear(getData(input, "MATURITYMONTHYEAR").toString()));
        }
        if (input.getDataField("PUTORCALL") != null) {
            orderCancelRequest.set(new PutOrCall(Integer.parseInt(getData(input, "PUTORCALL").toString())));
        }
        if (input.getDataField("STRIKEPRICE") != null) {
            orderCancelRequest.set(new StrikePrice(Double.parseDouble(getData(input, "STRIKEPRICE").toString())));
        }

        return orderCancelRequest;
    }

    /**
     * Uses the same constructor fields as the new-order builder plus OrigClOrdID in first
     * position. After construction it sets the same list of further fields, so changes to one
     * builder's field handling usually need mirroring in the other.
     */
    public static OrderCancelReplaceRequest getOrderCancelReplaceRequest(DataEvent input) {
        OrderCancelReplaceRequest orderCancelReplaceRequest = new OrderCancelReplaceRequest(
                new OrigClOrdID(getData(input, Fix42Fields.ORIGCLORDID.name()).toString()),
                new ClOrdID(getData(input, Fix42Fields.CLORDID.name())),
                new HandlInst(getData(input, Fix42Fields.HANDLINST.name()).toString().charAt(0)),
                new Symbol(getData(input, Fix42Fields.SYMBOL.name()).toString()),
                new Side(getData(input, Fix42Fields.SIDE.name()).toString().charAt(0)),
                new TransactTime(),
                new OrdType(getData(input, Fix42Fields.ORDTYPE.name()).toString().charAt(0)));

        // Price, TimeInForce, StopPx and the other order fields are written unconditionally,
        // defaulting to "0" or 0.0 when absent.
        orderCancelReplaceRequest.set(new Currency(getData(input, "CURRENCY").toString()));
        orderCancelReplaceRequest.set(new Rule80A(getData(input, "RULE80A").toString().charAt(0)));
        orderCancelReplaceRequest.set(new SecurityID(getData(input, "SECURITYID").toString()));
        orderCancelReplaceRequest.set(new IDSource(getData(input, "IDSOURCE").toString()));
        orderCancelReplaceRequest.set(new SecurityType(getData(input, "SECURITYTYPE").toString()));
        orderCancelReplaceRequest.set(new ClientID(getData(input, "CLIENTID").toString()));
        orderCancelReplaceRequest.set(new SecurityExchange(getData(input, "SECURITYEXCHANGE").toString()));
        orderCancelReplaceRequest.set(new OrderQty(Double.valueOf(getData(input, "ORDERQTY").toString())));
        orderCancelReplaceRequest.set(new Price(Double.valueOf(getData(input, "PRICE").toString())));
        orderCancelReplaceRequest.set(new TimeInForce(getData(input, "TIMEINFORCE").toString().charAt(0)));
        orderCancelReplaceRequest.set(new StopPx(Double.valueOf(getData(input, "STOPPX").toString())));
        orderCancelReplaceRequest.set(new ExDestination(getData(input, "EXDESTINATION").toString()));
        if (input.getDataField("CONTRACTMULTIPLIER") != null) {
            orderCancelReplaceRequest.set(new ContractMultiplier(Double.valueOf(getData(input, "CONTRACTMULTIPLIER").toString())));
        }
        if (input.getDataField("MATURITYMONTHYEAR") != null) {
            orderCancelReplaceRequest.set(new MaturityMonthYear(getData(input, "MATURITYMONTHYEAR").toString()));
        }
        if (input.getDataField("PUTORCALL") != null) {
            orderCancelReplaceRequest.set(new PutOrCall(Integer.parseInt(getData(input, "PUTORCALL").toString())));
        }
        if (input.getDataField("STRIKEPRICE") != null) {
            orderCancelReplaceRequest.set(new StrikePrice(Double.parseDouble(getData(input, "STRIKEPRICE").toString())));
        }

        return orderCancelReplaceRequest;
    }

    /**
     * The constructor receives order and execution IDs, the three status chars, Symbol, Side and
     * the LeavesQty, CumQty and AvgPx doubles. Keys here are literal strings rather than
     * Fix42Fields names, so a missing EXECTYPE, for example, gives ExecType '0'.
     */
    public static ExecutionReport getExecutionReport(DataEvent input) {
        ExecutionReport executionReport = new ExecutionReport(
                new OrderID(getData(input, "ORDERID").toString()),
                new ExecID(getData(input, "EXECID").toString()),
                new ExecTransType(getData(input, "EXECTRANSTYPE").toString().charAt(0)),
                new ExecType(getData(input, "EXECTYPE").toString().charAt(0)),
                new OrdStatus(getData(input, "ORDSTATUS").toString().charAt(0)),
                new Symbol(getData(input, "SYMBOL").toString()),
                new Side(getData(input, "SIDE").toString().charAt(0)),
                new LeavesQty(Double.valueOf(getData(input, "LEAVESQTY").toString())),
                new CumQty(Double.valueOf(getData(input, "CUMQTY").toString())),
                new AvgPx(Double.valueOf(getData(input, "AVGPX").toString()))
        );

        // TransactTime is not among this constructor's arguments, so it is set afterwards as a
        // fresh field.
        executionReport.set(new TransactTime());
        executionReport.set(new ClientID(getData(input, "CLIENTID").toString()));
        executionReport.set(new SecurityExchange(getData(input, "SECURITYEXCHANGE").toString()));
        executionReport.set(new SecurityID(getData(input, "SECURITYID").toString()));
        executionReport.set(new IDSource(getData(input, "IDSOURCE").toString()));
        executionReport.set(new SecurityType(getData(input, "SECURITYTYPE").toString()));
        // LastPx and LastShares are parsed as doubles like the other quantities; with no fill data
        // in the event both come out as 0.0.
        executionReport.set(new LastPx(Double.valueOf(getData(input, "LASTPX").toString())));
        executionReport.set(new Price(Double.valueOf(getData(input, "PRICE").toString())));
        executionReport.set(new OrdType(getData(input, "ORDTYPE").toString().charAt(0)));
        executionReport.set(new TimeInForce(getData(input, "TIMEINFORCE").toString().charAt(0)));
        executionReport.set(new LastShares(Double.valueOf(getData(input, "LASTSHARES").toString())));
        executionReport.set(new Rule80A(getData(input, "RULE80A").toString().charAt(0)));
        executionReport.set(new Currency(getData(input, "CURRENCY").toString()));
        executionReport.set(new LastMkt(getData(input, "LASTMKT").toString()));
        // ClOrdID and OrigClOrdID are set on every report, so a report for an order never replaced
        // still carries OrigClOrdID "0".
        executionReport.set(new ClOrdID(getData(input, "CLORDID").toString()));
        executionReport.set(new OrderQty(Double.valueOf(getData(input, "ORDERQTY").toString())));
        executionReport.set(new OrigClOrdID(getData(input, "ORIGCLORDID").toString()));
        if (input.getDataField("CONTRACTMULTIPLIER") != null) {
            executionReport.set(new ContractMultiplier(Double.valueOf(getData(input, "CONTRACTMULTIPLIER").toString())));
        }
        if (input.getDataField("MATURITYMONTHYEAR") != null) {
            executionReport.set(new MaturityMonthYear(getData(input, "MATURITYMONTHYEAR").toString()));
        }
        if (input.getDataField("PUTORCALL") != null) {
            executionReport.set(new PutOrCall(Integer.parseInt(getData(input, "PUTORCALL").toString())));
        }
        if (input.getDataField("STRIKEPRICE") != null) {
            executionReport.set(new StrikePrice(Double.parseDouble(getData(input, "STRIKEPRICE").toString())));
        }
        // MultiLegReportingType is optional like the instrument fields; only the first character
        // of the stored value is used, so "12" is sent as '1'.
        if (input.getDataField("MULTILEGREPORTINGTYPE") != null) {
            executionReport.set(new MultiLegReportingType(getData(input, "MULTILEGREPORTINGTYPE").toString().charAt(0)));
        }
        // Set by tag number through setString instead of a typed field class. It is written only
        // when the CUSTOM_66 key exists, and the value's toString is sent unchanged, so an Integer
        // 7 goes out as "7".
        if (input.getDataField("CUSTOM_66") != null) {
            // tag 66 is written as a raw string field
            executionReport.setString(66, getData(input, "CUSTOM_66").toString());
        }

        return executionReport;
    }
}
