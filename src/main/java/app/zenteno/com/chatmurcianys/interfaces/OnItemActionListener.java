/*
 * Callbacks for deleting, editing or tapping a list item; each receives the item's position and
 * view.
 */
package app.zenteno.com.chatmurcianys.interfaces;

import android.view.View;

public interface OnItemActionListener {
    void onDelete(int position, View view);
    void onEdit(int position, View view);
    void onItemClick(int position, View view);
}
