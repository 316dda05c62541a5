/*
 * Empty marker interface that the listener holder classes implement, giving them one common type.
 */
package com.elratix.integration.util;

public interface ListenerObject {

}
