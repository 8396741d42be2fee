/*
 * A full-width, focusable popup built from usecode_popup. Its submit button sends the typed code
 * to ApiService.checkUseCode. When the server returns a Result of true, the code is saved through
 * ApplicationController.setUseCode, verified is set and the popup closes; any other outcome shows
 * the message and leaves the popup open for another try. isVerified lets a caller tell, after
 * dismissal, a passed check from a plain close, and clear empties the input.
 */
package com.alvelix.lke.controlview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.R;
import com.alvelix.lke.network.ApiService;
import com.alvelix.lke.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom popup that checks a use code with the server; only a Result of true stores it.
 */
public class UseCodePopup extends PopupWindow {

    /**
     * Used as the context for requests and message dialogs.
     */
    private Activity activity;
    private EditText codeInput;
    /**
     * Once true it stays true; clear does not reset it.
     */
    private boolean verified = false;

    public UseCodePopup(Activity activity) {
        super(activity);
        this.activity = activity;
        View view = activity.getLayoutInflater().inflate(R.layout.usecode_popup, null);
        codeInput = view.findViewById(R.id.usecode_input);
        view.findViewById(R.id.usecode_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the EditText can take keyboard input and back closes the popup.
        setFocusable(true);
        // A background drawable, here fully transparent, is what lets touches outside close the
        // popup on older Android versions.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    private void submit() {
        final String code = codeInput.getText().toString();
        // Only the exact empty string is rejected, and no request is sent for it; spaces are sent
        // as typed.
        if (code.equals("")) {
            DialogUtils.showMessage(activity, "请输入使用码");
            return;
        }
        new ApiService().checkUseCode(activity, code, new ApiService.ApiCallback() {
            @Override
            public void onResult(boolean success, String message, JSONObject json) {
                boolean passed = false;
                if (success) {
                    try {
                        // A missing or non-boolean Result throws and leaves passed false.
                        passed = json.getBoolean("Result");
                    } catch (JSONException e) {
                    }
                }
                if (passed) {
                    // The code is stored exactly as typed, with no trimming.
                    ApplicationController.getInstance().setUseCode(code);
                    verified = true;
                    dismiss();
                } else {
                    DialogUtils.showMessage(activity, message);
                }
            }
        });
    }

    public boolean isVerified() {
        return verified;
    }

    public void clear() {
        codeInput.setText("");
    }
}
