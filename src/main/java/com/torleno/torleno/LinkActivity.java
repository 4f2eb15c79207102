/*
 * Handles a link intent and then finishes at once. The URI goes to native OnLink; it stays empty
 * when the action is not ACTION_VIEW or the intent carries no data. MainActivity is brought
 * forward when the link was handled or no MainActivity is registered.
 */
package com.torleno.torleno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class LinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("la","LinkActivity onCreate");

        String strURI = "";
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) strURI = uri.toString();
        }
        Log.d("la","LinkActivity onCreate URI = "+strURI);

        // bring MainActivity to the front when the link was taken or when MainActivity doesnt exist yet
        if (OnLink(strURI,true) || ((MainApplication)getApplication()).CheckForMainActivity() == false) {
            Intent intentMain = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT moves an existing MainActivity instance forward instead of stacking
            // a new one.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intentMain);
        }

        // Finishing here means this activity never stays on the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("la","LinkActivity onDestroy: ");
    }

    //============================================================================
    // native interface
    //============================================================================

    public native boolean OnLink(CharSequence csURI, boolean bFromLaunch);
}
