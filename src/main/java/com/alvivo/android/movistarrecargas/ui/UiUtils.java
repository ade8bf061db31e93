package com.alvivo.android.movistarrecargas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.fragments.NavigationDrawerFragment;

import java.io.File;

/**
 * Funciones estaticas para el manejo de la UI.
 */

public class UiUtils {

    /**
     * Configura la barra superior de la actividad/fragmento.
     *
     * @param supportActionBar
     * @param inflater
     * @param navigationDrawerFragment
     * @param cTitle
     * @param cUserLabel
     * @param c
     */
    public static View setActionBar(@Nullable ActionBar supportActionBar,
                                    @NonNull LayoutInflater inflater,
                                    @Nullable final NavigationDrawerFragment navigationDrawerFragment,
                                    @NonNull String cTitle,
                                    @NonNull String cUserLabel,
                                    @NonNull Context c) {

        // Any failure here, including a null supportActionBar or a layout missing one of the ids
        // below, is caught and reported as a null return, so callers must handle null.
        try {
            //Actualiza el título dependiendo de la vista
            supportActionBar.setDisplayShowHomeEnabled(false);
            // The custom view replaces both the home icon and the default title; the flags must be
            // set before the view is installed.
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);

            // MATCH_PARENT with zero margins lets the custom bar fill the whole action bar area
            // rather than wrapping its content.
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            layout.setMargins(0, 0, 0, 0);

            View customView = inflater.inflate(R.layout.action_bar, null);
            supportActionBar.setCustomView(customView, layout);
            // The lookups below go through the view held by the action bar, which is the one just
            // inflated.
            View actionbarView = supportActionBar.getCustomView();

            ImageButton drawerButton = actionbarView.findViewById(R.id.drawerButton);
            drawerButton.setVisibility(View.VISIBLE);
            // The button toggles the drawer: it opens when closed and closes when open. Without a
            // drawer fragment it does nothing.
            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigationDrawerFragment == null) {
                        return;
                    }
                    if (!navigationDrawerFragment.isDrawerOpen()) {
                        navigationDrawerFragment.openDrawer();
                    } else {
                        navigationDrawerFragment.closeDrawer();
                    }
                }
            });

            TextView tituloLabel = actionbarView.findViewById(R.id.tituloLabel);
            tituloLabel.setText(cTitle);
            tituloLabel.setTypeface(AppFonts.getRegular(c));

            TextView userLabel = actionbarView.findViewById(R.id.userLabel);
            userLabel.setText(cUserLabel);
            userLabel.setTypeface(AppFonts.getLight(c));

            // Under AppCompat the custom view sits inside a Toolbar. Clearing its content insets
            // and padding removes the default left gap so the layout runs edge to edge. If the
            // parent is not a Toolbar, the cast fails and the method returns null.
            Toolbar parent = (Toolbar) actionbarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);

            return actionbarView;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Despliega un mensaje de advertencia en pantalla.
     *
     * @param c       Contexto.
     * @param title   Título del mensaje.
     * @param message Mensaje de advertencia.
     */
    public static void showErrorAlert(@NonNull Context c, @Nullable String title, @Nullable String message) {
        // Errors while showing the dialog are ignored, so a call with a context that can no longer
        // host a dialog does nothing.
        try {
            new AlertDialog.Builder(c)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok_label, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Resource lookups happen outside the guarded call, so an invalid string id still throws here.
     */
    public static void showErrorAlert(@NonNull Context c, @StringRes int title, @StringRes int message) {
        UiUtils.showErrorAlert(c, c.getResources().getString(title), c.getResources().getString(message));
    }

    /**
     * Despliega un mensaje de Información en pantalla.
     *
     * @param c       Contexto.
     * @param title   Título del mensaje.
     * @param message Mensaje de advertencia.
     */
    public static void showInfoDialog(@NonNull Context c, @StringRes int title, @StringRes int message) {
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    /**
     * Despliega un diálogo con un mensaje informativo.
     *
     * @param c       Contexto.
     * @param title   Titulo del mensaje
     * @param message Mensaje
     */
    public static void showInfoDialog(Context c, String title, String message) {
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }

    public static void showInfoDialog(Context c, String title, Spanned message) {
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();

    }

    /**
     * Despliega en pantalla un mensaje de advertencia que requiere una opción positiva o negativa.
     *
     * @param c                Contexto
     * @param title            Título del mensaje.
     * @param message          Mensaje de advertencia.
     * @param positiveListener Listener que escucha el evento Aceptar.
     * @param negativeListener Listener que escucha el evento Cancelar.
     */
    public static void showAceptanceAlert(Context c, String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Aceptar", positiveListener)
                .setNegativeButton("Cancelar", negativeListener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Despliega en pantalla un diálogo de espera.
     *
     * @param c           Contexto
     * @param central     Layout donde se mostrará el dialog
     * @param loadingText Mensaje de espera.
     */
    public static RelativeLayout showLoadingDataDialog(Context c, ViewGroup central, @Nullable String loadingText) {

        //Show dialog
        RelativeLayout tempProgressDialog = new RelativeLayout(c);
        // The overlay fills the container and covers the content beneath it. The caller removes
        // the returned layout to dismiss it.
        RelativeLayout.LayoutParams tempProgressDialogParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tempProgressDialog.setBackgroundColor(Color.BLACK);
        // Alpha on the layout also applies to its children, so the spinner and text are drawn at
        // 60% opacity too.
        tempProgressDialog.setAlpha(0.6f);

        //Se agrega el fondo semitransparente al contenedor
        central.addView(tempProgressDialog, tempProgressDialogParams);

        //Progress bar
        ProgressBar loadingProgress = new ProgressBar(c, null, android.R.attr.progressBarStyleLarge);
        // The id gives the label a sibling to anchor to with the ABOVE rule.
        loadingProgress.setId(R.id.label1);
        // Size is 100 by 100 pixels, not dp, so the spinner looks smaller on denser screens.
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(100, 100);
        r.addRule(RelativeLayout.CENTER_IN_PARENT);
        tempProgressDialog.addView(loadingProgress, r);
        loadingProgress.setVisibility(View.VISIBLE);

        // With null text only the dimmed background and spinner are shown.
        if (loadingText != null) {

            //Loading label
            TextView loadingProgressText = new TextView(c);
            loadingProgressText.setText(loadingText);
            loadingProgressText.setTextColor(Color.WHITE);
            loadingProgressText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams loadingProgressTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingProgressTextParams.addRule(RelativeLayout.ABOVE, R.id.label1);
            tempProgressDialog.addView(loadingProgressText, loadingProgressTextParams);

        }

        return tempProgressDialog;

    }

    public static void showWebViewWithUrl(String url, final Activity a) {

        View webView = a.getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
        WebView terms = webView.findViewById(R.id.termsWebView);
        final ProgressBar termsProgress = webView.findViewById(R.id.termsProgress);
        // The spinner stays visible until the page reports it has finished loading.
        termsProgress.setVisibility(View.VISIBLE);

        // JavaScript is enabled for every URL loaded this way.
        terms.getSettings().setJavaScriptEnabled(true);
        terms.loadUrl(url);

        terms.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can run more than once, for example on redirects; hiding an
                // already hidden view is harmless.
                termsProgress.setVisibility(View.GONE);
            }
        });

        // The dialog only wraps the inflated layout; the OK button just closes it.
        new AlertDialog.Builder(a)
                .setPositiveButton(a.getString(R.string.ok_label), null)
                .setView(webView)
                .create()
                .show();

    }

    public static File createTemporaryFile(String part, String ext, Context c) throws Exception {
        // Files go in a hidden ".temp" folder at the root of external storage.
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if(!tempDir.exists()){
            // The result of mkdir is not checked. If the folder is still missing, createTempFile
            // throws an IOException.
            tempDir.mkdir();
        }

        // File.createTempFile requires a prefix of at least three characters and uses ".tmp" when
        // ext is null. It adds a unique name part, so repeated calls with the same arguments never
        // collide.
        return File.createTempFile(part, ext, tempDir);
    }

}
