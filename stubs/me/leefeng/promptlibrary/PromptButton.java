// Stand-in for the prompt-dialog library's PromptButton (not served by any registry here):
// a button's text and the listener that a tap on it calls.
package me.leefeng.promptlibrary;

public class PromptButton {
    final String text;
    final PromptButtonListener listener;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }
}
