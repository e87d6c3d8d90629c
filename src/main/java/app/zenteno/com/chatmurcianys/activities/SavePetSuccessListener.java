/*
 * Runs after a successful save. It makes the saved copy the activity's petConfig, so the next
 * dialog starts from it, and shows a confirmation toast.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;

//Listener tras guardar la configuración de peticiones
class SavePetSuccessListener implements OnSuccessListener {
    final SavePetClickListener clickListener;

    SavePetSuccessListener(SavePetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onSaved(Void unused) {
        clickListener.activity.petConfig = clickListener.config;
        Toast.makeText(clickListener.activity,
                clickListener.activity.getString(R.string.information_updated), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onSuccess(Object o) {
        // Receives the Void result of setValue and forwards it to onSaved.
        onSaved((Void) o);
    }

}
