/*
 * Groups a PRECISION enum naming millisecond and microsecond time precision.
 */
package com.elratix.integration.util;

public class DataEnum {
    public enum PRECISION
    {
        MILLISECOND,
        MICROSECOND
        ;

    }
}
