/*
 * Gift callback for SelectGiftDialog, tied to a ChatRadioActivities instance. onGiftSelected has
 * an empty body, so choosing a gift does nothing here.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Gift;

import app.chat.dialog.SelectGiftDialog;

class ChatRadioGiftListener implements SelectGiftDialog.GiftListener {
    final ChatRadioActivities activity;

    @Override
    public void onGiftSelected(Gift gift) {
    }

    ChatRadioGiftListener(ChatRadioActivities chatRadioActivities) {
        this.activity = chatRadioActivities;
    }
}
