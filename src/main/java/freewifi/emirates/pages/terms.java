/*
 * Asks the server for the terms text in the device language and shows it in place of the progress
 * view. On any failure a non-cancelable dialog offers only a retry. Tapping agree disables the
 * button and posts the MAC address and language to join.php. An "active" reply stores the user id,
 * balance and terms_accepted = "yes", then replaces the task with the home screen. Any other reply
 * or error re-enables the button. intro reads the stored terms flag and home reads the stored user
 * id.
 */
package freewifi.emirates.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import freewifi.emirates.R;
import freewifi.emirates.support.cache_initializer;
import freewifi.emirates.support.functions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class terms extends AppCompatActivity {
    Button agreeButton;
    TextView terms,termsTitle;
    /**
     * Ensures a join reply starts the home screen and finishes this activity only once.
     */
    boolean left;
    String lang;
    FrameLayout progressLayout;
    functions function;
    LinearLayout termsLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        left=false;
        // Two-letter language code from the default locale, for example "en". It is sent with both
        // the terms and the join requests.
        lang = Locale.getDefault().getLanguage();
        progressLayout = findViewById(R.id.progressLayout);
        termsLayout = findViewById(R.id.termsLayout);
        termsTitle = findViewById(R.id.termsTitle);
        terms = findViewById(R.id.terms);
        agreeButton = findViewById(R.id.agreeButton);
        function = new functions(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.website)+"terms_of_service.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            // A colon is appended to the title the server returns.
                            termsTitle.setText(jsonObject.getString("terms_title")+":");
                            terms.setText(jsonObject.getString("terms"));
                            progressLayout.setVisibility(View.GONE);
                            termsLayout.setVisibility(View.VISIBLE);
                        }catch (Exception e){
                            loadFailed();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadFailed();
                    }
                }){
            //adding parameters to send
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parameters  = new HashMap<String, String>();
                parameters.put("lang",lang);
                return parameters;
            }
        };

        // Sets an initial timeout of 0 ms, at most one retry and the default backoff multiplier,
        // the same as the join request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding request to queue
        cache_initializer.getInstance().addToRequestQueue(stringRequest);
    }

    void loadFailed() {
        // Returns without a dialog when the activity is already finishing, so no dialog is
        // attached to a closing screen.
        if (isFinishing()) return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.termsNotLoaded);
        alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // recreate() runs onCreate again, which shows the layout anew and resends the
                // terms request.
                recreate();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    public void agree (View view) {
        // The button stays disabled while the join request is pending, which stops a second tap
        // from sending another request.
        function.boostEnable(agreeButton,false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.website)+"join.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the result "active" counts as joined. Any other result takes
                            // the else branch, and a missing key throws into the catch; both
                            // restore the button.
                            if ("active".equals(jsonObject.getString("result"))) {
                                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                                SharedPreferences.Editor editor = userInfo.edit();
                                editor.putString("user_id",jsonObject.getString("id"));
                                editor.putString("balance",jsonObject.getString("balance"));
                                editor.putString("terms_accepted", "yes");
                                // apply() writes to disk in the background, but the new values are
                                // visible at once to later reads in this process.
                                editor.apply();
                                if (!left) {
                                    left = true;
                                    Intent intent = new Intent(terms.this, home.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                function.boostEnable(agreeButton,true);
                            }
                        }catch (Exception e){
                            function.boostEnable(agreeButton,true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        function.boostEnable(agreeButton,true);
                    }
                }){
            //adding parameters to send
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parameters  = new HashMap<String, String>();
                // The MAC address is read when the request body is built, not when the button is
                // tapped.
                parameters.put("macAddress", functions.getMACAddress());
                parameters.put("lang",lang);
                return parameters;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding request to queue
        cache_initializer.getInstance().addToRequestQueue(stringRequest);

    }
}
