/*
 * Callback interface that declares one no-argument method, onDoRemoveCaption, for implementers to
 * supply.
 */
package com.norvira.savemysnapsplus;

public interface DrawViewCaptionListener {
    public void onDoRemoveCaption();
}
