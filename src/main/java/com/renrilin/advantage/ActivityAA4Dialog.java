/*
 * Shows a one-button screen and, when its OK image is tapped, returns to ActivityMain with the
 * fragment name this activity was started with, then closes itself.
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renrilin.advantage.zone10.R;

/*
 * AA4 Dialog (view)
 */
public class ActivityAA4Dialog extends Activity implements View.OnClickListener {

    /**
     * Copied from the launching intent in onCreate; it is null if that extra was absent, and is
     * passed on unchanged.
     */
    private String fragmentName;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgOKButtton:
                Intent intent = new Intent(this, ActivityMain.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing ActivityMain forward and drops what
                // sits above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.renrilin.advantage.FRAGMENT_NAME", fragmentName);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fragmentName = intent.getStringExtra("com.renrilin.advantage.FRAGMENT_NAME");
        setContentView(R.layout.fragment_no_temperatures);
        ImageView imgOKButtton = findViewById(R.id.imgOKButtton);
        imgOKButtton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
