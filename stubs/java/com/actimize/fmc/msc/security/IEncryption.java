/*
 * Stand-in for the security library's cipher (com.actimize.fmc.msc.security): turns a clear value
 * into its encrypted text, the same value always giving the same text.
 */
package com.actimize.fmc.msc.security;

public interface IEncryption {

    String encrypt(String value);
}
