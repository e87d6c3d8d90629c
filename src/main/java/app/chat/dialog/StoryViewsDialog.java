package app.chat.dialog;

import adapters.RadioUsersAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;
import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;
import app.zenteno.com.chatmurcianys.interfaces.UserActionListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * BottomSheetDialogFragment que muestra los usuarios que han visto una historia concreta,
 * con sus datos de perfil.
 *
 * <p>Se instancia mediante {@link #newInstance(String, String, String, ActionCallback)} y
 * escucha el nodo {@code Stories/<autor>/<historia>/views} de Firebase.
 */
public class StoryViewsDialog extends BottomSheetDialogFragment {


    /** Usuarios que han visto la historia (con datos completos de perfil). */
    private final List<User> viewers = new ArrayList<>();
    /** UIDs de los usuarios que han visto la historia, en el mismo orden que {@link #viewers}. */
    private final ArrayList<String> viewerIds = new ArrayList<>();
    /** Vista raíz inflada del diálogo; se reutiliza en los re-atachos. */
    private View llMain;
    /**
     * Referencias al nodo {@code views} de la historia (observado en tiempo real) y al nodo
     * {@code Users}, del que {@link #loadViewer} lee los datos de cada viewer.
     */
    private DatabaseReference viewsRef, userReference;
    /** Listener sobre {@link #viewsRef} que actualiza {@link #viewers} en tiempo real. */
    private ChildEventListener viewsListener;
    /** Adaptador del recycler de usuarios. */
    private RadioUsersAdapter adapter;
    /** RecyclerView donde se listan los viewers. */
    private RecyclerView rvOnline;    private ImageButton ibBack;
    private Button btnClose;
    private Context context;
    /** Callback notificado al cerrar el diálogo. */
    private ActionCallback onActionClick;
    /** UID del usuario actual. */
    private String userId;
    /** UID del autor de la historia. */
    private String storyUid;
    /** Id del post/historia concreto. */
    private String storyIdGiving;

    /** Constructor por defecto requerido por el framework de fragmentos. */
    public StoryViewsDialog() {
    }

    /**
     * The three ids are also kept in the arguments, so an instance the system rebuilds through the
     * no-argument constructor reads them back in onViewCreated. The callback can't be kept there
     * and stays null in a rebuilt instance.
     */
    public StoryViewsDialog(String storyId, String storyUid, String id, ActionCallback actionCallback) {
        this.storyIdGiving = storyId;
        this.storyUid = storyUid;
        this.userId = id;
        this.onActionClick = actionCallback;
        Bundle args = new Bundle();
        args.putString("storyId", storyId);
        args.putString("storyUid", storyUid);
        args.putString("userId", id);
        setArguments(args);
    }

    /**
     * Factory method para crear una instancia del diálogo configurada.
     *
     * @param storyId        id del post/historia a mostrar.
     * @param userStoryId    UID del autor de la historia.
     * @param currentUserId  UID del usuario actual.
     * @param actionCallback callback invocado al cerrar el diálogo.
     * @return una instancia lista para mostrarse.
     */
    public static StoryViewsDialog newInstance(String storyId, String userStoryId, String currentUserId, ActionCallback actionCallback) {
        return new StoryViewsDialog(storyId, userStoryId, currentUserId, actionCallback);
    }

    /**
     * Crea la vista raíz (una sola vez), tolerando re-atachos del fragmento.
     *
     * @return la vista raíz del diálogo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated only on the first call and returned again afterwards, since
        // onDestroyView keeps llMain. Later calls reuse the same child views.
        if (llMain == null)
            llMain = inflater.inflate(R.layout.fragment_views_dialog, container, false);
        // Without a container, the context set in onAttach is kept.
        if (container != null)
            this.context = container.getContext();
        return llMain;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a rebuilt instance lacks the story's author, so it reads the ids back from the
        // arguments.
        if (storyUid == null && getArguments() != null) {
            storyIdGiving = getArguments().getString("storyId");
            storyUid = getArguments().getString("storyUid");
            userId = getArguments().getString("userId");
        }
        /* Si no llega el currentUserId, recuperarlo de la caché (o, como último recurso, de FirebaseAuth). */
        if (userId == null) {
            userId = AppUtils.getUserId(context);
            // An empty cached id falls back to the id read from FirebaseAuth.
            if (userId.isEmpty()) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }
        // Order matters: setAdapterViews needs the views found here, and readChanges needs the
        // adapter because its callbacks notify it.
        findView();
        setAdapterViews();
        readChanges();
    }

    private void setAdapterViews() {
        adapter = new RadioUsersAdapter(viewers, context, userId, storyIdGiving, new UserActionListener() {
            @Override
            public void onUserClick(User user, DialogRole dialogRole) {
                showUserInfo(user);
            }

            @Override
            public void onImageClick(User user) {
                startActivity(new Intent(context, ViewImageActivity.class)
                        .putExtra("name", user.getName())
                        .putExtra("time", "")
                        .putExtra("image", user.getImg()));
            }

            @Override
            public void onMenuClick(User user, ImageButton ibButton, DialogRole dialogRole) {
                showContextualMenu(user, ibButton);
            }

            @Override
            public boolean isActive() {
                // Reports active while no activity is attached, or while the attached one is not
                // finishing.
                return getActivity() == null || !getActivity().isFinishing();
            }
        }, true);
        rvOnline.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rvOnline.setAdapter(adapter);
        ibBack.setOnClickListener(this::onBackClick);
        btnClose.setOnClickListener(this::onCloseClick);
    }

    private void findView() {
        ibBack = llMain.findViewById(R.id.views_ibBack);
        rvOnline = llMain.findViewById(R.id.views_rvOnline);
        btnClose = llMain.findViewById(R.id.views_btnClose);
    }

    /**
     * Se suscribe al nodo {@code views} de la historia para reflejar en tiempo real quién
     * la ha visto (altas/bajas).
     */
    private void readChanges() {
        FirebaseDatabase databaseReference = FirebaseDatabase.getInstance();
        userReference = databaseReference.getReference().child("Users");
        viewsRef = databaseReference.getReference().child("Stories").child(storyUid).child(storyIdGiving).child("views");
        // Each child under views is keyed by the viewer's UID and holds the time of the view. The
        // listener is kept so onDestroy can remove it.
        viewsListener = viewsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                if (dataSnapshot.getValue() != null) {
                    long dateView;
                    try {
                        // A non-null entry that can't be cast to long gets the current time
                        // instead, so the viewer is still listed.
                        dateView = (long) dataSnapshot.getValue();
                    } catch (Exception e) {
                        dateView = new Date().getTime();
                    }
                    String uid = dataSnapshot.getKey();
                    // The profile read is asynchronous, so viewers appear in the order their reads
                    // complete, not the order the children arrived.
                    loadViewer(uid, dateView);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String uid = dataSnapshot.getKey();
                // viewerIds and viewers are parallel lists, so the index found in viewerIds also
                // locates the user. A UID whose profile hasn't been added yet is ignored.
                if (uid != null && viewerIds.contains(uid)) {
                    int position = viewerIds.indexOf(uid);
                    // remove(String) drops the first matching UID, the same one indexOf found;
                    // viewers.remove(int) then removes by that position.
                    viewerIds.remove(uid);
                    viewers.remove(position);
                    adapter.notifyItemRemoved(position);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Carga los datos de un usuario que ha visto la historia y lo añade a la lista; el usuario
     * actual se coloca el primero. Si no hay datos del usuario, se omite.
     *
     * @param uid      UID del viewer.
     * @param dateView timestamp de cuándo vio la historia.
     */
    private void loadViewer(String uid, long dateView) {
        userReference.child(uid).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    User user = dataSnapshot.getValue(User.class);
                    if (user != null) {
                        user.setUserId(uid);
                        user.setDate(dateView);
                        // The current user always goes to index 0 and everyone else is appended.
                        // For example, [A, B] becomes [me, A, B] with notifyItemInserted(0), or
                        // [A, B, C] with notifyItemInserted(2). Both lists change together so they
                        // stay parallel.
                        if (uid.equals(userId)) {
                            viewerIds.add(0, uid);
                            viewers.add(0, user);
                            adapter.notifyItemInserted(0);
                        } else {
                            viewerIds.add(uid);
                            viewers.add(user);
                            adapter.notifyItemInserted(viewers.size() - 1);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /** Abre el popup con acciones contextuales sobre un usuario de la lista. */
    private void showContextualMenu(User user, ImageButton ibButton) {
        /* Si no hay UID no hay nada sobre lo que actuar. */
        if (user.getUserId() == null) return;

        PopupMenu popup = new PopupMenu(context, ibButton);
        popup.inflate(R.menu.menu_user);

        Menu menu = popup.getMenu();
        // The report entry of the shared user menu is hidden here. handleMenuClick acts only on
        // view profile, and any other item returns false.
        menu.findItem(R.id.mnuUser_report).setVisible(false);

        popup.setOnMenuItemClickListener(getPopupMenuListener(user));
        popup.show();
    }

    /** Crea el {@link PopupMenu.OnMenuItemClickListener} que gestiona los clicks del menú contextual. */
    private PopupMenu.OnMenuItemClickListener getPopupMenuListener(User user) {
        return item -> handleMenuClick(user, item);
    }

    /**
     * Maneja los clicks del menú contextual.
     *
     * @return {@code true} si el click fue atendido aquí.
     */
    private boolean handleMenuClick(User user, MenuItem item) {
        if (item.getItemId() == R.id.mnuUser_viewProfile) {
            showUserInfo(user);
            return true;
        }
        return false;
    }

    /** Abre el perfil del usuario pulsado en un {@link UserActionDialog}. */
    private void showUserInfo(User user) {
        // Shown through the child fragment manager, so the profile dialog belongs to this fragment
        // and goes away with it.
        UserActionDialog bottomSheetDialog = UserActionDialog.newInstance(context, userId, null, user.getUserId(), user, null);
        bottomSheetDialog.show(getChildFragmentManager(), "dialog");
    }

    /** Click en la flecha: cierra el diálogo. */
    private void onBackClick(View view) {
        dismiss();
    }

    /** Click en el botón cerrar: cierra el diálogo. */
    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback fires on every dismissal, whichever button or gesture caused it, always
        // with an empty string and null.
        if (onActionClick != null) onActionClick.onDismiss("", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed here rather than in onDestroyView, so it keeps updating the
        // lists while the retained view is detached. viewsListener is only set after
        // viewsRef, so viewsRef is non-null whenever this runs.
        if (viewsListener != null) viewsRef.removeEventListener(viewsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /* llMain se conserva para reutilizarla en re-atachos. */
    }


}
