// Stand-in for the prompt-dialog library's PromptButtonListener (not served by any registry here).
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
