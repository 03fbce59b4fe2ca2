/*
 * Main radio screen: onCreate builds the drawer, the player and the password switch, then
 * cargar_lista fetches the station's JSON from the radio server with Volley. Its "app" entry fills
 * the title, slogan and background image, and each "lista" entry becomes a drawer item whose id is
 * its position. Picking an item reads that entry again by id and acts on its "icono" code: audio
 * plays in the one shared ExoPlayer, video opens PlayerActivity (behind the parental password when
 * "enable_pass" is set), and other codes open the web view or an external app. The play button,
 * detener and the drawer all drive the same player and isPlaying flag, while PlaybackStateListener
 * writes player states into estado_senal.
 */
package cl.sellania.newradioomega;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 11_1_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.192 Safari/537.36";
    /**
     * Replaced with a new Volley queue on every cargar_lista call.
     */
    private RequestQueue queue;
    private ProgressBar progressBar;
    NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle actionBarDrawerToggle;
    SharedPreferences myPreferences;
    LayoutInflater layoutInflater;
    /**
     * Callbacks for opening a stream: onOpen before the work starts, onOpened when it ends, and
     * onOpenParental when the stream needs the parental password.
     */
    public interface onOpenListener {
        void onOpen();
        void onOpened();
        void onOpenParental(String url);
    }
    /**
     * subMenu is the "Categorias" submenu that cargar_lista fills with one item per list entry.
     */
    SubMenu subMenu, subMenu_listas;
    ArrayAdapter adapter;
    /**
     * Starts as an empty array, so drawer lookups made before the server answers throw
     * JSONException instead of failing on null; each successful load replaces it with the "lista"
     * array.
     */
    JSONArray lista_fuentes = new JSONArray();

    NetworkImageView imagenFondo;
    /**
     * Null until a list with an icono "0" entry loads; with several such entries the last one in
     * the list wins, because the load loop overwrites it.
     */
    String audio_predeterminado;
    boolean isChecked;
    /**
     * Set by showLoading. onOpened and showGetPassword check it for null because it stays null
     * until showLoading has run once.
     */
    AlertDialog loading;
    TextView titulo,subtitulo,estado_senal;
    /**
     * Mirrors what the play button shows; set to false in onCreate before the click listener can
     * read it.
     */
    Boolean isPlaying;
    PlayPauseView play_pause;
    private SimpleExoPlayer player;

    /**
     * Hands PostAdapter's events to this screen: the loading dialog while a post's stream is
     * resolved, and the password prompt for a protected one.
     */
    public final onOpenListener openListener = new onOpenListener() {
        @Override
        public void onOpen() {
            showLoading();
        }

        @Override
        public void onOpened() {
            // loading is null if no showLoading has run yet, so an onOpened without an earlier
            // onOpen is harmless.
            if (loading != null) {
                loading.dismiss();
            }
        }

        @Override
        public void onOpenParental(String url) {
            showGetPassword(url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they would return null.
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.proBar);
        drawerLayout = findViewById(R.id.my_drawer_layout);
        imagenFondo = findViewById(R.id.imagen_fondo);
        play_pause = findViewById(R.id.play);
        isPlaying = false;
        titulo = findViewById(R.id.titulo);
        subtitulo = findViewById(R.id.subtitulo);
        estado_senal = findViewById(R.id.estado_senal);
        // Runs on every creation. The system prompt appears only while the package is not yet
        // exempt, and onCreate goes on without waiting for the user's answer.
        ignoreBatteryOptimization();
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks alternate between start and stop. Start always uses audio_predeterminado,
                // the default stream set when the list loads; before that nothing starts.
                if(!isPlaying && audio_predeterminado != null){
                    // In this class state 1 is used for playing and 2 for stopped.
                    play_pause.setState(1);
                    isPlaying = true;
                    reproducir_audio(audio_predeterminado);
                }else{
                    // This branch is also taken while audio_predeterminado is still null, so a
                    // click before the list loads just stops the idle player and keeps the button
                    // stopped.
                    play_pause.setState(2);
                    isPlaying = false;
                    detener();
                }
            }
        });
        // A single player lives for the whole activity: reproducir_audio reuses it, detener stops
        // it, and onDestroy releases it.
        player = new SimpleExoPlayer.Builder(MainActivity.this).build();
        PlaybackStateListener playbackStateListener = new PlaybackStateListener();
        // Registered before any playback starts, so the first state change already reaches
        // estado_senal.
        player.addListener(playbackStateListener);

        // Default preferences hold the password state: "enable_pass" and "parental_password",
        // which the password dialogs write through myEditor.
        myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //variable para crear un editable interno de myPreferences
        SharedPreferences.Editor myEditor = myPreferences.edit();
        MainActivity.this.getSharedPreferences("titanium", Context.MODE_PRIVATE);

        // The toggle links the action bar's home button to the drawer; onOptionsItemSelected
        // passes taps to it.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_open, R.string.nav_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState(); //cambia el icono
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = findViewById(R.id.navigationMenu);
        Menu menu = navigationView.getMenu();

        // Only the switch's initial position comes from this field; inside the listener below, the
        // parameter of the same name shadows it.
        isChecked = myPreferences.getBoolean("enable_pass",false);
        final SwitchCompat checkable_menu = (SwitchCompat) navigationView.getMenu().findItem(R.id.checkable_menu).getActionView();
        checkable_menu.setChecked(isChecked);
        checkable_menu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // isPressed is true only for a user touch. The dialogs call setChecked to put the
                // switch back, and this check keeps those calls from opening another dialog.
                if(checkable_menu.isPressed()){
                    // Switching on asks for a new password twice; switching off asks for the
                    // current one before anything is cleared.
                    if(isChecked)
                        showSetPassword(myEditor,checkable_menu);
                    else
                        showDisablePassword(myEditor,checkable_menu);
                }
            }
        });


        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Empty defaults send an entry whose lookup fails into the default case, which
                // opens settings.
                String icono = "";
                String valor="";
                int id_menu = item.getItemId();
                try {
                    // Each list entry was added to the drawer with its position as the item id, so
                    // the id doubles as the index into lista_fuentes. For the password switch item
                    // the id is not a position, and before the list loads lista_fuentes is empty,
                    // so the lookup can fail; the catch then leaves icono and valor empty, and the
                    // branch below handles that item on its own.
                    icono = lista_fuentes.getJSONObject(id_menu).getString("icono");
                    valor = lista_fuentes.getJSONObject(id_menu).getString("valor");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: with lista_fuentes[3] = {"icono":"9","valor":"123"}, tapping item id 3
                // calls abrir_url_externo("tel:123") and then closes the drawer.
                if(id_menu != R.id.checkable_menu){
                    switch (icono){
                        case "0":
                            //music
                            reproducir_audio(valor);
                            play_pause.setState(1);
                            isPlaying = true;
                            break;
                        case "1":
                            //video
                            if(myPreferences.getBoolean("enable_pass",false)) {
                                showGetPassword(valor);
                            }else{
                                abrir_reproductor(valor);
                                // startActivity returns before the new screen opens, so stopping
                                // the radio right after launching still silences it before the
                                // video plays.
                                detener();
                            }
                            break;
                        case "2":
                            //web abrir web view
                            abrir_navegador(valor);
                            break;
                        case "3":
                            //email
                            abrir_url_externo("mailto:"+valor);
                            break;
                        case "4":
                            //Instagram
                            abrir_navegador(valor);
                            break;
                        case "5":
                            //facebook
                            abrir_navegador(valor);

                            break;
                        case "6":
                            //youtube
                            abrir_url_externo(valor);
                            break;
                        case "7":
                            //twitter
                            abrir_navegador(valor);
                            break;
                        case "8":
                            //whatsapp abrir url externo
                            abrir_url_externo("https://api.whatsapp.com/send?phone="+valor);

                            break;
                        case "9":
                            //telefono
                            abrir_url_externo("tel:"+valor);
                            break;
                        default:
                            // Codes other than "0" to "9", including the empty string left by a
                            // failed lookup, open settings.
                            abrir_settings();
                            break;
                    }
                    drawerLayout.closeDrawers();
                    // Returning false means the item is not shown as selected in the drawer.
                    return false;
                }

                // Tapping the switch's menu row, rather than the switch itself, picks the dialog
                // from the stored preference, not from the switch position.
                if (!myPreferences.getBoolean("enable_pass",false)) {
                    showSetPassword(myEditor,checkable_menu);
                } else {
                    showDisablePassword(myEditor,checkable_menu);
                }
                return false;
            }
        });

        // The submenu must exist before the request is sent, because onResponse adds items to it.
        subMenu = menu.addSubMenu("Categorias");
        cargar_lista("");
    }

    private void ignoreBatteryOptimization() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        Intent intent = new Intent();

        // getSystemService may return null, hence the check; the settings request is sent only
        // while the package is not exempt.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap to open or close the drawer; other items go to the
        // default handling.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void reproducir_audio(String url){

        // Cross-protocol redirects are allowed, so a stream address that redirects between http
        // and https is still followed.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        DataSource.Factory dataSourceFactory = () -> httpDataSourceFactory.createDataSource();


        // Each call builds a new media source and sets it on the player, replacing whatever was
        // loaded before.
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));
        player.setMediaSource(mediaSource);
        // prepare starts loading and play sets the player to start once ready; progress arrives as
        // state changes in PlaybackStateListener.
        player.prepare();
        player.play();
    }

    public  void detener(){
        // Leaves the player idle and keeps the instance, so reproducir_audio can reuse it. The
        // play button goes back to its stopped state.
        player.stop();
        play_pause.setState(2);
        isPlaying = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player can no longer be used, so this must stay the last use of it.
        player.release();
    }

    /**
     * Shows the progress bar and sends one GET; both the success and the error path hide the bar
     * again.
     */
    public void cargar_lista(String fuente){
        progressBar.setVisibility(View.VISIBLE);
        queue = Volley.newRequestQueue(MainActivity.this);
        // The radio server's address, for the list and the background image.
        String servidor = myPreferences.getString("servidor_radio", "https://api.radio.example/");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, servidor + "get_data_radio.php?id=YOUR_APP_ID", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so a JSON error below still clears the spinner.
                progressBar.setVisibility(View.GONE);
                try {
                    // Expected shape:
                    // {"app":[{"nombre","eslogan","imagen"}],"lista":[{"icono","valor","tipo"}]};
                    // a missing "app" or "lista" key throws before any view changes, and the outer
                    // catch skips the whole update.
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray("app");
                    lista_fuentes = object.getJSONArray("lista");
                    titulo.setText(jsonArray.getJSONObject(0).getString("nombre"));
                    subtitulo.setText(jsonArray.getJSONObject(0).getString("eslogan"));
                    // A placeholder that the player listener overwrites on its next state change.
                    estado_senal.setText("Listo");

                    ImageLoader imageLoader = MySocialMediaSingleton.getInstance(getApplicationContext()).getImageLoader();
                    imagenFondo.setImageUrl(servidor+"img/"+jsonArray.getJSONObject(0).getString("imagen"),imageLoader);


                    for(int i = 0; i < lista_fuentes.length(); i++) {

                        // Every path through the switch below assigns a drawable, so this starting
                        // value is never used as an icon.
                        int icono_menu = 1;

                        String icono = "";
                        // A missing "icono" only gives the default arrow icon, but a missing
                        // "valor" or "tipo" below throws to the outer catch and stops adding the
                        // remaining items.
                        try {
                            icono = lista_fuentes.getJSONObject(i).getString("icono");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        switch (icono){
                            case "0":
                                //music
                                icono_menu = R.drawable.ic_baseline_music_note_24;
                                // Sets the stream that the play button starts.
                                audio_predeterminado = lista_fuentes.getJSONObject(i).getString("valor");

                                break;
                            case "1":
                                //video
                                icono_menu = R.drawable.ic_baseline_ondemand_video_24;
                                break;
                            case "2":
                                //web abrir web view
                                icono_menu = R.drawable.ic_baseline_web_24;
                                break;
                            case "3":
                                //email
                                icono_menu = R.drawable.ic_baseline_email_24;
                                break;
                            case "4":
                                //Instagram
                                icono_menu = R.drawable.ic_icons8_instagram;
                                break;
                            case "5":
                                //facebook
                                icono_menu = R.drawable.ic_icons8_facebook;
                                break;
                            case "6":
                                //youtube
                                icono_menu = R.drawable.ic_icons8_youtube_play;
                                break;
                            case "7":
                                //twitter
                                icono_menu = R.drawable.ic_icons8_twitter;
                                break;
                            case "8":
                                //whatsapp
                                icono_menu = R.drawable.ic_icons8_whatsapp;
                                break;
                            case "9":
                                //telefono
                                icono_menu = R.drawable.ic_baseline_contact_phone_24;
                                break;
                            default:
                                icono_menu = R.drawable.ic_arrow;
                                break;
                        }
                        // The item id is the loop index i, which the drawer listener uses to read
                        // the same entry back from lista_fuentes; "tipo" is the visible title.
                        MenuItem item = subMenu.add(R.id.categorias_canales, i, 0, lista_fuentes.getJSONObject(i).getString("tipo"));
                        item.setIcon(icono_menu);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no retry: the drawer list stays empty and the play button does nothing
                // until the activity is created again.
                Log.e("No entro","error");
                progressBar.setVisibility(View.GONE);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String,String>();
                headers.put("User-Agent","AplayV1.2");
                return headers;
            }
        };
        // The request runs in the background; Volley delivers both callbacks on the main thread,
        // so they can touch views.
        queue.add(stringRequest);

    }

    /**
     * Turns an M3U playlist into posts. Each #EXTINF line gives the title (after the comma that
     * ends its attributes), the image (tvg-logo) and the description (group-title); the next
     * address line gives the stream.
     */
    public List<Post> parseM3u(String root) {
        List<Post> posts = new ArrayList<>();
        String info = null;
        // Splits on both "\n" and "\r\n" line endings.
        for (String linea : root.split("\\r?\\n")) {
            linea = linea.trim();
            // info holds the pending #EXTINF line. Other "#" lines between it and the address are
            // skipped without clearing it, and address lines with no #EXTINF before them are
            // ignored.
            if (linea.startsWith("#EXTINF")) {
                info = linea;
            } else if (info != null && !linea.isEmpty() && !linea.startsWith("#")) {
                // Searching for the comma after the last quote keeps commas inside attribute
                // values out of the title. Example: #EXTINF:-1 tvg-logo="a.png" group-title="News,
                // Local",Canal 1 gives "Canal 1". With no quotes the search starts at 0, and with
                // no comma at all indexOf returns -1, so the whole line becomes the title.
                String titulo = info.substring(info.indexOf(',', info.lastIndexOf('"') + 1) + 1).trim();
                posts.add(new Post(titulo, atributo(info, "group-title"), atributo(info, "tvg-logo"), linea));
                // Cleared so each #EXTINF pairs with only the first address line after it.
                info = null;
            }
        }
        return posts;
    }

    private static String atributo(String linea, String nombre) {
        // Returns the first quoted value of the attribute, or "" when the attribute is absent; an
        // attribute written as tvg-logo="" also gives "".
        Matcher matcher = Pattern.compile(nombre + "=\"([^\"]*)\"").matcher(linea);
        return matcher.find() ? matcher.group(1) : "";
    }


    public void Notificacion(String message) {
        // Uses the application context, so the toast does not depend on this activity staying
        // open.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * AlertDialog closes itself on any button click, so both buttons just close this dialog; the
     * OK handler adds nothing to that.
     */
    public void showAlertDialogButtonClicked(final Menu menu) {
        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.a_lista);
        //set content area
        builder.setView(getLayoutInflater().inflate(R.layout.dialog,null));


        //set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The dialog is kept in loading so that onOpened or showGetPassword can dismiss it later.
     */
    public void showLoading(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set the custom layout
        final View customLayout = getLayoutInflater().inflate(R.layout.progres_dialog, null);
        builder.setView(customLayout);

        loading = builder.create();
        loading.show();
    }


    public void abrir_settings(){

        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intent);
    }

    public void showGetPassword(String url) {

        // Dismisses a pending loading dialog first, so the password prompt is not left under a
        // spinner.
        if (loading != null) {
            loading.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.i_pass);

        // set the custom layout
        final View customLayout = getLayoutInflater().inflate(R.layout.password, null);
        builder.setView(customLayout);


        //set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Looked up in the inflated dialog layout, not in the activity, which has its own
                // views.
                EditText p1 = customLayout.findViewById(R.id.password);
                String a = p1.getText().toString();
                // A match opens the player and stops the radio; a mismatch shows a toast, and the
                // dialog closes either way, so the user must pick the entry again to retry.
                if (a.equals(myPreferences.getString("parental_password", "disable"))){

                    abrir_reproductor(url);
                    detener();
                }else {
                    Notificacion(getString(R.string.e_pass));
                }
            }

        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for the current password before turning protection off. Because the user has already
     * slid the switch off, a wrong password or cancel slides it back on.
     */
    public void showDisablePassword(SharedPreferences.Editor myEditor,SwitchCompat checkable_menu) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.for_des);

        // set the custom layout
        final View customLayout = getLayoutInflater().inflate(R.layout.password, null);
        builder.setView(customLayout);


        //set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText p1 = customLayout.findViewById(R.id.password);
                String a = p1.getText().toString();

                if (a.equals(myPreferences.getString("parental_password", "disable"))){
                    // Only the flag is cleared; the stored password stays and is overwritten the
                    // next time one is set.
                    myEditor.putBoolean("enable_pass",false);
                    myEditor.commit();
                }else {
                    Notificacion(getString(R.string.e_pass));
                    // A call from code, so isPressed is false and the switch listener does not
                    // open another dialog.
                    checkable_menu.setChecked(true);
                }
            }

        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
                checkable_menu.setChecked(true);
            }
        });

        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets a new password. Both fields must match, and two empty fields count as equal; on a
     * mismatch or cancel the switch goes back off.
     */
    public void showSetPassword(SharedPreferences.Editor myEditor,SwitchCompat checkable_menu) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //set content area
        builder.setTitle(R.string.c_pass);

        // set the custom layout
        final View customLayout = getLayoutInflater().inflate(R.layout.s_password, null);
        builder.setView(customLayout);


        //set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText p1 = customLayout.findViewById(R.id.p1);
                String a = p1.getText().toString();
                EditText p2 = customLayout.findViewById(R.id.p2);
                if (a.equals(p2.getText().toString())){
                    myEditor.putBoolean("enable_pass",true);
                    myEditor.putString("parental_password",a);
                    // commit writes the flag and the password at once, so a video choice made
                    // right after already asks for the new password.
                    myEditor.commit();
                }else {
                    Notificacion(getString(R.string.pass_not_equal));
                    checkable_menu.setChecked(false);
                }
            }

        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
                checkable_menu.setChecked(false);
            }
        });

        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public void abrir_reproductor(String url) {
        // The stream address goes to PlayerActivity under the extra key "STREAM".
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.putExtra("STREAM", url);
        startActivity(intent);
    }

    public void abrir_navegador(String url) {

        // Uses the same "STREAM" extra key as abrir_reproductor, with the page address as its
        // value.
        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
        intent.putExtra("STREAM", url);
        startActivity(intent);
    }

    public void abrir_url_externo(String url) {

        // If no installed app handles the URI's scheme, startActivity throws
        // ActivityNotFoundException; it is caught so that the app stays open.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }




    public void show_option_dialog(SharedPreferences.Editor myEditor,String accion,final Menu edit){
        String [] list_watch = {getString(R.string.c),getString(R.string.m),getString(R.string.b)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose);
        // -1 preselects no entry. Choosing an entry runs only the empty listener, and with no
        // buttons the dialog stays until it is cancelled with back or an outside touch.
        builder.setSingleChoiceItems(list_watch, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showUpdate(String accion){

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same layout and buttons as showAlertDialogButtonClicked under a different title.
        builder.setTitle(R.string.modify);
        //set content area
        builder.setView(getLayoutInflater().inflate(R.layout.dialog,null));


        //set listeners
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }

        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        // create and show
        // the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the inflated menu_main shown.
        return true;
    }

    /**
     * Maps each player state to a status label in estado_senal. The four Player states are named
     * cases; any other int falls to the default label.
     */
    private class PlaybackStateListener implements Player.EventListener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "Detenido";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "Cargando ...";
                    break;
                case Player.STATE_READY:
                    stateString = "Reproduciendo";
                    break;
                case Player.STATE_ENDED:
                    stateString = "Finalizado";
                    break;
                default:
                    stateString = "Error desconocido";
                    break;
            }
            // The player was built on the main thread, so its callbacks arrive there and can
            // update the view directly.
            estado_senal.setText(stateString);
        }
    }



}
