/*
 * Shows which account will be deleted and deletes the signed-in Firebase user after two gates.
 * onCreate resolves uid, then reads Users/<uid>/info to fill in the avatar and status text, and
 * only after that read do the buttons get listeners. Delete opens PhoneVerifyDialog, and its
 * success opens a confirm dialog. The confirm dialog's positive button runs deleteAccount, whose
 * result shows either the account-deleted dialog or an error toast.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.DialogUtils;
import app.zenteno.com.chatmurcianys.classes.User;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import databinding.DeleteAccountBinding;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import app.chat.dialog.PhoneVerifyDialog;

public class DeleteAccountActivity extends AppCompatActivity {
    private String uid;
    /**
     * Points at Users/<uid>; only its info child is read here.
     */
    private DatabaseReference databaseRef;
    private DeleteAccountBinding binding;
    /**
     * The Firebase Auth current user, captured once in loadUserInfo. Its email or phone number
     * names the account, and delete() is called on it.
     */
    private FirebaseUser currentUser;

    private void deleteAccount() {
        AlertDialog progressDialog = DialogUtils.showProgressDialog(this, getString(R.string.deleting_acc) , false);
        AppUtils.saveString(this, "uid");
        // The progress dialog is passed along so the completion handler can dismiss it on failure.
        currentUser.delete().addOnCompleteListener(task1 -> onDeleteAccountComplete(progressDialog, task1));
    }

    private void loadUid(){
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // uid comes from the intent extra, else from the saved id. With neither, the activity
        // finishes and onCreate skips loading.
        if(uid == null){
            uid = AppUtils.getSavedUserId(this);
        }
        if(uid == null){
            finish();
        }
    }
    private void loadUserInfo(){
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        databaseRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid);
        databaseRef.child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing info node or an empty image leaves the default avatar. Glide is
                // skipped once the activity is finishing, so no load is started for a closing
                // activity.
                if(snapshot.exists()){
                    User user = snapshot.getValue(User.class);
                    if(user != null && user.getProfile_Image() != null && !user.getProfile_Image().isEmpty()){
                        if(!isFinishing())
                            Glide.with(DeleteAccountActivity.this)
                                .load(user.getProfile_Image())
                                .circleCrop()
                                .error(R.drawable.ic_person)
                                .into(binding.profileImage);
                    }
                }
                // With no signed-in user the name stays empty. Otherwise getEmail() is used unless it
                // is null or empty, in which case getPhoneNumber() is used.
                String accountName = "";
                if(currentUser != null){
                    if(currentUser.getEmail() != null && !currentUser.getEmail().isEmpty())
                        accountName = currentUser.getEmail();
                    else
                        accountName = currentUser.getPhoneNumber();
                }
                // start_del_acc is formatted with the account name and parsed as HTML, so any
                // markup in the string resource is rendered.
                binding.statusText.setText(HtmlCompat.fromHtml(getString(R.string.start_del_acc, accountName),HtmlCompat.FROM_HTML_MODE_COMPACT));
                // Buttons get listeners only after this read, so they do nothing until the user
                // info has loaded.
                setClickListeners();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(DeleteAccountActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                // A read error closes the screen, so deletion is never offered without a completed
                // info read.
                finish();
            }
        });
    }

    private void setClickListeners() {
        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        binding.deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    private void showReauthDialog() {
        // Verification runs before deletion because Firebase Auth rejects delete() for a user
        // whose sign-in is not recent.
        PhoneVerifyDialog.newInstance(currentUser, new PhoneVerifyDialog.VerifyListener() {
                    @Override
                    public void onVerifySuccess() {
                        confirmDelete();
                    }

                    @Override
                    public void onVerifyError(String error) {

                    }
                }).show(getSupportFragmentManager(), "dialog");
    }

    private void onDeleteAccountComplete(AlertDialog progressDialog, Task<Void> task1) {
        // On success the progress dialog stays showing and the account-deleted dialog appears. On
        // failure the progress dialog is dismissed and an error toast appears.
        if(task1.isSuccessful()){
            showAccountDeletedDialog();
        }
        else{
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DeleteAccountBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        loadUid();
        if(uid == null){
            return;
        }
        loadUserInfo();
    }

    private void confirmDelete() {
        // Only onPositive acts; a negative choice leaves the account as it is.
        DialogUtils.showConfirmDialog(this,
                getString(R.string.confirm),
                getString(R.string.msg_delete_acc),
                null,
                null,
                new DialogUtils.DialogActionListener2() {
                    @Override
                    public void onPositive() {
                        deleteAccount();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    private void onCancelClicked(View view) {
        finish();
    }
    private void onDeleteClicked(View view){
        showReauthDialog();
    }

    private void showAccountDeletedDialog() {
        DialogUtils.showConfirmDialog(this, getString(R.string.account_deleted), getString(R.string.msg_acc_deleted),
                getString(R.string.OK), "-1", new DialogUtils.DialogActionListener2() {
                    @Override
                    public void onPositive() {
                        // FLAG_ACTIVITY_CLEAR_TOP with NEW_TASK brings MainActivity up and clears
                        // any activities above it if it is already in the task.
                        startActivity(new Intent(DeleteAccountActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }
}
