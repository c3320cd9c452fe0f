/*
 * Defines one constant flag, LOG, that is set to true.
 */
package com.norvira.savemysnapsplus;

class MyDebug {
    static final boolean LOG = true;
}
