/*
 * Callback that receives the PhotoFilter the user picked.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
