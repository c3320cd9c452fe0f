/*
 * Callback interface whose one method receives an EditTextBackEvent and its text string.
 */
package com.norvira.savemysnapsplus;

public interface EditTextImeBackListener {
    public abstract void onImeBack(EditTextBackEvent ctrl, String text);
}
