// Stand-in for the prompt-dialog library's PromptDialog (not served by any registry here):
// showWarnAlert shows an AlertDialog with the text and one button per PromptButton, in order.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PromptDialog {
    private final Activity activity;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    public void showWarnAlert(String text, PromptButton... buttons) {
        LinearLayout row = new LinearLayout(activity);
        // Unlike the library, which draws its own prompt view over the activity's content, this
        // builds a plain AlertDialog.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(text)
                .setView(row)
                .create();
        for (final PromptButton button : buttons) {
            Button view = new Button(activity);
            view.setText(button.text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    button.listener.onClick(button);
                }
            });
            row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.show();
    }
}
