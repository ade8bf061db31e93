/*
 * Collects a customer's name, surnames, ID number, ID photos, email, contact number and serial
 * number, then submits them through ServerClient to activate a postpaid line. The ID number and
 * email must each be checked by the server first; the watchers on those two fields clear the
 * passed flag on any edit, so a flag stays true only while its text is unchanged since the check.
 * Saving asks the server to check the serial number, asks the user to confirm, and then uploads
 * the form with both photo bitmaps. Each camera capture writes to a file URI, and the shared
 * imagen field records which side was taken, so that onActivityResult can decode the right file.
 */
package com.alvivo.android.movistarrecargas.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.alvivo.android.movistarrecargas.R;
import com.alvivo.android.movistarrecargas.ui.AppFonts;
import com.alvivo.android.movistarrecargas.ui.UiUtils;
import com.alvivo.android.movistarrecargas.utils.ServerClient;
import com.alvivo.android.movistarrecargas.utils.UserPreferences;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form state lives in the String fields; validate() copies the fields into them, and the
 * response handlers later read them back for the upload.
 */
public class PospagoFragment extends Fragment implements BaseFragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Read once, in onCreateView, when the action bar is configured; the fields must be assigned
     * before the view is created.
     */
    public ActionBar actionBar;
    public NavigationDrawerFragment mNavigationDrawerFragment;
    //Clases
    UserPreferences prefs;
    EditText nombreField;
    EditText apellido1Field;
    EditText apellido2Field;
    EditText cedulaField;
    /**
     * Holds the text "LISTO" once a photo is decoded; validate() only checks that it is non-empty.
     */
    EditText imagenFrontalField;
    EditText imagenTraseraField;
    EditText correoField;
    EditText contactoField;
    EditText serieField;
    ImageButton validarBtn;
    ImageButton validarCedulaBtn;
    RelativeLayout loadingLayout;
    private Activity context;
    /**
     * Records which capture is in flight: 1 for the front photo, any other value for the back. It
     * is set just before the camera starts and read when the result arrives.
     */
    int imagen;
    String nombre;
    String apellido1;
    String apellido2;
    String cedula;
    String imagenFrontal;
    String imagenTrasera;
    String correo;
    String contacto;
    String serie;
    /**
     * Set to true only by the matching server response handler, and reset to false by the text
     * watcher on every edit.
     */
    public boolean correoValidado = false;
    public boolean cedulaValidado = false;
    ConstraintLayout rootLayout;
    RelativeLayout loading;
    ImageView cedulaFrente;
    ImageView cedulaReverso;

    //FOTO
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private static final int REQUEST_IMAGE_CAPTURE = 301;
    /**
     * File URIs handed to the camera as EXTRA_OUTPUT, then decoded into the Bitmap fields that are
     * sent with the upload.
     */
    private Uri imagenFrontalUri;
    private Uri imagenTraseraUri;
    private Bitmap imagenFrontalAttachment;
    private Bitmap imagenTraseraAttachment;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PospagoFragment newInstance(int sectionNumber) {
        // setArguments must be called before the fragment is attached; refresh() creates its
        // replacement without this bundle.
        PospagoFragment fragment = new PospagoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the views, applies the regular font to labels and inputs, and wires the buttons to
     * save, the two captures and the two server checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pospago, container, false);

        context = getActivity();
        prefs = new UserPreferences(context);

        UiUtils.setActionBar(actionBar, getLayoutInflater(), mNavigationDrawerFragment, "Pospago", prefs.getFullName(), context);

        rootLayout = rootView.findViewById(R.id.contentLayout);

        // This is the same view as rootLayout; a touch on the background closes the soft keyboard.
        View mContentView = rootView.findViewById(R.id.contentLayout);
        if (mContentView != null) {
            mContentView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = context.getCurrentFocus();
                    // With nothing focused, a throwaway View stands in, so that getWindowToken has
                    // an object to be called on.
                    if (context.getCurrentFocus() == null) view = new View(context);
                    if (view != null && imm != null)
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Returning false leaves the touch unconsumed, so other handlers still receive
                    // the event.
                    return false;
                }
            });
        }

        //TextView
        TextView label1 = rootView.findViewById(R.id.label1);
        TextView label2 = rootView.findViewById(R.id.label2);
        TextView label3 = rootView.findViewById(R.id.label3);
        TextView label4 = rootView.findViewById(R.id.label4);
        TextView label5 = rootView.findViewById(R.id.label5);
        TextView label6 = rootView.findViewById(R.id.label6);
        TextView label7 = rootView.findViewById(R.id.label7);
        TextView label8 = rootView.findViewById(R.id.label8);
        TextView label9 = rootView.findViewById(R.id.label9);

        cedulaFrente = rootView.findViewById(R.id.imageViewFrente);
        cedulaReverso = rootView.findViewById(R.id.imageViewReverso);

        Typeface fontRegular = AppFonts.getRegular(context);

        label1.setTypeface(fontRegular);
        label2.setTypeface(fontRegular);
        label3.setTypeface(fontRegular);
        label4.setTypeface(fontRegular);
        label5.setTypeface(fontRegular);
        label6.setTypeface(fontRegular);
        label7.setTypeface(fontRegular);
        label8.setTypeface(fontRegular);
        label9.setTypeface(fontRegular);

        //EditText
        nombreField = rootView.findViewById(R.id.nombreField);
        apellido1Field = rootView.findViewById(R.id.apellido1Field);
        apellido2Field = rootView.findViewById(R.id.apellido2Field);
        cedulaField = rootView.findViewById(R.id.cedulaField);
        // Any change to the ID number, spaces included, cancels an earlier check and re-enables
        // its button, so the value submitted is always one the server accepted.
        cedulaField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                cedulaValidado = false;
                validarCedulaBtn.setImageResource(R.drawable.btn_validar);
                validarCedulaBtn.setEnabled(true);
            }
        });
        imagenFrontalField = rootView.findViewById(R.id.imagenFrontalField);
        imagenTraseraField = rootView.findViewById(R.id.imagenTraseraField);
        correoField = rootView.findViewById(R.id.correoField);
        correoField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the email: it must be checked again after any edit.
                correoValidado = false;
                validarBtn.setImageResource(R.drawable.btn_validar);
                validarBtn.setEnabled(true);
            }
        });
        contactoField = rootView.findViewById(R.id.contactoField);
        serieField = rootView.findViewById(R.id.serieField);

        nombreField.setTypeface(fontRegular);
        apellido1Field.setTypeface(fontRegular);
        apellido2Field.setTypeface(fontRegular);
        cedulaField.setTypeface(fontRegular);
        imagenFrontalField.setTypeface(fontRegular);
        imagenTraseraField.setTypeface(fontRegular);
        correoField.setTypeface(fontRegular);
        contactoField.setTypeface(fontRegular);
        serieField.setTypeface(fontRegular);

        //IngresarButton
        ImageButton btn = rootView.findViewById(R.id.ingresarBtn);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        Button fotoFrontalBtn = rootView.findViewById(R.id.fotoFrontalButton);

        fotoFrontalBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tomarFotoFrontal();
            }
        });

        Button fotoTraseraBtn = rootView.findViewById(R.id.fotoTraseraButton);

        fotoTraseraBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tomarFotoTrasera();
            }
        });

        validarBtn = rootView.findViewById(R.id.validarButton);

        validarBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validarCorreo();
            }
        });

        validarCedulaBtn = rootView.findViewById(R.id.validarCedulaButton);

        validarCedulaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validarCedula();
            }
        });

        return rootView;
    }

    /**
     * The keyboard is hidden first so that alerts and the overlay are not covered. The serial
     * check starts only when validate() passes, and its response continues the flow.
     */
    private void save() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();
        if (context.getCurrentFocus() == null) view = new View(context);
        if (view != null && imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (validate()) {
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando.");

            // parseInt throws NumberFormatException when the stored user id is not numeric; the
            // upload itself passes the id as a String.
            int userId = Integer.parseInt(new UserPreferences(context).getUserId());

            ServerClient.validarSerie(serie, userId, responseSerieHandler);
        }
    }

    /**
     * Also copies the field values into the String fields, which the later upload reads. The order
     * is: all fields non-empty, then both server checks passed, then the length rules. Only the
     * first failure produces an alert.
     */
    private boolean validate() {
        nombre = nombreField.getText().toString().trim();
        apellido1 = apellido1Field.getText().toString();
        apellido2 = apellido2Field.getText().toString();
        // Spaces are removed the same way as in validarCedula, so "1 234 567" becomes "1234567",
        // length 7, and passes the minimum below.
        cedula = cedulaField.getText().toString().replace(" ", "");

        imagenFrontal = imagenFrontalField.getText().toString();
        imagenTrasera = imagenTraseraField.getText().toString();
        correo = correoField.getText().toString();
        contacto = contactoField.getText().toString();
        serie = serieField.getText().toString();

        // Only nombre is trimmed, so a name of only spaces counts as empty, while other fields
        // that hold only spaces pass this step.
        if (nombre.isEmpty() ||
                apellido1.isEmpty() ||
                apellido2.isEmpty() ||
                cedula.isEmpty() ||
                imagenFrontal.isEmpty() ||
                imagenTrasera.isEmpty() ||
                correo.isEmpty() ||
                contacto.isEmpty() ||
                serie.isEmpty()) {
            UiUtils.showErrorAlert(context, "ERROR", "Debes llenar todos los campos del formulario para continuar.");
            return false;
        } else {
            // If either check is still pending or was reset by an edit, the length rules are not
            // evaluated.
            if (correoValidado && cedulaValidado) {
                if (cedula.length() < 7) {
                    UiUtils.showErrorAlert(context, "ERROR", "La cédula tiene un formato erroneo.");
                    return false;
                }

                // Length is counted in characters, not digits: "8888 888" is 8 characters and
                // passes, while "88888888 " is 9 and fails.
                if (contacto.length() != 8) {
                    UiUtils.showErrorAlert(context, "ERROR", "El número de contacto tiene un formato erroneo.");
                    return false;
                }

                // The serial must be exactly 19 characters, counted as typed; spaces are not
                // stripped here.
                if (serie.length() != 19) {
                    UiUtils.showErrorAlert(context, "ERROR", "El número de serie tiene un formato erroneo.");
                    return false;
                }

                return true;
            } else {
                UiUtils.showErrorAlert(context, "ERROR", "Debe validar la cédula y el correo primero.");
                return false;
            }
        }
    }

    /**
     * Handles the serial-number check. On acceptance it asks for confirmation before uploading;
     * otherwise it shows the reason and removes the "Validando." overlay.
     */
    ServerClient.ResponseHandler responseSerieHandler = new ServerClient.ResponseHandler(getActivity()) {
        @Override
        public void processResult(JSONObject json) {
            try {
                // The key only has to be present; its value is not read in this branch.
                if (json.has("ACEPTADO")) {
                    UiUtils.showAceptanceAlert(getActivity(), "ALERTA", "¿Desea cargar este registro?\nEste proceso puede tardar varios minutos dependiendo de su conexión a internet.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The upload gets its own overlay field, loadingLayout, which
                            // saveResponse.hideProgress removes. The "Validando." overlay stays in
                            // loading.
                            loadingLayout = UiUtils.showLoadingDataDialog(getActivity(), rootLayout, "Guardando.");

                            // saveResponse was built while this fragment's context field was still
                            // unassigned, so it receives the activity here, before the request
                            // starts.
                            saveResponse.context = context;
                            ServerClient.activarpospago(prefs.getUserId(),
                                    nombre,
                                    apellido1,
                                    apellido2,
                                    cedula,
                                    imagenFrontalAttachment,
                                    imagenTraseraAttachment,
                                    correo,
                                    contacto,
                                    serie,
                                    saveResponse);
                        }
                    }, new DialogInterface.OnClickListener() {
                        // Cancelling sends nothing, and the values already copied stay in the
                        // fields.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    // fromHtml(...).toString() strips any markup from the server message. If
                    // RECHAZADO is also missing, getString throws and the catch below removes the
                    // overlay instead.
                    UiUtils.showErrorAlert(getActivity(), "Error", Html.fromHtml(json.getString("RECHAZADO")).toString());

                    rootLayout.removeView(loading);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                rootLayout.removeView(loading);
            }
        }

        // Removes only the overlay held in loading, which is the one shown by save.
        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    /**
     * A cancelled or failed capture is ignored, so the earlier photo, field text and bitmap
     * remain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // The value of imagen set when the capture started picks the URI; grabImage then
                // reads imagen again to pick the fields it fills.
                if (imagen == 1) {
                    grabImage(imagenFrontalUri);
                } else {
                    grabImage(imagenTraseraUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the upload response. When RESULT is present it shows that text and rebuilds the
     * screen through refresh(), which clears the form. A response without RESULT shows nothing.
     */
    ServerClient.ResponseHandler saveResponse = new ServerClient.ResponseHandler(context) {
        @Override
        public void processResult(JSONObject json) {
            Log.d("SAVEJSON", json.toString());

            if (json.has("RESULT")) {
                try {
                    UiUtils.showInfoDialog(getActivity(), "EXITO", json.getString("RESULT"));

                    refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loadingLayout);
        }
    };

    /**
     * Decodes the photo the camera wrote to imageUri into a full-size Bitmap, stores it for
     * upload, shows it in the matching preview and marks the text field.
     */
    public void grabImage(Uri imageUri) {
        try {
            // Kept in its own try, so that a failure to notify does not stop the decode below.
            context.getContentResolver().notifyChange(imageUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ContentResolver cr = context.getContentResolver();

            // The "LISTO" marker is written only once the bitmap is decoded, so a failed decode
            // leaves the field and the attachment as they were.
            if (imagen == 1) {
                imagenFrontalAttachment = MediaStore.Images.Media.getBitmap(cr, imageUri);

                imagenFrontalField.setText("LISTO");

                cedulaFrente.setImageBitmap(imagenFrontalAttachment);
            } else {
                imagenTraseraAttachment = MediaStore.Images.Media.getBitmap(cr, imageUri);

                imagenTraseraField.setText("LISTO");

                cedulaReverso.setImageBitmap(imagenTraseraAttachment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
        }
    }

    /**
     * Replaces itself with a new instance that has no arguments. The section number passed to
     * newInstance is not carried over. A form that the user has left is not replaced, so the
     * screen now shown stays.
     */
    @Override
    public void refresh() {
        if (!isAdded()) {
            return;
        }
        PospagoFragment prefragment = new PospagoFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, prefragment)
                .commit();
    }

    /**
     * Starts a front-photo capture only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted.
     * Otherwise it requests both at once with code 201, and no capture starts from this call.
     */
    public void tomarFotoFrontal() {
        // If no activity can handle the capture intent, the method returns without any message.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Set only once a file exists, so a failed file creation leaves the capture in
                    // flight unchanged.
                    imagen = 1;
                    // The authority must match a FileProvider declared for the app; otherwise
                    // getUriForFile throws IllegalArgumentException.
                    imagenFrontalUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".com.vansuita.pickimage.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imagenFrontalUri);
                    // The camera writes to the given URI, and the result comes back through
                    // onActivityResult with code 301.
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CAMERA_PERMISSION
            );
        }
    }

    /**
     * Same flow as tomarFotoFrontal, but it records 2 and fills the back-side URI.
     */
    public void tomarFotoTrasera() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    UiUtils.showErrorAlert(context, "ERROR", "Lo sentimos ha ocurrido un error, por favor intente nuevamente");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    imagen = 2;
                    imagenTraseraUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".com.vansuita.pickimage.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imagenTraseraUri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CAMERA_PERMISSION
            );
        }
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder for the camera to fill. The name
     * starts with "JPEG_", the current millisecond count and "_".
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between the prefix and the suffix and creates the
        // file. Two captures in the same millisecond therefore still get different files.
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * On acceptance it shows the plan the client qualifies for, then marks the ID number as
     * checked and disables its button until the next edit.
     */
    ServerClient.ResponseHandler responseCedulaHandler = new ServerClient.ResponseHandler(getActivity()) {
        @Override
        public void processResult(JSONObject json) {
            try {
                if (json.has("ACEPTADO")) {
                    String aceptado = Html.fromHtml(json.getString("ACEPTADO")).toString();

                    Spanned text;
                    // An exact match on "PLAN LIBRE" after stripping markup shows the plan in red
                    // (#FF0000); any other plan name shows in green (#13FF00).
                    if (aceptado.equals("PLAN LIBRE")) {
                        text = Html.fromHtml("<font color='#000000'>El cliente aplica a: </font><font color='#FF0000'>" + aceptado + "</font>");
                    } else {
                        text = Html.fromHtml("<font color='#000000'>El cliente aplica a: </font><font color='#13FF00'>" + aceptado + "</font>");
                    }

                    UiUtils.showInfoDialog(getActivity(), "", text);

                    // Set after the dialog call; a rejection or a JSONException leaves the flag
                    // false.
                    cedulaValidado = true;
                    validarCedulaBtn.setImageResource(R.drawable.btn_validado);
                    validarCedulaBtn.setEnabled(false);
                } else {
                    UiUtils.showErrorAlert(getActivity(), "Error", Html.fromHtml(json.getString("RECHAZADO")).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    /**
     * Marks the email as checked and disables its button when ACEPTADO is present; otherwise it
     * shows the server's reason.
     */
    ServerClient.ResponseHandler responseCorreoHandler = new ServerClient.ResponseHandler(getActivity()) {
        @Override
        public void processResult(JSONObject json) {
            try {
                if (json.has("ACEPTADO")) {
                    correoValidado = true;
                    validarBtn.setImageResource(R.drawable.btn_validado);
                    validarBtn.setEnabled(false);
                } else {
                    UiUtils.showErrorAlert(getActivity(), "Error", Html.fromHtml(json.getString("RECHAZADO")).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    /**
     * Shows the "Validando." overlay in the shared loading field, then sends the ID number. The
     * handler's hideProgress removes the overlay.
     */
    public void validarCedula() {
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando.");

        // Throws NumberFormatException when the stored user id is not numeric, which happens after
        // the overlay has been added.
        int userId = Integer.parseInt(new UserPreferences(context).getUserId());

        // The space removal matches validate(), so the value checked here is the value submitted
        // later.
        cedula = cedulaField.getText().toString().replace(" ", "");

        ServerClient.validarCedula(cedula, userId, responseCedulaHandler);
    }

    /**
     * Same flow for the email, which is sent exactly as typed, without trimming.
     */
    public void validarCorreo() {
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando.");

        int userId = Integer.parseInt(new UserPreferences(context).getUserId());

        correo = correoField.getText().toString();

        ServerClient.validarCorreo(correo, userId, responseCorreoHandler);
    }
}
