/*
 * Checks saving a new name in the radio editor for a pending and for a verified station. radio
 * builds the info map both tests store. The editor is launched with a RadioId extra and reads the
 * station from verify/radio or Radio Stations. A save writes the name, updates the owner's
 * My_Radios entry and finishes the screen, while a refused name leaves the stored name and keeps
 * the screen open.
 */
package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;

public class RadioJobsTest extends AppTestBase {

    /**
     * Builds a station info map with the given name and admin id; the stream URL ends in
     * name.hashCode(), e.g. ".../65" for the name "A".
     */
    private static Map<String, Object> radio(String name, String admin) {
        Map<String, Object> info = new HashMap<>();
        info.put("radio_Name", name);
        info.put("radio_Stream", "http://stream.example/" + name.hashCode());
        info.put("radio_Description", "d");
        info.put("radio_email", "e@x.example");
        info.put("admin_ID", admin);
        return info;
    }

    /** Job 51: the owner renames a radio that waits for verification; its list entry follows. */
    @Test
    public void ownerRenamesPendingRadio() {
        String uid = signIn("a@b.example", "secret1");
        // The pending radio sits under verify/radio with the signed-in user as admin_ID.
        put("verify/radio/r1/info", radio("Rock One", uid));
        put("Users/" + uid + "/My_Radios/r1/radio_Name", "Rock One");
        EditRadioActivity activity = launch(EditRadioActivity.class,
                new Intent(context, EditRadioActivity.class).putExtra("RadioId", "r1"));
        EditText name = activity.findViewById(R.id.editRadio_etName);
        // The name field is prefilled from the pending station's info.
        assertEquals("Rock One", name.getText().toString());
        name.setText("Rock Two");
        activity.findViewById(R.id.editRadio_btnSave).performClick();
        idle();
        assertEquals("Rock Two", read("verify/radio/r1/info/radio_Name"));
        // The owner's My_Radios entry follows the rename.
        assertEquals("Rock Two", read("Users/" + uid + "/My_Radios/r1/radio_Name"));
        assertTrue(activity.isFinishing());
    }

    /** A verified radio can't take the name of another station. */
    @Test
    public void nameOfAnotherStationIsRefused() {
        String uid = signIn("a@b.example", "secret1");
        put("Radio Stations/r1/info", radio("Mine", uid));
        // r2 belongs to another admin and already holds the name "Other".
        put("Radio Stations/r2/info", radio("Other", "someone"));
        EditRadioActivity activity = launch(EditRadioActivity.class,
                new Intent(context, EditRadioActivity.class).putExtra("RadioId", "r1"));
        ((EditText) activity.findViewById(R.id.editRadio_etName)).setText("Other");
        // Tries to save r1 under r2's name.
        activity.findViewById(R.id.editRadio_btnSave).performClick();
        idle();
        // The stored name is unchanged and the screen stays open, so the save was refused.
        assertEquals("Mine", read("Radio Stations/r1/info/radio_Name"));
        assertFalse(activity.isFinishing());
    }
}
