package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.chat.ui.CreatedPodsFragment;
import app.chat.ui.MyRadiosFragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Pantalla de nuestros grupos, con un ViewPager de dos fragmentos y los botones del panel
 * inferior para cambiar entre ellos.
 */
public class MyGroupsActivity extends AppCompatActivity {

    private ViewPagerAdapter pagerAdapter; //El adaptador del viewpager.
    private MyRadiosFragment groupsFragment; //Fragmento de grupos.
    private CreatedPodsFragment radioFragment; //Fragmento de radio
    /**
     * This is the page index: 0 for the first page (groups) and 1 for the second. It also indexes
     * the buttons in tabButtonsLayout, so it must be below their count.
     */
    private int position; //Posición de la actividad. Por defecto, nos lleva a la pantalla de los grupos (izquierda).
    private String userId;
    private String radioName;

    private LinearLayout tabButtonsLayout; //Botones del menú inferior.
    private ViewPager viewPager; //ViewPager, que contiene los fragmentos con los grupos y las radios.

    private boolean isNewRadio;

    private void readIntent() {
        // Leemos los argumentos.
        position = getIntent().getIntExtra("pos", 0);
        // The user id comes from the intent extra first, then the stored id, then FirebaseAuth. It
        // can still be null if none of them has one.
        userId = getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = AppUtils.getStoredUserId(this);
            if (userId == null) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }
        isNewRadio = getIntent().getBooleanExtra("newRadio", false);
        if (isNewRadio) {
            // radioName is read only for a new radio. Otherwise it stays null and is passed to the
            // fragments as null.
            radioName = getIntent().getStringExtra("radioName");
        }
    }

    /**
     * Inicializa el viewpager y sus fragmentos.
     */
    private void setupPager() {
        // Both fragments get the same Bundle instance with the same four arguments.
        Bundle arguments = new Bundle();
        arguments.putString("userId", userId);
        arguments.putInt("pos", position);
        arguments.putBoolean("newRadio", isNewRadio);
        arguments.putString("radioName", radioName);
        groupsFragment = new MyRadiosFragment();
        groupsFragment.setArguments(arguments);
        radioFragment = new CreatedPodsFragment();
        radioFragment.setArguments(arguments);

        // The order of adding sets the page indices, 0 and 1. It must match the order of the
        // buttons in tabButtonsLayout.
        pagerAdapter.addFragment(groupsFragment, "");
        pagerAdapter.addFragment(radioFragment, "");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
    }

    /**
     * Asigna a los botones del panel inferior la función de mostrar los fragmentos
     * correspondientes.
     */
    private void setupTabs() {
        // The button of the current page is disabled to mark it. This requires findViews and
        // readIntent to have run.
        tabButtonsLayout.getChildAt(position).setEnabled(false);

        //Asignamos a cada botón la acción correspondiente.
        for (int i = 0, n = tabButtonsLayout.getChildCount(); i < n; i++) {
            final int index = i;
            ((Button) tabButtonsLayout.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPage(index);
                }
            });
        }

        //Creamos el Listener del ViewPage
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The previous button is re-enabled before the field is overwritten. The parameter
                // hides the field, which is why MyGroupsActivity.this.position is used.
                tabButtonsLayout.getChildAt(MyGroupsActivity.this.position).setEnabled(true);
                MyGroupsActivity.this.position = position;
                tabButtonsLayout.getChildAt(position).setEnabled(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Inicializa la barra de acción superior.
     */
    private void setupActionBar() {
        // Without a support action bar, the title and Up button are skipped.
        if (getSupportActionBar() == null) return;
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.my_groups));

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Obtiene todas las referencias de las vistas necesarias de la interfaz.
     */
    private void findViews() {
        tabButtonsLayout = findViewById(R.id.myGroup_llTabButtons);
        viewPager = findViewById(R.id.myGroup_viewpager);
        // setupPager depends on this adapter, so findViews must run before it.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
    }

    /**
     * Selecciona el panel indicado por el índice pasado como parámetro.
     *
     * @param index El índice del panel al que se quiere acceder.
     */
    private void selectPage(int index) {
        // Buttons beyond the number of pages do nothing.
        if (index < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(index);
        }
    }

    //OVERRIDES

    /**
     * Si el botón "Atrás" es pulsado y esta es la raíz de la tarea, vuelve a la pantalla
     * principal.
     */
    @Override
    public void onBackPressed() {
        // When this is the task root, Back opens the drawer instead of leaving the app. CLEAR_TOP
        // reuses an existing drawer in the stack.
        if (isTaskRoot()) {
            Intent i = new Intent(this, DrawerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Se crea la actividad.
     *
     * @param savedInstanceState Estado de la instancia guardada. Innecesario, puede ser NULL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_groups);


        setupActionBar();
        // Order matters. readIntent supplies userId and position, and findViews creates the views
        // and adapter that setupPager and setupTabs use.
        readIntent();
        findViews();
        setupPager();
        setupTabs();
    }

    /**
     * Si se pulsa el botón "Arriba" de la barra superior, actúa como el botón "Atrás".
     *
     * @param item El ítem del menú que ha recibido la orden.
     * @return El resultado de la implementación de la superclase.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
