package com.ibm.xml.crypto.dsig;

/**
 * The interface that the XML signature classes implement.
 */
public interface Constants {
}
