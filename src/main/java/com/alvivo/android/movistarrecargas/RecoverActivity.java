/*
 * Password-recovery screen: the user enters an id and a phone number, and a valid pair is sent to
 * the server with recoverPassw. While the request runs, a loading view covers the content and the
 * window ignores touches. The response handler shows the server's MENSAJE in an info dialog, and
 * hideProgress undoes the loading state.
 */
package com.alvivo.android.movistarrecargas;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverActivity extends AppCompatActivity {

    /**
     * This activity, kept so the dialog helpers called from the anonymous handler have an Activity
     * to show on.
     */
    Activity context;

    EditText idField, phoneField;
    RelativeLayout loadingLayout;

    /**
     * Filled in by validate() and read by ingresar() when it builds the request, so validate must
     * run first.
     */
    String id, phone;

    /**
     * Shared handler for every recovery request sent from this screen.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject jsonObject) {

            try {

                // A response without MENSAJE shows no dialog. The text is parsed as HTML, so
                // markup in the server message is rendered.
                if(jsonObject.has("MENSAJE")) {
                    String message = jsonObject.getString("MENSAJE");
                    UiUtils.showInfoDialog(context, "Enviado", Html.fromHtml(message));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reverses the setup in ingresar: removes the loading view from contentLayout and clears
        // FLAG_NOT_TOUCHABLE so the screen takes input again.
        @Override
        public void hideProgress() {

            ConstraintLayout contentFrameLayout = RecoverActivity.this.findViewById(R.id.contentLayout);
            contentFrameLayout.removeView(loadingLayout);
            RecoverActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);
        // getSupportActionBar() returns null when the theme has no action bar, so this call relies
        // on the layout's theme providing one.
        getSupportActionBar().hide();

        context = this;

        //Init fonts
        TextView label1 = findViewById(R.id.label1);
        TextView label2 = findViewById(R.id.label2);

        Typeface font = AppFonts.getRegular(this);

        label1.setTypeface(font);
        label2.setTypeface(font);

        //Init layout
        idField = findViewById(R.id.idField);
        phoneField = findViewById(R.id.phoneField);

        idField.setTypeface(font);
        phoneField.setTypeface(font);

        // Tapping the background hides the keyboard. A null focus view makes the call throw, and
        // the exception is caught and logged.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {
                    //ocultar
                    InputMethodManager imm = (InputMethodManager)   getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) { e.printStackTrace(); }
                // Returning false leaves the touch event unconsumed, so normal touch handling
                // still runs.
                return false;
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. It blocks touches and shows "Enviando"
     * before sending, which prevents a second tap from sending a duplicate request.
     */
    public void ingresar(View v) {

        if (validate()) {

            ConstraintLayout contentFrameLayout = findViewById(R.id.contentLayout);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loadingLayout = UiUtils.showLoadingDataDialog(context, contentFrameLayout , "Enviando");


            ServerClient.recoverPassw(id, phone, responseHandler);
        }
    }

    /**
     * Returns false after showing an error alert for the first rule that fails: an empty field
     * first, then a phone shorter than two characters.
     */
    private boolean validate() {

        id =  idField.getText().toString().trim();
        // The phone is not trimmed, unlike the id, so spaces count toward its length.
        phone = phoneField.getText().toString();


        if (id.isEmpty() || phone.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
            return false;
        }

        // For example, "5" is rejected and "55" passes.
        if (phone.length() < 2) {
            UiUtils.showErrorAlert(context, "ERROR", "El n\u00famero de tel\u00e9fono debe ser mayor a 2 d\u00edgitos.");
            return false;
        }


        return true;

    }

    public void goBack(View v) {
        finish();
    }
}
