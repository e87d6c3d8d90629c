/*
 * Saves the dialog's edited RequestConfig to config_pet/<radioId>/<userId> when Save is tapped.
 * The dialog closes before the write starts. Only success is observed: SavePetSuccessListener then
 * copies the saved config into the activity, and on failure petConfig keeps its previous value.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.zenteno.com.chatmurcianys.classes.RequestConfig;

import com.google.firebase.database.FirebaseDatabase;

//Listener para guardar la configuración de peticiones en la db
class SavePetClickListener implements View.OnClickListener {
    final BcastConfigActivity activity;
    final AlertDialog dialog;
     final RequestConfig config;

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The whole object replaces the stored record.
        FirebaseDatabase.getInstance().getReference().child("config_pet")
                .child(activity.radioId).child(activity.userId)
                .setValue(config)
                .addOnSuccessListener(
                        new SavePetSuccessListener(this)
                );
    }

    SavePetClickListener(BcastConfigActivity activity, AlertDialog dialog, RequestConfig config) {
        this.activity = activity;
        this.dialog = dialog;
        this.config = config;
    }
}
