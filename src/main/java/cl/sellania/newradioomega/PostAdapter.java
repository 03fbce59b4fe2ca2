package cl.sellania.newradioomega;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostAdapter extends ArrayAdapter implements Filterable {
    /**
     * items holds every post; itemsFiltered is what the list shows and is replaced on each filter
     * run. Both start as the same list object.
     */
    List<Post> items, itemsFiltered;
    private ImageLoader imageLoader;
    MainActivity.onOpenListener listener;
    private RequestQueue queue;
    SharedPreferences myPreferences;
    String ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 11_1_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.192 Safari/537.36";
    /**
     * Set to true once a player or browser screen has been started; setTimeout polls it to stop
     * waiting.
     */
    boolean load = false;
    String descripcion_temp = "";
    /**
     * Holds the first m3u8 request seen by navegador_web, with its Referer appended. setTimeout
     * opens it when the wait runs out without a second one.
     */
    String url_temporal = "";
    public PostAdapter(Context context, List<Post> lstPost, MainActivity.onOpenListener listener) {
        // Layout id 0 is passed because getView inflates R.layout.post itself. getCount reads
        // itemsFiltered, so the superclass list is never used.
        super(context, 0);
        items = lstPost;
        itemsFiltered = lstPost;
        notifyDataSetChanged();
        queue = Volley.newRequestQueue(getContext());
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // An empty or null query restores the full list.
                if (charSequence == null || charSequence.length() == 0) {
                    results.count = items.size();
                    results.values = items;
                } else {
                    String stringToSearch = charSequence.toString().toLowerCase();
                    List<Post> filterList = new ArrayList<Post>();
                    for(Post item : items){
                        // The match is case-insensitive and checks both title and description, so
                        // a post is added once even if both match.
                        if (item.getTitulo().toLowerCase().contains(stringToSearch)
                                || item.getDescripcion().toLowerCase().contains(stringToSearch)
                        ){
                            filterList.add(item);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Swapping the list and notifying must happen together, or getCount and getView
                // would read a stale size.
                itemsFiltered = (List<Post>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return itemsFiltered.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the filtered list, so it changes whenever the filter changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // A recycled row is reused as is. Every field is reset below so it does not keep another
        // post's text or image.
        if (view == null) {
            view = inflater.inflate(R.layout.post, viewGroup, false);
        }
        Post current = itemsFiltered.get(i);
        TextView textoTitulo = view.findViewById(R.id.textoTitulo);
        TextView textoDescripcion = view.findViewById(R.id.textoDescripcion);
        NetworkImageView imagenPost = view.findViewById(R.id.imagenPost);
        textoTitulo.setText(current.getTitulo());
        textoDescripcion.setText(current.getDescripcion());

        ImageLoader imageLoader = MySocialMediaSingleton.getInstance(getContext()).getImageLoader();
        imagenPost.setImageUrl(current.getImagen(), imageLoader);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descripcion_temp = current.getDescripcion();
                listener.onOpen();
                FindStream(current.getUrl(), current.getDescripcion());
            }
        });
        return view;
    }


    public void Notificacion(String mensaje){
        Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * The first branch whose substring matches wins, so a more specific host string has to come
     * before any shorter string it contains. The return value is only a label. It is the url
     * itself when one of the last three branches runs.
     */
    public String FindStream (String url, String descripcion){
        myPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        load=false;
        if(url.contains("acestream")) {
            Intent acestream_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ContextCompat.startActivity(getContext(), acestream_intent, null);
            return "ace";
        }
        else if(url.contains("facebook")) {
            String [] url_split=url.split("/");
            String url_to_stream;
            // The id is the last path segment. For example, ".../page/videos/123" splits into 6
            // parts and gives "123". With 3 parts or fewer, the second-to-last part is used.
            if (url_split.length > 3){
                url_to_stream = "https://www.facebook.com/video/playback/playlist.m3u8?v="+url_split[url_split.length-1];
            }
            else{
                url_to_stream = "https://www.facebook.com/video/playback/playlist.m3u8?v="+url_split[url_split.length-2];
            }
            abrir_reproductor(url_to_stream+"|Origin: https://www.facebook.com|Referer: https://www.facebook.com/|Sec-Fetch-Mode: cors");

            return "aun no funciona";
        }
        else if(url.contains("twitch")){
            twitch(url);
            return "twitch";
        }
        else if(url.contains("sendvid")){
            Find(url,"mp4");
            return "senvid";
        }
        else if(url.contains("vidoza")){
            Find(url,"mp4");
            return "vidoza";
        }
        else if(url.contains("janjua")) {
            return "aun no funciona";
        }
        else if(url.contains("ucaster")) {
            return "aun no funciona";
        }
        else if(url.contains("janjuaplayer")) {
            return "aun no funciona";
        }
        else if(url.contains("youtube")) {
            youtube(url);
            return "youtube";
        }
        else if(url.contains("ok.ru")) {
            return "aun no funciona";
        }
        else if(url.contains("wstream.to")) {
            unPacket(url);
            return "aun no funciona";
        }
        else if(url.contains("wigistream")) {
            unPacket(url);
            return "wigi";
        }
        else if(url.contains("cloudstream")) {
            unPacket(url);
            return "aun no funciona";
        }
        else if(url.contains("streammart")) {
            unPacket(url);
            return "streammart";
        }
        else if(url.contains("xyzembed379")) {
            unPacket(url);
            return "xyzembed379";
        }
        else if(url.contains("cloudstream.to")) {
            unPacket(url);
            return "cloudstream.to";
        }
        else if(url.contains("streamcdn")) {
            unPacket(url);
            return "xyzembed379";
        }
        else if(url.contains("streammart")) {
            unPacket(url);
            return "xyzembed379";
        }
        else if(descripcion.contains("Findfile")){
            // The text after the first "Findfile" becomes the search token. For example, "canal
            // Findfilemp4" searches for "mp4".
            String [] prev=descripcion.split("Findfile");
            Find(url,prev[1]);
        }
        else if(descripcion.contains("web")){
            // With media_force on (the default), the page is scraped in a hidden WebView for an
            // m3u8. Otherwise it opens in WebviewActivity.
            if(myPreferences.getBoolean("media_force", true)) {
                navegador_web(url);
            }
            else{
                abrir_navegador(url);
            }
        }
        else{
            abrir_reproductor(url);
        }
        return url;
    }

    //youtube string request
    public void youtube(String url) {
        queue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest =new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the first double-quoted string containing "m3u8" is used.
                String url_youtube = get_type_file("\"", "\"", "m3u8", response);
                if(url_youtube != ""){
                    abrir_reproductor(url_youtube);
                }
                else{
                    listener.onOpened();
                    Notificacion(getString(R.string.e_n_disp));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Notificacion(getString(R.string.e_stream));
                listener.onOpened();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", ua);
                return params;
            }
        };
        queue.add(stringRequest);

    }

    public void twitch(String url){
        // asks for an access token of the channel and builds the HLS url with it
        queue = Volley.newRequestQueue(getContext());
        String[] temp_url=url.split("/");
        // The channel is the last path segment. For example, ".../somechannel" gives
        // "somechannel".
        String ID_DEF=temp_url[temp_url.length-1].trim();
        // The token service's address is a setting, so that it can point at another server.
        String servidor = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("servidor_twitch", "https://api.twitch.tv/");
        String url_tw=servidor+"api/channels/"+ID_DEF+"/access_token?need_https=true&oauth_token&platform=web&player_backend=mediaplayer&player_type=site";
        final StringRequest stringRequest =new StringRequest(Request.Method.GET, url_tw, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "sig" or "token" key throws JSONException and ends in the
                    // not-available notice. The token is URL-encoded because it is placed inside a
                    // query string.
                    String url_to_stream="http://usher.twitch.tv/api/channel/hls/"+ID_DEF+".m3u8?player=twitchweb&sig="+jsonObject.get("sig").toString()+"&token="+URLEncoder.encode(jsonObject.get("token").toString());
                    abrir_reproductor (url_to_stream);
                }
                catch (JSONException e){
                    Notificacion(getString(R.string.e_n_disp));
                    listener.onOpened();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("No entro", "error");
                Notificacion(getString(R.string.e_stream));
                listener.onOpened();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", ua);
                params.put("Client-ID", "YOUR_TWITCH_CLIENT_ID");
                params.put("Referer", "https://twitch.tv/"+ID_DEF);
                params.put("Sec-Fetch-Mode", "cors");
                return params;
            }
        };
        queue.add(stringRequest);
    }
    public void unPacket(String url){
        queue = Volley.newRequestQueue(getContext());
        // A url may carry headers after it as "url|Name:value|Name:value". Only the part before
        // the first "|" is requested.
        String[] url_header=url.split("\\|");
        String url_to_class;
        if(url_header.length>1) {
            url_to_class = url_header[0];
        }
        else {
            url_to_class=url;
        }
        StringRequest stringRequest =new StringRequest(Request.Method.GET, url_to_class, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // takes the packed eval(...) script from the page and unpacks it in a WebView
                String [] data_one=response.split("eval\\(");
                if (data_one.length > 1) {
                    // The script kept runs from the first "eval(" to the next "{}))". If either
                    // marker is absent, the response is ignored.
                    String[] data_two = data_one[1].split("\\{\\}\\)\\)");
                    if (data_two.length > 1) {
                        // Base64 lets the script sit inside a single-quoted JS literal without
                        // escaping. Base64.DEFAULT breaks lines every 76 characters, and those
                        // newlines would end the literal, so they are stripped.
                        String converted= Base64.encodeToString(("eval("+data_two[0]+"{}))").getBytes(),Base64.DEFAULT).replaceAll("\\n","");
                        WebView myWebView = new WebView(getContext());
                        WebSettings webSettings = myWebView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        // JSONObject.quote yields a valid JS string literal for the url.
                        String code_js="<script>var url="+JSONObject.quote(url_to_class)+";</script>";
                        // unPack swaps in an env whose eval only stores its argument. The packed
                        // code then hands over its decoded source instead of running it, and that
                        // source is reflowed one statement per line.
                        code_js+="<script>function unPack(code){var env={eval:function(e){code=e},window:{},document:{}};return eval(\"env.\"+code),code=(code+\"\").replace(/;/g,\";\\n\").replace(/{/g,\"\\n{\\n\").replace(/}/g,\"\\n}\\n\").replace(/\\n;\\n/g,\";\\n\").replace(/\\n\\n/g,\"\\n\"),code=code.split(\"\\n\"),code=code.join(\"\\n\"),code}</script>\n";
                        code_js+="<script>Android.getData(unPack(atob('" + converted + "')),url);</script>";

                        // The name "Android" must match the Android.getData call in the page
                        // script.
                        myWebView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");

                        myWebView.loadData(code_js, "text/html; charset=utf-8", null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("No entro", "error");
                Notificacion(getString(R.string.e_stream));
                listener.onOpened();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", ua);
                // extra headers follow the url as "|Name:value"
                if(url_header.length>1) {
                    for (int i = 1; i < url_header.length; i++) {
                        String[] poner_data = url_header[i].split(":");
                        if (poner_data.length > 1) {
                            String valor = "";
                            for (int j = 1; j < poner_data.length; j++) {
                                if (j > 1) {
                                    valor += ":" + poner_data[j];
                                } else {
                                    valor = poner_data[j];
                                }
                            }
                            params.put(poner_data[0], valor);
                        }
                    }
                }
                return params;
            }
        };
        queue.add(stringRequest);
    }
    //busqueda string request
    public void Find(String url, String tipo_a_buscar) {
        queue = Volley.newRequestQueue(getContext());
        String[] url_header=url.split("\\|");
        String url_to_class;
        if(url_header.length>1) {
            url_to_class = url_header[0];
        }
        else {
            url_to_class=url;
        }
        StringRequest stringRequest =new StringRequest(Request.Method.GET,  url_to_class, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("DATA", response);
                String url_file = get_type_file("\"", "\"", tipo_a_buscar, response);
                // Double-quoted strings are tried first, then single-quoted ones. The page url is
                // sent on as Referer for the player.
                if(url_file == ""){
                    url_file = get_type_file("'", "'", tipo_a_buscar, response);
                    if(url_file != ""){
                        abrir_reproductor(url_file+"|Referer:"+url_to_class);
                    }
                    else {
                        Notificacion(getString(R.string.e_n_disp));
                    }
                }else{
                    abrir_reproductor(url_file+"|Referer:"+url_to_class);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("No entro", "error");
                Notificacion(getString(R.string.e_stream));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", ua);
                // extra headers follow the url as "|Name:value"
                if(url_header.length>1) {
                    for (int i = 1; i < url_header.length; i++) {
                        String[] poner_data = url_header[i].split(":");
                        if (poner_data.length > 1) {
                            String valor = "";
                            for (int j = 1; j < poner_data.length; j++) {
                                if (j > 1) {
                                    valor += ":" + poner_data[j];
                                } else {
                                    valor = poner_data[j];
                                }
                            }
                            params.put(poner_data[0], valor);
                        }
                    }
                }
                return params;
            }
        };

        queue.add(stringRequest);
    }
    // returns the first quoted string containing tipo_a_buscar, or "" if none
    public  String get_type_file(String inicio, String fin, String tipo_a_buscar, String response){
        String archivo="";
        // Pages carry addresses JSON-escaped, with "\/" for "/".
        response=response.replace("\\/","/");
        // tipo_a_buscar is used as a regular expression, so a "." in it matches any character.
        // Only its first occurrence counts.
        String[] data_m3u8 = response.split(tipo_a_buscar);
        if(data_m3u8.length > 1){
            String[] data_inicio = data_m3u8[0].split(inicio);
            if(data_inicio.length>1){
                // The closing quote must be followed by at least one character. split drops
                // trailing empty strings, so a response ending right at the quote yields "".
                String[] data_fin = data_m3u8[1].split(fin);
                if(data_fin.length>1){
                    archivo=data_inicio[data_inicio.length-1]+tipo_a_buscar+data_fin[0];
                }
            }
        }
        return archivo;
    }
    /**
     * Logcat cuts long entries at about 4000 characters, so content is logged in 4000-character
     * pieces. Every piece but the last goes out at debug level.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.e(tag, content);
        }
    }
    public void abrir_reproductor (String stream){
        myPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Log.e("Descr", descripcion_temp);
        // When descripcion_temp contains "dult" and enable_pass is on, the stream goes to
        // onOpenParental instead of the player.
        if(descripcion_temp.contains("dult") && myPreferences.getBoolean("enable_pass",false)) {
            listener.onOpenParental(stream);
        }else {
            listener.onOpened();
            // This stops the setTimeout countdown, which then destroys its WebView.
            load=true;
            Intent reproductor = new Intent(getContext(), PlayerActivity.class);
            reproductor.putExtra("STREAM", stream);
            // getContext() need not be an Activity, and starting an activity from a non-Activity
            // context requires NEW_TASK.
            reproductor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(getContext(), reproductor, null);
        }
    }
    public void abrir_navegador (String stream){
        myPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Log.e("Descr", descripcion_temp);
        if(descripcion_temp.contains("dult") && myPreferences.getBoolean("enable_pass",false)) {
            listener.onOpenParental(stream);
        }else {
            listener.onOpened();
            load=true;
            Intent navegador = new Intent(getContext(), WebviewActivity.class);
            navegador.putExtra("STREAM", stream);
            navegador.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(getContext(), navegador, null);
        }
    }

    public void navegador_web(String url_pref){
        // A playlist kept from an earlier page must not stand in for this one.
        url_temporal = "";
        WebView myWebView = new WebView(getContext());
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setUserAgentString(ua);
        }
        myWebView.setWebViewClient(new WebViewClient() {

            int contador=0;

            // the first m3u8 seen is kept as fallback, the second one is opened right away
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                String u = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    u = request.getUrl().toString();
                }
                // The contador==1 check has to come before the contador==0 check. Otherwise the
                // first m3u8 would raise contador to 1 and open the player in the same call.
                if ((u.contains("m3u8"))) {
                    if(contador==1){
                        contador++;
                        abrir_reproductor(u+"|Referer: "+url_pref);
                        Log.e("URL", u);
                    }
                }
                if ((u.contains("m3u8"))) {
                    if(contador==0){
                        contador++;
                        url_temporal=u+"|Referer: "+url_pref;
                        Log.e("URL", u);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return  shouldInterceptRequest(view, request.getUrl().toString());
                } else {
                    return  shouldInterceptRequest(view, request);
                }
            }

        });
        String[] url_header=url_pref.split("\\|");
        String url_to_class;
        if(url_header.length>1) {
            url_to_class = url_header[0];
        }
        else {
            url_to_class=url_pref;
        }
        myWebView.loadUrl(url_to_class);
        // tiempo_espera counts seconds and defaults to 10.
        int contador_temporal=myPreferences.getInt("tiempo_espera", 10);
        setTimeout(myWebView, contador_temporal, url_pref);
    }

    // counts down once a second until a stream was opened or the time runs out
    public void setTimeout(WebView view, int finalContador, String url) {
        int time=1000;
        // Each step waits 1000 ms. A start of 10 gives 9 waits, about 9 seconds, before the
        // fallback runs, and 1 or less falls back at once. new Handler() takes the calling
        // thread's Looper, so this must run on a thread that has one.
        if(finalContador>1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(load)
                    {
                        view.destroy();
                    }else {
                        setTimeout(view, finalContador - 1, url);
                    }
                }
            }, time);
        }else {
            // With no m3u8 seen, the page itself opens in WebviewActivity.
            if(url_temporal.equals("")) {
                abrir_navegador(url);
            }
            else{
                abrir_reproductor(url_temporal);
            }
            view.destroy();
        }
        Log.e("Contador = ", String.valueOf(finalContador));
    }
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        /** Receives the unpacked script from the page and opens the m3u8 found in it */
        @JavascriptInterface
        public void getData(String codigo, String url_to_class) {
            // Only methods marked @JavascriptInterface can be called from page script. The WebView
            // calls them off the UI thread.
            String url_file = get_type_file("\"", "\"", "m3u8", codigo);
            if(url_file == ""){
                Notificacion(getString(R.string.e_n_disp));
            }else{
                abrir_reproductor(url_file+"|Referer:"+url_to_class);
            }
        }
    }
    public String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Returns null if none is found.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
