package com.norvira.savemysnapsplus;

class MyDebug {
    /**
     * Fixed at true, so every check against LOG passes.
     */
    static final boolean LOG = true;
}
